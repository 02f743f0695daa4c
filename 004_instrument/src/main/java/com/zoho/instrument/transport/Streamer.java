/*
 * Sends objects that serialize themselves. prepareObjToSend passes the metrics through unchanged,
 * and write sends the object's type and version and then its data to a DataOutputStream over the
 * given stream.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.MetricsSerializer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

public class Streamer implements TransmitType {

  private static Logger logger = Logger.getLogger(Streamer.class.getName());
  
  private DataOutputStream dout;
  
  public Streamer(OutputStream out) {
    dout = new DataOutputStream(out);
  }
  
  public Object prepareObjToSend(Object metrics) throws Exception{
    return metrics;
  }
  
  /**
   * An object that is not a MetricsSerializer fails with ClassCastException, not IOException.
   */
  public void write(Object metrics) throws IOException {
    MetricsSerializer metricsSerializer = (MetricsSerializer) metrics;
    
    // writing the object type value and version
    metricsSerializer.writeObjTypeAndVersion(dout); 
    
    // writing the object data
    metricsSerializer.write(dout);
  }

}
