package pro.fenmeto.meshed.routing.qos

/**
 * Решение QoS для пакета
 */
enum class QosDecision {
    /** Доставить локально */
    DELIVER,

    /** Отбросить */
    DROP,

    /** Переслать дальше */
    FORWARD
}
