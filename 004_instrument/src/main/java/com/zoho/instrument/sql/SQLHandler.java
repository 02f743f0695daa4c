package com.zoho.instrument.sql;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.Request;
import com.zoho.instrument.RequestSubscriber;

/**
 * holder stays null until initialize() runs. Until then sendQueryToServer does nothing.
 */
public class SQLHandler {
	private static MetricHolder holder=null;
	public static void initialize() {
		holder = new MetricHolder(MetricHolder.MetricHolderType.QUERY);
	}
	
	/**
	 * This method assists the SQLCall to send its metric if the metrics are within the threshold conditions
	 * @param sqlCall the object which initiated the call
	 */
	public static void sendQueryToServer(SQLCall sqlCall,SQLObject obj) {
		if (holder!=null) {
			if(sqlCall.getCallNo()==null) return;
			// Calls with no number or a number above 1000 are never sent.
			if(sqlCall.getCallNo()>1000) return;
			if(obj==null) {
				obj = getSQLObject(sqlCall);
			}
			// The SQLObject keeps its own reference to the original text, so it still holds the
			// query after this.
			sqlCall.setQuery("-"); //no I18N
			holder.addMetrics(obj);
		}
	}
	/**
	 * To Extract the information and notify the listeners
	 * @param sqlCall
	 */
	static SQLObject sendQueryToListener(SQLCall sqlCall) {
		SQLObject obj = getSQLObject(sqlCall);
		RequestSubscriber.notifyListeners(obj);
		return obj;
	}

	private static SQLObject getSQLObject(SQLCall sqlCall) {
		Request req = InstrumentManager.getCurrentRequest();
		// Requires a current request.
		SQLObject obj = new SQLObject(req.getStartTime(),req.getThreadID(),sqlCall.getCallNo(),sqlCall,sqlCall.getQuery());	            
		obj.setUrl(req.getURL());
		obj.setReqType(req.getRequestType());
		return obj;
	}
}
