package pro.fenmeto.meshed.security

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Shared group session for group channels.
 *
 * All group members share the same session key, enabling O(1) encryption.
 *
 * @param deviceId This device's ID
 */
class SharedGroupSession(private val deviceId: String?) {

    /**
     * Group session state.
     */
    data class GroupState(
        val groupId: String?,
        val groupName: String?,
        val founder: String?,
        var groupMasterKey: ByteArray,
        var currentRatchetKey: ByteArray,
        val members: MutableSet<String>,
        var messageCounter: Int = 0,
        var keyGeneration: Int = 0,
        val createdAt: Long = System.currentTimeMillis(),
        var lastRotationAt: Long = createdAt
    )

    /**
     * Group-encrypted message.
     */
    data class GroupMessage(
        val groupId: String?,
        val senderId: String?,
        val messageCounter: Int,
        val keyGeneration: Int,
        val iv: ByteArray,
        val ciphertext: ByteArray,
        val tag: ByteArray
    )

    // Active group sessions
    private val groups = ConcurrentHashMap<String, GroupState>()

    // Secure random generator
    private val secureRandom = SecureRandom()

    /**
     * Create a new group session (as founder).
     *
     * @param groupName Optional group name
     * @param initialMembers Set of initial member device IDs
     * @return Group ID
     */
    fun createGroup(groupName: String?, initialMembers: Set<String?> = emptySet()): String {
        val groupId = generateGroupId(groupName)
        val groupMasterKey = ByteArray(32)
        secureRandom.nextBytes(groupMasterKey)

        val ratchetKey = deriveRatchetKey(groupMasterKey, 0)

        val allMembers = mutableSetOf<String>()
        allMembers.addAll(initialMembers.filterNotNull())
        deviceId?.let { allMembers.add(it) } // Add founder

        val group = GroupState(
            groupId = groupId,
            groupName = groupName,
            founder = deviceId,
            groupMasterKey = groupMasterKey,
            currentRatchetKey = ratchetKey,
            members = allMembers,
            keyGeneration = 0
        )

        groups[groupId] = group

        return groupId
    }

    /**
     * Join an existing group (as member).
     *
     * @param groupId Group ID
     * @param groupName Group name
     * @param groupMasterKey Shared group master key
     * @param keyGeneration Current key generation
     */
    fun joinGroup(groupId: String?, groupName: String?, groupMasterKey: ByteArray, keyGeneration: Int = 0) {
        val ratchetKey = deriveRatchetKey(groupMasterKey, keyGeneration)

        val group = GroupState(
            groupId = groupId,
            groupName = groupName,
            founder = "unknown",
            groupMasterKey = groupMasterKey,
            currentRatchetKey = ratchetKey,
            members = mutableSetOf<String>().apply { deviceId?.let { add(it) } },
            keyGeneration = keyGeneration
        )

        if (groupId != null) {
            groups[groupId] = group
        }
    }

    /**
     * Add member to group.
     *
     * @param groupId Group ID
     * @param memberId Device ID of new member
     */
    fun addMember(groupId: String?, memberId: String?) {
        val group = groups[groupId] ?: throw IllegalArgumentException("Unknown group: $groupId")
        memberId?.let { group.members.add(it) }
    }

    /**
     * Remove member from group and rotate key.
     *
     * @param groupId Group ID
     * @param memberId Device ID of leaving member
     */
    fun removeMember(groupId: String?, memberId: String?) {
        val group = groups[groupId] ?: throw IllegalArgumentException("Unknown group: $groupId")
        memberId?.let { group.members.remove(it) }

        // Rotate onto a fresh master key, which the removed member does not hold; the remaining
        // members receive it through exportGroupMasterKey and joinGroup at the new generation
        group.groupMasterKey = ByteArray(32).also { secureRandom.nextBytes(it) }
        rotateGroupKey(groupId)
    }

    /**
     * Leave group.
     *
     * @param groupId Group ID
     */
    fun leaveGroup(groupId: String?) {
        val group = groups.remove(groupId) ?: return

        // Wipe keys
        group.groupMasterKey.fill(0)
        group.currentRatchetKey.fill(0)
    }

