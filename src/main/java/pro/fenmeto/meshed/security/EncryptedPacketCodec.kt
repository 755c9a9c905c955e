/*
 * Converts an EncryptedPacket to and from a length-prefixed binary record. The three IDs and the
 * nonce use one-byte lengths, the ciphertext uses a two-byte length, and the key level and
 * timestamp follow. toByteArray checks every limit before writing, and fromByteArray reads the
 * fields back in the same order, checking the version, nonce size and key level.
 */
package pro.fenmeto.meshed.security

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/**
 * Codec for serializing and deserializing encrypted packets to/from byte arrays.
 *
 * Binary format:
 * - Byte 0: Format version (1 byte)
 * - Byte 1: Packet ID byte length (1 byte)
 * - Bytes 2..N: Packet ID string (UTF-8 encoded)
 * - Byte N+1: Source node ID length (1 byte)
 * - Bytes N+2..M: Source node ID (UTF-8 encoded)
 * - Byte M+1: Destination node ID length (1 byte)
 * - Bytes M+2..P: Destination node ID (UTF-8 encoded)
 * - Byte P+1: Nonce length (1 byte, always 12)
 * - Bytes P+2..Q: Nonce (12 bytes)
 * - Bytes Q+1..R: Ciphertext length (2 bytes, big-endian)
 * - Bytes R+1..S: Ciphertext (variable length)
 * - Byte S+1: KeyLevel value (1 byte)
 * - Bytes S+2..T: Timestamp (8 bytes, big-endian)
 */
object EncryptedPacketCodec {

	/**
	 * Readers accept only this exact version byte, and any other value fails in fromByteArray.
	 */
	const val FORMAT_VERSION: Byte = 2
	const val NONCE_SIZE = 12

	/**
	 * Serializes an encrypted packet to a byte array.
	 *
	 * @param encrypted The encrypted packet to serialize
	 * @return Serialized byte array
	 * @throws IllegalArgumentException if field sizes exceed limits
	 */
	fun toByteArray(encrypted: EncryptedPacket): ByteArray {
		// A null ID is written with zero length, and fromByteArray reads a zero length back as
		// null, so an empty string also arrives as null.
		val idBytes = encrypted.id?.toByteArray(StandardCharsets.UTF_8) ?: ByteArray(0)
		val sourceBytes = encrypted.source?.toByteArray(StandardCharsets.UTF_8) ?: ByteArray(0)
		val destBytes = encrypted.destination?.toByteArray(StandardCharsets.UTF_8) ?: ByteArray(0)

		// Each limit matches the width of its prefix: 255 is the largest one-byte length and 65535
		// the largest two-byte length.
		require(idBytes.size <= 255) { "Packet ID too long: ${idBytes.size} bytes (max 255)" }
		require(sourceBytes.size <= 255) { "Source ID too long: ${sourceBytes.size} bytes (max 255)" }
		require(destBytes.size <= 255) { "Destination ID too long: ${destBytes.size} bytes (max 255)" }
		require(encrypted.nonce.size == NONCE_SIZE) {
			"Invalid nonce size: ${encrypted.nonce.size} (expected $NONCE_SIZE)"
		}
		require(encrypted.ciphertext.size <= 65535) {
			"Ciphertext too long: ${encrypted.ciphertext.size} bytes (max 65535)"
		}

		// The size is exact: with IDs "a", "b" and "c" and 16 bytes of ciphertext,
		// 1+2+2+2+13+18+1+8 gives 47 bytes.
		val totalSize = 1 + // version
				1 + idBytes.size + // packet ID
				1 + sourceBytes.size + // source ID
				1 + destBytes.size + // destination ID
				1 + encrypted.nonce.size + // nonce
				2 + encrypted.ciphertext.size + // ciphertext with length
				1 + // keyLevel
				8 // timestamp

		// A new ByteBuffer is big-endian, which gives the ciphertext length and the timestamp
		// their byte order.
		val buffer = ByteBuffer.allocate(totalSize)

		// Write version
		buffer.put(FORMAT_VERSION)

		// Write packet ID
		buffer.put(idBytes.size.toByte())
		buffer.put(idBytes)

		// Write source ID
		buffer.put(sourceBytes.size.toByte())
		buffer.put(sourceBytes)

		// Write destination ID
		buffer.put(destBytes.size.toByte())
		buffer.put(destBytes)

		// Write nonce
		buffer.put(encrypted.nonce.size.toByte())
		buffer.put(encrypted.nonce)

		// Write ciphertext (with 2-byte length prefix)
		buffer.putShort(encrypted.ciphertext.size.toShort())
		// The length was stored with toShort, so 65535 is written as -1, and fromByteArray masks
		// it back.
		buffer.put(encrypted.ciphertext)

		// Write keyLevel
		buffer.put(encrypted.keyLevel.value.toByte())

		// Write timestamp
		buffer.putLong(encrypted.timestamp)

		// The backing array is exactly totalSize and fully written, so it is returned directly.
		return buffer.array()
	}

