package com.zoho.instrument;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This interface provides the structure to serialize metrics objects into a data output stream.
 */

public interface MetricsSerializer {

    /**
     * Writes the header that identifies the object type and version, kept apart from the field
     * data written by write.
     */
    void writeObjTypeAndVersion(DataOutputStream dataOut) throws IOException;
    void write(DataOutputStream dataOut) throws IOException;


}
