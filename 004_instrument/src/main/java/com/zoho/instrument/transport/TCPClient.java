/*
 * Keeps one TCP connection to the server that HandShake names for a single metric type and sends
 * metric batches over it. The HandShake, metric type and format flag must be set before
 * initialize, which loops until connect succeeds. connect opens the socket, wraps it in a
 * ChunkedOutputStream, picks Streamer or SimpleBinaryFormatter by isNewFormat and sends a
 * properties handshake. Each write ends with pushLastChunk, and an IOException while sending
 * closes and rebuilds the connection before the batch is written again.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.Configuration;
import com.zoho.instrument.MarshallerV1;
import com.zoho.instrument.MetricHolder.MetricHolderType;
import com.zoho.instrument.StatsClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPClient implements StatsClient {

  private Socket socket;
  private OutputStream out;
  private HandShake handShake;
  private MetricHolderType type;
  /**
   * Socket connect timeout in ms, used by retryConnect.
   */
  private int timeout = 5000;
  private boolean isNewFormat;
  private TransmitType transmitType;
  /**
   * Time of the last logged refused connection; it limits that log to once per 5 minutes, and its
   * starting value of 0 lets the first failure be logged.
   */
  private long lastPrintedTime;
  private static Logger logger = Logger.getLogger(TCPClient.class.getName());
  
  public TCPClient() {
  }

  public void initialize(String remote_ip, int port) throws Exception {
  }

  public void initialize() throws Exception {
    retryConnect(60000);
  }

  public void connect(int timeout) throws Exception {
    try {
      Map<String, String> prop = handShake.getIpPortConf(type);

      String ip = prop.get("remote-ip");
      // A missing ip means the server has no entry for this client. The excp text from the lookup
      // becomes the message, and retryConnect waits 5 minutes on it.
      if (ip == null) {
        throw new MINotInInventoryException(prop.get("excp"));
      }
      // A missing or non-numeric port throws NumberFormatException, which retryConnect treats like
      // a refused connection.
      int port = Integer.parseInt(prop.get("remote-port"));
      socket = new Socket();
      SocketAddress address = new InetSocketAddress(ip, port);
      socket.connect(address, timeout);
      out = new ChunkedOutputStream(socket.getOutputStream());
      transmitType = isNewFormat ? new Streamer(out) : new SimpleBinaryFormatter(out);
      sendHandShakeProp();
    } catch (Exception e) {
      // Closes a half-open socket before rethrowing, so a failed attempt holds no connection.
      safeClose();
      throw e;
    } 
  }

  private void safeClose () throws IOException {
    if(out != null) {
      out.close();
    }
    if(socket != null) {
      socket.close();
    }
  }

  public void setHandShake(HandShake hs) {
    this.handShake = hs;
  }

  public void setMetricType (MetricHolderType type) {
    this.type = type;
  }

  public void setIsNewFormat(boolean isNewFormat) {
    this.isNewFormat = isNewFormat;
  }

  private void sendHandShakeProp() throws Exception {
    try {
      Properties prop = new Properties();
      prop.put("version", "1");
      prop.put("clientport", "" + MarshallerV1.getClientPort());
      prop.put("format", "" + this.isNewFormat);
      prop.put("simplebinaryformat", "" + !this.isNewFormat);
      // Tells the server which metric type this socket carries.
      prop.put("socketname", "" + type);
      prop.put("enable-devview", ""
          + (Configuration.getFromConstantMap(Configuration.Constants.ENABLE_DEVVIEW) == 1));
      prop.put("product.name", handShake.getConfiguration("product.name") == null ? "" : handShake.getConfiguration("product.name"));
      prop.put("product.id", handShake.getConfiguration("product.id") == null ? "" : handShake.getConfiguration("product.id"));
      prop.put("appgroup.name", handShake.getConfiguration("appgroup.name") == null ? "" : handShake.getConfiguration("appgroup.name"));
      prop.put("appgroup.id", handShake.getConfiguration("appgroup.id") == null ? "" : handShake.getConfiguration("appgroup.id"));
      prop.put("product.micsserviceid", handShake.getConfiguration("product.micsserviceid") == null ? "" : handShake.getConfiguration("product.micsserviceid"));
      checkAndAddtoProps(prop, "buildLabel");
      prop.put("isFullTxnCollected", "true");
      logger.info("TCPClient properties.." + prop);
      // TransportPropUtil turns the properties into text, which is sent as UTF-8. pushLastChunk
      // then ends the handshake as its own chunk, which needs out to be the ChunkedOutputStream
      // set by connect.
      byte[] src = TransportPropUtil.getPropertyAsString(prop,logger).getBytes("utf8");
      out.write(src);
      ((ChunkedOutputStream) out).pushLastChunk();
      logger.info("HandShake is complete");
    } catch (Exception e) {
       logger.log(Level.SEVERE, "Exception during sending handshake prop object to MI Server", e);
       throw e;
    }
  }

  /**
   * Returns only after connect succeeds and loops otherwise; it ends with an exception only if a
   * sleep is interrupted.
   */
  public void retryConnect(int sleepTime) throws Exception {
    while(true){
      try{
        connect(timeout);
        return;
      } catch (MINotInInventoryException e) {
        logger.info("Connection to MI server failed :" + e.getMessage());
        Thread.sleep(300000);
      } catch (Exception e) {
        Long currentTime=System.currentTimeMillis();
        if ((currentTime-lastPrintedTime) > 300000 ){
          logger.log(Level.INFO, "Connection to MI server refused" + e.getMessage());
          lastPrintedTime=currentTime;
        }
        Thread.sleep(sleepTime);
      }
    }
  }
  
  public OutputStream getOutputStream() {
    return out;
  }

  public void send () throws Exception {
  }

  public ByteBuffer getByteBuffer() {
    return null;
  }
  
  private void checkAndAddtoProps(Properties prop , String key) {
    String value = handShake.getConfiguration(key);
    if (value != null) {
      prop.put(key, value);
    }
  }

  public void sendDataToServer(Object metrics) {
    try {
      // Prepared once, so a retry after reconnecting writes the same prepared object. The new
      // transmitType is of the same class because isNewFormat has not changed.
      Object preparedMetrics =  transmitType.prepareObjToSend(metrics);
      while (true) {
        try {
          transmitType.write(preparedMetrics);
          ((ChunkedOutputStream) out).pushLastChunk();
          return;
        } catch (final IOException exc) {
          safeClose();
          logger.log(Level.INFO, "Retrying to establish connection to MI Server " + exc.getMessage());
          retryConnect(5000);
        } catch (Exception e) {
          logger.log(Level.SEVERE, "Exception while writing data to MI Server" + e.getMessage(), e);
          return;
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while sending metrics data to server",e);
    }
  }

}
