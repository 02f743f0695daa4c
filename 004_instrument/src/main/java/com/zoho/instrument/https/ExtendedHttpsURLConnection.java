/*
 * Wraps a real HttpsURLConnection, forwarding every call to it while feeding an HTTPCall metric.
 * The first connect is timed by a separate HTTPConnectionCall, and only when that succeeds is the
 * metric started and given the connect duration. Input, error and output streams are returned
 * inside wrapper streams that hold the metric. A failure while opening a stream on an established
 * connection completes the metric, first recording the response status if it can be read. Timeout
 * setters and added request headers are also recorded on the metric, and the remaining methods
 * simply delegate.
 */
package com.zoho.instrument.https;

import com.zoho.instrument.http.HTTPCall;
import com.zoho.instrument.http.HTTPConnectionCall;
import com.zoho.instrument.http.InputStreamWrapper;
import com.zoho.instrument.http.OutputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class ExtendedHttpsURLConnection extends HttpsURLConnection
{
	/**
	 * Every operation is forwarded to this connection, and the wrapper's own inherited
	 * URLConnection state is not used for I/O.
	 */
	private HttpsURLConnection con;
	private HTTPCall metric;
	/**
	 * This private field hides the protected connected field inherited from URLConnection; it
	 * becomes true only after the first connect finishes without an IOException.
	 */
	private boolean connected = false;
	public ExtendedHttpsURLConnection (URL url, HttpsURLConnection con, HTTPCall metric)
	{
		super(url);
		this.con = con;
		this.metric = metric;
	}

	@Override
	public void addRequestProperty(String field, String value)
	{
		con.addRequestProperty(field, value);
		// Only addRequestProperty passes the header to the metric check; setRequestProperty does
		// not.
		metric.checkForZohoCalls(field, value);
	}

	@Override
	public void connect() throws IOException
	{
		// Later calls skip timing and just delegate, and URLConnection ignores connect on an
		// already open connection.
		if (connected)
		{
			con.connect();
			return;
		}
		HTTPConnectionCall httpConnCall = HTTPConnectionCall.newInstance(metric.getURLObject());
		try
		{
			httpConnCall.start();
			con.connect();
			httpConnCall.complete();
			connected = true;
		}
		catch (IOException exc)
		{
			connected = false;
			// A failed connect is recorded on the connection call, not on the metric, which was
			// never started; the exception is then rethrown.
			httpConnCall.complete(exc);
			throw exc;
		}
		finally
		{
			// This also runs after the catch has cleared the flag, so the metric starts only after
			// a successful connect, and its connect time is the connection call's duration.
			if(connected)
			{
				metric.start();
				metric.setConnectTime(httpConnCall.getDuration());
			}
		}
	}

	@Override
	public void disconnect() 
	{
		con.disconnect();
	}

	@Override
	public boolean equals(Object obj)
	{
		return con.equals(obj);
	}

	@Override
	public boolean getAllowUserInteraction()
	{
		return con.getAllowUserInteraction();
	}

	@Override
	public String getCipherSuite()
	{
		return con.getCipherSuite();
	}

	@Override
	public int getConnectTimeout() 
	{
		return con.getConnectTimeout();
	}

	@Override
	public Object getContent() throws IOException 
	{
		return con.getContent();
	}

	@Override
	public Object getContent(Class[] classes) throws IOException 
	{
		return con.getContent(classes);
	}

	@Override
	public String getContentEncoding() 
	{
		return con.getContentEncoding();
	}

	@Override
	public int getContentLength()
	{
		return con.getContentLength();
	}

	@Override
	public String getContentType()
	{
		return con.getContentType();
	}

	@Override
	public long getDate()
	{
		return con.getDate();
	}

	@Override
	public boolean getDefaultUseCaches() 
	{
		return con.getDefaultUseCaches();
	}

	@Override
	public boolean getDoInput()
	{
		return con.getDoInput();
	}

	@Override
	public boolean getDoOutput() 
	{
		return con.getDoOutput();
	}

	@Override
	public InputStream getErrorStream()
	{
		// A null error stream is returned as null, without a wrapper.
		InputStream stream = con.getErrorStream();
		if (stream != null)
			stream = new InputStreamWrapper(stream, metric, this);
		return stream;
	}

	@Override
	public long getExpiration() 
	{
		return con.getExpiration();
	}

	@Override
	public String getHeaderField(int n)
	{
		return con.getHeaderField(n);
	}

	@Override
	public String getHeaderField(String name) 
	{
		return con.getHeaderField(name);
	}

	@Override
	public long getHeaderFieldDate(String name, long Default) 
	{
		return con.getHeaderFieldDate(name, Default);
	}

	@Override
	public int getHeaderFieldInt(String name, int Default) 
	{
		return con.getHeaderFieldInt(name, Default);
	}

	@Override
	public String getHeaderFieldKey(int n)
	{
		return con.getHeaderFieldKey(n);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() 
	{
		return con.getHeaderFields();
	}

	@Override
	public HostnameVerifier getHostnameVerifier()
	{
		return con.getHostnameVerifier();
	}

	@Override
	public long getIfModifiedSince() 
	{
		return con.getIfModifiedSince ();
	}

	@Override
	public InputStream getInputStream() throws IOException 
	{
		try 
		{
			// Connecting first ensures the first stream request is timed and starts the metric
			// before any bytes are counted.
			connect();
			InputStream stream = con.getInputStream();
			return new InputStreamWrapper(stream,metric,this);
		} 
		catch (IOException excp) 
		{
			// The metric is completed only if it was started; the status is read first so that
			// Configuration can judge it inside complete.
			if(connected)
			{
				checkAndSetResponse();
				metric.complete(excp);
			}
			throw excp;
		}
	}

	/**
	 * An IOException from getResponseCode is swallowed so the caller still sees the original
	 * exception, and the status keeps its previous value.
	 */
	private void checkAndSetResponse() 
	{
		try
		{
			if(con == null) {
				return;
			}
			int status = con.getResponseCode();
			metric.setStatus(status);
		} 
		catch (IOException e) 
		{
		}
	}

	@Override
	public boolean getInstanceFollowRedirects() 
	{
		return con.getInstanceFollowRedirects ();
	}

	@Override
	public long getLastModified() 
	{
		return con.getLastModified();
	}

	@Override
	public Certificate[] getLocalCertificates() 
	{
		return con.getLocalCertificates ();
	}

	@Override
	public Principal getLocalPrincipal() 
	{
		return con.getLocalPrincipal();
	}

	@Override
	public OutputStream getOutputStream() throws IOException 
	{
		try 
		{
			connect();
			OutputStream outputStream = con.getOutputStream();
			// The output wrapper receives the metric but not this connection, unlike the input
			// wrapper.
			return new OutputStreamWrapper(outputStream, metric);
		} 
		catch (IOException excp) 
		{
			if(connected)
			{
				checkAndSetResponse();
				metric.complete(excp);
			}
			throw excp;
		}
	}

	@Override
	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException 
	{
		return con.getPeerPrincipal();
	}

	@Override
	public Permission getPermission() throws IOException 
	{
		return con.getPermission();
	}

	@Override
	public int getReadTimeout()
	{
		return con.getReadTimeout();
	}

	@Override
	public String getRequestMethod()
	{
		return con.getRequestMethod();
	}

	@Override
	public Map<String, List<String>> getRequestProperties() 
	{
		return con.getRequestProperties();
	}

	@Override
	public String getRequestProperty(String field) 
	{
		return con.getRequestProperty(field);
	}

	@Override
	public int getResponseCode() throws IOException 
	{
		return con.getResponseCode ();
	}

	@Override
	public String getResponseMessage() throws IOException 
	{
		return con.getResponseMessage();
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory() 
	{
		return con.getSSLSocketFactory ();
	}

	@Override
	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException 
	{
		return con.getServerCertificates();
	}

	@Override
	public URL getURL()
	{
		return con.getURL();
	}

	@Override
	public boolean getUseCaches() 
	{
		return con.getUseCaches();
	}

	@Override
	public int hashCode()
	{
		return con.hashCode();
	}

	@Override
	public void setAllowUserInteraction(boolean allowuserinteraction) 
	{
		con.setAllowUserInteraction(allowuserinteraction);
	}

	@Override
	public void setChunkedStreamingMode(int chunklen) 
	{
		con.setChunkedStreamingMode(chunklen);
	}

	@Override
	public void setConnectTimeout(int timeout) 
	{
		// The timeout is stored on the metric before it is applied to the wrapped connection.
		metric.setConnectionTimeout(timeout);
		con.setConnectTimeout(timeout);
	}

	@Override
	public void setDefaultUseCaches(boolean defaultusecaches) 
	{
		con.setDefaultUseCaches(defaultusecaches);
	}

	@Override
	public void setDoInput(boolean doinput)
	{
		con.setDoInput(doinput);
	}

	@Override
	public void setDoOutput(boolean dooutput)
	{
		con.setDoOutput(dooutput);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength)
	{
		con.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setHostnameVerifier(HostnameVerifier v) 
	{
		con.setHostnameVerifier(v);
	}

	@Override
	public void setIfModifiedSince(long ifmodifiedsince)
	{
		con.setIfModifiedSince(ifmodifiedsince);
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) 
	{
		con.setInstanceFollowRedirects (followRedirects);
	}

	@Override
	public void setReadTimeout(int timeout)
	{
		// The timeout is recorded on the metric as well, so it appears in the metric's map as
		// READ_TIME_OUT.
		metric.setReadTimeout(timeout);
		con.setReadTimeout(timeout);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException 
	{
		con.setRequestMethod(method);
	}

	@Override
	public void setRequestProperty(String field, String newValue) 
	{
		con.setRequestProperty(field, newValue);
	}

	@Override
	public void setSSLSocketFactory(SSLSocketFactory factory)
	{
		con.setSSLSocketFactory(factory);
	}

	@Override
	public void setUseCaches(boolean usecaches) 
	{
		con.setUseCaches ( usecaches);
	}

	@Override
	public String toString()
	{
		return con.toString();
	}

	@Override
	public boolean usingProxy()
	{
		return con.usingProxy ();
	}
}
