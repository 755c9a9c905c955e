/*
 * Wires the messaging stack into a Koin container, where one shared CoroutineScope and one
 * TransportAdapter feed every reliable-delivery component. Each component receives the adapter's
 * send function as a method reference, so all outgoing traffic goes through that single adapter
 * instance. ReliableStreamProtocol is built from the acknowledgment, flow, congestion and
 * retransmission singletons, so resolving it creates that whole chain. Koin singletons are created
 * lazily on first request, which is why FlowController can read ProtocolConfig even though the
 * config is declared later. A String binding for the device id must be registered in another
 * module before any component that reads it is resolved.
 */
package pro.fenmeto.meshed.di

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
import org.koin.dsl.module
import pro.fenmeto.meshed.protocol.FragmentationProtocol
import pro.fenmeto.meshed.protocol.MtuManager
import pro.fenmeto.meshed.protocol.TransportAdapter
import pro.fenmeto.meshed.protocol.rsp.AcknowledgmentManager
import pro.fenmeto.meshed.protocol.rsp.CongestionController
import pro.fenmeto.meshed.protocol.rsp.FlowController
import pro.fenmeto.meshed.protocol.rsp.ReliableStreamProtocol
import pro.fenmeto.meshed.protocol.rsp.RetransmissionManager
import pro.fenmeto.meshed.protocol.rsp.RspCodec
import pro.fenmeto.meshed.routing.aodv.AodvRouteTable
import pro.fenmeto.meshed.routing.aodv.AodvRouter
import pro.fenmeto.meshed.routing.aodv.PendingRequestTracker
import pro.fenmeto.meshed.routing.aodv.RouteRequestProcessor

/**
 * Koin module for protocol layer components.
 *
 * Singletons:
 * - [MtuManager]: MTU discovery and management
 * - [FragmentationProtocol]: Message fragmentation and reassembly
 * - [ReliableStreamProtocol]: RSP reliable delivery (with ACK, flow control, congestion control)
 * - [TransportAdapter]: Message routing (local vs network)
 * - [ProtocolConfig]: Protocol configuration
 *
 * Factory functions (require connection-specific parameters):
 * - [AodvRouteTable]: Route table
 * - [RouteRequestProcessor]: RREQ/RREP handling
 * - [PendingRequestTracker]: RREQ timeout tracking
 * - [AodvRouter]: Coordinates all routing
 *
 * Dependencies:
 * - String (deviceId): Must be provided before this module is used
 * - CoroutineScope: Provided by this module
 */
val protocolModule: Module =
    module {
        // ===== Message Processing =====

        // MTU & Fragmentation
        single { MtuManager() }
        single { FragmentationProtocol(mtu = get<ProtocolConfig>().fragmentationMtu) }

        // ===== Reliable Stream Protocol (RSP) =====

        // CoroutineScope for component background tasks
        single {
            // SupervisorJob keeps one failed child coroutine from cancelling the other background
            // tasks, and Dispatchers.Default runs that work off the caller's thread.
            CoroutineScope(SupervisorJob() + Dispatchers.Default)
        }

        // TransportAdapter encapsulates local delivery and network transmission
        single {
            TransportAdapter(
                deviceId = get<String>(),
            )
        }

        // RSP components (dependencies injected)
        single {
            AcknowledgmentManager(
                deviceId = get<String>(),
                onSendPacket = get<TransportAdapter>()::send,
            )
        }

        single {
            // The window size is read from the ProtocolConfig singleton when FlowController is
            // first requested, which gives 16 with the config below.
            FlowController(
                defaultWindowSize = get<ProtocolConfig>().rspWindowSize,
                onSendPacket = get<TransportAdapter>()::send,
            )
        }

        single {
            // Both starting values are Float literals, so the window starts at 2.0 and the
            // threshold at 64.0 for the lifetime of this singleton.
            CongestionController(
                initialCwnd = 2.0f,
                initialSsthresh = 64.0f,
            )
        }

        single {
            // The scope and adapter are resolved once here, so the retransmit lambda captures
            // fixed instances instead of calling get on every resend.
            val scope = get<CoroutineScope>()
            val adapter = get<TransportAdapter>()
            RetransmissionManager(
                scope = scope,
                checkIntervalMs = 100,
                onRetransmit = { message ->
                    // Retransmit callback: resend message via transport adapter
                    // Include message type prefix (0x01 = RSP)
                    message.destination?.let { destination ->
                        val packet = byteArrayOf(0x01) + RspCodec.encode(message)
                        // The packet is a one-byte type prefix followed by the encoded message, so
                        // a 10-byte encoding is sent as 11 bytes. A message with a null
                        // destination is skipped without error.
                        adapter.send(packet, destination)
                    }
                },
            )
        }

        single {
            // The collaborators passed here are the same singleton instances that other components
            // resolve, so their state is shared between them.
            ReliableStreamProtocol(
                deviceId = get<String>(),
                scope = get<CoroutineScope>(),
                acknowledgmentManager = get<AcknowledgmentManager>(),
                flowController = get<FlowController>(),
                congestionController = get<CongestionController>(),
                retransmissionManager = get<RetransmissionManager>(),
                orderingEnabled = true,
                onSend = get<TransportAdapter>()::send,
            )
        }

        // ===== AODV Routing =====
        // Created per request with caller-supplied parameters

        factory { (maxRoutes: Int, routeTimeoutMs: Long) ->
            AodvRouteTable(maxRoutes, routeTimeoutMs)
        }

        // Koin matches these parameters by position, so callers must pass them to parametersOf in
        // the same order and with the same types.
        factory { (deviceId: String, routeTable: AodvRouteTable, routeTimeoutMs: Long) ->
            RouteRequestProcessor(deviceId, routeTable, routeTimeoutMs)
        }

        factory { (rreqTimeoutMs: Long, maxRreqRetries: Int, maxPendingRreqs: Int) ->
            PendingRequestTracker(rreqTimeoutMs, maxRreqRetries, maxPendingRreqs)
        }

        // Only the device id is taken here, and each get call returns a new router rather than a
        // shared one.
        factory { (deviceId: String) ->
            AodvRouter(deviceId)
        }

        // ===== Configuration =====

        // Protocol configuration
        single {
            ProtocolConfig(
                enableFragmentation = true,
                enableReliableDelivery = true,
                fragmentationMtu = 512,
                rspWindowSize = 16,
                rspTimeout = 2.seconds,
                rspMaxRetries = 3,
            )
        }
    }
