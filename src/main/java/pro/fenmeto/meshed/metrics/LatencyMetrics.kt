/*
 * Mutable latency tally whose min and max start at opposite Long extremes.
 */
package pro.fenmeto.meshed.metrics

public class LatencyMetrics {
    var count: Long = 0
    var totalMs: Long = 0
    var minMs: Long = Long.MAX_VALUE
    var maxMs: Long = Long.MIN_VALUE
}
