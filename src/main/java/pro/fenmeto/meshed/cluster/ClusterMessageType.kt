/*
 * Gives each clustering message kind a one-byte code, numbered consecutively from 0x01 to 0x0E,
 * and maps a received byte back to its kind.
 */
package pro.fenmeto.meshed.cluster

/**
 * Типы сообщений кластеризации
 */
enum class ClusterMessageType(val value: Byte) {
    /** Приветствие */
    HELLO(0x01),
    
    /** Анонс кластера */
    CLUSTER_ANNOUNCE(0x02),
    
    /** Запрос на вступление */
    JOIN_REQUEST(0x03),
    
    /** Принятие вступления */
    JOIN_ACCEPT(0x04),
    
    /** Отклонение вступления */
    JOIN_REJECT(0x05),
    
    /** Уведомление о выходе */
    LEAVE_NOTIFY(0x06),
    
    /** Начало выборов */
    ELECTION_START(0x07),
    
    /** Голос в выборах */
    ELECTION_VOTE(0x08),
    
    /** Результат выборов */
    ELECTION_RESULT(0x09),
    
    /** Heartbeat */
    HEARTBEAT(0x0A),
    
    /** Запрос на слияние */
    MERGE_REQUEST(0x0B),
    
    /** Принятие слияния */
    MERGE_ACCEPT(0x0C),
    
    /** Уведомление о разделении */
    SPLIT_NOTIFY(0x0D),
    
    /** Анонс шлюза */
    GATEWAY_ANNOUNCE(0x0E);
    
    companion object {
        fun fromByte(value: Byte): ClusterMessageType? {
            // Scans the entries linearly, so a byte such as 0x00 or 0x0F that matches no code
            // yields null, and callers must decide how to treat unknown messages.
            return entries.find { it.value == value }
        }
    }
}
