/*
 * Every node is its own SecurityManager, built from securityModule with its id and an optional
 * network key. Several nodes can exist in one test, and what they share comes only from the
 * arguments given. Packets cross as bytes: send() encrypts and serialises on one node, then parses
 * and decrypts on the other. Failures are read from the Result: errorOf casts the exception to
 * EncryptionException and returns its error, so any other exception type fails the test with
 * ClassCastException.
 */
package pro.fenmeto.meshed.security

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.di.securityModule

/**
 * Packet encryption, HMAC, key exchange, rotation and provisioning through SecurityManager as
 * securityModule builds it. Each node is resolved from its own Koin start, stopped right after
 * (the module's singles live until Koin stops); whatever crosses between nodes is handed across here.
 */
class SecurityManagerKoinTest {

    /**
     * A fixed 16-byte key that nodes get by default, so they share a network key and tests can
     * compare against it.
     */
    private val networkKey = ByteArray(16) { (it * 7 + 1).toByte() }

    @After
    fun tearDown() {
        // Stops Koin in case a test failed between startKoin and the stopKoin in node(); a second
        // startKoin would fail while Koin is still running.
        stopKoin()
    }

    private fun node(id: String, key: ByteArray? = networkKey): SecurityManager {
        // id and key go to the module's factory as parameters; a null key builds a node with no
        // network key.
        val manager = startKoin { modules(securityModule) }.koin.get<SecurityManager> { parametersOf(id, key) }
        stopKoin()
        return manager
    }

    private fun nodeA(key: ByteArray? = networkKey): SecurityManager = node("A", key)

    private fun packet(from: String, to: String, text: String = "hello mesh") =
        Packet(source = from, destination = to, payload = text.toByteArray())

    /** Sender encrypts, the wire form crosses, receiver decodes and decrypts. */
    private fun send(from: SecurityManager, to: SecurityManager, p: Packet, level: KeyLevel): Result<Packet> {
        // getOrThrow makes an encryption failure throw out of the test, while decryption failures
        // are returned for checking.
        val wire = from.encryptPacket(p, level).getOrThrow().toByteArray()
        return to.decryptPacket(wire.toEncryptedPacket())
    }

    /**
     * Compares id, source, destination and payload content only; payload is a ByteArray, so it is
     * compared by content.
     */
    private fun assertSame(expected: Packet, actual: Packet) {
        assertEquals(expected.id, actual.id)
        assertEquals(expected.source, actual.source)
        assertEquals(expected.destination, actual.destination)
        assertArrayEquals(expected.payload, actual.payload)
    }

    /**
     * Throws ClassCastException if the failure is not an EncryptionException, and fails with a
     * null pointer if the Result succeeded.
     */
    private fun errorOf(result: Result<*>): EncryptionError =
        (result.exceptionOrNull() as EncryptionException).error

    @Test
    fun networkAndApplicationLevelsRoundTripOverTheWire() {
        val a = nodeA()
        val b = node("B")

        val p = packet("A", "B")
        // With no level given the network key is used, as the MissingKey(NETWORK) from a node
        // without one shows below.
        val encrypted = a.encryptPacket(p).getOrThrow()
        assertFalse(encrypted.ciphertext.contentEquals(p.payload))
        // EncryptedPacketCodec round-trips the encrypted packet to an equal value.
        assertEquals(encrypted, EncryptedPacketCodec.fromByteArray(EncryptedPacketCodec.toByteArray(encrypted)))
        assertSame(p, b.decryptPacket(encrypted.toByteArray().toEncryptedPacket()).getOrThrow())

        val appKey = a.generateApplicationKey("chat")
        // Only the key bytes cross; B stores them under the same application name.
        b.setApplicationKey("chat", appKey.bytes)
        val q = packet("A", "broadcast", "app data")
        val wire = a.encryptPacket(q, KeyLevel.APPLICATION).getOrThrow()
        // The key level survives serialisation, so the receiver knows which key to use.
        assertEquals(KeyLevel.APPLICATION, wire.toByteArray().toEncryptedPacket().keyLevel)
        assertSame(q, send(a, b, q, KeyLevel.APPLICATION).getOrThrow())
    }

