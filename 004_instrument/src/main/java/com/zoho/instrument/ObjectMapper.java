/*
 * Keeps shared static lookup tables that tie call classes, string call codes, numeric database
 * call types and display names together, next to a fixed set of integer call-type constants.
 * addMappings is the only writer of the private tables, and the getters read them back. createCall
 * and createConnectionInfo use reflection to build a fresh object from a map holding a call type.
 * A code must be registered through addMappings before createCall or getDBCallType is used with
 * it; otherwise the lookup returns null and a NullPointerException follows.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ObjectMapper {
    /**
     * Integer call-type ids; the values are not contiguous, with 14 to 19 skipped between
     * CASSANDRA_CALL_TYPE (13) and ANTI_VIRUS (20).
     */
    public static final int APP_CALL_TYPE = 0;
    public static final int HTTP_CALL_TYPE = 1;
    public static final int DNS_CALL_TYPE = 2;
    public static final int DFS_CALL_TYPE = 3;
    public static final int SQL_CALL_TYPE = 4;
    public static final int CONNECTION_CALL_TYPE = 5;
    public static final int HTTPS_CALL_TYPE = 6;
    public static final int REQ_CALL_TYPE = 7;
    public static final int MEM_CALL_TYPE = 8;
    public static final int RED_CALL_TYPE = 9;
    public static final int REDIS_CONNECTION_CALL_TYPE = 10;
    public static final int MEM_CONNECTION_CALL_TYPE = 11;
    public static final int HTTP_CONNECTION_CALL_TYPE = 12;
    public static final int CASSANDRA_CALL_TYPE = 13;
    public static final int ANTI_VIRUS = 20;
    public static final int KAFKA = 21;
    public static final int RSERVER = 22;
    public static final int PSERVER = 23;
    public static final int MPSERVER = 24;
    public static final int XMPPSERVER = 25;
    public static final int IRSERVER = 26;
    public static final int DAVSERVER = 27;
    public static final int AWSSERVER = 28;
    public static final int ACSSERVER = 29;
    public static final int NRSERVER = 30;
    public static final int HBASE = 31;
    public static final int BLUR = 32;
    public static final int RABBITMQ = 33;
    public static final int ANTI_VIRUS_CONNECTION = 34;
    public static final int KAFKA_CONNECTION = 35;
    public static final int HBASE_CONNECTION = 36;
    public static final int RABBITMQ_CONNECTION = 37;
    public static final int ZK = 38;
    public static final int ZK_CONNECTION = 39;
    public static final int REXEC = 40;
    public static final int TCB = 41;
    public static final int QUEUE = 42;
    public static final int NETWORK = 43;
    public static final int BUSINESS = 44;
    public static final int FILE = 45;
    public static final int SFFAILURE = 46;
    public static final int GENERICCALL = 47;
    public static final int TARANTOOL = 48;
    public static final int MALWARE = 49;
    public static final int L3_CALL = 50;
    public static final int MALWARE_CONNECTION = 51;
    public static final int PGSQL = 52;
    public static final int PGSQL_CONNECTION = 53;
    public static final int CSTORE = 54;
    public static final int CSTORE_CONNECTION = 55;
    public static final int UNKNOWN_SQL = 56;
    public static final int UNKNOWN_SQL_CONNECTION = 57;
    public static final int VECTORWISE = 58;
    public static final int VECTORWISE_CONNECTION = 59;
    public static final int PRESTO = 60;
    public static final int PRESTO_CONNECTION = 61;
    public static final int HDFS_CALL_TYPE = 62;
    public static final int ELASTIC_SEARCH = 63;
    public static final int GRPC_CALL_TYPE = 64;
    public static final int GRPC_CONNECTION_CALL_TYPE = 65;
    public static final int TRINO = 66;
    public static final int TRINO_CONNECTION = 67;
    public static final int HYPERMEM_CALL_TYPE = 68;
    public static final int HYPERMEM_CONNECTION_CALL_TYPE = 69;
    public static final int SLAVE_CONNECTION = 70;
    public static final int WCP_CALL = 71;

    /**
     * This class only reads this table and the next four; being package-private, they can be
     * filled from within the package.
     */
    static Map<Integer, CallConf> callIdVsCallConf = new HashMap<Integer, CallConf>();
    static Map<String, CallConf> callCodeVsCallConf = new HashMap<String, CallConf>();
    static Map<String, CallConf> xmlTagVsCallConf = new HashMap<String, CallConf>();
    /**
     * Both short maps use Short keys, so a short argument is autoboxed to match; each lookup
     * returns null when there is no entry.
     */
    static Map<Short, Short> connectionCallIdVsCallId = new HashMap<Short, Short>();
    static Map<Short, Short> callIdVsConnectionCallId = new HashMap<Short, Short>();
    /**
     * Keyed by call code; a later addMappings with the same code replaces the earlier class and db
     * call type.
     */
    private static Map<String, Attachment> callCodeVsDBCallType = new HashMap<String, Attachment>();
    /**
     * The first code registered for a class is kept, because addMappings only writes this map when
     * the class is absent.
     */
    private static Map<Class, String> classVsCallCode = new HashMap<Class, String>();
    /**
     * Keyed by long, so addMappings widens the int db call type before storing; a repeated type
     * keeps the last display name.
     */
    private static Map<Long, String> dbCallTypeVsDisplayName = new HashMap<Long, String>();
    private static Map<String, String> displayNameVsCallCode = new HashMap<String, String>();
    /**
     * Only REDIS_CONNECTION_CALL_TYPE (10) is mapped here; createConnectionInfo uses this to
     * choose a ConnectionInfo subclass.
     */
    private static Map<Integer,String > callTypeVsConnectionInfo = new HashMap<>();
    static {
      callTypeVsConnectionInfo.put(ObjectMapper.REDIS_CONNECTION_CALL_TYPE,"com.zoho.instrument.RedisConnectionInfo");
    }

    public static Short getCallIdForConnectionCallId(short connectionCallId) {
        return connectionCallIdVsCallId.get(connectionCallId);
    }

    public static Short getConnectionCallIdForCallId(short callId) {
        return callIdVsConnectionCallId.get(callId);
    }

    /**
     * Counts the entries in callIdVsCallConf, not the constants declared above.
     */
    static int getTotalNoCallTypes() {
        return callIdVsCallConf.size();
    }

    public static CallConf getCallConfByCallId(int callId) {
        return ObjectMapper.callIdVsCallConf.get(callId);
    }

    static CallConf getCallConfByCallCode(String callCode) {
        return callCodeVsCallConf.get(callCode);
    }

    static CallConf getCallConfByXmlTag(String xmlTag) {
        return xmlTagVsCallConf.get(xmlTag);
    }

    /**
     * Example: addMappings(A.class, "X", 4, "Db") followed by addMappings(A.class, "Y", 4, "Db2")
     * leaves getCodeForClass(A.class) = "X", both X and Y in getCodeSet, and 4 -> "Db2". A null
     * dbCallType is unboxed at the Attachment constructor and throws there, which can be after
     * classVsCallCode has already been written.
     */
    public static void addMappings(Class callClazz, String code, Integer dbCallType, String displayName) {
        String callCode = classVsCallCode.get(callClazz);
        if (callCode == null) {
            classVsCallCode.put(callClazz, code);
        }
        callCodeVsDBCallType.put(code, new Attachment(callClazz, dbCallType));

        dbCallTypeVsDisplayName.put((long) dbCallType, displayName);

        displayNameVsCallCode.put(displayName, code);

    }

    public static String getCodeForName(String displayName) {
        return displayNameVsCallCode.get(displayName);
    }

    public static String getCodeForClass(Class clazz) {
        return classVsCallCode.get(clazz);
    }

    /**
     * Returns only the class part of the attachment; an unregistered callType gives a null
     * attachment and so a NullPointerException.
     */
    private static Class getClass(String callType) throws Exception {
        Attachment attachment = callCodeVsDBCallType.get(callType);
        return attachment.clazz;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor; nothing from callMap except
     * the call type is applied to the new Call.
     */
    static Call createCall(Map callMap) throws Exception {
        Class clazz = getClass((String) callMap.get(Call.CallMarshallerUtil.CALL_TYPE));
        return (Call) clazz.newInstance();
    }

    /**
     * Any Number works as the call type, e.g. a Long 10 becomes int 10 and builds a
     * RedisConnectionInfo, while 5 falls back to ConnectionInfo. A missing key throws a
     * NullPointerException.
     */
    static ConnectionInfo createConnectionInfo(Map connMap) throws Exception {
        Integer callType = ((Number) connMap.get(ConnectionInfo.ConnectionInfoMarshallerUtil.CONNECTION_CALLTYPE)).intValue();
        // Call types without a dedicated subclass fall back to the base ConnectionInfo
        String className = callTypeVsConnectionInfo.get(callType) == null ?
                "com.zoho.instrument.ConnectionInfo" : callTypeVsConnectionInfo.get(callType);
        Class clazz = Class.forName(className);
        return (ConnectionInfo)clazz.newInstance();

    }

    /**
     * Pairs the class registered for a code with its database call type, so one map lookup gives
     * both.
     */
    static class Attachment {
        Class clazz = null;
        int dbCallType = 0;

        Attachment(Class clazz, int dbCallType) {
            this.clazz = clazz;
            this.dbCallType = dbCallType;
        }
    }

    /**
     * Throws a NullPointerException for a code that was never passed to addMappings.
     */
    public static int getDBCallType(String callType) {
        return callCodeVsDBCallType.get(callType).dbCallType;
    }

    /**
     * Returns the live table, not a copy, so changes made by a caller alter the mappings.
     */
    public static Map<Long, String> getDisplayNameMap() {
        return dbCallTypeVsDisplayName;
    }

    /**
     * The key set is a view backed by the map, so it reflects later addMappings calls.
     */
    public static Set<String> getCodeSet() {
        return callCodeVsDBCallType.keySet();
    }

}
