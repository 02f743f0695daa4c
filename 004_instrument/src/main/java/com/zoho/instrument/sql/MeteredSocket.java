package com.zoho.instrument.sql;

import java.net.Socket;

/**
 * The socket of a database connection, as handed to the deprecated SQLCall.newInstance. SQLCall
 * only keeps it; the bytes of every socket are counted by the JDK hooks (MIIOAnalytics).
 */
public class MeteredSocket extends Socket {
}
