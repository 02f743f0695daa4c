package com.zoho.instrument;

/**
 * Implemented by the host application. Once set, it decides the protocol and domain of the
 * inventory servlet for each request type ("mi", "mics"), and stamps its id on the current request.
 */
public interface ConfConsumer {

    public String getProtocol(String requestType);

    public String getDomain(String requestType);

    public void setSASID();
}
