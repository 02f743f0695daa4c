/*
 * Entry points that load the instrument configuration and then connect the metric clients to the
 * server. The initialize variants load the XML configuration, publish the application port and, if
 * enabled, call initiate, which does the handshakes and starts the clients and dispatchers. A
 * failure inside initialize is logged and reported as false instead of being thrown. getProperty
 * reads a shared Properties table that loadProperties fills, and returns null for any key the
 * table lacks.
 */
package com.zoho.instrument;

import com.zoho.instrument.ma.MICSConf;
import com.zoho.instrument.sql.SQLHandler;
import com.zoho.instrument.transport.HandShake;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstrumentInitiator {
	
	/**
	 * Read once, when the class loads, through Boolean.getBoolean, so it is true only if the
	 * package-named system property equals "true" ignoring case. The six-argument initialize takes
	 * its own flag and does not read this field.
	 */
	public static boolean instrumentEnabled = Boolean.getBoolean("com.zoho.instrument");
	
	private static Logger logger = Logger.getLogger(InstrumentInitiator.class.getName());
	private static Properties tagProperties = new Properties();

	/**
	 * Reads conf/instrument-configuration.xml under app.home, with overriding turned on. If
	 * app.home is unset, string concatenation makes the path start with the text "null". The
	 * boolean result is discarded.
	 */
	public static void initiateTCPClient(String mi_domain_name, String appPort) throws Exception {
		try {
			initialize(mi_domain_name, appPort, System.getProperty("app.home") + "/conf/instrument-configuration.xml", true);
		}catch (Exception e){
			logger.log(Level.SEVERE,"Exception occured while initializing MI",e);
		}
	}
	
	public static boolean initialize(String mi_domain_name, String appPort, String xmlPath, boolean overrideConf) throws Exception {
		// Uses http as the protocol and passes enabled as true.
		return initialize("http", mi_domain_name, appPort, xmlPath, overrideConf, true);
	}
	
	public static boolean initialize(String protocol, String mi_domain_name, String appPort, String xmlPath, boolean overrideConf, boolean instrumentEnabled) throws Exception {
		try {
			Configuration.load(xmlPath, overrideConf);
			System.setProperty("com.zoho.instrument.client.port", appPort);
			// A lookup failure here is caught below and returns false before initiate runs.
			String localIp = InetAddress.getLocalHost().getHostAddress();
			InstrumentManager.localPort = appPort;
			// The configuration, the port property and InstrumentManager.localPort are all set
			// even when disabled; only the connection step is skipped.
			if(!instrumentEnabled){
				return false;
			}
			initiate(protocol, mi_domain_name, localIp, appPort);
			return true;
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occurred at initializing : Instrumentation is not enabled",e);
			return false;
		}
	}


    public static void initiate(String mi_domain_name, String localIp, String appPort) throws Exception {
    	initiate("http", mi_domain_name, localIp, appPort);
    }
    
    public static void initiate(String protocol, String mi_domain_name, String localIp, String appPort) throws Exception {
    	initiate(protocol, mi_domain_name, localIp, appPort, null);
    }
    
    /**
     * One "mi" HandShake is shared by the holder types below. Each type gets its own TCP client before
     * MonitoringClient.initialize() and the dispatchers start. Only SERVERMETRICS passes the extra
     * true flag. The MICS event types (FEATURE_TRACKER, MICSE_EVENT) get theirs last, from a "mics" HandShake
     * whose answer also fills MICSConf.
     */
    public static void initiate(String protocol, String mi_domain_name, String localIp, String appPort, String buildLabel) throws Exception {
    	// Set here as well, so callers who invoke initiate directly, without initialize, still
    	// record the port.
    	InstrumentManager.localPort = appPort;
    	HandShake handshake = new HandShake(protocol, mi_domain_name,"mi", localIp, appPort);
    	// buildLabel can be null, because the three- and four-argument overloads pass null.
    	handshake.addConfiguration("buildLabel", buildLabel);
    	MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.REQUEST);
    	MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.LINE);
		MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.HISTOGRAM);
		MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.QUERY);
		MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.PACKETLOSS);
        MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.SERVERMETRICS, true);
        MonitoringClient.initializeTCPClient(handshake,MetricHolder.MetricHolderType.PAYLOAD);
    	MonitoringClient.initialize();
		SQLHandler.initialize();
		TimeSeriesDispatcher.initialize();
		PayLoadHolder.initialize();
		HandShake micsHandshake = new HandShake(protocol, mi_domain_name, "mics", localIp, appPort);
		MonitoringClient.initializeTCPClient(micsHandshake,MetricHolder.MetricHolderType.FEATURE_TRACKER);
		MonitoringClient.initializeTCPClient(micsHandshake,MetricHolder.MetricHolderType.MICSE_EVENT);
		MICSConf.setServiceID(micsHandshake.getMICSServiceId());
		MICSConf.setInproductDomain(micsHandshake.getMICSInproductDomain());
		MICSConf.setInproductStaticVersion(micsHandshake.getMICSInproductStaticVersion());
    }
	
	/**
	 * A missing file is logged and leaves the table unchanged. A file that loads is merged into
	 * the existing entries, and a duplicate key takes the newer value. The stream is closed in
	 * finally whether or not loading succeeds.
	 */
	private static void loadProperties(String tagFilePath) {
		FileInputStream fis = null;
		try {
			File tagFile = new File(tagFilePath);
			if (!tagFile.exists()) {
				logger.log(Level.SEVERE,("instrument.properties property File is not found"));
			    return;
			}
			fis = new FileInputStream(tagFile);
			tagProperties.load(fis);
		} catch (Exception excp) {
			logger.log(Level.SEVERE, "Exception while loading instrument.properties " + excp);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception excp) {
				logger.log(Level.INFO, "Exception while closing File input stream after loading tag properties" + excp);
			}
		}
	}
	public static String getProperty(String key){
		return tagProperties.getProperty(key);
	}
}
