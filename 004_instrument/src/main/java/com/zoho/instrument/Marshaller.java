/*
 * Adds a version entry to MarshallerV1's map and writes maps to a binary stream through
 * SimpleBinaryMarshaller.
 */
package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

public class Marshaller {


    /**
     * marshall stores 3 under this integer key, replacing any value MarshallerV1 put there.
     */
    public static final Integer VERSION = -13;

    private static Logger logger = Logger.getLogger(Marshaller.class.getName());

    public static Map marshall(Object metrics) throws Exception {

        Map map = MarshallerV1.marshall(metrics);

        map.put(VERSION, 3);

        return map;
    }


    public static void writeDataToOutputStream(Map map, DataOutputStream dout) throws IOException {
        SimpleBinaryMarshaller.packMap(map, dout);
        dout.flush();
    }
}
