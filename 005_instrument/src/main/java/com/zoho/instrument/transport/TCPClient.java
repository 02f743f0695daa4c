/*
 * Streams metric data to a remote server over TCP, wrapping the socket stream in a
 * ChunkedOutputStream. setHandShake, setMetricType and setIsNewFormat must be called before
 * initialize, because connect asks the HandShake for the address of the configured metric type and
 * picks Streamer or MsgPack by the format flag. Each new connection first writes the handshake
 * properties as one chunk. sendDataToServer then writes each payload and closes its chunk,
 * reconnecting and resending the same payload after I/O errors. The two-argument initialize and
 * send do nothing, and getByteBuffer returns null.
 */
package com.zoho.instrument.transport;

import com.zoho.instrument.Configuration;
import com.zoho.instrument.MarshallerV1;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.StatsClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPClient implements StatsClient {
	private Socket socket;
	private OutputStream out;
	private HandShake handShake;
	private MetricHolder.MetricHolderType type;
	/**
	 * Connect timeout in milliseconds passed to Socket.connect on every attempt.
	 */
	private int timeout = 5000;
	private boolean isNewFormat;
	private TransmitType transmitType;
	
	/**
	 * Time of the last logged refusal, used to log refusals at most once per 300000 ms; at 0 the
	 * first refusal is always logged.
	 */
	private long lastPrintedTime;

	private static Logger logger = Logger.getLogger(TCPClient.class.getName());

	@Override
	public void initialize(String remote_ip, int port) throws Exception {

	}

	public void initialize() throws Exception {
		retryConnect(60000);
	}

	/**
	 * A missing "remote-ip" raises MINotInInventoryException, and a missing or non-numeric port
	 * throws while parsing. Any failure closes whatever was opened before rethrowing, so the next
	 * attempt starts fresh.
	 */
	public void connect(int timeout) throws Exception {
		try {
			

			Map<String, String> prop = handShake.getIpPortConf(type);
			String ip = prop.get("remote-ip");

			if (ip == null) {
				throw new MINotInInventoryException(prop.get("excp"));
			}

			int port = Integer.parseInt(prop.get("remote-port"));

			socket = new Socket();
			SocketAddress address = new InetSocketAddress(ip, port);

			socket.connect(address, timeout);
			out = new ChunkedOutputStream(socket.getOutputStream());

			transmitType = isNewFormat ? new Streamer(out) : new MsgPack(out);

			sendHandShakeProp();
			return;

		} catch (Exception e) {
			safeClose();
			throw e;
		}

	}

	/**
	 * Closes the stream before the socket; either may still be null when connect failed early.
	 */
	private void safeClose() throws IOException {
		if (out != null)
			out.close();
		if (socket != null)
			socket.close();
	}

	public void setHandShake(HandShake hs) {
		handShake = hs;
	}

	public void setMetricType(MetricHolder.MetricHolderType type) {
		this.type = type;
	}

	public void setIsNewFormat(boolean isNewFormat) {
		this.isNewFormat = isNewFormat;
	}

	/**
	 * Missing product and appgroup values are sent as empty strings, while buildLabel is added
	 * only when configured. pushLastChunk ends the handshake as its own chunk before any metric
	 * data.
	 */
	private void sendHandShakeProp() throws Exception {
		try {

			Properties prop = new Properties();
			prop.put("version", "1");
			prop.put("clientport", "" + MarshallerV1.getClientPort());
			prop.put("format", "" + isNewFormat);
			prop.put("socketname", "" + type);
			prop.put("enable-devview", "" + (Configuration.getFromConstantMap(Configuration.Constants.ENABLE_DEVVIEW).intValue() == 1));

			prop.put("product.name", handShake.getConfiguration("product.name") == null ? "" : handShake.getConfiguration("product.name"));
			prop.put("product.id", handShake.getConfiguration("product.id") == null ? "" : handShake.getConfiguration("product.id"));
			prop.put("appgroup.name", handShake.getConfiguration("appgroup.name") == null ? "" : handShake.getConfiguration("appgroup.name"));
			prop.put("appgroup.id", handShake.getConfiguration("appgroup.id") == null ? "" : handShake.getConfiguration("appgroup.id"));
			prop.put("product.micsserviceid", handShake.getConfiguration("product.micsserviceid") == null ? "" : handShake.getConfiguration("product.micsserviceid"));
			this.checkAndAddtoProps(prop, "buildLabel");
			prop.put("isFullTxnCollected", "true"/* NO I18N */);
			
	
			logger.info("TCPClient properties.." + prop); /* NO I18N */

			byte[] src = TransportPropUtil.getPropertyAsString(prop,logger).getBytes("utf8");

			out.write(src);
			((ChunkedOutputStream) out).pushLastChunk();

			logger.info("HandShake is complete");

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception during sending handshake prop object to MI Server", e); /* NO I18N */
			throw e;
		}
	}

	/**
	 * Blocks until a connection succeeds: inventory failures wait 300000 ms, other failures wait
	 * sleepTime, which is 60000 from initialize and 5000 after a write error.
	 */
	public void retryConnect(int sleepTime) throws Exception {
		while (true) {
			try {
				connect(timeout);
				return;
			} catch(MINotInInventoryException e)
			{
				logger.info("Connection to MI server failed :"+e.getMessage());
				Thread.sleep(300000); //retry after 5 mins
			}
			catch (Exception e) {
				Long currentTime = System.currentTimeMillis();
				if (currentTime - lastPrintedTime > 300000) {
					logger.log(Level.INFO, "Connection to MI server refused" + e.getMessage()); /* NO I18N */
					lastPrintedTime = currentTime;
				}
				
				Thread.sleep(sleepTime);
			}
		}
	}

	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public void sendDataToServer(Object metrics) {

		try {

			// Prepared once outside the loop so a retry after reconnecting resends the same
			// object.
			Object preparedMetrics = transmitType.prepareObjToSend(metrics);

			while (true) {
				try {
					transmitType.write(preparedMetrics);
					((ChunkedOutputStream) out).pushLastChunk();
					break;
				} catch (IOException exc) {
					safeClose();
					logger.log(Level.INFO, "Retrying to establish connection to MI Server " + exc.getMessage());
					retryConnect(5000);
				} catch (Exception e) {
					logger.log(Level.SEVERE,
							"Exception while writing data to MI Server" + e.getMessage(), e); /* NO I18N */
					break;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while sending metrics data to server", e); /* NO I18N */
		}

	}

	@Override
	public void send() throws Exception {

	}

	@Override
	public ByteBuffer getByteBuffer() {
		return null;
	}
	
	private void checkAndAddtoProps(Properties prop, String key) {
		String value = handShake.getConfiguration(key);
		if(value!=null) {
			prop.put(key, value);
		}
	}

}
