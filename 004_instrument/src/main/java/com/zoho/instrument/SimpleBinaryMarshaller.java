/*
 * Encodes maps as a count followed by alternating key and value, each value tagged with a one-byte
 * type marker and its payload. Nested maps recurse through packMap and unpackMap, so decoding must
 * read exactly what encoding wrote, in the same order.
 */
package com.zoho.instrument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SimpleBinaryMarshaller {

    /**
     * Type markers written before each value; writer and reader must agree on them.
     */
    private static final byte TYPE_NULL = 0;
    private static final byte TYPE_BOOLEAN = 1;
    private static final byte TYPE_STRING = 2;
    private static final byte TYPE_BYTES = 3;
    private static final byte TYPE_INT = 4;
    private static final byte TYPE_LONG = 5;
    private static final byte TYPE_DOUBLE = 6;
    private static final byte TYPE_MAP = 7;

    public static void packMap(Map map, DataOutputStream dos) throws IOException {
        // A null map is written as zero entries, so it decodes as an empty map rather than null.
        if(map == null) {
            dos.writeInt(0);
            dos.flush();
            return;
        }
        dos.writeInt(map.size());
        // Keys are tagged like values, so non-string keys survive the round trip.
        for (Object rawKey : map.keySet()) {
            writeValue(rawKey, dos);
            Object value = map.get(rawKey);
            writeValue(value,  dos);
        }
        // Flushes after every map, nested ones included.
        dos.flush();
    }

    private static void writeValue(Object value, DataOutputStream dos) throws IOException {
        if (value == null) {
            dos.writeByte(TYPE_NULL);
        } else if (value instanceof Boolean) {
            dos.writeByte(TYPE_BOOLEAN);
            dos.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof byte[]) {
            dos.writeByte(TYPE_BYTES);
            byte[] vb = (byte[]) value;
            dos.writeInt(vb.length);
            dos.write(vb);
        } else if (value instanceof String) {
            dos.writeByte(TYPE_STRING);
            // The length prefix counts UTF-8 bytes, not characters, so readFully reads the exact
            // encoding.
            byte[] vb = ((String) value).getBytes("UTF-8");
            dos.writeInt(vb.length);
            dos.write(vb);
        } else if (value instanceof Integer) {
            dos.writeByte(TYPE_INT);
            dos.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            dos.writeByte(TYPE_LONG);
            dos.writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            dos.writeByte(TYPE_DOUBLE);
            dos.writeDouble(((Float) value).doubleValue());
        } else if (value instanceof Double) {
            dos.writeByte(TYPE_DOUBLE);
            dos.writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Map){
            dos.writeByte(TYPE_MAP);
            packMap((Map)value, dos);
        } else {
            // Any other type, such as Short or Byte, is written as its toString text and decodes
            // as a String.
            dos.writeByte(TYPE_STRING);
            byte[] vb = value.toString().getBytes("UTF-8");
            dos.writeInt(vb.length);
            dos.write(vb);
        }
    }

    public static Map unpackMap(DataInputStream dis)
            throws IOException {
        // Values come back as Boolean, String, byte[], Integer, Long, Double, nested Map or null,
        // all in a HashMap.
        int entries = dis.readInt();
        Map finalMap = new HashMap();
        for(int i = 0; i < entries; i++)
        {
            Object keyObj = readValue(dis);
            Object value = readValue(dis);
            finalMap.put(keyObj, value);
        }
        return finalMap;
    }

    private static Object readValue(DataInputStream dis)
            throws IOException {
        byte type = dis.readByte();
        switch (type) {
            case TYPE_NULL:
                return null;

            case TYPE_BOOLEAN:
                return dis.readBoolean();

            case TYPE_STRING:
                int slen = dis.readInt();
                byte[] sbytes = new byte[slen];
                dis.readFully(sbytes);
                return new String(sbytes, "UTF-8");

            case TYPE_BYTES:
                int blen = dis.readInt();
                byte[] bbytes = new byte[blen];
                dis.readFully(bbytes);
                return bbytes;

            case TYPE_INT:
                return dis.readInt();

            case TYPE_LONG:
                return dis.readLong();

            case TYPE_DOUBLE:
                return dis.readDouble();

            case TYPE_MAP:
                return unpackMap(dis);

            // Reading stops at an unknown marker, since the length of the payload that follows
            // cannot be known.
            default:
                throw new IOException("Unknown type marker: " + type);
        }

    }

}