    /**
     * Encrypt group message.
     *
     * @param groupId Group ID
     * @param plaintext Message plaintext
     * @return GroupMessage with encrypted content
     */
    fun encryptForGroup(groupId: String?, plaintext: ByteArray): GroupMessage {
        val group = groups[groupId] ?: throw IllegalArgumentException("Unknown group: $groupId")

        // Generate random IV
        val iv = ByteArray(IV_SIZE)
        secureRandom.nextBytes(iv)

        // Derive message key from current ratchet key
        val counter = synchronized(group) { group.messageCounter++ }
        val messageKey = deriveMessageKey(group.currentRatchetKey, counter)

        // Encrypt with AES-GCM
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(messageKey, "AES")
        val gcmSpec = GCMParameterSpec(TAG_SIZE, iv)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec)

        // Add authenticated data (groupId, senderId, counter)
        val aad = "$groupId:$deviceId:$counter".toByteArray()
        cipher.updateAAD(aad)

        val ciphertext = cipher.doFinal(plaintext)

        // Split ciphertext and tag
        val ciphertextOnly = ciphertext.copyOfRange(0, ciphertext.size - TAG_SIZE / 8)
        val tag = ciphertext.copyOfRange(ciphertext.size - TAG_SIZE / 8, ciphertext.size)

