package com.zoho.instrument.transport;

/**
 * Thrown when the inventory answer holds no address for a metric type. The message is the reason
 * the server gave in its "excp" header, and may be null.
 */
public class MINotInInventoryException extends Exception {

  public MINotInInventoryException(String message) {
    super(message);
  }
}
