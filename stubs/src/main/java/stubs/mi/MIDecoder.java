// Part of the stand-in for the MI (monitoring) server, which cannot be had here: reads what the
// agent's TCP clients write. Written from the agent's writers, without using any agent class.
//   framing    : a message is chunks of [int32 length N > 0][N bytes], ended by [int32 0]
//   handshake  : the first message, java.util.Properties text in UTF-8
//   simplebinary (format=false, simplebinaryformat=true): a map is int32 count + count x (key, value);
//                a value is a tag byte: 0 null, 1 boolean, 2 String (int32 length + UTF-8), 3 byte[]
//                (int32 length + bytes), 4 int32, 5 int64, 6 double, 7 nested map
//   streamer   (format=true): short type, short version, then the object; type 8 version 9 is the
//                per-minute server metrics window
package stubs.mi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class MIDecoder
{
	/** Chunks longer than this are taken as a broken stream. */
	static final int MAX_CHUNK = 64 * 1024 * 1024;

	/** The Streamer type marker of the per-minute server metrics. */
	public static final short SERVERMETRICS = 8;

	private MIDecoder()
	{
	}

	/**
	 * The next whole message, or null at a clean end of stream. A stream that ends inside a message
	 * throws EOFException, so the partial message is dropped.
	 */
	public static byte[] readMessage(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		boolean first = true;
		while (true)
		{
			int length;
			try
			{
				length = in.readInt();
			}
			catch (EOFException e)
			{
				if (first)
				{
					return null;
				}
				throw e;
			}
			first = false;
			if (length == 0)
			{
				return message.toByteArray();
			}
			if (length < 0 || length > MAX_CHUNK)
			{
				throw new IOException("Bad chunk length " + length);
			}
			byte[] chunk = new byte[length];
			in.readFully(chunk);
			message.write(chunk);
		}
	}

	public static Properties readProperties(byte[] message) throws IOException
	{
		Properties props = new Properties();
		props.load(new StringReader(new String(message, StandardCharsets.UTF_8)));
		return props;
	}

	/**
	 * One message decoded as the handshake properties say: a Map for SimpleBinary, a Map with named
	 * entries for Streamer objects.
	 */
	public static Map<Object, Object> decode(byte[] message, Properties handshake) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
		Map<Object, Object> decoded;
		if (Boolean.parseBoolean(handshake.getProperty("format")))
		{
			decoded = readStreamer(in);
		}
		else if (Boolean.parseBoolean(handshake.getProperty("simplebinaryformat")))
		{
			decoded = readMap(in);
		}
		else
		{
			throw new IOException("No decoder for handshake " + handshake);
		}
		if (in.available() > 0)
		{
			throw new IOException(in.available() + " bytes left after the message");
		}
		return decoded;
	}

	public static Map<Object, Object> readMap(DataInputStream in) throws IOException
	{
		int entries = in.readInt();
		if (entries < 0)
		{
			throw new IOException("Bad map size " + entries);
		}
		Map<Object, Object> map = new HashMap<>();
		for (int i = 0; i < entries; i++)
		{
			Object key = readValue(in);
			map.put(key, readValue(in));
		}
		return map;
	}

	private static Object readValue(DataInputStream in) throws IOException
	{
		byte tag = in.readByte();
		switch (tag)
		{
			case 0:
				return null;
			case 1:
				return in.readBoolean();
			case 2:
				return new String(readBytes(in), StandardCharsets.UTF_8);
			case 3:
				return readBytes(in);
			case 4:
				return in.readInt();
			case 5:
				return in.readLong();
			case 6:
				return in.readDouble();
			case 7:
				return readMap(in);
			default:
				throw new IOException("Unknown value tag " + tag);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0 || length > MAX_CHUNK)
		{
			throw new IOException("Bad length " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Server metrics, version 9: long window start; short n, n x (short id, UTF ip, short call type);
	 * short n, n x url (UTF url, UTF group, int request type, UTF source ip, stats, short n, n x
	 * destination (short id, long requests, short n, n x long), short n, n x user (long user id, long
	 * org id, stats)); stats are 3 ints then 5 longs.
	 */
	private static Map<Object, Object> readStreamer(DataInputStream in) throws IOException
	{
		Map<Object, Object> map = new LinkedHashMap<>();
		short type = in.readShort();
		short version = in.readShort();
		map.put("type", type);
		map.put("version", version);
		if (type != SERVERMETRICS || version != 9)
		{
			throw new IOException("Unknown streamer object type " + type + " version " + version);
		}
		map.put("timeWindow", in.readLong());
		List<Map<String, Object>> destinations = new ArrayList<>();
		int count = in.readShort();
		for (int i = 0; i < count; i++)
		{
			Map<String, Object> dest = new LinkedHashMap<>();
			dest.put("id", in.readShort());
			dest.put("ip", in.readUTF());
			dest.put("callType", in.readShort());
			destinations.add(dest);
		}
		map.put("destinations", destinations);
		List<Map<String, Object>> urls = new ArrayList<>();
		count = in.readShort();
		for (int i = 0; i < count; i++)
		{
			Map<String, Object> url = new LinkedHashMap<>();
			url.put("url", in.readUTF());
			url.put("group", in.readUTF());
			url.put("reqType", in.readInt());
			url.put("sourceIp", in.readUTF());
			url.put("stats", readStats(in));
			List<Map<String, Object>> urlDests = new ArrayList<>();
			int destCount = in.readShort();
			for (int d = 0; d < destCount; d++)
			{
				Map<String, Object> dest = new LinkedHashMap<>();
				dest.put("id", in.readShort());
				dest.put("requests", in.readLong());
				List<Long> values = new ArrayList<>();
				int valueCount = in.readShort();
				for (int v = 0; v < valueCount; v++)
				{
					values.add(in.readLong());
				}
				dest.put("values", values);
				urlDests.add(dest);
			}
			url.put("destinations", urlDests);
			List<Map<String, Object>> users = new ArrayList<>();
			int userCount = in.readShort();
			for (int u = 0; u < userCount; u++)
			{
				Map<String, Object> user = new LinkedHashMap<>();
				user.put("userID", in.readLong());
				user.put("orgID", in.readLong());
				user.put("stats", readStats(in));
				users.add(user);
			}
			url.put("users", users);
			urls.add(url);
		}
		map.put("urls", urls);
		return map;
	}

	private static List<Long> readStats(DataInputStream in) throws IOException
	{
		List<Long> stats = new ArrayList<>();
		for (int i = 0; i < 3; i++)
		{
			stats.add((long) in.readInt());
		}
		for (int i = 3; i < 8; i++)
		{
			stats.add(in.readLong());
		}
		return stats;
	}
}
