package build.buf.connect.protocols

// EndStreamResponse represents the Connect end of stream message on the wire.
// The Error and Metadata properties are intended to be serialized as JSON.
internal class EndStreamResponseJSON (
    val error: ErrorPayloadJSON?,
    val metadata: Map<String, MutableList<String?>>?
)
