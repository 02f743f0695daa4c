package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.instrument.transport.ChunkedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The message framing: [int32 N>0][N bytes]... ended by [int32 0]. */
class TransportChunkedOutputStreamTest {

    @Test
    void flushInsideAMessageDoesNotEndItAndALongMessageSpansChunks() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ChunkedOutputStream out = new ChunkedOutputStream(wire);
        byte[] body = new byte[20000];
        Arrays.fill(body, (byte) 7);
        DataOutputStream dout = new DataOutputStream(out);
        dout.write(body, 0, 10000);
        dout.flush();
        dout.write(body, 10000, 10000);
        dout.flush();
        out.pushLastChunk();
        out.write("x".getBytes());
        out.pushLastChunk();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        assertArrayEquals(body, readMessage(in));
        assertArrayEquals("x".getBytes(), readMessage(in));
        assertEquals(0, in.available());
    }

    @Test
    void writeFailuresReachTheCallerButCloseOnABrokenStreamDoesNot() {
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("reset");
            }

            public void close() throws IOException {
                throw new IOException("reset");
            }
        };
        ChunkedOutputStream out = new ChunkedOutputStream(broken);
        assertThrows(IOException.class, () -> {
            out.write(new byte[10]);
            out.pushLastChunk();
        });
        out.close();
        out.close();
        assertThrows(IOException.class, () -> out.write(1));
    }

    private static byte[] readMessage(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int chunks = 0;
        for (int n = in.readInt(); n != 0; n = in.readInt()) {
            byte[] chunk = new byte[n];
            in.readFully(chunk);
            message.write(chunk);
            chunks++;
        }
        if (message.size() > 8192) {
            assertEquals(true, chunks > 1);
        }
        return message.toByteArray();
    }
}
