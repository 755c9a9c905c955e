/*
 * Failure cases for CRDT operations, each thrown as a singleton exception.
 */
package pro.fenmeto.meshed.application

/**
 * CRDT operation errors
 */
sealed class CRDTError : Exception() {
    object MaxCRDTsReached : CRDTError()
    object InvalidType : CRDTError()
    object DecodingFailed : CRDTError()
}