	/**
	 * Deserializes an encrypted packet from a byte array.
	 *
	 * @param data Serialized byte array
	 * @return Deserialized EncryptedPacket
	 * @throws IllegalArgumentException if version, nonce size or key level is invalid
	 */
	fun fromByteArray(data: ByteArray): EncryptedPacket {
		// Reading past the end of truncated input throws ByteBuffer's BufferUnderflowException,
		// not IllegalArgumentException, and any bytes after the timestamp are ignored.
		val buffer = ByteBuffer.wrap(data)

		// Read and verify version
		val version = buffer.get()
		require(version == FORMAT_VERSION) {
			"Unsupported format version: $version (expected $FORMAT_VERSION)"
		}

		// Read packet ID
		val idLen = buffer.get().toInt() and 0xFF
		// The mask turns the signed byte back into the range 0 to 255, for example -56 into 200.
		val id = if (idLen > 0) {
			val idBytes = ByteArray(idLen)
			buffer.get(idBytes)
			String(idBytes, StandardCharsets.UTF_8)
		} else null

		// Read source ID
		val sourceLen = buffer.get().toInt() and 0xFF
		val source = if (sourceLen > 0) {
			val sourceBytes = ByteArray(sourceLen)
			buffer.get(sourceBytes)
			String(sourceBytes, StandardCharsets.UTF_8)
		} else null

		// Read destination ID
		val destLen = buffer.get().toInt() and 0xFF
		val destination = if (destLen > 0) {
			val destBytes = ByteArray(destLen)
			buffer.get(destBytes)
			String(destBytes, StandardCharsets.UTF_8)
		} else null

		// Read nonce
		val nonceLen = buffer.get().toInt() and 0xFF
		// This is checked before allocating, so a wrong length fails here instead of shifting
		// every later field.
		require(nonceLen == NONCE_SIZE) {
			"Invalid nonce size: $nonceLen (expected $NONCE_SIZE)"
		}
		val nonce = ByteArray(nonceLen)
		buffer.get(nonce)

		// Read ciphertext (with 2-byte length prefix)
		val ciphertextLen = buffer.short.toInt() and 0xFFFF
		val ciphertext = ByteArray(ciphertextLen)
		buffer.get(ciphertext)

		// Read keyLevel
		val keyLevelValue = buffer.get().toInt() and 0xFF
		// A null from KeyLevel.fromValue for an unknown value becomes an IllegalArgumentException.
		val keyLevel = KeyLevel.fromValue(keyLevelValue)
			?: throw IllegalArgumentException("Invalid KeyLevel value: $keyLevelValue")

		// Read timestamp
		val timestamp = buffer.long

		// The decoded timestamp is passed explicitly, so the sender's time is kept instead of the
		// default current time.
		return EncryptedPacket(
			id = id,
			source = source,
			destination = destination,
			ciphertext = ciphertext,
			nonce = nonce,
			keyLevel = keyLevel,
			timestamp = timestamp
		)
	}
}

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
