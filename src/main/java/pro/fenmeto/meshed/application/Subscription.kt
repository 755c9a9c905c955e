package pro.fenmeto.meshed.application

/**
 * Information about an active subscription.
 */
data class Subscription(
    // Unique subscription ID
    val id: String?,
    // Topic pattern
    val pattern: Topic,
    // Subscriber node ID
    val subscriberId: String?,
    // Subscription QoS level
    val qos: SubscriptionQoS,
    // Timestamp when created
    val createdAt: Long
)
