/*
 * Holds one Connect error detail as two nullable strings.
 */
package build.buf.connect.protocols

internal class ErrorDetailPayloadJSON (
    val type: String?,
    val value: String?
)
