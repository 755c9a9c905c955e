package pro.fenmeto.meshed

/**
 * Value class for cluster identification.
 * Inline for zero-overhead wrapping.
 */
@JvmInline
value class ClusterId(val value: String?)
