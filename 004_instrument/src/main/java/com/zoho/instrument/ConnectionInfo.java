/*
 * Plain holder for one connection's id, call number, connection call type and destination. asMap
 * and loadValues convert it to and from a map keyed by the small integer constants in
 * ConnectionInfoMarshallerUtil.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class ConnectionInfo {

  private Integer connectionId;
  private Integer callNo;
  private Integer connectionCall;
  private String destination;


  public Integer getConnectionId() {
	return connectionId;
  }

  public void setConnectionId(Integer connectionId) {
	this.connectionId = connectionId;
  }

  public Integer getCallNo() {
    return callNo;
  }

  public void setCallNo(Integer callNo) {
    this.callNo = callNo;
  }

  public Integer getConnectionCall() {
    return connectionCall;
  }

  public void setConnectionCall(Integer connectionCall) {
    this.connectionCall = connectionCall;
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public ConnectionInfo(Integer connectionId, Integer callNo, Integer connectionCall, String destination)
  {
	this.connectionId = connectionId;
    this.connectionCall = connectionCall;
    this.destination = destination;
    this.callNo = callNo;
  }

  /**
   * Leaves connectionId and callNo null.
   */
  public ConnectionInfo(Integer connectionCall, String destination)
  {
    this.connectionCall = connectionCall;
    this.destination = destination;
  }

  public ConnectionInfo()
  {

  }

  /**
   * These integers are the map keys shared by asMap and loadValues, so changing one breaks maps
   * written under the old key.
   */
  static class ConnectionInfoMarshallerUtil
  {
    public static final Integer CALL_NO = 1;
    public static final Integer CONNECTION_CALLTYPE = 2;
    public static final Integer DESTINATION = 3;
    public static final Integer CONNECTION_ID = 4;
  }

  public Map<Object, Object> asMap()
  {
    // Null fields are still stored, as null values, so every key is present.
    Map<Object, Object> conMap = new HashMap<Object, Object>();
    conMap.put(ConnectionInfoMarshallerUtil.CALL_NO, getCallNo());
    conMap.put(ConnectionInfoMarshallerUtil.CONNECTION_CALLTYPE, getConnectionCall());
    conMap.put(ConnectionInfoMarshallerUtil.DESTINATION, getDestination());
    conMap.put(ConnectionInfoMarshallerUtil.CONNECTION_ID, getConnectionId());
    return conMap;
  }

  public void loadValues(Map<Object, Object> map)
  {
	// Each integer field is read through Call.getAsInt with 0 passed as the last argument.
	setConnectionId(Call.getAsInt(map, ConnectionInfoMarshallerUtil.CONNECTION_ID, 0));
    setCallNo(Call.getAsInt(map, ConnectionInfoMarshallerUtil.CALL_NO, 0));
    setConnectionCall(Call.getAsInt(map, ConnectionInfoMarshallerUtil.CONNECTION_CALLTYPE, 0));
    // The destination becomes null when the key is absent; otherwise it is the stored value's
    // toString.
    setDestination(map.get(ConnectionInfoMarshallerUtil.DESTINATION) == null ? null :  map.get(ConnectionInfoMarshallerUtil.DESTINATION).toString());
  }
}