    @Test
    fun decryptionRefusesTamperingWrongAndMissingKeys() {
        val a = nodeA()
        val b = node("B")
        val p = packet("A", "B")
        val encrypted = a.encryptPacket(p).getOrThrow()

        // A flipped ciphertext bit, or a changed header field bound as AAD
        val flipped = encrypted.ciphertext.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }
        assertTrue(errorOf(b.decryptPacket(encrypted.copy(ciphertext = flipped))) is EncryptionError.DecryptionFailed)
        assertTrue(errorOf(b.decryptPacket(encrypted.copy(destination = "C"))) is EncryptionError.DecryptionFailed)

        // Another network key
        val other = node("C", ByteArray(16) { 9 })
        // Another 16-byte network key gives DecryptionFailed, not MissingKey.
        assertTrue(errorOf(other.decryptPacket(encrypted)) is EncryptionError.DecryptionFailed)

        // No key at all, on either side, for each level
        val bare = node("D", null)
        // A node built with a null key reports MissingKey(NETWORK) both when encrypting and when
        // decrypting.
        assertEquals(EncryptionError.MissingKey(KeyLevel.NETWORK), errorOf(bare.encryptPacket(p)))
        assertEquals(EncryptionError.MissingKey(KeyLevel.NETWORK), errorOf(bare.decryptPacket(encrypted)))
        a.generateApplicationKey("chat")
        val appPacket = a.encryptPacket(p, KeyLevel.APPLICATION).getOrThrow()
        // B never received the "chat" key, so it reports a missing application key.
        assertEquals(EncryptionError.MissingKey(KeyLevel.APPLICATION), errorOf(b.decryptPacket(appPacket)))
        // Device keys exist only after a key exchange, and A has made none.
        assertEquals(EncryptionError.MissingKey(KeyLevel.DEVICE), errorOf(a.encryptPacket(p, KeyLevel.DEVICE)))

