/*
 * Wire format used by TCPClient: prepareObjToSend converts metrics once, and write sends them.
 */
package com.zoho.instrument.transport;

import java.io.IOException;

public interface TransmitType {
  public void write(Object metrics) throws IOException;
  public Object prepareObjToSend(Object metrics) throws Exception;
}
