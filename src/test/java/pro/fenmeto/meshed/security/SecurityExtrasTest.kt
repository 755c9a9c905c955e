/*
 * Tests the extra security classes by building one instance per end and passing between them only
 * what a peer would get: public keys, exported master keys, group messages, PEM or DER text and
 * anonymized packets. PFS keys are checked by real use. roundTrip encrypts with one key through
 * AesGcmEncryptionService, turns the result into bytes and parses it back, then decrypts with the
 * other key. Key agreement is therefore shown by a working decrypt, not only by equal arrays, and
 * a mismatch shows up as a failed Result.
 */
package pro.fenmeto.meshed.security

import java.util.Base64
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.fenmeto.meshed.core.Packet

/**
 * PFS sessions, shared group sessions, certificates and privacy through each class's public calls;
 * what crosses between the two ends is handed across here.
 */
class SecurityExtrasTest {

    /**
     * One service for both ends; the key is passed on each call.
     */
    private val aes = AesGcmEncryptionService()

    /**
     * Returns the decrypt Result instead of unwrapping it, so callers can assert failure when the
     * keys differ.
     */
    private fun roundTrip(senderKey: ByteArray, receiverKey: ByteArray, text: String): Result<Packet> {
        val p = Packet(source = "A", destination = "B", payload = text.toByteArray())
        // DEVICE level is only the label carried in the packet; the key used is the one passed in.
        val encrypted = aes.encryptPacket(p, senderKey, KeyLevel.DEVICE).getOrThrow()
        return aes.decryptPacket(encrypted.toByteArray().toEncryptedPacket(), receiverKey)
    }

    @Test
    fun pfsSessionsAgreeRatchetAndEncrypt() {
        val a = PfsManager("A")
        val b = PfsManager("B")

        // Both ends use the same session id "s1"; each returns the public half of a fresh
        // ephemeral key pair.
        val pubA = a.generateEphemeralKeyPair("s1")
        val pubB = b.generateEphemeralKeyPair("s1")
        // Each end combines its own ephemeral private key with the other's public key. Both reach
        // the same session key without sending it.
        val keyA = a.deriveSessionKey("s1", pubB)
        val keyB = b.deriveSessionKey("s1", pubA)
        assertArrayEquals(keyA, keyB)
        assertEquals("hi B", String(roundTrip(keyA, keyB, "hi B").getOrThrow().payload))

        // Per-message keys agree on both ends and differ per message
        val m1 = a.deriveMessageKey(keyA, 1)
        // Message keys come from the session key and the counter alone, so both ends get the same
        // key for counter 1.
        assertArrayEquals(m1, b.deriveMessageKey(keyB, 1))
        assertFalse(m1.contentEquals(a.deriveMessageKey(keyA, 2)))
        assertEquals("msg 1", String(roundTrip(m1, b.deriveMessageKey(keyB, 1), "msg 1").getOrThrow().payload))
        // The symmetric ratchet needs no exchange: each end advances its own copy of the key and
        // both get the same next key.
        val next = a.symmetricRatchet(keyA)
        assertEquals("next", String(roundTrip(next, b.symmetricRatchet(keyB), "next").getOrThrow().payload))

        // Ratchet: both swap ephemeral keys and agree a new session key the old one cannot open
        val oldKey = keyA.copyOf()
        // Ratcheting starts a new ephemeral key pair and clears the session key until the peer's
        // new public key is applied.
        val newPubA = a.ratchetSessionKey("s1")
        assertNull(a.getSessionKey("s1"))
        val newPubB = b.ratchetSessionKey("s1")
        val newA = a.ratchetWithPeerKey("s1", newPubB)
        val newB = b.ratchetWithPeerKey("s1", newPubA)
        assertArrayEquals(newA, newB)
        assertFalse(newA.contentEquals(oldKey))
        // One ratchet leaves ratchetCount at 1.
        assertEquals(1, a.getSession("s1")!!.ratchetCount)
        assertEquals("after ratchet", String(roundTrip(newA, newB, "after ratchet").getOrThrow().payload))
        // The old session key cannot decrypt under the new one; decryption reports this as a
        // failed Result, not an exception.
        assertTrue(roundTrip(newA, oldKey, "x").isFailure)

        // An unknown session id is refused with IllegalArgumentException, and so is a destroyed
        // one below.
        assertThrows(IllegalArgumentException::class.java) { a.deriveSessionKey("unknown", pubB) }
        a.destroySession("s1")
        assertFalse(a.hasSession("s1"))
        assertThrows(IllegalArgumentException::class.java) { a.ratchetSessionKey("s1") }
    }

