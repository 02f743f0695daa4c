// A stand-in for the field-manager service's FieldManagerServlet, which cannot be had here. It serves
// POST /FieldManagerServlet over HTTPS on loopback and keeps, per service id, scope and group id, the
// custom fields (name and type) and the values set on them, in memory. Requests are the JSON the
// client's PayloadFormatter writes: {"method":"FM<n>","name":..,"args":[..]}. Refused calls answer
// status 200 with an "excp" header (a caller's mistake) or "excp" and "code" (a request it cannot read).
package stubs.fieldmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class FieldManagerServlet implements HttpHandler
{
	/** The value type each setData id carries: FM8 long … FM12 Date. */
	private static final Map<String, String> SET_DATA_TYPES = Map.of("FM8", "NUMBER", "FM9", "DECIMAL", "FM10", "STRING", "FM11", "BOOLEAN", "FM12", "DATETIME");

	/** One store per "sid/scope/groupID". */
	private final Map<String, Store> stores = new HashMap<>();
	private HttpsServer server;

	private static class Store
	{
		final Map<String, String> fields = new LinkedHashMap<>();
		/** field name → (id → value) */
		final Map<String, Map<Long, Object>> data = new HashMap<>();
	}

	/**
	 * Starts on an ephemeral loopback port. The key store (PKCS12, a self-signed certificate for
	 * localhost and 127.0.0.1) is made with the JDK's keytool when the file does not exist yet; it
	 * doubles as the client's trust store.
	 */
	public static FieldManagerServlet start(File keyStore, String password) throws Exception
	{
		if (!keyStore.exists())
		{
			keyStore.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "fieldmanager",
					"-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
					"-validity", "3650", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", password, "-keypass", password)
					.redirectErrorStream(true).start();
			byte[] output = keytool.getInputStream().readAllBytes();
			if (keytool.waitFor() != 0)
			{
				throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		FieldManagerServlet servlet = new FieldManagerServlet();
		servlet.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		servlet.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		servlet.server.createContext("/FieldManagerServlet", servlet);
		servlet.server.start();
		return servlet;
	}

	/** Start: java stubs.fieldmanager.FieldManagerServlet <key store file> [password]; prints the port it serves. */
	public static void main(String[] args) throws Exception
	{
		FieldManagerServlet servlet = start(new File(args[0]), args.length > 1 ? args[1] : "changeit");
		System.out.println("field manager on https://127.0.0.1:" + servlet.getPort() + "/FieldManagerServlet");
		Thread.currentThread().join();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The value stored by setData, as Long, Double, String, Boolean or Date; null if none. */
	public synchronized Object getData(long sid, int scope, long groupID, String fieldName, long id)
	{
		Map<Long, Object> values = store(sid + "/" + scope + "/" + groupID).data.get(fieldName);
		return values == null ? null : values.get(id);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] answer = null;
		try (InputStream in = exchange.getRequestBody())
		{
			String key = Long.parseLong(exchange.getRequestHeaders().getFirst("sid")) + "/" + Integer.parseInt(exchange.getRequestHeaders().getFirst("scope"))
					+ "/" + Long.parseLong(exchange.getRequestHeaders().getFirst("groupID"));
			JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			answer = call(key, request.getString("method"), request.getJSONArray("args"));
		}
		catch (IllegalArgumentException e)
		{
			exchange.getResponseHeaders().set("excp", e.getMessage());
		}
		catch (RuntimeException e)
		{
			exchange.getResponseHeaders().set("excp", String.valueOf(e));
			exchange.getResponseHeaders().set("code", "400");
		}
		exchange.sendResponseHeaders(200, answer == null ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			if (answer != null)
			{
				out.write(answer);
			}
		}
	}

	private synchronized byte[] call(String key, String method, JSONArray args)
	{
		Store store = store(key);
		switch (method)
		{
			case "FM1":
				JSONArray fields = new JSONArray();
				store.fields.forEach((name, type) -> fields.put(new JSONObject().put("name", name).put("type", type)));
				return fields.toString().getBytes(StandardCharsets.UTF_8);
			case "FM2": case "FM4": case "FM6":
				JSONArray set = args.getJSONArray(0);
				for (int i = 0; i < set.length(); i++)
				{
					change(store, method, set.getJSONObject(i));
				}
				return null;
			case "FM3": case "FM5": case "FM7":
				change(store, method, args.getJSONObject(0));
				return null;
			default:
				String type = SET_DATA_TYPES.get(method);
				if (type == null)
				{
					throw new IllegalStateException("unknown method " + method);
				}
				String name = args.getString(0);
				if (!type.equals(store.fields.get(name)))
				{
					throw new IllegalArgumentException(store.fields.containsKey(name) ? "field " + name + " is of type " + store.fields.get(name) + ", not " + type : "no such field: " + name);
				}
				Object value = args.isNull(2) ? null : type.equals("NUMBER") ? (Object) args.getLong(2) : type.equals("DECIMAL") ? (Object) args.getDouble(2)
						: type.equals("BOOLEAN") ? (Object) args.getBoolean(2) : type.equals("DATETIME") ? new Date(args.getLong(2)) : args.getString(2);
				store.data.computeIfAbsent(name, n -> new HashMap<>()).put(args.getLong(1), value);
				return null;
		}
	}

	/** Adds (FM2/FM3), retypes (FM4/FM5) or deletes with its data (FM6/FM7) one field. */
	private void change(Store store, String method, JSONObject field)
	{
		String name = field.getString("name");
		switch (method)
		{
			case "FM2": case "FM3":
				if (store.fields.containsKey(name))
				{
					throw new IllegalArgumentException("field exists: " + name);
				}
				store.fields.put(name, field.getString("type"));
				break;
			case "FM4": case "FM5":
				if (!store.fields.containsKey(name))
				{
					throw new IllegalArgumentException("no such field: " + name);
				}
				store.fields.put(name, field.getString("type"));
				break;
			default:
				store.fields.remove(name);
				store.data.remove(name);
		}
	}

	private Store store(String key)
	{
		return stores.computeIfAbsent(key, k -> new Store());
	}
}
