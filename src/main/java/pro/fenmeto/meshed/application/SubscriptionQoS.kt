/*
 * Subscription delivery guarantees with integer codes; fromValue maps any unrecognized code to
 * AT_MOST_ONCE.
 */
package pro.fenmeto.meshed.application

// Quality of Service levels for subscriptions.
enum class SubscriptionQoS(val value: Int) {
    AT_MOST_ONCE(0),
    AT_LEAST_ONCE(1),
    EXACTLY_ONCE(2);

    companion object {
        fun fromValue(value: Int): SubscriptionQoS {
            return values().find { it.value == value } ?: AT_MOST_ONCE
        }
    }
}
