/*
 * Records one Redis operation as a Call: the operation as an enum ordinal or a name, the cluster
 * address used as its destination, a capped key text, and a multi-key flag. asMap and loadValues
 * move these through integer-keyed maps, payLoadAsMap adds the key only when key capture is set to
 * 1, and complete clears the key when capture is off or it would push the request past its
 * data-size limit.
 */
package com.zoho.instrument.redis;

import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;
import com.zoho.instrument.RequestSubscriber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisCall extends Call{


    private String clusterIp;
    private int operation;
    private String op;
    private String key;
    private boolean isKeysOperation = false;
    private static Logger logger = Logger.getLogger(RedisCall.class.getName());
    
    public RedisCall() {
    	setCallType(ObjectMapper.getCodeForClass(RedisCall.class));
    }

    public static RedisCall getInstance(Enum operation){
        RedisCall call = new RedisCall();
        // Stores the ordinal, so reordering the enum's constants changes the recorded values.
        call.setOperation(operation.ordinal());
        return call;
    }
    
    public static RedisCall getInstance(String operation){
    	RedisCall call = new RedisCall();
		 call.setOp(operation);
		return call;
         
    }

	public static RedisCall getInstance(String operation, String callDisplayName) {
		RedisCall call = new RedisCall();
		call.setOp(operation);
		// The class's call type is kept unless the display name maps to a code.
		if (callDisplayName != null) {
			String callCode = ObjectMapper.getCodeForName(callDisplayName);
			if (callCode != null) {
				call.setCallType(callCode);
			}
		}
		return call;
	}
    
    public void setKey(String key) {
    	if(key == null) {
    		return ;
    	}
		// Keys over 250 characters keep their first 250; a null key leaves the stored key
		// unchanged.
		if (key.length() > 250) {
			this.key = key.substring(0, 250);
		} 
		else {
            this.key = key;
        }
    }

	public void setKey(String... keys) {
		if(keys == null) {
			return ;
		}
		setKey(Arrays.asList(keys));
	}

	/**
	 * Joins keys with " , ", skipping nulls and stopping at the first key that would take the text
	 * past 250 characters; "a","b" gives "a , b". If nothing was joined, as when the first key
	 * alone is too long, the key becomes null.
	 */
	public void setKey(List<String> keys) {
		if(keys == null) {
			return ;
		}
    	StringBuilder keyBuilder = new StringBuilder(); 
    	
        for (String key : keys) {
        	if(key == null) {
        		continue;
        	}
            if (keyBuilder.length() + key.length() > 250) {
                break;
            }
            keyBuilder.append(key);
            keyBuilder.append(" , ");
        }
		this.key = keyBuilder.length() > 3 ? keyBuilder.substring(0, keyBuilder.length() - 3) : null;
    }
    
	private void checkAndRemoveKeyIfNotEligible() throws Exception{
		Request req = InstrumentManager.getCurrentRequest();
		// Example: currentDataSize 900 and a 150-character key give 1050, so with a limit of 1000
		// the key is dropped and the size stays 900; a kept key is charged to the request.
		if (RequestSubscriber.getISListenerRegistered() || key == null || req==null) {
			return;
		}
		int totalDataSize = req.currentDataSize + key.length();
		if (Configuration.getFromConstantMap(Configuration.Constants.CAPTURE_REDIS_KEY, 0) == 0 || (totalDataSize > Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE))) {
			key=null;
		} else {
			req.currentDataSize = totalDataSize;
		}
	}

        
    public String getKey() {
		return key;
	}

	public void setOp(String operation) {
       op = operation;
    }

    public String getOp(){
         return op;
    }
    
    @Override
    public void start() {
        setMethodEntryType(Call.METHOD_ENTRY.SINGLE);
        super.start();
    }
    
    
    public void setOperation(int operation) {
    	this.operation = operation;
	}

    public void setClusterIp(String ip) {
		this.clusterIp = ip;
	}


    public String getClusterIP() {
    	return clusterIp;
	}

    public Integer getOperation() {
    	return operation;
	}


    @Override
    protected String getDestination() {
        return getClusterIP();
    }
    
    public boolean isKeysOperation() {
		return isKeysOperation;
	}

	public void setKeysOperation(boolean keysOperation) {
		isKeysOperation = keysOperation;
	}

	@Override
	protected Map<Integer, Long> getCallStats() {
		Map<Integer,Long> map = new HashMap<Integer, Long>();
		map.put(0, getRx());
		map.put(1, getTx());
		map.put(2, getDuration());
		map.put(7, (long) getISFailed());
		// Encodes the keys-operation flag as 1 or 0 next to the received, sent, duration and
		// failure values.
		map.put(9, (long)(isKeysOperation() ? 1: 0));
		return map;
	}
	
	static class RedisMarshallerUtil {
		static final Integer OPERATION = 1;
		static final Integer CLUSTERIP = 2;
		static final Integer OP = 3;
		static final Integer KEY = 4;
	}
	
	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		// Operation falls back to -1 when absent; the String cast picks the single-key setKey, so
		// a loaded key is capped at 250 again.
		setOperation(getAsInt(map, RedisMarshallerUtil.OPERATION, -1));
		setClusterIp((String) map.get(RedisMarshallerUtil.CLUSTERIP));
		setOp((String) map.get(RedisMarshallerUtil.OP));
		setKey((String) map.get(RedisMarshallerUtil.KEY));
	}
	
	@Override
	public Map<Object, Object> asMap() {
		Map<Object, Object> map = super.asMap();
		map.put(RedisMarshallerUtil.OPERATION, getOperation());
		map.put(RedisMarshallerUtil.CLUSTERIP, getClusterIP());
		map.put(RedisMarshallerUtil.OP, getOp());
		map.put(RedisMarshallerUtil.KEY, getKey());
		return map;
	}
	
	@Override
	public Map<Object, Object> payLoadAsMap() {
		Map<Object, Object> map = super.payLoadAsMap();
		map.put(RedisMarshallerUtil.CLUSTERIP, getClusterIP());
		map.put(RedisMarshallerUtil.OP, getOp());
		map.put(RedisMarshallerUtil.OPERATION, getOperation());
		if (Configuration.getFromConstantMap(Configuration.Constants.CAPTURE_REDIS_KEY, 0) == 1) {
			map.put(RedisMarshallerUtil.KEY, getKey());
		}
		return map;
	}

	@Override
	public void complete() {
		try {
			// The key check runs after the base completion, and any exception is logged at INFO
			// rather than thrown.
			super.complete();
			checkAndRemoveKeyIfNotEligible();	
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while completing Redis call:", e);
		}
	}
}
