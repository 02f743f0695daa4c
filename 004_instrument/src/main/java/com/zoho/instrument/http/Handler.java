package com.zoho.instrument.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The "http" URL stream handler for -Djava.protocol.handler.pkgs=com.zoho.instrument. It opens the
 * JDK's own connection and wraps it in an ExtendedURLConnection that reports the call. The JDK
 * handler lives in a package java.base does not export, so the JVM needs
 * --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED (and ...https for https).
 * Also keeps the internal domains, whose calls are broken down by path.
 */
public class Handler extends URLStreamHandler {

    private static Set<String> internalDomains = ConcurrentHashMap.newKeySet();

    private URLStreamHandler jdkHandler;

    /**
     * True when the host is an internal domain or a sub-domain of one. No name lookups.
     */
    public static boolean isInternalCall(String hostName) {
        if (hostName == null) {
            return false;
        }
        String host = hostName.toLowerCase();
        for (String domain : internalDomains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the internal domains, e.g. with the DNS_DOMAINS sent by the inventory servlet.
     */
    public static void setInternalDomains(Collection<String> domains) {
        Set<String> newDomains = ConcurrentHashMap.newKeySet();
        for (String domain : domains) {
            if (domain != null && !domain.trim().isEmpty()) {
                String d = domain.trim().toLowerCase();
                newDomains.add(d.startsWith(".") ? d.substring(1) : d);
            }
        }
        internalDomains = newDomains;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return openConnection(u, null);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return new ExtendedURLConnection(u, (HttpURLConnection) openJdkConnection(u, p), HTTPCall.newInstance(u));
    }

    @Override
    protected int getDefaultPort() {
        return 80;
    }

    /**
     * The same URL opened by the JDK's handler of its protocol.
     */
    protected URLConnection openJdkConnection(URL u, Proxy p) throws IOException {
        if (jdkHandler == null) {
            String className = "sun.net.www.protocol." + u.getProtocol() + ".Handler";
            try {
                jdkHandler = (URLStreamHandler) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("Cannot create " + className + " (is it exported with --add-exports?)", e);
            }
        }
        URL jdkUrl = new URL(null, u.toExternalForm(), jdkHandler);
        return p == null ? jdkUrl.openConnection() : jdkUrl.openConnection(p);
    }
}
