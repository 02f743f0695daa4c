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
	public static void sendQueryToServer(SQLCall sqlCall,SQLObject sqlObject) {
		if (holder!=null) {
			if(sqlCall.getCallNo()==null) return;
			// Calls with no number or a number above 1000 are never sent.
			if(sqlCall.getCallNo()>1000) return;
			if(sqlObject==null) {
				sqlObject = getSQLObject(sqlCall);
			}
			// The SQLObject keeps its own reference to the original text, so it still holds the
			// query after this.
			sqlCall.setQuery("-"); //no I18N
			holder.addMetrics(sqlObject);
		}
	}
	/**
	 * To Extract the information and notify the listeners
	 * @param sqlCall
	 */
	static SQLObject sendQueryToListener(SQLCall sqlCall) {
		SQLObject sqlObject = getSQLObject(sqlCall);
		RequestSubscriber.notifyListeners(sqlObject);
		return sqlObject;
	}

	private static SQLObject getSQLObject(SQLCall sqlCall) {
		Request req = InstrumentManager.getCurrentRequest();
		// Requires a current request.
		SQLObject sqlObject = new SQLObject(req.getStartTime(),req.getThreadID(),sqlCall.getCallNo(),sqlCall,sqlCall.getQuery());	            
		sqlObject.setUrl(req.getURL());
		sqlObject.setReqType(req.getRequestType());
		return sqlObject;
	}
}
