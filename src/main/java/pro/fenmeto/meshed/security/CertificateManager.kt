package pro.fenmeto.meshed.security

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Manages X.509 certificates for mesh network
 *
 * Features:
 * - Generate self-signed certificates for devices
 * - Verify peer certificates
 * - Trust on First Use (TOFU)
 * - Certificate revocation checking
 * - Certificate storage
 */
class CertificateManager(
    private val deviceId: String?
) {
    private var deviceCertificate: X509Certificate? = null
    private var devicePrivateKey: PrivateKey? = null
    private var devicePublicKey: PublicKey? = null

    // Trusted certificates: peerId -> certificate
    private val trustedCertificates = ConcurrentHashMap<String, X509Certificate>()

    // Revoked certificates: serialNumber -> RevocationInfo
    private val revokedCertificates = ConcurrentHashMap<BigInteger, RevocationInfo>()

    // Certificate factory
    private val certificateFactory = CertificateFactory.getInstance("X.509")

    /**
     * Generate self-signed certificate for this device
     */
    fun generateSelfSignedCertificate(
        commonName: String? = deviceId,
        validityDays: Int = 365
    ): X509Certificate {
        // Generate EC key pair
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(256) // P-256 curve
        val keyPair = keyPairGenerator.generateKeyPair()

        devicePrivateKey = keyPair.private
        devicePublicKey = keyPair.public

        // Certificate validity dates
        val now = Date()
        val notBefore = now
        val notAfter = Date(now.time + validityDays * 24L * 60 * 60 * 1000)

        // Serial number
        val serialNumber = BigInteger.valueOf(System.currentTimeMillis())

        // Subject and Issuer (self-signed, so the same)
        val subject = X500Name("CN=$commonName,O=MeshNetwork,OU=Device")
        val issuer = subject

        // Create certificate builder
        val subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.public.encoded)

        val certBuilder = X509v3CertificateBuilder(
            issuer,
            serialNumber,
            notBefore,
            notAfter,
            subject,
            subjectPublicKeyInfo
        )

        // Sign certificate with private key
        val signer: ContentSigner = JcaContentSignerBuilder("SHA256withECDSA")
            .build(keyPair.private)

        val certHolder: X509CertificateHolder = certBuilder.build(signer)
        val certificate = JcaX509CertificateConverter().getCertificate(certHolder)

        deviceCertificate = certificate
        return certificate
    }

    /**
     * Verify peer certificate
     *
     * @return ValidationResult indicating success or failure reason
     */
    fun verifyCertificate(certificate: X509Certificate): ValidationResult {
        return try {
            // Check validity dates
            certificate.checkValidity()

            // Check revocation
            val serialNumber = certificate.serialNumber
            revokedCertificates[serialNumber]?.let { revocationInfo ->
                return ValidationResult.Revoked(revocationInfo.reason)
            }

            // Verify signature (self-signed, so verify with own public key)
            certificate.verify(certificate.publicKey)

            ValidationResult.Valid
        } catch (e: CertificateException) {
            if (e is CertificateExpiredException) {
                ValidationResult.Expired(certificate.notAfter)
            } else {
                ValidationResult.Invalid("Certificate validation failed: ${e.message}")
            }
        } catch (e: Exception) {
            ValidationResult.Invalid("Signature verification failed: ${e.message}")
        }
    }

    /**
     * Verify certificate and trust if valid (Trust on First Use)
     */
    fun verifyCertificateAndTrust(peerId: String?, certificate: X509Certificate): Boolean {
        val result = verifyCertificate(certificate)

        return if (result is ValidationResult.Valid) {
            if (peerId == null) {
                return true
            }
            // Trust this certificate on first use; afterwards it must match the pinned one
            val pinned = trustedCertificates.putIfAbsent(peerId, certificate)
            pinned == null || pinned == certificate
        } else {
            false
        }
    }

    /**
     * Add trusted certificate
     */
    fun trustCertificate(peerId: String?, certificate: X509Certificate) {
        if (peerId == null) {
            return
        }
        trustedCertificates[peerId] = certificate
    }

    /**
     * Remove trusted certificate
     */
    fun untrustCertificate(peerId: String?) {
        trustedCertificates.remove(peerId)
    }

    /**
     * Check if peer is trusted
     */
    fun isTrusted(peerId: String?): Boolean {
        return trustedCertificates.containsKey(peerId)
    }

    /**
     * Get trusted certificate for peer
     */
    fun getTrustedCertificate(peerId: String?): X509Certificate? {
        return trustedCertificates[peerId]
    }

    /**
     * Get all trusted peers
     */
    fun getTrustedPeers(): Set<String> {
        return trustedCertificates.keys.toSet()
    }

    /**
     * Revoke certificate by serial number
     */
    fun revokeCertificate(serialNumber: BigInteger, reason: String? = "Unspecified") {
        val revocation = RevocationInfo(
            serialNumber = serialNumber,
            reason = reason
        )
        revokedCertificates[serialNumber] = revocation
    }

    /**
     * Revoke peer certificate
     */
    fun revokePeerCertificate(peerId: String?, reason: String? = "Compromised") {
        val cert = trustedCertificates[peerId]
        if (cert != null) {
            revokeCertificate(cert.serialNumber, reason)
            untrustCertificate(peerId)
        }
    }

    /**
     * Check if certificate is revoked
     */
    fun isRevoked(serialNumber: BigInteger): Boolean {
        return revokedCertificates.containsKey(serialNumber)
    }

    /**
     * Get revocation info
     */
    fun getRevocationInfo(serialNumber: BigInteger): RevocationInfo? {
        return revokedCertificates[serialNumber]
    }

    /**
     * Get device certificate
     */
    fun getDeviceCertificate(): X509Certificate? = deviceCertificate

    /**
     * Get device public key
     */
    fun getDevicePublicKey(): PublicKey? = devicePublicKey

    /**
     * Get device private key (internal use only)
     */
    internal fun getDevicePrivateKey(): PrivateKey? = devicePrivateKey

    /**
     * Export certificate to PEM format
     */
    fun certificateToPem(certificate: X509Certificate): String {
        val base64 = Base64.getEncoder().encodeToString(certificate.encoded)
        return "-----BEGIN CERTIFICATE-----\n$base64\n-----END CERTIFICATE-----"
    }

    /**
     * Import certificate from PEM format
     */
    fun certificateFromPem(pem: String?): X509Certificate {
        if (pem == null) {
            throw CertificateException("PEM string is null")
        }
        val pemContent = pem
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
            .replace("\r", "")
            .replace("\n", "")
            .trim()

        val der = Base64.getDecoder().decode(pemContent)
        val inputStream = ByteArrayInputStream(der)
        return certificateFactory.generateCertificate(inputStream) as X509Certificate
    }

    /**
     * Export certificate to DER format
     */
    fun certificateToDer(certificate: X509Certificate): ByteArray {
        return certificate.encoded
    }

    /**
     * Import certificate from DER format
     */
    fun certificateFromDer(der: ByteArray): X509Certificate {
        val inputStream = ByteArrayInputStream(der)
        return certificateFactory.generateCertificate(inputStream) as X509Certificate
    }

    /**
     * Get certificate common name
     */
    fun getCommonName(certificate: X509Certificate): String? {
        val subject = certificate.subjectX500Principal.name
        val cnPattern = Regex("CN=([^,]+)")
        return cnPattern.find(subject)?.groupValues?.get(1)
    }

    /**
     * Get certificate fingerprint (SHA-256)
     */
    fun getCertificateFingerprint(certificate: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(certificate.encoded)
        return hash.joinToString(":") { "%02X".format(it) }
    }

    /**
     * Revocation information
     */
    data class RevocationInfo(
        val serialNumber: BigInteger,
        val revokedAt: Long = System.currentTimeMillis(),
        val reason: String? = "Unspecified"
    )

    /**
     * Certificate validation result
     */
    sealed class ValidationResult {
        object Valid : ValidationResult()
        data class Invalid(val reason: String?) : ValidationResult()
        data class Revoked(val reason: String?) : ValidationResult()
        data class Expired(val expiryDate: Date) : ValidationResult()
    }
}
