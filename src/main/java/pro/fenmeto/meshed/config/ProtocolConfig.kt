package pro.fenmeto.meshed.config

/**
 * Protocol-specific configurations.
 */
data class ProtocolConfig(
    val mtuConfig: MtuConfig = MtuConfig(),
    val fragmentationConfig: FragmentationConfig = FragmentationConfig(),
    val reliableStreamConfig: ReliableStreamConfig = ReliableStreamConfig(),
    val chunkingConfig: ChunkingConfig = ChunkingConfig()
)
