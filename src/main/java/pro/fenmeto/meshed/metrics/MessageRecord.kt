/*
 * Details of one sent message, kept while its delivery outcome is pending.
 */
package pro.fenmeto.meshed.metrics

data class MessageRecord(
    val messageId: String?,
    val destination: String?,
    val size: Int,
    val sentTime: Long,
)
