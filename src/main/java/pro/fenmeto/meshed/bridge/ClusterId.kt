/*
 * Wraps a nullable string as a distinct cluster identifier type.
 */
package pro.fenmeto.meshed.bridge

@JvmInline
value class ClusterId(val value: String?)
