// A stand-in for the MI (monitoring) server, which cannot be had here. Its HTTP InventoryServlet
// answers each request type with one loopback TCP listener per endpoint header pair (the table
// below), and each listener reads what the agent's TCP clients send: the framed handshake
// properties, then one message per metric, decoded as the handshake names (MIDecoder). Every
// decoded message is printed with its socket name and kept for tests. Nothing is sent back on the
// TCP sockets. Start: java stubs.mi.MIServer [httpPort]  (0 or nothing = any free port);
// -Dmi.settings=<file> gives the "mi" answer a body of custom thresholds and DNS domains.
package stubs.mi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MIServer
{
	/** requestType → endpoints {ip header, port header}; each endpoint gets its own TCP listener. */
	private final Map<String, List<String[]>> endpoints = new LinkedHashMap<>();
	/** requestType → further headers sent with its answer. */
	private final Map<String, Map<String, String>> extraHeaders = new LinkedHashMap<>();
	/** ip header → listener. */
	private final Map<String, ServerSocket> listeners = new LinkedHashMap<>();
	private final List<Socket> sockets = new ArrayList<>();
	private final List<Properties> handshakes = new ArrayList<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private HttpServer server;
	/** The "mi" answer's body: custom thresholds and internal DNS domains, or none. */
	private byte[] inventoryBody;

	public MIServer()
	{
		addEndpoint("mi", "monitoring-server-ip", "monitoring-server-port");
		addEndpoint("mi", "monitoring-server-ip-issuebaseddev", "monitoring-server-port-issuebaseddev");
		addEndpoint("mi", "monitoring-server-ip-query", "monitoring-server-port-query");
		addEndpoint("mi", "monitoring-server-ip-timeseries", "monitoring-server-port-timeseries");
		addEndpoint("mi", "monitoring-server-ip-packetloss", "monitoring-server-port-packetloss");
		addEndpoint("mics", "feature-tracking-ip", "feature-tracking-port");
		addEndpoint("mics", "micsE-ip", "micsE-port");
	}

	/** Call before start. */
	public void addEndpoint(String requestType, String ipHeader, String portHeader)
	{
		endpoints.computeIfAbsent(requestType, k -> new ArrayList<>()).add(new String[] { ipHeader, portHeader });
	}

	public void addHeader(String requestType, String name, String value)
	{
		extraHeaders.computeIfAbsent(requestType, k -> new LinkedHashMap<>()).put(name, value);
	}

	/**
	 * Reads the settings the "mi" answer sends in its body, one a line ('#' starts a comment):
	 * "threshold <request type> <call type> <url, or - for the whole request type> <param id> <threshold>"
	 * and "dns-domain <domain>". The body is the Java-serialised map the agent's HandShake reads:
	 * 1 = the thresholds, each a map 1..5 of Integer, Short, String, Integer, Long; 2 = the domains.
	 */
	public void readSettings(Path file) throws IOException
	{
		ArrayList<Map<Integer, Object>> thresholds = new ArrayList<>();
		ArrayList<String> domains = new ArrayList<>();
		for (String line : Files.readAllLines(file))
		{
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
			if (words[0].equals("threshold") && words.length == 6)
			{
				Map<Integer, Object> threshold = new HashMap<>();
				threshold.put(1, Integer.valueOf(words[1]));
				threshold.put(2, Short.valueOf(words[2]));
				threshold.put(3, words[3].equals("-") ? null : words[3]);
				threshold.put(4, Integer.valueOf(words[4]));
				threshold.put(5, Long.valueOf(words[5]));
				thresholds.add(threshold);
			}
			else if (words[0].equals("dns-domain") && words.length == 2)
			{
				domains.add(words[1]);
			}
			else if (!words[0].isEmpty())
			{
				throw new IOException(file + ": cannot read the line \"" + line + "\"");
			}
		}
		HashMap<Integer, Object> data = new HashMap<>();
		data.put(1, thresholds);
		data.put(2, domains);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(data);
		}
		inventoryBody = bytes.toByteArray();
	}

	/** Starts the listeners and the inventory servlet; returns the HTTP port. */
	public synchronized int start(int httpPort) throws IOException
	{
		for (List<String[]> list : endpoints.values())
		{
			for (String[] endpoint : list)
			{
				ServerSocket listener = new ServerSocket(0, 50, loopback);
				listeners.put(endpoint[0], listener);
				startThread("mi-accept-" + listener.getLocalPort(), () -> accept(listener));
			}
		}
		server = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.createContext("/InventoryServlet", this::inventory);
		server.start();
		return server.getAddress().getPort();
	}

	/** host:port of the inventory servlet, the domain to give the agent. */
	public String getDomain()
	{
		return loopback.getHostAddress() + ":" + server.getAddress().getPort();
	}

	public synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
		}
		for (ServerSocket listener : listeners.values())
		{
			closeQuietly(listener);
		}
		for (Socket socket : sockets)
		{
			closeQuietly(socket);
		}
	}

	private void inventory(HttpExchange exchange) throws IOException
	{
		String requestType = exchange.getRequestHeaders().getFirst("requestType");
		System.out.println("[MI inventory] " + exchange.getRequestMethod() + " requestType=" + requestType + " ip=" + exchange.getRequestHeaders().getFirst("ip") + " port=" + exchange.getRequestHeaders().getFirst("port"));
		List<String[]> list = endpoints.get(requestType);
		if (list == null)
		{
			exchange.getResponseHeaders().add("excp", "Unknown requestType " + requestType);
		}
		else
		{
			for (String[] endpoint : list)
			{
				exchange.getResponseHeaders().add(endpoint[0], loopback.getHostAddress());
				exchange.getResponseHeaders().add(endpoint[1], String.valueOf(listeners.get(endpoint[0]).getLocalPort()));
			}
			for (Map.Entry<String, String> header : extraHeaders.getOrDefault(requestType, Map.of()).entrySet())
			{
				exchange.getResponseHeaders().add(header.getKey(), header.getValue());
			}
		}
		// With no body the agent keeps its own thresholds and domains.
		byte[] body = "mi".equals(requestType) ? inventoryBody : null;
		exchange.sendResponseHeaders(200, body == null ? -1 : body.length);
		if (body != null)
		{
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private void accept(ServerSocket listener)
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				synchronized (this)
				{
					sockets.add(socket);
				}
				startThread("mi-read-" + socket.getPort(), () -> read(socket));
			}
			catch (IOException e)
			{
				// closed by stop
			}
		}
	}

	private void read(Socket socket)
	{
		String socketName = "?";
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream())))
		{
			byte[] first = MIDecoder.readMessage(in);
			if (first == null)
			{
				return;
			}
			Properties handshake = MIDecoder.readProperties(first);
			socketName = handshake.getProperty("socketname");
			System.out.println("[MI " + socketName + "] handshake " + handshake);
			synchronized (this)
			{
				handshakes.add(handshake);
				notifyAll();
			}
			byte[] bytes;
			while ((bytes = MIDecoder.readMessage(in)) != null)
			{
				Map<Object, Object> data = MIDecoder.decode(bytes, handshake);
				System.out.println("[MI " + socketName + "] " + data);
				synchronized (this)
				{
					messages.add(new Message(socketName, handshake, data));
					notifyAll();
				}
			}
		}
		catch (IOException e)
		{
			if (!socket.isClosed())
			{
				synchronized (this)
				{
					errors.add(socketName + ": " + e);
				}
				System.out.println("[MI " + socketName + "] connection ended: " + e);
			}
		}
	}

	public synchronized List<Properties> getHandshakes()
	{
		return new ArrayList<>(handshakes);
	}

	/** Read and decode failures, with their socket names. */
	public synchronized List<String> getErrors()
	{
		return new ArrayList<>(errors);
	}

	/** The first kept message that matches, waiting up to timeoutMillis for it; null if none came. */
	public synchronized Message awaitMessage(Predicate<Message> filter, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			for (Message message : messages)
			{
				if (filter.test(message))
				{
					return message;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
			{
				return null;
			}
			wait(left);
		}
	}

	private static void startThread(String name, Runnable task)
	{
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(java.io.Closeable closeable)
	{
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	/** One decoded message and the socket it came on. */
	public static final class Message
	{
		public final String socketName;
		public final Properties handshake;
		public final Map<Object, Object> data;

		Message(String socketName, Properties handshake, Map<Object, Object> data)
		{
			this.socketName = socketName;
			this.handshake = handshake;
			this.data = data;
		}

		@Override
		public String toString()
		{
			return socketName + " " + data;
		}
	}

	public static void main(String[] args) throws Exception
	{
		MIServer mi = new MIServer();
		// The "mics" answer's settings, given as system properties of the same names.
		for (String name : new String[] { "mics.serviceid", "inproduct.domain", "mics.inproduct.static.version" })
		{
			if (System.getProperty(name) != null)
			{
				mi.addHeader("mics", name, System.getProperty(name));
			}
		}
		if (System.getProperty("mi.settings") != null)
		{
			mi.readSettings(Path.of(System.getProperty("mi.settings")));
		}
		int port = mi.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("MI stand-in: inventory at http://" + mi.loopback.getHostAddress() + ":" + port + "/InventoryServlet");
		Thread.currentThread().join();
	}
}
