package pro.fenmeto.meshed.cluster

/**
 * Состояние процесса кластеризации
 */
enum class ClusterState {
    /** Не в кластере */
    IDLE,
    /** Ищем/формируем кластер */
    FORMING,
    /** В процессе присоединения */
    JOINING,
    /** В активном кластере */
    ACTIVE,
    /** Выборы головы */
    ELECTION,
    /** Слияние кластеров */
    MERGING
}
