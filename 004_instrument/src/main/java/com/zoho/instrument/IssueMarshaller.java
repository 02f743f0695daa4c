/*
 * Converts an issue's call type, issue id and payload value into a map keyed by small integers,
 * and reads those fields back.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class IssueMarshaller {

  public static Map<Object, Object> asMap(short callType, short issueId, PayLoadValue payLoadValue) {
    Map<Object, Object> map = new HashMap<>();
    map.put(IssueMarshallerUtil.CALL_TYPE, callType);
    map.put(IssueMarshallerUtil.ISSUE_ID, issueId);
    map.put(IssueMarshallerUtil.VALUE, payLoadValue.getValue());
    map.put(IssueMarshallerUtil.IS_SAMPLED, payLoadValue.isSampled());
    return map;
  }

  static class IssueMarshallerUtil {
    final static Integer CALL_TYPE = 1;
    final static Integer ISSUE_ID = 2;
    final static Integer VALUE = 3;
    final static Integer IS_SAMPLED = 4;
  }

  /**
   * Parsing through toString accepts values stored as Short, Integer or String alike.
   */
  public static Issue getIssue(Map map){
    return new Issue(Short.parseShort(map.get(IssueMarshallerUtil.CALL_TYPE).toString()),Short.parseShort(map.get(IssueMarshallerUtil.ISSUE_ID).toString()));
  }

  /**
   * The VALUE key must be present.
   */
  public static Long getValue(Map map){
    return Long.parseLong(map.get(IssueMarshallerUtil.VALUE).toString());
  }

  public static PayLoadValue getPayLoadValue(Map map){
    return new PayLoadValue(getValue(map),getIsSampled(map));
  }

  public static boolean getIsSampled(Map map){
    // A map without the sampled key reads as not sampled.
    return Boolean.parseBoolean(map.getOrDefault(IssueMarshallerUtil.IS_SAMPLED,false).toString());
  }
}
