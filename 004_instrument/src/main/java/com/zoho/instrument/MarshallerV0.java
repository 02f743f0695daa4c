/*
 * Holds only package-visible constants, namely short string keys and a length value of 3, and has
 * no methods; changing a value changes it for every class in the package that reads it.
 */
package com.zoho.instrument;

public class MarshallerV0 {

    static final String NO_OF_REQ = "nr" ;
    static final String CALL_PREFIX = "c" ;
    static final String CALL_TYPE = "105" ;
    static final String CPU_CALL = "cp" ;

    static final String REQ_DATA_TYPE = "Req";
    static final String PARAM_METRIC_TYPE = "par";
    static final String APPINST_DATA_TYPE = "App";
    static final String NO_OF_METRICS = "nm";
    static final String PORT_NO = "por";
    static final String DATA_TYPE = "dt";
    static final String METR_TYPE = "metr";
    static final Integer DATA_TYPE_LENGTH = 3;

    private static Integer portNo;

}
