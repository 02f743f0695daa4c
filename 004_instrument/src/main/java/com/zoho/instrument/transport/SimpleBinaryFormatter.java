/*
 * Marshals metrics once with Marshaller in prepareObjToSend, then writes the result through a
 * DataOutputStream over the given stream; the marshalled object must be a Map, since write casts
 * it to one.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.Marshaller;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Logger;

public class SimpleBinaryFormatter implements TransmitType {
    
  private DataOutputStream dout;
  private static Logger logger = Logger.getLogger(SimpleBinaryFormatter.class.getName());
  
  public SimpleBinaryFormatter(OutputStream out) {
    dout = new DataOutputStream(out);
  }
  
  public Object prepareObjToSend(Object metrics) throws Exception{
    return Marshaller.marshall(metrics);
  }
  
  public void write(Object metrics) throws IOException {
   Marshaller.writeDataToOutputStream((Map)metrics, dout);
  }

}
