package com.zoho.instrument.transport;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TransportPropUtil {

  private TransportPropUtil() {
  }

  /**
   * The handshake text: the Properties.store format (a date comment line, then escaped key=value
   * lines), which the server reads back with Properties.load.
   */
  public static String getPropertyAsString(Properties prop, Logger logger) throws IOException {
    try {
      StringWriter writer = new StringWriter();
      prop.store(writer, null);
      return writer.toString();
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Exception while converting the handshake properties to text", e);
      throw e;
    }
  }
}
