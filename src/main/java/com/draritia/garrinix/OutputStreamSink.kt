package com.draritia.garrinix

import java.io.OutputStream

/**
 * A [Sink] that writes to a [java.io.OutputStream].
 *
 * This sink does not perform any internal buffering; every write goes straight to the stream.
 *  @param out - OutputStream to write to
 *  @param timeout - Timeout instance to be used for write operations
 */
class OutputStreamSink(
  private val out: OutputStream,
  private val timeout: Timeout
) : Sink {
  /**
   * Rejects a byteCount larger than the buffer holds, so the loop below never runs past the last
   * segment.
   */
  override fun write(source: Buffer, byteCount: Long) {
    Util.checkOffsetAndCount(source.size(), 0, byteCount)
    var remaining = byteCount
    while (remaining > 0) {
      // Checked before each chunk, so a long write can stop between segments.
      timeout.throwIfReached()
      val head = source.head!!
      val toCopy = Math.min(remaining, (head.limit - head.pos).toLong()).toInt()
      out.write(head.data, head.pos, toCopy)
      head.pos += toCopy
      remaining -= toCopy.toLong()
      source.setSize(source.size() - toCopy.toLong())
      // A fully drained segment is unlinked from the buffer and returned to the pool.
      if (head.pos == head.limit) {
        source.head = head.pop()
        SegmentPool.recycle(head)
      }
    }
  }

  override fun flush() {
    out.flush()
  }

  override fun close() {
    out.close()
  }

  override fun timeout(): Timeout = timeout

  override fun toString(): String {
    return "sink($out)"
  }
}