    @Test
    fun groupMembersEncryptAndDecryptAcrossGenerations() {
        val a = SharedGroupSession("A")
        val b = SharedGroupSession("B")
        // Only A holds the master key at first; B gets it through exportGroupMasterKey and starts
        // at generation 0.
        val groupId = a.createGroup("team", setOf("B", "C"))
        b.joinGroup(groupId, "team", a.exportGroupMasterKey(groupId))

        val fromA = a.encryptForGroup(groupId, "hello team".toByteArray())
        assertEquals("hello team", String(b.decryptFromGroup(groupId, fromA)))
        val fromB = b.encryptForGroup(groupId, "hi A".toByteArray())
        assertEquals("hi A", String(a.decryptFromGroup(groupId, fromB)))
        val second = a.encryptForGroup(groupId, "second".toByteArray())
        // A's first message had counter 0. B's message in between did not advance A's counter, so
        // A's second message has counter 1.
        assertEquals(1, second.messageCounter)
        assertEquals("second", String(b.decryptFromGroup(groupId, second)))

        // C leaves: A rotates to generation 1; B still on 0 refuses until it gets the new key
        a.removeMember(groupId, "C")
        assertFalse(a.isMember(groupId, "C"))
        val gen1 = a.encryptForGroup(groupId, "gen one".toByteArray())
        assertEquals(1, gen1.keyGeneration)
        // A message from a generation the receiver does not hold is refused with
        // SecurityException, not a decryption error.
        assertThrows(SecurityException::class.java) { b.decryptFromGroup(groupId, gen1) }
        b.joinGroup(groupId, "team", a.exportGroupMasterKey(groupId), keyGeneration = 1)
        assertEquals("gen one", String(b.decryptFromGroup(groupId, gen1)))
        // After B moves to generation 1, the generation-0 message is refused the same way.
        assertThrows(SecurityException::class.java) { b.decryptFromGroup(groupId, fromA) }

        // A late member joins at generation 1
        val d = SharedGroupSession("D")
        // A member who joins at generation 1 reads generation-1 messages without ever holding
        // generation 0.
        d.joinGroup(groupId, "team", a.exportGroupMasterKey(groupId), keyGeneration = 1)
        assertEquals("gen one", String(d.decryptFromGroup(groupId, gen1)))

        // Tampering, a forged sender, a wrong master key, an unknown group
        val flipped = gen1.ciphertext.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }
        // One flipped ciphertext bit makes the AES-GCM tag check fail.
        assertThrows(AEADBadTagException::class.java) { b.decryptFromGroup(groupId, gen1.copy(ciphertext = flipped)) }
        // The sender id is bound into the tag as well, so claiming another sender fails the same
        // check.
        assertThrows(AEADBadTagException::class.java) { b.decryptFromGroup(groupId, gen1.copy(senderId = "X")) }
        val outsider = SharedGroupSession("E")
        // A member with the right group id and generation but another master key fails the tag
        // check.
        outsider.joinGroup(groupId, "team", ByteArray(32) { 1 }, keyGeneration = 1)
        assertThrows(AEADBadTagException::class.java) { outsider.decryptFromGroup(groupId, gen1) }
        // A session that never joined the group refuses it with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { SharedGroupSession("F").decryptFromGroup(groupId, gen1) }
    }

    @Test
    fun removedMemberCannotReadWhatTheGroupSendsAfterRemoval() {
        val a = SharedGroupSession("A")
        val b = SharedGroupSession("B")
        val c = SharedGroupSession("C")
        val groupId = a.createGroup("team", setOf("B", "C"))
        b.joinGroup(groupId, "team", a.exportGroupMasterKey(groupId))
        c.joinGroup(groupId, "team", a.exportGroupMasterKey(groupId))

        // A removes C and hands the new master key to B only; C rotates on its own as it can
        a.removeMember(groupId, "C")
        b.joinGroup(groupId, "team", a.exportGroupMasterKey(groupId), keyGeneration = 1)
        // C rotates its own copy, but that does not give it A's new key. What A sends after the
        // removal stays unreadable to C.
        c.rotateGroupKey(groupId)
        val after = a.encryptForGroup(groupId, "without C".toByteArray())
        assertEquals("without C", String(b.decryptFromGroup(groupId, after)))
        assertThrows(AEADBadTagException::class.java) { c.decryptFromGroup(groupId, after) }
    }

    @Test
    fun certificateIsSelfSignedPinnedAndExported() {
        val a = CertificateManager("A")
        val b = CertificateManager("B")
        // The certificate's common name is the manager's own id.
        val cert = a.generateSelfSignedCertificate()
        assertEquals("A", a.getCommonName(cert))
        assertEquals(CertificateManager.ValidationResult.Valid, b.verifyCertificate(cert))

        // What crosses is the PEM (or DER) form
        val pem = a.certificateToPem(cert)
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"))
        val received = b.certificateFromPem(pem)
        // The PEM text parses back to a certificate equal to the original.
        assertEquals(cert, received)
        // A PEM file as saved elsewhere: 64-character lines and CRLF line endings
        val crlfPem = "-----BEGIN CERTIFICATE-----\r\n" +
            Base64.getMimeEncoder(64, "\r\n".toByteArray()).encodeToString(cert.encoded) + "\r\n-----END CERTIFICATE-----\r\n"
        // Parsing accepts 64-character base64 lines with CRLF endings, not only the form
        // certificateToPem writes.
        assertEquals(cert, b.certificateFromPem(crlfPem))
        assertEquals(cert, b.certificateFromDer(a.certificateToDer(cert)))
        val fingerprint = b.getCertificateFingerprint(received)
        assertEquals(a.getCertificateFingerprint(cert), fingerprint)
        // The fingerprint is 32 bytes written as uppercase hex pairs with colons. Both ends
        // compute it the same way.
        assertTrue(fingerprint.matches(Regex("([0-9A-F]{2}:){31}[0-9A-F]{2}")))

        // Trust on first use, then the same certificate again
        assertTrue(b.verifyCertificateAndTrust("A", received))
        assertTrue(b.isTrusted("A"))
        assertTrue(b.verifyCertificateAndTrust("A", b.certificateFromDer(cert.encoded)))
    }

    @Test
    fun certificateRefusesChangedRevokedAndExpired() {
        val b = CertificateManager("B")
        val first = CertificateManager("A").generateSelfSignedCertificate()
        assertTrue(b.verifyCertificateAndTrust("A", first))

        // Another certificate for a pinned peer is refused, and the pin stays
        val changed = CertificateManager("A").generateSelfSignedCertificate()
        // verifyCertificate checks only the certificate itself, so a new valid one passes. The pin
        // comparison happens in verifyCertificateAndTrust.
        assertEquals(CertificateManager.ValidationResult.Valid, b.verifyCertificate(changed))
        assertFalse(b.verifyCertificateAndTrust("A", changed))
        // The refused certificate does not replace the pin.
        assertEquals(first, b.getTrustedCertificate("A"))

        // Revoked
        b.revokePeerCertificate("A", "stolen")
        assertFalse(b.isTrusted("A"))
        // Revocation is kept per peer and checked on the certificate. The reason comes back in the
        // result, and trust is withdrawn.
        assertEquals(CertificateManager.ValidationResult.Revoked("stolen"), b.verifyCertificate(first))
        assertFalse(b.verifyCertificateAndTrust("A", first))

        // Expired
        val expired = CertificateManager("C").generateSelfSignedCertificate(validityDays = -1)
        // validityDays = -1 sets notAfter in the past; the Expired result carries that date.
        assertEquals(CertificateManager.ValidationResult.Expired(expired.notAfter), b.verifyCertificate(expired))
        assertFalse(b.verifyCertificateAndTrust("C", expired))
        // A refused certificate is not pinned.
        assertFalse(b.isTrusted("C"))
    }

    @Test
    fun privacyPseudonymsRotateAndPaddingAndTtlStayInBounds() {
        val a = PrivacyManager("node-a")
        // Until anonymous mode is on, the real id is used.
        assertEquals("node-a", a.getEffectiveDeviceId())
        a.enableAnonymousMode()
        val first = a.currentPseudonym!!
        assertEquals(first.id, a.getEffectiveDeviceId())
        // The pseudonym id is "pseudo-" plus 32 lowercase hex characters.
        assertTrue(first.id!!.matches(Regex("pseudo-[0-9a-f]{32}")))

        val b = PrivacyManager("node-b", PrivacyManager.PrivacyLevel.ANONYMOUS)
        // b can map the pseudonym back to node-a only because it was registered here.
        b.registerPeerPseudonym("node-a", first)

        val payload = "secret payload".toByteArray()
        // Padding and TTL are checked as ranges, so the loop checks them over many packets and
        // several TTLs.
        repeat(200) {
            for (ttl in listOf(1, 10, 64)) {
                val original = Packet(source = "node-a", destination = "node-b", payload = payload, ttl = ttl)
                val sent = a.anonymizePacket(original)
                assertEquals(first.id, sent.source)
                // Anonymizing adds at least 4 and at most 131 bytes: 4 + payload up to 4 + payload
                // + 127.
                assertTrue(sent.payload.size in (4 + payload.size)..(4 + payload.size + 127))
                // TTL moves by at most 2 and stays within 1 to 64; for example ttl 1 allows 1 to
                // 3, and ttl 64 allows 62 to 64.
                assertTrue(sent.ttl in maxOf(1, ttl - 2)..minOf(64, ttl + 2))
                // Deanonymizing restores the real source and strips the padding back to the
                // original payload.
                val back = b.deanonymizePacket(sent)
                assertEquals("node-a", back.source)
                assertArrayEquals(payload, back.payload)
            }
        }

        // Rotation: a new pseudonym of the next generation; the old one still resolves for a while
        val second = a.rotatePseudonym()
        assertNotEquals(first.id, second.id)
        // Each rotation raises the generation by one.
        assertEquals(first.generation + 1, second.generation)
        assertEquals(second.id, a.getEffectiveDeviceId())
        // The old pseudonym still resolves after rotation, so packets sent under it can still be
        // mapped back.
        assertEquals("node-a", a.resolvePseudonym(first.id))
        assertEquals("node-a", a.resolvePseudonym(second.id))
        assertFalse(a.needsPseudonymRotation())
        // A negative lifetime makes the new pseudonym expire at once, so rotation is reported as
        // needed.
        a.generatePseudonym(lifetimeMs = -1)
        assertTrue(a.needsPseudonymRotation())

        // Pseudonymous mode changes only the source; standard mode changes nothing
        a.privacyLevel = PrivacyManager.PrivacyLevel.STANDARD
        // Switching to STANDARD drops the current pseudonym.
        assertNull(a.currentPseudonym)
        val plain = Packet(source = "node-a", destination = "node-b", payload = payload)
        // In STANDARD mode the same Packet instance comes back, not a copy.
        assertTrue(plain === a.anonymizePacket(plain))
        a.privacyLevel = PrivacyManager.PrivacyLevel.PSEUDONYMOUS
        val pseudo = a.anonymizePacket(plain)
        assertEquals(a.currentPseudonym!!.id, pseudo.source)
        assertArrayEquals(payload, pseudo.payload)
        // PSEUDONYMOUS mode replaces the source only; payload and TTL are left as they were.
        assertEquals(plain.ttl, pseudo.ttl)
    }

    @Test
    fun privateModeHidesTheRealIdAfterMappingsAreCleared() {
        val a = PrivacyManager("node-a", PrivacyManager.PrivacyLevel.ANONYMOUS)
        // The packet is anonymized after all mappings are cleared, and its source is still the
        // current pseudonym, not the real id.
        a.clearAllMappings()
        val sent = a.anonymizePacket(Packet(source = "node-a", destination = "node-b", payload = "hi".toByteArray()))
        assertNotEquals("node-a", sent.source)
        assertEquals(a.currentPseudonym!!.id, sent.source)
    }
}
