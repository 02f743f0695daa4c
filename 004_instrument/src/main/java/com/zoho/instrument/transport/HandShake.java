/*
 * Fetches over HTTP the remote ip and port that each kind of metric should be sent to, and caches
 * them per MetricHolderType. getIpPortConf builds the servlet URL with getUrl, and getConfFromMI
 * calls it with identifying headers from getConnection. It reads the answer from the response
 * headers into requestConf, follows 301/302 Location redirects and applies any body data to
 * Configuration. Results are refreshed at most once every 15 seconds per instance, while the
 * confConsumer override is static and so shared by all instances. Entries added with
 * addConfiguration should be in place before the first lookup, because they go out as request
 * headers.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.ConfConsumer;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.DataFormatter;
import com.zoho.instrument.MetricHolder.MetricHolderType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class HandShake {

  /**
   * Cached lookup result, one map per metric type with the keys remote-ip, remote-port and excp;
   * only getConfFromMI fills it.
   */
  private Map<MetricHolderType, Map<String, String>> requestConf = new HashMap<MetricHolderType, Map<String, String>>();
  private String protocol;
  private String domain;
  /**
   * Time in ms when the last fetch completed; its starting value of 0 makes the first call always
   * fetch.
   */
  private long refreshTime;
  private String requestType;
  private String port;
  private String ip;
  private String url;
  private String mics_serviceid;
  private String inproduct_domain;
  private String mics_inproduct_static_version;
  private static ConfConsumer confConsumer;
  /**
   * Product and app group identity, read by getConnection for request headers and by TCPClient for
   * its socket handshake.
   */
  private Map<String,String> configuration = new HashMap<String,String>();
  private static int connect_timeout = 5000;
  private static Logger logger = Logger.getLogger(HandShake.class.getName());
  
  
  public HandShake (String domain, String requestType, String ip, String port) {
    this("http",domain,requestType,ip,port);
  }

  public HandShake (String protocol , String domain, String requestType, String ip, String port) {
    this.protocol = protocol;
    this.domain = domain;
    this.requestType = requestType;
    this.port = port;
    this.ip = ip;
  }
  
  public void addConfiguration(String key , String value){
    configuration.put(key , value);
  }
  
  public String getConfiguration(String key){
    return configuration.get(key);
  }

  public Map<String, String> getConfigurations() {
    return configuration;
  }
  
  public String getUrl() {
    if (confConsumer == null) {
      return protocol + "://" + domain + "/InventoryServlet";
    } else {
      String newProto = confConsumer.getProtocol(requestType);
      String newDomain = confConsumer.getDomain(requestType);
      return newProto + "://" + newDomain + "/InventoryServlet";
    }
  }

  public String getMICSServiceId() {
    return mics_serviceid;
  }

  public String getMICSInproductDomain() {
    return inproduct_domain;
  }

  public String getMICSInproductStaticVersion() {
    return mics_inproduct_static_version;
  }

  
  public static void setConfConsumer(ConfConsumer consumer) {
    confConsumer = consumer;
  }
  
  /**
   * Synchronized on the instance so that concurrent getIpPortConf calls do not fetch at the same
   * time or see requestConf half-written.
   */
  private void getConfFromMI(String mi_url) throws Exception {
    synchronized (this) {
      
    // Throttle: if the last fetch finished under 15 s ago, for example at 100000 ms with now at
    // 110000 ms, the cached requestConf is kept. A fetch that throws leaves refreshTime unchanged,
    // so the next call tries again.
    if( (System.currentTimeMillis() -  refreshTime) < 15000)
      return;
    
    URL url = new URL(mi_url);
    HttpURLConnection con = null;
    InputStream in =null;
    String urlLocation = null;
    int respCode;
    try {
      con = getConnection(url);
      con.setRequestProperty("Content-Type", "application/json");

      in = con.getInputStream();
      respCode = con.getResponseCode();
      // A Location header marks the answer as a redirect, so no headers are parsed and the
      // redirect is followed after the connection is closed.
      urlLocation = con.getHeaderField("Location");
      
      if (urlLocation == null) {
        // Only the "mi" and "mics" request types fill requestConf; any other type leaves it
        // untouched.
        if (requestType.equals("mi")) {
          String monitoring_server_ip = con.getHeaderField("monitoring-server-ip");
          String monitoring_server_port = con.getHeaderField("monitoring-server-port");
          String monitoring_server_ip_timeseries = con.getHeaderField("monitoring-server-ip-timeseries");
          String monitoring_server_port_timeseries = con.getHeaderField("monitoring-server-port-timeseries");
          String send_query_ip = con.getHeaderField("monitoring-server-ip-query");
          String send_query_port = con.getHeaderField("monitoring-server-port-query");
          String send_packetloss_ip = con.getHeaderField("monitoring-server-ip-packetloss");
          String send_packetloss_port = con.getHeaderField("monitoring-server-port-packetloss");
          String send_issuedev_ip = con.getHeaderField("monitoring-server-ip-issuebaseddev");
          String send_issuedev_port = con.getHeaderField("monitoring-server-port-issuebaseddev");
          String excMsg = con.getHeaderField("excp");
          // Every metric type gets the same excp value, which TCPClient uses as the exception
          // message when remote-ip is missing.
          Map<String, String> map = getPropMap(monitoring_server_ip, monitoring_server_port, excMsg);
          requestConf.put(MetricHolderType.REQUEST, map);
          map = getPropMap(send_issuedev_ip, send_issuedev_port, excMsg);
          requestConf.put(MetricHolderType.PAYLOAD, map);
          map = getPropMap(send_query_ip, send_query_port, excMsg);
          requestConf.put(MetricHolderType.QUERY, map);
          map = getPropMap(monitoring_server_ip_timeseries, monitoring_server_port_timeseries, excMsg);
          // LINE, HISTOGRAM and SERVERMETRICS share one map instance holding the timeseries ip and
          // port.
          requestConf.put(MetricHolderType.LINE, map);
          requestConf.put(MetricHolderType.HISTOGRAM, map);
          requestConf.put(MetricHolderType.SERVERMETRICS, map);
          map = getPropMap(send_packetloss_ip, send_packetloss_port, excMsg);
          requestConf.put(MetricHolderType.PACKETLOSS, map);
          // The response body may carry data that overrides custom thresholds and DNS domains in
          // Configuration; nothing is applied when it reads as null.
          Map dataMap = DataFormatter.readDataFromServer(in);
          if (dataMap != null) {
            DataVO dataObj = new DataVO(dataMap);
            Configuration.overrideCustomThresholds(dataObj);
            Configuration.overrideDNSDomains(dataObj);
          }
        } else if(requestType.equals("mics")) {
          String mics_ip = con.getHeaderField("feature-tracking-ip");
          String mics_port = con.getHeaderField("feature-tracking-port");
          inproduct_domain = con.getHeaderField("inproduct.domain");
          mics_inproduct_static_version = con.getHeaderField("mics.inproduct.static.version");
          mics_serviceid = con.getHeaderField("mics.serviceid");
          String excMsg = con.getHeaderField("excp");
          Map<String, String> map = getPropMap(mics_ip, mics_port, excMsg);
          requestConf.put(MetricHolderType.FEATURE_TRACKER, map);
          String micsE_ip = con.getHeaderField("micsE-ip");
          String micsE_port = con.getHeaderField("micsE-port");
          // If the micsE ip or port is null or blank, MICSE_EVENT falls back to the
          // feature-tracking ip and port.
          if (micsE_ip == null || micsE_port == null || micsE_ip.trim().isEmpty() || micsE_port.trim().isEmpty()) {
            logger.info("micsE ip/port info invalid. mics_ip:mics_port=" + mics_ip + ":" + mics_port + ",micsE_ip:micsE_port=" + micsE_ip + ":" + micsE_port);
            micsE_ip = mics_ip;
            micsE_port = mics_port;
          }
          Map<String, String> micsE_map = getPropMap(micsE_ip, micsE_port, excMsg);
          requestConf.put(MetricHolderType.MICSE_EVENT, micsE_map);
        }
      }
    } finally {
      // Runs on every path, including when reading headers or the body throws.
      if (in != null) {
        in.close();
      }
      if (con != null) {
        con.disconnect();
      }
    }
    
    // The redirect is followed inside the same lock. refreshTime still holds the old value, so the
    // throttle does not stop the nested fetch, and it is set again as each level returns.
    if (respCode == 301 || respCode == 302)
        getConfFromMI(urlLocation);
    
    refreshTime = System.currentTimeMillis();
    
    }
  }

  /**
   * May block on a network fetch; returns null for a type that the last fetch never filled.
   */
  public Map<String,String> getIpPortConf(MetricHolderType type) throws Exception {
    getConfFromMI(getUrl());
    return requestConf.get(type);
  }
  
  private Map<String, String> getPropMap(String ip , String port , String excMsg) {
    Map<String, String> map = new HashMap<String, String>();
    map.put("remote-ip" , ip );
    map.put("remote-port" , port );
    map.put("excp" , excMsg);
    return map;
  }
  
  /**
   * Connect timeout is 5 s and read timeout 15 s. A missing configuration value is sent as an
   * empty header value, not left out.
   */
  public HttpURLConnection getConnection(URL url) throws IOException {
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setConnectTimeout(connect_timeout);
    con.setRequestProperty("ip", ip );
    con.setRequestProperty("port", port);
    con.setRequestProperty("requestType" , requestType);
    con.setRequestProperty("product.name" , configuration.get("product.name") == null ? "" : configuration.get("product.name"));
    con.setRequestProperty("product.id", configuration.get("product.id") == null ? "" : configuration.get("product.id"));
    con.setRequestProperty("appgroup.name", configuration.get("appgroup.name") == null ? "" : configuration.get("appgroup.name") );
    con.setRequestProperty("appgroup.id", configuration.get("appgroup.id") == null ? "" : configuration.get("appgroup.id") );
    con.setRequestProperty("product.micsserviceid", configuration.get("product.micsserviceid") == null ? "" : configuration.get("product.micsserviceid") );

    // same values again, under underscore-separated header names
    con.setRequestProperty("product_name" , configuration.get("product.name") == null ? "" : configuration.get("product.name"));
    con.setRequestProperty("product_id", configuration.get("product.id") == null ? "" : configuration.get("product.id"));
    con.setRequestProperty("appgroup_name", configuration.get("appgroup.name") == null ? "" : configuration.get("appgroup.name") );
    con.setRequestProperty("appgroup_id", configuration.get("appgroup.id") == null ? "" : configuration.get("appgroup.id") );
    con.setRequestProperty("product_micsserviceid", configuration.get("product.micsserviceid") == null ? "" : configuration.get("product.micsserviceid") );

    con.setReadTimeout(15000);
    con.setDoInput(true);    
    logger.info("product.name-"+ configuration.get("product.name") + 
                               " product.id-" + configuration.get("product.id") + 
                               " appgroup.name-" + configuration.get("appgroup.name") + 
                               " appgroup.id-" + configuration.get("appgroup.id") + 
                               " product.micsserviceid-" + configuration.get("product.micsserviceid"));
    return con;
  }
  
  /**
   * Inner class wrapping the map read from the response body; its constructor is private, so only
   * HandShake creates it.
   */
  public class DataVO {

    private Map dataMap;

    private DataVO(Map dataMap) {
      this.dataMap = dataMap;
    }

    public Map getDataMap() {
      return dataMap;
    }

  }
  
}
