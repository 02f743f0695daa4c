/*
 * Turns objects into Java serialization bytes and back, for data exchanged with the server.
 * readDataFromServer reads the whole stream into memory and then passes the bytes to
 * byteArrayToObject. That method deserializes through an ObjectInputStream which checks each class
 * name against a fixed allow rule before resolving the class. objectToByteArray is the writing
 * side. Each public method logs a failure and returns null instead of throwing, so callers must
 * handle a null result.
 */
package com.zoho.instrument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataFormatter {

    private static Logger logger = Logger.getLogger(DataFormatter.class.getName());

    public static class DataFormatterUtil {

        public static final Integer THRESHOLDS  = 1;

        public static final Integer DNS_DOMAINS = 2;

    }

    /**
     * Returns null in three cases: the stream is empty, reading or deserializing fails, or the
     * payload is not a Map, since the ClassCastException from the cast is caught below.
     */
    public static Map readDataFromServer(InputStream in) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            write(in, bout);
            byte array[] = bout.toByteArray();
            Object obj = null;
            // Zero bytes skip deserialization entirely, because ObjectInputStream would fail to
            // read its stream header from an empty buffer.
            if (array != null && array.length > 0) {
                obj = byteArrayToObject(array);
            }
            return (Map) obj;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Exception while reading conf data from server");
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect on its contents. The input stream
                // is not closed here, so it stays the caller's to close.
                if (bout != null) {
                    bout.close();
                }
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Exception while closing bout stream", e);
            }
        }
        return null;
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        // Uses a 64 KB buffer and copies until read returns -1, so this blocks until the sender
        // ends the stream.
        byte[] array = new byte[1024 * 64];
        while (true) {
            int bytesRead = in.read(array);
            if (bytesRead == -1) {
                break;
            }
            out.write(array, 0, bytesRead);
        }
        out.flush();
    }

    public static Object byteArrayToObject(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream ois = null;
        try {
            ois = createObjectInputStream(bis);
            return ois.readObject();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Excp while de-serializing data from server. byte[]=" + data, e);
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Throwable c) {
                logger.log(Level.SEVERE, "Excp while de-serializing data from server, cant close stream", c);
            }
        }
        return null;
    }

    /**
     * resolveClass runs for every class descriptor in the stream, including nested field types and
     * array classes. One rejected name aborts the whole read with InvalidClassException, which
     * byteArrayToObject catches and turns into null.
     */
    private static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isAllowedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Class not allowed for deserialization");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Strips every leading '[' from an array name, so "[[Ljava.util.HashMap;" becomes
     * "java.util.HashMap". Primitive arrays such as "[I" pass, because only one letter remains. A
     * name is then accepted if it starts with this package's prefix or lies directly in java.lang,
     * java.util or java.util.concurrent. Subpackages such as java.util.logging fail the exact
     * package match, and a name with no dot gets an empty package and is refused.
     */
    private static boolean isAllowedClass(String name) {
        String className = name;
        boolean isArray = false;
        while (className.startsWith("[")) {
            className = className.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (className.length() == 1) {
                return true;
            }
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            }
        }
        if (className.startsWith("com.zoho.instrument.")) {
            return true;
        }
        int idx = className.lastIndexOf('.');
        String pkg = idx < 0 ? "" : className.substring(0, idx);
        return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.util.concurrent");
    }

    /**
     * The flush before toByteArray is needed because ObjectOutputStream buffers block data
     * internally, and without it trailing bytes could be missing. Returns null if obj, or anything
     * it references, cannot be serialized.
     */
    public static byte[] objectToByteArray(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            return bos.toByteArray();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Excp while serializing data. Obj=" + obj, e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (Throwable c) {
                logger.log(Level.SEVERE, "Excp while serializing data, cant close stream", c);
            }
        }
        return null;
    }

}
