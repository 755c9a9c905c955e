package pro.fenmeto.meshed.di

import kotlin.time.Duration

/**
 * Micro protocol configuration for mesh networking.
 *
 * Controls optional protocol features such as fragmentation and reliable delivery.
 * These features enable support for large packets and guaranteed delivery over
 * unreliable transports.
 *
 * **Reliable Selective Repeat (RSP)**: Provides reliable delivery with a send/receive window
 * **Fragmentation**: Splits large packets into smaller fragments that fit transport MTU
 *
 * ## Configuration Examples
 *
 * ```kotlin
 * // Enable both features for maximum reliability (using RSP)
 * ProtocolConfig(
 *     enableFragmentation = true,
 *     enableReliableDelivery = true,
 *     fragmentationMtu = 512,
 *     rspWindowSize = 32,              // 32 packets in flight
 *     rspTimeout = 5.seconds,
 *     rspMaxRetries = 5
 * )
 *
 * // Disable both features for minimal overhead
 * ProtocolConfig(
 *     enableFragmentation = false,
 *     enableReliableDelivery = false,
 *     fragmentationMtu = 512,
 *     rspWindowSize = 8,
 *     rspTimeout = 5.seconds,
 *     rspMaxRetries = 3
 * )
 * ```
 *
 * @property enableFragmentation Whether to enable packet fragmentation
 * @property enableReliableDelivery Whether to enable reliable delivery via RSP
 * @property fragmentationMtu Maximum fragment payload size
 * @property rspWindowSize Send/receive window size for RSP protocol (for reliable delivery)
 * @property rspTimeout Timeout for RSP acknowledgment (for reliable delivery)
 * @property rspMaxRetries Maximum retransmission attempts for RSP (for reliable delivery)
 */
data class ProtocolConfig(
    // Fragmentation settings
    val enableFragmentation: Boolean,
    val enableReliableDelivery: Boolean,
    val fragmentationMtu: Int,

    // Reliable delivery settings (RSP)
    val rspWindowSize: Int,
    val rspTimeout: Duration,
    val rspMaxRetries: Int
)
