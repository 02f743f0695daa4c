package com.zoho.instrument.transport;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Frames messages on the socket stream. A message is sent as chunks, each an int (big-endian)
 * length N > 0 followed by N bytes, and ends with a chunk length of 0. Everything written between
 * two pushLastChunk calls is one message. flush does not end a message; bytes stay buffered until
 * the buffer fills or pushLastChunk is called. Used by one sender thread only.
 */
public class ChunkedOutputStream extends OutputStream {

  private static final int BUFFER_SIZE = 8192;

  private OutputStream out;
  private byte[] buffer = new byte[BUFFER_SIZE];
  private int count;
  private boolean closed;

  public ChunkedOutputStream(OutputStream socketOut) {
    // Lengths and data are collected here and reach the socket on pushLastChunk's flush.
    this.out = new BufferedOutputStream(socketOut, BUFFER_SIZE + 8);
  }

  @Override
  public void write(int b) throws IOException {
    ensureOpen();
    if (count == buffer.length) {
      writeChunk();
    }
    buffer[count++] = (byte) b;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    ensureOpen();
    while (len > 0) {
      if (count == buffer.length) {
        writeChunk();
      }
      int n = Math.min(len, buffer.length - count);
      System.arraycopy(b, off, buffer, count, n);
      count += n;
      off += n;
      len -= n;
    }
  }

  /**
   * Called many times inside one message, so it sends nothing.
   */
  @Override
  public void flush() throws IOException {
    ensureOpen();
  }

  /**
   * Sends what is buffered, then the end-of-message marker, and flushes the socket stream.
   */
  public void pushLastChunk() throws IOException {
    ensureOpen();
    writeChunk();
    writeLength(0);
    out.flush();
  }

  /**
   * Can be called again on a closed stream. Pending bytes are dropped, and a failure to close a
   * broken socket stream is ignored.
   */
  @Override
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    count = 0;
    try {
      out.close();
    } catch (IOException e) {
      // the socket is already broken; nothing more to release
    }
  }

  private void writeChunk() throws IOException {
    if (count > 0) {
      writeLength(count);
      out.write(buffer, 0, count);
      count = 0;
    }
  }

  private void writeLength(int len) throws IOException {
    out.write((len >>> 24) & 0xFF);
    out.write((len >>> 16) & 0xFF);
    out.write((len >>> 8) & 0xFF);
    out.write(len & 0xFF);
  }

  private void ensureOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream closed");
    }
  }
}
