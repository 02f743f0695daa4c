package com.zoho.instrument.https;

import com.zoho.instrument.http.HTTPCall;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * The "https" URL stream handler for -Djava.protocol.handler.pkgs=com.zoho.instrument: wraps the
 * JDK's own connection in an ExtendedHttpsURLConnection.
 */
public class Handler extends com.zoho.instrument.http.Handler {

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return new ExtendedHttpsURLConnection(u, (HttpsURLConnection) openJdkConnection(u, p), HTTPCall.newInstance(u));
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