        return GroupMessage(
            groupId = groupId,
            senderId = deviceId,
            messageCounter = counter,
            keyGeneration = group.keyGeneration,
            iv = iv,
            ciphertext = ciphertextOnly,
            tag = tag
        )
    }

    /**
     * Decrypt group message.
     *
     * @param groupId Group ID
     * @param message GroupMessage to decrypt
     * @return Plaintext
     * @throws javax.crypto.AEADBadTagException If authentication fails
     */
    fun decryptFromGroup(groupId: String?, message: GroupMessage): ByteArray {
        val group = groups[groupId] ?: throw IllegalArgumentException("Unknown group: $groupId")

        // Verify key generation
        if (message.keyGeneration != group.keyGeneration) {
            throw SecurityException("Key generation mismatch: expected ${group.keyGeneration}, got ${message.keyGeneration}")
        }

        // Derive message key
        val messageKey = deriveMessageKey(group.currentRatchetKey, message.messageCounter)

        // Decrypt with AES-GCM
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(messageKey, "AES")
        val gcmSpec = GCMParameterSpec(TAG_SIZE, message.iv)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)

        // Add authenticated data
        val aad = "${message.groupId}:${message.senderId}:${message.messageCounter}".toByteArray()
        cipher.updateAAD(aad)

        // Decrypt (includes tag verification)
        val fullCiphertext = message.ciphertext + message.tag
        val plaintext = cipher.doFinal(fullCiphertext)

        // The counter is not incremented here: it belongs to the sender's encryption side

        return plaintext
    }

    /**
     * Rotate group key (periodic rotation; removeMember first replaces the master key).
     *
     * @param groupId Group ID
     */
    fun rotateGroupKey(groupId: String?) {
        val group = groups[groupId] ?: throw IllegalArgumentException("Unknown group: $groupId")

        // Increment generation
        group.keyGeneration++

        // Derive new ratchet key from existing master key
        val newRatchetKey = deriveRatchetKey(group.groupMasterKey, group.keyGeneration)

        // Wipe old ratchet key
        group.currentRatchetKey.fill(0)

        // Update
        group.currentRatchetKey = newRatchetKey
        group.messageCounter = 0
        group.lastRotationAt = System.currentTimeMillis()
    }

    /**
     * Check if group needs key rotation.
     *
     * @param groupId Group ID
     * @param messageThreshold Max messages before rotation (default: 1000)
     * @param timeThreshold Max time before rotation in ms (default: 24h)
     * @return True if rotation needed
     */
    fun needsKeyRotation(
        groupId: String?,
        messageThreshold: Int = 1000,
        timeThreshold: Long = 24 * 60 * 60 * 1000L
    ): Boolean {
        val group = groups[groupId] ?: return false

        // Check message count
        if (group.messageCounter >= messageThreshold) return true

        // Check time
        val timeSinceRotation = System.currentTimeMillis() - group.lastRotationAt
        if (timeSinceRotation >= timeThreshold) return true

        return false
    }

    /**
     * Derive ratchet key from group master key and generation.
     *
     * Uses HMAC-SHA256 keyed with the master key.
     *
     * @param groupMasterKey Master key
     * @param generation Key generation
     * @return Ratchet key
     */
    private fun deriveRatchetKey(groupMasterKey: ByteArray, generation: Int): ByteArray {
        val hmac = javax.crypto.Mac.getInstance("HmacSHA256")
        val keySpec = SecretKeySpec(groupMasterKey, "HmacSHA256")
        hmac.init(keySpec)

        // Input: "ratchet" + generation (4 bytes, little-endian)
        val generationBytes = ByteArray(4)
        for (i in 0..3) {
            generationBytes[i] = (generation shr (8 * i)).toByte()
        }

        hmac.update("ratchet".toByteArray())
        return hmac.doFinal(generationBytes)
    }

    /**
     * Derive message key from ratchet key and counter.
     *
     * Uses HMAC to prevent key reuse between messages.
     *
     * @param ratchetKey Current ratchet key
     * @param messageCounter Message counter
     * @return Message key
     */
    private fun deriveMessageKey(ratchetKey: ByteArray, messageCounter: Int): ByteArray {
        val hmac = javax.crypto.Mac.getInstance("HmacSHA256")
        val keySpec = SecretKeySpec(ratchetKey, "HmacSHA256")
        hmac.init(keySpec)

        // Input: "message" + counter (4 bytes, little-endian)
        val counterBytes = ByteArray(4)
        for (i in 0..3) {
            counterBytes[i] = (messageCounter shr (8 * i)).toByte()
        }

        hmac.update("message".toByteArray())
        return hmac.doFinal(counterBytes)
    }

    /**
     * Generate unique group ID.
     *
     * @param groupName Group name
     * @return Group ID
     */
    private fun generateGroupId(groupName: String?): String {
        val timestamp = System.currentTimeMillis()
        val randomBytes = ByteArray(8)
        secureRandom.nextBytes(randomBytes)

        val input = "$groupName:$deviceId:$timestamp".toByteArray() + randomBytes
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input)

        return "group-${hash.take(16).joinToString("") { "%02x".format(it) }}"
    }

    /**
     * Get group state.
     *
     * @param groupId Group ID
     * @return GroupState or null
     */
    fun getGroup(groupId: String?): GroupState? {
        return groups[groupId]
    }

    /**
     * Get all group IDs.
     *
     * @return Set of group IDs
     */
    fun getAllGroups(): Set<String?> {
        return groups.keys.toSet()
    }

    /**
     * Get group members.
     *
     * @param groupId Group ID
     * @return Set of member device IDs
     */
    fun getGroupMembers(groupId: String?): Set<String?> {
        return groups[groupId]?.members?.toSet() ?: emptySet()
    }

    /**
     * Check if device is member of group.
     *
     * @param groupId Group ID
     * @param memberId Device ID
     * @return True if member
     */
    fun isMember(groupId: String?, memberId: String?): Boolean {
        return groups[groupId]?.members?.contains(memberId) ?: false
    }

    /**
     * Get group statistics.
     *
     * @param groupId Group ID
     * @return Statistics map
     */
    fun getGroupStats(groupId: String?): Map<String, Any> {
        val group = groups[groupId] ?: return emptyMap()

        return mapOf(
            "groupId" to (groupId ?: ""),
            "groupName" to (group.groupName ?: ""),
            "founder" to (group.founder ?: ""),
            "memberCount" to group.members.size,
            "messageCounter" to group.messageCounter,
            "keyGeneration" to group.keyGeneration,
            "createdAt" to group.createdAt,
            "lastRotationAt" to group.lastRotationAt,
            "age" to (System.currentTimeMillis() - group.createdAt)
        )
    }

    /**
     * Export group master key for sharing with new members.
     *
     * This should be encrypted before sending over the network.
     *
     * @param groupId Group ID
     * @return Copy of the group master key
     */
    fun exportGroupMasterKey(groupId: String?): ByteArray {
        val group = groups[groupId] ?: throw IllegalArgumentException("Unknown group: $groupId")
        return group.groupMasterKey.copyOf()
    }

    private companion object {
        private const val KEY_SIZE = 256
        private const val IV_SIZE = 12
        private const val TAG_SIZE = 128
    }
}
