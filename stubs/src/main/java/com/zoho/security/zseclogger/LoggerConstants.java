// A stand-in for the outside security logger library's LoggerConstants, which no package registry serves.
// Only the names the performance recorder uses.
package com.zoho.security.zseclogger;

public class LoggerConstants {

	public enum SEVERITY {
		CRITICAL;

		public String value() {
			return name();
		}
	}

	public enum EVENTNAMES {
		PERFORMANCE_ANOMALY;

		public String value() {
			return name();
		}
	}

	public enum MESSAGE {
		PERFORMANCE_ANOMALY;

		public String value() {
			return name();
		}
	}
}
