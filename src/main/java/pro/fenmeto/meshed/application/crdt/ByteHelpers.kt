/*
 * Big-endian Int and Long helpers for the CRDT byte layouts, in the two forms the callers use:
 * buf.writeInt(off, v) and writeInt(buf, off, v). Both compile to the same JVM signature, so the
 * extension forms carry their own @JvmName.
 */
package pro.fenmeto.meshed.application.crdt

/**
 * Writes [value] as 4 big-endian bytes at [offset].
 */
internal fun writeInt(buffer: ByteArray, offset: Int, value: Int) {
    buffer[offset] = (value ushr 24).toByte()
    buffer[offset + 1] = (value ushr 16).toByte()
    buffer[offset + 2] = (value ushr 8).toByte()
    buffer[offset + 3] = value.toByte()
}

/**
 * Reads 4 big-endian bytes at [offset] as an Int.
 */
internal fun readInt(buffer: ByteArray, offset: Int): Int =
    ((buffer[offset].toInt() and 0xFF) shl 24) or
        ((buffer[offset + 1].toInt() and 0xFF) shl 16) or
        ((buffer[offset + 2].toInt() and 0xFF) shl 8) or
        (buffer[offset + 3].toInt() and 0xFF)

/**
 * Writes [value] as 8 big-endian bytes at [offset].
 */
internal fun writeLong(buffer: ByteArray, offset: Int, value: Long) {
    for (i in 0 until 8) {
        buffer[offset + i] = (value ushr (56 - 8 * i)).toByte()
    }
}

/**
 * Reads 8 big-endian bytes at [offset] as a Long.
 */
internal fun readLong(buffer: ByteArray, offset: Int): Long {
    var result = 0L
    for (i in 0 until 8) {
        result = (result shl 8) or (buffer[offset + i].toLong() and 0xFF)
    }
    return result
}

@JvmName("writeIntExt")
internal fun ByteArray.writeInt(offset: Int, value: Int) = writeInt(this, offset, value)

@JvmName("readIntExt")
internal fun ByteArray.readInt(offset: Int): Int = readInt(this, offset)

@JvmName("writeLongExt")
internal fun ByteArray.writeLong(offset: Int, value: Long) = writeLong(this, offset, value)

@JvmName("readLongExt")
internal fun ByteArray.readLong(offset: Int): Long = readLong(this, offset)
