/*
 * Converts a destination address and its byte counters to and from a small map keyed by integer
 * codes. asMap writes the map, and the static getters read the same keys back, parsing through
 * toString so a value is accepted whether it is held as its original type or as a string.
 */
package com.zoho.instrument;

import java.net.MIIOAnalytics;
import java.util.HashMap;
import java.util.Map;

public class IOBytesMarshaller {
	
	/**
	 * The key numbers must match between asMap and the getters; changing one makes maps written
	 * under the old number unreadable.
	 */
	static class IOBytesMarshallerUtil {
		static final Integer	DESTINATION	= 1;
		
		static final Integer	PORT		= 2;
		
		static final Integer	TX			= 3;
		
		static final Integer	RX			= 4;
		
		static final Integer	IS_RUM_ENABLED= 5;
	}
	
	public static Map<Object, Object> asMap(MIIOAnalytics.IPPort ipPort, IOBytesVO ioBytesVO) {
		Map<Object, Object> map = new HashMap<>();
		map.put(IOBytesMarshallerUtil.DESTINATION, ipPort.getIP());
		map.put(IOBytesMarshallerUtil.PORT, ipPort.getPort());
		map.put(IOBytesMarshallerUtil.TX, ioBytesVO.getTx());
		map.put(IOBytesMarshallerUtil.RX, ioBytesVO.getRx());
		// The flag key is written only when the flag is set, so getISRUMEnabled returns null for
		// maps that lack it.
		if (ioBytesVO.getisRUMEnabled() != null) {
			map.put(IOBytesMarshallerUtil.IS_RUM_ENABLED, ioBytesVO.getisRUMEnabled());
		}
		return map;
	}
	
	public static String getDestination(Map map) {
		return map.get(IOBytesMarshallerUtil.DESTINATION).toString();
	}
	
	/**
	 * Accepts an Integer or a numeric string; if the key is missing, calling toString on null
	 * throws NullPointerException.
	 */
	public static Integer getPort(Map map) {
		return Integer.parseInt(map.get(IOBytesMarshallerUtil.PORT).toString());
	}
	
	public static Long getTx(Map map) {
        return Long.parseLong(map.get(IOBytesMarshallerUtil.TX).toString());
    }
	
	public static Long getRx(Map map) {
        return Long.parseLong(map.get(IOBytesMarshallerUtil.RX).toString());
    }

	public static Boolean getISRUMEnabled(Map map) {
		return map.get(IOBytesMarshallerUtil.IS_RUM_ENABLED) == null ? null:
				Boolean.parseBoolean(map.get(IOBytesMarshallerUtil.IS_RUM_ENABLED).toString());
	}

}
