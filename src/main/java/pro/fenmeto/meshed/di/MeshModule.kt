/*
 * Registers with Koin the parts of the mesh stack: a cluster manager, nine interchangeable Router
 * factories keyed by string qualifiers, and a MeshNetwork factory that builds a whole network from
 * a MeshConfig. Every definition is a factory, so each resolution builds fresh objects and no
 * state is shared between two MeshNetwork instances. Control starts in the MeshNetwork factory. It
 * reads config.routerType and config.transportType, maps each to a qualifier string, and resolves
 * the matching definitions, passing config.deviceId as the parameter. The module must be loaded in
 * a Koin context that has an Android context registered, because MeshNetwork is given
 * androidContext().
 */
package pro.fenmeto.meshed.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import pro.fenmeto.meshed.MeshNetwork
import pro.fenmeto.meshed.cluster.ClusterManager
import pro.fenmeto.meshed.config.MeshConfig
import pro.fenmeto.meshed.config.RouterType
import pro.fenmeto.meshed.config.TransportType
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.aodv.AodvRouter
import pro.fenmeto.meshed.routing.batmaniv.BatmanIVRouter
import pro.fenmeto.meshed.routing.flooding.FloodingRouter
import pro.fenmeto.meshed.routing.gossip.GossipRouter
import pro.fenmeto.meshed.routing.hierarchical.HierarchicalRouter
import pro.fenmeto.meshed.routing.multipath.MultipathRouter
import pro.fenmeto.meshed.routing.olsr.OlsrRouter
import pro.fenmeto.meshed.routing.qos.QosRouter
import pro.fenmeto.meshed.routing.sprayandwait.SprayAndWaitRouter
import pro.fenmeto.meshed.security.SecurityManager
import pro.fenmeto.meshed.transport.Transport

/**
 * Koin module for Meshed framework.
 *
 * Provides all core components for dependency injection:
 * - **Routers**: All 9 routing algorithms as named factories
 * - **MeshNetwork**: Main entry point with automatic router/transport selection
 *
 * ## Usage in Application class:
 *
 * ```kotlin
 * class MyApplication : Application() {
 *     override fun onCreate() {
 *         super.onCreate()
 *
 *         startKoin {
 *             androidContext(this@MyApplication)
 *             modules(meshModule)
 *         }
 *     }
 * }
 * ```
 *
 * ## Choosing routing algorithm at runtime:
 *
 * The router is selected automatically based on MeshConfig.routerType:
 *
 * ```kotlin
 * val mesh: MeshNetwork by inject { parametersOf(config) }
 * // Router type determined by config.routerType (BATMAN_IV, AODV, etc.)
 * ```
 *
 * ## Manually injecting a specific router:
 *
 * ```kotlin
 * class MyClass : KoinComponent {
 *     val aodvRouter: Router by inject(named("aodv")) { parametersOf(deviceId) }
 * }
 * ```
 */
