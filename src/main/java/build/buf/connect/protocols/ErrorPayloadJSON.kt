/*
 * The Connect error body: nullable code, message and detail list.
 */
package build.buf.connect.protocols

internal class ErrorPayloadJSON (
    val code: String?,
    val message: String?,
    val details: MutableList<ErrorDetailPayloadJSON>?
)