        // A key of the wrong size
        val wrongSize = node("E", ByteArray(32))
        // The error carries the given size and then the expected one: 32 bytes against 16.
        assertEquals(EncryptionError.InvalidKeySize(32, 16), errorOf(wrongSize.encryptPacket(p)))
    }

    @Test
    fun hmacAcceptsRightTagAndRefusesChangedPacketOrKey() {
        val a = nodeA()
        val b = node("B")
        val p = packet("A", "B")
        val tag = a.authenticatePacket(p).getOrThrow()
        // The tag length is fixed by AuthenticationService.TAG_SIZE.
        assertEquals(AuthenticationService.TAG_SIZE, tag.size)

        assertTrue(b.verifyPacketAuth(p, tag))
        // Changing one payload character or the source invalidates the tag; both are covered by
        // the HMAC.
        assertFalse(b.verifyPacketAuth(p.copy(payload = "hello mesH".toByteArray()), tag))
        assertFalse(b.verifyPacketAuth(p.copy(source = "X"), tag))
        assertFalse(node("C", ByteArray(16) { 3 }).verifyPacketAuth(p, tag))

        val bare = node("D", null)
        // Without a key, verification returns false, while authenticatePacket returns MissingKey.
        assertFalse(bare.verifyPacketAuth(p, tag))
        assertEquals(
            AuthenticationError.MissingKey,
            (bare.authenticatePacket(p).exceptionOrNull() as AuthenticationException).error
        )
    }

    @Test
    fun keyExchangeDerivesOneDeviceKeyUsedAtDeviceLevel() {
        val a = nodeA()
        val b = node("B")

        // Three steps: A initiates for B, B responds, and A completes with the response.
        // Afterwards both hold the same device key.
        val init = a.initiateKeyExchange("B")!!
        val response = b.respondToKeyExchange(init)!!
        assertTrue(a.completeKeyExchange("B", response))

        assertArrayEquals(a.getDeviceKey("B")!!.bytes, b.getDeviceKey("A")!!.bytes)
        // Completing the exchange also marks each node as trusted by the other.
        assertTrue(a.isDeviceTrusted("B") && b.isDeviceTrusted("A"))

        val ab = packet("A", "B", "for B only")
        assertSame(ab, send(a, b, ab, KeyLevel.DEVICE).getOrThrow())
        val ba = packet("B", "A", "for A only")
        assertSame(ba, send(b, a, ba, KeyLevel.DEVICE).getOrThrow())

        // A third node holds no device key shared with A
        val c = node("C")
        val encrypted = a.encryptPacket(ab, KeyLevel.DEVICE).getOrThrow()
        // C has no device key for A, so it reports MissingKey(DEVICE), not DecryptionFailed.
        assertEquals(EncryptionError.MissingKey(KeyLevel.DEVICE), errorOf(c.decryptPacket(encrypted)))
    }

    @Test
    fun tamperedKeyExchangeResponseFails() {
        val a = nodeA()
        val b = node("B")

        // A response whose public key was changed on the way is refused
        val response = b.respondToKeyExchange(a.initiateKeyExchange("B")!!)!!
        // Flips the lowest bit of the last byte of B's public key.
        val badKey = response.publicKey.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertFalse(a.completeKeyExchange("B", response.copy(publicKey = badKey)))
        // A refused response leaves no device key behind.
        assertNull(a.getDeviceKey("B"))

        // A changed nonce gives A another key: B cannot read what A sends
        val response2 = b.respondToKeyExchange(a.initiateKeyExchange("B")!!)!!
        val badNonce = response2.nonce.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }
        // A accepts this response but derives a key B does not have, so the nonce feeds the key
        // derivation.
        assertTrue(a.completeKeyExchange("B", response2.copy(nonce = badNonce)))
        val result = send(a, b, packet("A", "B"), KeyLevel.DEVICE)
        assertTrue(errorOf(result) is EncryptionError.DecryptionFailed)

        // Completing without a pending exchange
        assertFalse(a.completeKeyExchange("Z", response2))
    }

    @Test
    fun rotatedNetworkKeyIsAcceptedByTheOtherEnd() {
        val a = nodeA()
        val b = node("B")
        val events = mutableListOf<KeyRotationEvent>()
        b.setKeyRotationListener { events += it }

        // The first rotation is announced as version 1.
        val announcement = a.rotateNetworkKey()
        val newKey = a.getNetworkKey()!!.bytes
        assertFalse(newKey.contentEquals(networkKey))
        assertEquals(1L, announcement.version)

        // The announcement is accepted only with a key that matches it, so offering the old key is
        // refused.
        assertFalse(b.processKeyRotationAnnouncement(announcement, networkKey))
        assertTrue(b.processKeyRotationAnnouncement(announcement, newKey))
        assertArrayEquals(newKey, b.getNetworkKey()!!.bytes)
        assertEquals(1, events.size)
        // The listener gets hashes of the old and new keys, not the keys themselves.
        assertArrayEquals(KeyRotation.computeKeyHash(networkKey), events[0].oldKeyHash)
        assertArrayEquals(announcement.newKeyHash, events[0].newKeyHash)
        // The same announcement again is an old version
        assertFalse(b.processKeyRotationAnnouncement(announcement, newKey))

        val p = packet("A", "B")
        // After rotation A encrypts with the new key, and B, which applied the announcement, can
        // read it.
        assertSame(p, send(a, b, p, KeyLevel.NETWORK).getOrThrow())
        // A node still on the old key cannot read it
        val stale = node("C")
        // A node still on the old key gets DecryptionFailed.
        assertTrue(errorOf(send(a, stale, p, KeyLevel.NETWORK)) is EncryptionError.DecryptionFailed)
    }

    @Test
    fun provisioningCarriesTheKeysOver() {
        val a = nodeA()
        val b = node("B", null)

        // Provisioning data carries A's network key and A's own device key, which B stores as a
        // device it trusts.
        val data = a.generateProvisioning()
        b.applyProvisioning(data)

        assertArrayEquals(networkKey, b.getNetworkKey()!!.bytes)
        assertArrayEquals(a.getDeviceKey("A")!!.bytes, b.getDeviceKey("A")!!.bytes)
        assertTrue(b.isDeviceTrusted("A"))
        val p = packet("A", "B")
        assertSame(p, send(a, b, p, KeyLevel.NETWORK).getOrThrow())

        // A node with no network key yet gets a fresh one into its provisioning data
        val c = node("C", null)
        val fresh = c.generateProvisioning()
        // A node with no network key makes a 16-byte key while provisioning and keeps it as its
        // own network key.
        assertEquals(16, fresh.networkKey.size)
        assertArrayEquals(fresh.networkKey, c.getNetworkKey()!!.bytes)
    }
}
