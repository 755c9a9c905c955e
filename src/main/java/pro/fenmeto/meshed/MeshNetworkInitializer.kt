/*
 * Starts and stops the global Koin container holding meshModule, guarded by a volatile flag and a
 * lock on this object. init must run before anything resolves dependencies from GlobalContext.
 * shutdown clears the flag so a later init can start Koin again.
 */
package pro.fenmeto.meshed

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.logger.Level
import pro.fenmeto.meshed.di.meshModule

/**
 * Initializer for MeshNetwork library.
 *
 * Call [init] in your Application.onCreate() to set up dependency injection.
 */
object MeshNetworkInitializer {

    /**
     * Volatile so the unlocked fast-path checks in init and shutdown see writes made inside the
     * lock.
     */
    @Volatile
    private var isInitialized = false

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
                modules(meshModule)
            }

            // Set only after startKoin returns, so if it throws the flag stays false and a later
            // call tries again.
            isInitialized = true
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
                isInitialized = false
            }
        }
    }
}
