// An example application run with the agent (commands in README.md). It plays the application's part
// only: it loads its byte-code XML, connects the agent to the MI server, runs three requests with
// an SQL call, a DNS lookup, an HttpClient and an HttpURLConnection call each, times its URL check
// with PerformanceRecorder, keeps custom fields and sends events, then stays up so the per-minute
// metrics go out. Arguments: <MI host:port> <field manager host:port> [seconds to stay up, 150].
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.instrument.InstrumentInitiator;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.agent.BCIXmlParser;
import com.zoho.instrument.ma.DataType;
import com.zoho.instrument.ma.Event;
import com.zoho.instrument.ma.Field;
import com.zoho.instrument.ma.IFieldManager;
import com.zoho.instrument.ma.MICSConf;
import com.zoho.instrument.ma.MICSEventManager;
import com.zoho.instrument.ma.MICSFieldManager;
import com.zoho.instrument.ma.MICSInitializer;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.security.performance.monitor.Module;
import com.zoho.security.performance.monitor.PerformanceRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Example
{
	/** The data-access code; byte-code.xml wraps query in an SQLCall. There is no database here: the rows are made up. */
	public static class Orders
	{
		public List<String> query(String sql, long customerId) throws InterruptedException
		{
			// Customer 3 has a long history, and reading it is slow.
			Thread.sleep(customerId == 3 ? 150 : 5);
			List<String> rows = new ArrayList<>();
			for (int i = 1; i <= customerId; i++)
			{
				rows.add("order-" + customerId + "-" + i);
			}
			return rows;
		}
	}

	public static void main(String[] args) throws Exception
	{
		String dir = System.getProperty("example.dir", "example");
		long seconds = args.length > 2 ? Long.parseLong(args[2]) : 150;
		new BCIXmlParser().loadFromFile(dir + "/byte-code.xml");

		// The remote service the requests call.
		HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		backend.createContext("/stock", e -> answer(e, "in stock"));
		backend.createContext("/price", e -> answer(e, "9.90"));
		backend.start();
		String port = String.valueOf(backend.getAddress().getPort());
		String base = "http://localhost:" + port;

		if (!InstrumentInitiator.initialize("http", args[0], port, dir + "/instrument-configuration.xml", true, true))
		{
			System.exit(2);
		}
		PerformanceRecorder.initPerformanceConfig(new File(dir, "performance-config.xml"));

		HttpClient client = HttpClient.newHttpClient();
		for (long customer = 1; customer <= 3; customer++)
		{
			String url = "/orders?customer=" + customer;
			InstrumentManager.startInstrumentation();
			Request request = InstrumentManager.getCurrentRequest();
			request.setURL("/orders");
			request.setUserid(customer);
			LogClientThreadLocal.setRequestID("req-" + customer);

			PerformanceRecorder check = PerformanceRecorder.startInstanceOf(Module.Modules.URLVALIDATION.getValue());
			boolean valid = url.matches("/orders\\?customer=\\d+");
			if (customer == 3)
			{
				// A slow check, so the recorder has something to report.
				Thread.sleep(10);
			}
			check.stop();
			request.setCrossedSecurityFilter();

			List<String> orders = new Orders().query("SELECT item FROM orders WHERE customer_id = ?", customer);
			InetAddress[] addresses = InetAddress.getAllByName("localhost");
			String stock = client.send(HttpRequest.newBuilder(URI.create(base + "/stock")).build(), HttpResponse.BodyHandlers.ofString()).body();
			HttpURLConnection connection = (HttpURLConnection) new URL(base + "/price").openConnection();
			String price;
			try (InputStream in = connection.getInputStream())
			{
				price = new String(in.readAllBytes());
			}
			InstrumentManager.finishInstrumentation();
			System.out.println("request " + url + " valid=" + valid + " orders=" + orders + " localhost=" + addresses.length
					+ " address(es) stock=" + stock + " price=" + price + " (" + connection.getClass().getName() + ")");
		}
		// Two full collections, for the GC listener.
		System.gc();
		System.gc();

		MICSInitializer.initialize("42", args[1]);
		IFieldManager service = MICSFieldManager.getZMICSInstance();
		addIfMissing(service, new Field("plan", DataType.STRING));
		service.setData("plan", 3, "gold");
		IFieldManager group = MICSFieldManager.getMICSEInstance(99);
		addIfMissing(group, new Field("seats", DataType.NUMBER));
		group.setData("seats", 3, 25L);
		System.out.println("service fields " + describe(service.getFields()) + ", group 99 fields " + describe(group.getFields()));

		Event placed = new Event();
		placed.setName("order-placed");
		placed.setPath("/orders");
		placed.setUserID(3);
		placed.setProperty("items", 3L);
		MICSEventManager.getZMICSInstance().sendEvent(placed);
		Event invited = new Event();
		invited.setName("admin-invited");
		invited.setGroupID(99);
		invited.setProperty("admin", true);
		MICSEventManager.getMICSEInstance().sendEvent(invited);
		System.out.println("events sent: " + placed + " / " + invited);
		System.out.println("MICSConf " + MICSConf.getConfigurations());

		System.out.println("staying up " + seconds + " s for the per-minute metrics");
		Thread.sleep(seconds * 1000);
		System.exit(0);
	}

	static void answer(HttpExchange exchange, String body) throws IOException
	{
		byte[] bytes = body.getBytes();
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static void addIfMissing(IFieldManager fields, Field field)
	{
		if (!fields.getFields().contains(field))
		{
			fields.addField(field);
		}
	}

	static String describe(Set<Field> fields)
	{
		List<String> names = new ArrayList<>();
		fields.forEach(f -> names.add(f.getName() + ":" + f.getType()));
		return names.toString();
	}
}
