/*
 * Starts and stops the global Koin container holding the four mesh modules, guarded by a lock on
 * this object and a flag read from GlobalContext. init must run before anything resolves
 * dependencies from GlobalContext. shutdown stops Koin so a later init can start it again.
 */
package pro.fenmeto.meshed

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.logger.Level
import pro.fenmeto.meshed.di.meshModule
import pro.fenmeto.meshed.di.protocolModule
import pro.fenmeto.meshed.di.securityModule
import pro.fenmeto.meshed.di.transportModule

/**
 * Initializer for MeshNetwork library.
 *
 * Call [init] in your Application.onCreate() to set up dependency injection.
 */
object MeshNetworkInitializer {

    /**
     * Read from GlobalContext, so a Koin that MeshNetwork.create started counts too, and one
     * stopped elsewhere lets a later init start again.
     */
    private val isInitialized: Boolean
        get() = GlobalContext.getOrNull() != null

    /**
     * Initializes the MeshNetwork library.
     * Safe to call multiple times - will only initialize once.
     *
     * @param application The Application instance
     * @param logLevel The log level for Koin (default: INFO)
     */
    fun init(
        application: Application,
        logLevel: Level = Level.INFO
    ) {
        if (isInitialized) return

        synchronized(this) {
            // Rechecked under the lock so two threads that both passed the first check cannot both
            // call startKoin.
            if (isInitialized) return

            GlobalContext.startKoin {
                androidLogger(logLevel)
                androidContext(application)
                modules(meshModule, transportModule, protocolModule, securityModule)
            }
        }
    }

    /**
     * Shuts down the Koin DI framework.
     * Call this when your application is terminating.
     */
    fun shutdown() {
        if (!isInitialized) return

        synchronized(this) {
            if (isInitialized) {
                GlobalContext.stopKoin()
            }
        }
    }
}