val meshModule = module {

    // ===== Cluster Management =====

    /**
     * ClusterManager for Hierarchical routing.
     *
     * Factory (new instance for each mesh network).
     */
    factory<ClusterManager> { parameters ->
        val deviceId: String = parameters.get()
        // The caller must pass a String device id as the first parameter. A new ClusterManager is
        // built on every resolution, so each hierarchical router gets its own cluster state.
        ClusterManager(deviceId = deviceId)
    }

    // ===== Routing Algorithms (Factories with DeviceId parameter) =====

    /**
     * FloodingRouter - Simple epidemic flooding.
     */
    factory<pro.fenmeto.meshed.routing.Router>(qualifier = named("flooding")) { parameters ->
        val deviceId: String = parameters.get()
        // Each router factory expects one String parameter, the device id. The qualifier string
        // here must match the one looked up in the MeshNetwork factory below, or resolution there
        // fails.
        FloodingRouter(deviceId = deviceId)
    }

    /**
     * BatmanIVRouter - BATMAN IV distance-vector routing.
     */
    factory<pro.fenmeto.meshed.routing.Router>(qualifier = named("batman")) { parameters ->
        val deviceId: String = parameters.get()
        // Registered under "batman", which is the qualifier RouterType.BATMAN_IV maps to.
        BatmanIVRouter(deviceId = deviceId)
    }

    /**
     * AodvRouter - On-demand routing.
     */
    factory<pro.fenmeto.meshed.routing.Router>(qualifier = named("aodv")) { parameters ->
        val deviceId: String = parameters.get()
        // Unlike the other routers, this one is not constructed here. Koin resolves it by its own
        // type, AodvRouter, and forwards the same device id, so its construction follows that
        // type's definition.
        get<AodvRouter>(parameters = { parametersOf(deviceId) })
    }

    /**
     * QosRouter - Quality-of-Service aware packet prioritization.
     */
    factory<pro.fenmeto.meshed.routing.Router>(qualifier = named("qos")) { parameters ->
        val deviceId: String = parameters.get()
        QosRouter(deviceId = deviceId)
    }

    /**
     * OlsrRouter - OLSR Multipoint Relay flooding reduction.
     */
    factory<pro.fenmeto.meshed.routing.Router>(qualifier = named("olsr")) { parameters ->
        val deviceId: String = parameters.get()
        OlsrRouter(deviceId = deviceId)
    }

    /**
     * GossipRouter - Randomized gossip protocols.
     */
    factory<pro.fenmeto.meshed.routing.Router>(qualifier = named("gossip")) { parameters ->
        val deviceId: String = parameters.get()
        GossipRouter(deviceId = deviceId)
    }

    /**
     * MultipathRouter - Multipath routing.
     */
    factory<pro.fenmeto.meshed.routing.Router>(qualifier = named("multipath")) { parameters ->
        val deviceId: String = parameters.get()
        MultipathRouter(deviceId = deviceId)
    }

    /**
     * HierarchicalRouter - Hierarchical cluster-based routing.
     *
     * Uses flooding both inside and between clusters.
     */
    factory<pro.fenmeto.meshed.routing.Router>(qualifier = named("hierarchical")) { parameters ->
        val deviceId: String = parameters.get()
        // Resolved through the ClusterManager factory above with the same device id, so the
        // cluster manager and the router describe the same node.
        val clusterManager = get<ClusterManager>(parameters = { parametersOf(deviceId) })
        // Both sub-routers are built directly rather than through the "flooding" qualifier. They
        // are two separate instances, so intra-cluster and inter-cluster traffic keep independent
        // flooding state.
        val intraClusterRouter = FloodingRouter(deviceId)
        val interClusterRouter = FloodingRouter(deviceId)

        // Example: a config with routerType HIERARCHICAL and deviceId "n1" yields one
        // ClusterManager("n1"), two FloodingRouter("n1") instances, and this router wrapping all
        // three.
        HierarchicalRouter(
            deviceId = deviceId,
            clusterManager = clusterManager,
            intraClusterRouter = intraClusterRouter,
            interClusterRouter = interClusterRouter
        )
    }

    /**
     * SprayAndWaitRouter - Delay-Tolerant Networking (DTN).
     */
    factory<pro.fenmeto.meshed.routing.Router>(qualifier = named("spray_and_wait")) { parameters ->
        val deviceId: String = parameters.get()
        // Registered under "spray_and_wait", the qualifier that RouterType.SPRAY_AND_WAIT maps to.
        SprayAndWaitRouter(deviceId = deviceId)
    }

    // ===== Main Entry Points =====

    /**
     * MeshNetwork - Main entry point for mesh operations.
     *
     * Automatically selects router and transport based on MeshConfig:
     * - Router type: From config.routerType, resolved by the matching named Router factory
     * - Transport: From config.transportType ("ble", "wifiDirect" or "hybrid" named Transport; BLE otherwise)
     */
    factory { parameters ->
        val config: MeshConfig = parameters.get()

        // Select router
        val router: Router = when (config.routerType) {
            // The when has no else branch, so it must cover every RouterType. Adding a router type
            // therefore needs both a branch here and a named factory above. Each branch resolves a
            // new Router from its qualifier, passing config.deviceId.
            RouterType.FLOODING -> get(named("flooding")) { parametersOf(config.deviceId) }
            RouterType.BATMAN_IV -> get(named("batman")) { parametersOf(config.deviceId) }
            RouterType.AODV -> get(named("aodv")) { parametersOf(config.deviceId) }
            RouterType.QOS -> get(named("qos")) { parametersOf(config.deviceId) }
            RouterType.OLSR -> get(named("olsr")) { parametersOf(config.deviceId) }
            RouterType.GOSSIP -> get(named("gossip")) { parametersOf(config.deviceId) }
            RouterType.MULTIPATH -> get(named("multipath")) { parametersOf(config.deviceId) }
            RouterType.HIERARCHICAL -> get(named("hierarchical")) { parametersOf(config.deviceId) }
            RouterType.SPRAY_AND_WAIT -> get(named("spray_and_wait")) { parametersOf(config.deviceId) }
        }

        // Select transport
        val transport: pro.fenmeto.meshed.transport.Transport = when (config.transportType) {
            // Transports are resolved under "ble", "hybrid" and "wifiDirect", with the device id
            // as the only parameter. Any other TransportType falls back to the "ble" definition.
            TransportType.BLE -> get(named("ble")) { parametersOf(config.deviceId) }
            TransportType.HYBRID -> get(named("hybrid")) { parametersOf(config.deviceId) }
            TransportType.WIFI_DIRECT -> get(named("wifiDirect")) { parametersOf(config.deviceId) }
            else -> get(named("ble")) { parametersOf(config.deviceId) }
        }

        // Resolve security manager
        val securityManager = get<SecurityManager> {
            // The SecurityManager receives two parameters: the device id first and the network key
            // second.
            parametersOf(config.deviceId, config.networkKey)
        }

        // Create mesh network
        MeshNetwork(
            context = androidContext(),
            config = config,
            router = router,
            transport = transport,
            securityManager = securityManager
        )
    }
}
