/*
 * Carries one IFieldManager call to the remote servlet and back. invoke() encodes the method and
 * arguments with PayloadFormatter and posts them over HTTPS to FieldManagerServlet on the static
 * domain, with service ID, scope and group ID headers. It then decodes the reply into the method's
 * return type. Errors the server reports in headers become exceptions. The domain is static, so it
 * must be set before the first call.
 */
package com.zoho.instrument.ma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Logger;

public class MICSHTTPInvoker
{
	private Method method;
	private Object[] args;
	private long serviceID;
	private Scope scope;
	private long groupID;
	/**
	 * Connect timeout in milliseconds; the read timeout is a fixed 30000 ms set in getConnection.
	 */
	private static int connect_timeout = 6000;
	private static final String HTTPS = "https://";
	private static final String SERVICEIDHEADER = "sid";
    private static String micsDomain;
	private static final String SCOPE = "scope";
	private static final String GROUPID = "groupID";
    private static Logger logger = Logger.getLogger(MICSHTTPInvoker.class.getName());

	public MICSHTTPInvoker(Method method,long serviceID,long groupID,Scope scope,Object[] args)
	{
		this.method = method;
		this.serviceID = serviceID;
		this.groupID = groupID;
		this.scope = scope;
		this.args = args;
	}

	static void setMicsDomain(String micsDomain) {
		MICSHTTPInvoker.micsDomain = micsDomain;
	}

	static String getMicsDomain()
	{
		return micsDomain;
	}


	private byte[] invoke(byte[] requestBytes) throws Exception
	{
		HttpURLConnection con = getConnection("FieldManagerServlet");
		InputStream in = null;
		OutputStream out = null;
		try 
		{
			con.setRequestProperty(SERVICEIDHEADER,serviceID+"");
			// Sends the enum ordinal, so reordering Scope's constants changes what the server
			// receives.
			con.setRequestProperty(SCOPE,scope.ordinal()+"");
			con.setRequestProperty(GROUPID,groupID+"");
			// The body length is fixed up front, so exactly requestBytes.length bytes must be
			// written before the response is read.
			con.setFixedLengthStreamingMode(requestBytes.length);
			con.setRequestProperty("Content-Type","application/json");
			out = con.getOutputStream();
			out.write(requestBytes);
			out.flush();
			in = con.getInputStream();
			// server reports failures through response headers
			String exception = con.getHeaderField("excp");
			// An excp header with a code becomes a plain Exception; an excp header without a code
			// becomes an IllegalArgumentException.
			String err_code = con.getHeaderField("code");
			if(exception != null)
			{
				if(err_code != null)
				{
					throw new Exception(exception);
				}
				else
				{
					throw new IllegalArgumentException(exception);						
				}
			}
			return getAsBytes(in);
		}
		finally
		{
			if(in != null)
			{
				in.close();
			}
			if(out != null)
			{
				out.close();
			}
		}
	}

	public Object invoke() throws Exception
	{
		byte[] reqBytes = PayloadFormatter.compress(method, args);
		byte[] resBytes = null;
		try
		{
			resBytes = invoke(reqBytes);
		}
		catch (IllegalArgumentException excp)
		{
			throw excp;
		}
		catch (Exception excp)
		{
			throw excp;
		}
		// The declared return type tells PayloadFormatter what to decode, e.g. Set for getFields
		// or void for setData.
		Class returnType = method.getReturnType();
		return PayloadFormatter.deCompress(returnType, resBytes);
	}
	
	public static HttpURLConnection getConnection(String servletName) throws Exception
	{
		String urlName = HTTPS + micsDomain + "/" + servletName;
		URL url = new URL(urlName);
		return getConnection(url);
	}


	private static HttpURLConnection getConnection(URL url) throws Exception
	{
		// Proxy.NO_PROXY makes the connection direct, bypassing any configured system proxy.
		HttpURLConnection con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		con.setConnectTimeout(connect_timeout);
		con.setReadTimeout(30000);
		con.setDoInput(true);
		con.setDoOutput(true);
		return con;
	}

	private static void write(InputStream in,OutputStream out) throws IOException
	{
		// Copies in 64 KiB chunks until read returns -1, then flushes, so the whole response ends
		// up in the output stream.
		byte[] buffer = new byte[65536];
		while(true)
		{
			int bytesRead = in.read(buffer);
			if(bytesRead == -1)
			{
				break;
			}
			out.write(buffer,0,bytesRead);
		}
		out.flush();
	}

	private static byte[] getAsBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try
		{
			write(in,bout);
			return bout.toByteArray();
		}
		finally
		{
			bout.close();
		}
	}
}
