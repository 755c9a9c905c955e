package pro.fenmeto.meshed.security

/**
 * Convert EncryptedPacket to byte array
 */
fun EncryptedPacket.toByteArray(): ByteArray {
    return EncryptedPacketCodec.toByteArray(this)
}

/**
 * Parse byte array to EncryptedPacket
 */
fun ByteArray.toEncryptedPacket(): EncryptedPacket {
    return EncryptedPacketCodec.fromByteArray(this)
}
