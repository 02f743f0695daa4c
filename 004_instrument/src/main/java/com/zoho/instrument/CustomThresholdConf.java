/*
 * Holds one custom threshold for a request type, call type, URL and issue id. asMap and loadValues
 * convert it to and from a map keyed by the integer constants in
 * CustomThresholdConfMarshallerUtil.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class CustomThresholdConf
{
  Integer reqType ;
  Short   callType;
  String  url;
  Integer issueID;
  Long    threshold;
  public CustomThresholdConf()
  {

  }
  public CustomThresholdConf(Integer reqType, Short callType, String url, Integer issueID, Long threshold)
  {
    this.reqType = reqType;
    this.callType = callType;
    this.url = url;
    this.issueID = issueID;
    this.threshold = threshold;
  }

  public Integer getReqType()
  {
    return reqType;
  }

  public void setReqType(Integer reqType)
  {
    this.reqType = reqType;
  }

  public Short getCallType()
  {
    return callType;
  }

  public void setCallType(Short callType)
  {
    this.callType = callType;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public Integer getIssueID()
  {
    return issueID;
  }

  public void setIssueID(Integer issueID)
  {
    this.issueID = issueID;
  }

  public Long getThreshold()
  {
    return threshold;
  }

  public void setThreshold(Long threshold)
  {
    this.threshold = threshold;
  }

  /**
   * Keys shared by asMap and loadValues; both sides must use the same numbers.
   */
  static class CustomThresholdConfMarshallerUtil
  {
    final static Integer REQ_TYPE = 1;
    final static Integer CALL_TYPE = 2;
    final static Integer URL = 3;
    final static Integer ISSUE_ID = 4;
    final static Integer THRESHOLD = 5;
  }

  /**
   * Every field is stored, including null ones.
   */
  public Map asMap()
  {
    Map<Object ,Object > map = new HashMap<Object, Object>();
    map.put(CustomThresholdConfMarshallerUtil.REQ_TYPE,reqType);
    map.put(CustomThresholdConfMarshallerUtil.CALL_TYPE,callType);
    map.put(CustomThresholdConfMarshallerUtil.URL,url);
    map.put(CustomThresholdConfMarshallerUtil.ISSUE_ID,issueID);
    map.put(CustomThresholdConfMarshallerUtil.THRESHOLD,threshold);
    return map;
  }

  /**
   * Builds and returns a new instance and leaves this one unchanged. Missing keys give null
   * fields, and present values must be of exactly the boxed type cast here: a Long under ISSUE_ID,
   * for example, throws ClassCastException.
   */
  CustomThresholdConf loadValues(Map map)
  {
    CustomThresholdConf conf = new CustomThresholdConf();
    conf.setReqType((Integer) map.get(CustomThresholdConfMarshallerUtil.REQ_TYPE));
    conf.setCallType((Short) map.get(CustomThresholdConfMarshallerUtil.CALL_TYPE));
    // The URL alone is converted with toString, so any value type is accepted for it.
    conf.setUrl(map.get(CustomThresholdConfMarshallerUtil.URL) != null ? map.get(CustomThresholdConfMarshallerUtil.URL).toString() : null);
    conf.setIssueID((Integer) map.get(CustomThresholdConfMarshallerUtil.ISSUE_ID));
    conf.setThreshold((Long) map.get(CustomThresholdConfMarshallerUtil.THRESHOLD));
    return conf;
  }
}
