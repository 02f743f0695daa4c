/*
 * Receives the networking hooks declared by MICallManager and turns them into tracked DNS and HTTP
 * calls. Each new call is started and parked in a per-thread slot. completeHTTPCall fills in the
 * response details, adds its byte counts to the current request and completes the call.
 * completeCall completes a DNS call, with or without an exception. Creation and completion must
 * happen on the same thread, because they meet only through that slot.
 */
package com.zoho.instrument;

import com.zoho.instrument.dns.DNSCall;
import com.zoho.instrument.http.HTTPCall;

import java.net.MICallInterface;
import java.net.MICallManager;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallManagerImpl  implements MICallManager {

  /**
   * Holds at most one open call per thread. While it holds a call not yet completed, new DNS or
   * HTTP calls on that thread return null and are not tracked.
   */
  public static ThreadLocal<Call> callThreadLocal = new ThreadLocal<Call>();
  
  private static Logger logger=Logger.getLogger(CallManagerImpl.class.getName());
  
  public MICallInterface createAndStartDNSCall(String domain)throws Exception{
   return createDNSCall(domain,false);
  }
  
  /**
   * The raw address bytes are turned into a string by InstrumentUtil.getByteArrayAsIP and marked
   * as a reverse lookup.
   */
  public MICallInterface createAndStartDNSCall(byte[]addr)throws Exception{
    String domain = InstrumentUtil.getByteArrayAsIP(addr);
    return createDNSCall(domain,true);
  }
  
  private static MICallInterface createDNSCall(String domain,boolean isReverseLookup){
    // Returns null without creating a call when the thread's current call reports getISCompleted()
    // equal to 1.
    if(callThreadLocal.get() != null && callThreadLocal.get().getISCompleted() == 1) {
      return null;
    }
    DNSCall call = DNSCall.newInstance();
    call.setDomain(domain);
    call.setReverseLookup(isReverseLookup);
    call.start();
    callThreadLocal.set(call);
    return call;
  }
  
  public MICallInterface createAndStartHTTPCall(URL url)
    {
	try {
	  if(callThreadLocal.get() != null && callThreadLocal.get().getISCompleted() == 1) {
	      return null;
	  }
      HTTPCall call = HTTPCall.newInstance(url);
      call.start();
      callThreadLocal.set(call);
      return call;
	}
	catch(Exception e)
	{
		// A failure while creating or starting the call is logged at INFO and null is returned, so
		// the connection goes on untracked.
		logger.log(Level.INFO,"Exception while starting HTTP call",e);
	}
	return null;
  }
  
  public void completeHTTPCall(int connectionTimeout,int readTimeout,int statusCode,int contentLength,boolean isChunked,long tx ,long rx)
  {
	HTTPCall call = null;
	try
	{
		// If the slot holds a DNS call, this cast throws ClassCastException, which is caught and
		// logged; call stays null, so nothing is completed and the slot is not cleared.
		call = (HTTPCall) callThreadLocal.get();
		if(call == null){
		  return;
		}
		call.setConnectionTimeout(connectionTimeout);
		call.setReadTimeout(readTimeout);
		call.setStatus(statusCode);
		call.setContentLength(contentLength);
		call.setChunked(isChunked);
		call.setTx(tx);
		call.setRx(rx);
		// The same byte counts are also added to the thread's current request, when there is one.
		Request req = InstrumentManager.getCurrentRequest();
	    if(req != null) { 
	      req.addRx(rx);
	      req.addTx(tx);
	    }
		// The slot is cleared only when every setter succeeds; if one throws, the slot keeps the
		// call but the finally block still completes it.
		callThreadLocal.set(null);
	}
	catch(Exception e)
	{
		logger.log(Level.INFO,"Exception while completing HTTP call",e);
	}
	finally {
	  if(call!=null){
	  call.complete();
	  }
	}
  }
  
  public void completeCall(Exception e) throws Exception {
	Call call = callThreadLocal.get();
	// A lookup nested in an HTTP call started no call, so it leaves the HTTP call open.
	if(!(call instanceof DNSCall)) {
	  return;
	}
	// A null exception means a normal completion; otherwise the failure is passed to the call.
	if(e == null) {
	  call.complete();
	}
	else {
	  call.complete(e);
	}
	callThreadLocal.set(null);
  }
  
  public void completeCall()throws Exception{
    completeCall(null);
  }
}
