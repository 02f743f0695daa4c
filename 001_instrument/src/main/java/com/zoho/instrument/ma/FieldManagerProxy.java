/*
 * Implements IFieldManager by forwarding every call to a JDK dynamic proxy. The proxy's handler
 * turns each call into an HTTP request through MICSHTTPInvoker, bound to the scope, group ID and
 * service ID given at creation. Before each request the handler records the call time in a
 * 250-slot ring and rejects the call if 250 calls fall within one second. Each getInstance call
 * builds a new handler, so the limit is counted per returned instance.
 */
package com.zoho.instrument.ma;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Set;
import java.util.logging.Logger;

class FieldManagerProxy implements IFieldManager {
	
	
	private IFieldManager fm;
	private static Logger logger = Logger.getLogger(FieldManagerProxy.class.getName());
		
	/**
	 * Lets MICSFieldManager extend this class, since its implicit super() cannot reach the private
	 * constructor; fm stays unset here.
	 */
	FieldManagerProxy(){}
	
	private FieldManagerProxy(Scope scope,long orgID,long serviceID)
	{
		InvocationHandler handler = new FieldManagerInvocHandler(scope,orgID,serviceID);
		// The proxy implements only IFieldManager, so every method called on it lands in the
		// handler's invoke.
		fm = (IFieldManager)Proxy.newProxyInstance(IFieldManager.class.getClassLoader(), new Class[] {IFieldManager.class}, handler);
	}
	
	static IFieldManager getInstance(Scope scope,long orgID,long serviceID) throws Exception
	{
		return new FieldManagerProxy(scope,orgID,serviceID); 
	}
	
	public Set<Field> getFields()
	{
		return fm.getFields();
	}

	public void addFields(Set<Field> fields)
	{
		fm.addFields(fields);
	}

	public void addField(Field field)
	{
		fm.addField(field);
	}

	public void updateFields(Set<Field> fields)
	{
		fm.updateFields(fields);
	}

	public void updateField(Field field)
	{
		fm.updateField(field);
	}

	public void deleteFields(Set<Field> fields)
	{
		fm.deleteFields(fields);
	}
	
	public void deleteField(Field field)
	{
		fm.deleteField(field);
	}
	
	public void setData(String fieldName,long id,long value)
	{
		fm.setData(fieldName, id, value);
	}

	public void setData(String fieldName,long id,double value)
	{
		fm.setData(fieldName, id, value);
	}

	public void setData(String fieldName,long id,String value)
	{
		fm.setData(fieldName, id, value);
	}

	public void setData(String fieldName,long id,boolean value)
	{
		fm.setData(fieldName, id, value);
	}

	public void setData(String fieldName,long id,Date value)
	{
		fm.setData(fieldName, id, value);
	}


	private static class FieldManagerInvocHandler implements InvocationHandler
	{
		private Scope scope;
		private long serviceID;
		private long groupID;
		private int pointer;
		private long[] hitTimes;

		public FieldManagerInvocHandler(Scope scope,long groupID,long serviceID)
		{
			this.scope = scope;
			this.groupID = groupID;
			this.serviceID = serviceID;
			// Ring of recent call times, indexed by pointer; the slot after the current one holds
			// the oldest entry.
			hitTimes = new long[250];
		}
			
		public Object invoke(Object proxy,Method method,Object[] args) throws Throwable
		{
			MICSHTTPInvoker invoker = new MICSHTTPInvoker(method,serviceID,groupID,scope,args);
			// The limit check runs before invoke, so a rejected call sends no HTTP request.
			hit();
			return invoker.invoke();
		}

		void hit() throws Exception
		{
			long time = System.currentTimeMillis();
			long prevTime = 0;
			// pointer and the array change under the lock, so concurrent calls each take their own
			// slot.
			synchronized(this) 
			{
			pointer++;
			pointer = (pointer%hitTimes.length);
			hitTimes[pointer] = time;
			// Slot pointer+1 was written 249 calls ago, so time minus it spans the last 250 calls;
			// until the ring fills it still holds 0, which gives a large diff and rejects nothing.
			prevTime = hitTimes[(pointer+1)%hitTimes.length];
			}
			long diff = time - prevTime;
			// E.g. time 5000 and prevTime 4300 give diff 700, so this call is refused with a
			// RuntimeException.
			if(diff < 1000)
			{
				String msg = "MICSRequest Limit reached (>250/s). Time:"+time+" prevTime:"+prevTime+" diff:"+diff+" pointer:"+pointer;
				logger.info(msg);
				throw new RuntimeException(msg);
			}
		}
	}
}
