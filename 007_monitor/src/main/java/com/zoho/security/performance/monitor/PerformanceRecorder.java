package com.zoho.security.performance.monitor;

import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.security.zseclogger.ExecutionTimer;
import com.zoho.security.zseclogger.LoggerConstants;
import com.zoho.security.zseclogger.ZSecLogger;
import com.zoho.security.zseclogger.data.Data;
import com.zoho.security.zseclogger.data.LogData;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PerformanceRecorder {

	/**
	 * Instance of {@link PerformanceConfig}
	 */
	private static PerformanceConfig performanceConfig = null;
	
	/**
	 * Name of the monitored module
	 */
	private String moduleName = null;
	/**
	 * Instance of {@link ExecutionTimer}
	 */
	private ExecutionTimer timer = null;
	/**
	 * Metric values, matched by position to the module's metric names
	 */
	private Object[] metrics = null;
	
	JSONObject metricsObject = null;

	/**
	 * Instance of Class {@link LogClientThreadLocal}
	 */
	private static Object logClientThreadLocalClass = null;

	/**
	 * Instance of {@link ZSecLogger}
	 */
	public static final ZSecLogger PERFORMANCE_LOGGER = ZSecLogger.getLogger();

	/**
	 * Instance of {@link Logger}
	 */
	public static final Logger LOGGER = Logger.getLogger(PerformanceRecorder.class.getName());

	/**
	 * PerformanceRecorder constructor
	 */
	public PerformanceRecorder(String moduleName) {
		this.moduleName = moduleName;
	}
	
	private void start() {
		this.timer = new ExecutionTimer().start();
	}

	/**
	 * Stops the monitoring executing time of any module
	 */
	public void stop() {
		// A recorder made with the constructor alone was never started and has nothing to time.
		if (timer == null) {
			return;
		}
		timer.stop();
		long executionTime = timer.getExecutionTime();
		if(performanceConfig !=null) {
			Module moduleConfigurations = performanceConfig.getModuleConfigurations(moduleName);
			if(moduleConfigurations!=null) {
				long threshold_time = moduleConfigurations.getThreshold_time();
				if(executionTime>threshold_time) {
					try {
						triggerAnomalyEvent(moduleConfigurations);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, " Exception occured while triggering performance anomaly event {0} ",e.getMessage());
					}
				}
			}
		}else {
			LOGGER.log(Level.SEVERE, " Performance config instance is not initialized . please check the exception trace of initialization");
		}
	}

	/**
	 * Trigger Performance Anomaly and creates log and event if applicable
	 * @param moduleConfig
	 * @throws Exception
	 */
	private void triggerAnomalyEvent(Module moduleConfig) throws Exception{
		String []metricNames = moduleConfig.getMetricNames();
		String requestId = null;
		if(metrics!=null && metricNames!=null) {
			if(metrics.length== metricNames.length) {
				this.metricsObject = new JSONObject();
				for(int i=0;i<metricNames.length;i++) {
					metricsObject.put(metricNames[i], metrics[i]);
				}
			}
		}
		LogData logData = null;
		if(moduleConfig.getAction().equalsIgnoreCase("eventandlog")) {
			logData = new LogData(LoggerConstants.MESSAGE.PERFORMANCE_ANOMALY.value(), "PERFORMANCE ANOMALY HAS BEEN DETECTED BY ZSEC PERFORMANCE RECORDER, MODULE  : \"{0}\", METRICS  : {1} , ELAPSED TIME (ns) : {2}, THRESHOLD (ns) : {3}", 
					new Object[] {moduleName,metricsObject,timer.getExecutionTime(),moduleConfig.getThreshold_time()});
		}	
		requestId = logClientThreadLocalClass != null ? LogClientThreadLocal.getRequestID() : null;
		Data eventData = new Data(LoggerConstants.SEVERITY.CRITICAL.value(), LoggerConstants.EVENTNAMES.PERFORMANCE_ANOMALY.value(),timer, new Object[] {moduleName,requestId,metricsObject});
		
		PERFORMANCE_LOGGER.log(logData, eventData);
		
	}
	
	/**
	 * Initializes {@link PerformanceConfig}
	 * @param configFile
	 * @throws Exception 
	 */
	public static void initPerformanceConfig(File configFile) throws Exception {
		if(performanceConfig==null) {
			performanceConfig = new PerformanceConfig(configFile,true);
			logClientThreadLocalClass();
		}
	}
	
	static void logClientThreadLocalClass() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		String className = "com.zoho.logs.logclient.LogClientThreadLocal";
		try {
			logClientThreadLocalClass = cl.loadClass(className);
			LOGGER.log(Level.WARNING, "LogClientThreadLocalClass Loaded Successfully. Class Name : {0} ",
					new Object[] { className });
		} catch (ClassNotFoundException e) {
			LOGGER.log(Level.WARNING,
					"Unable to Load LogClientThreadLocalClass . Class Name : {0}, Exception {1}", new Object[] { className , e });

		}
	}
	
	
	/**
	 * Creates a new instance of PerformanceRecorder and starts its timer
	 * @param moduleName
	 * @return the started recorder
	 */
	public static PerformanceRecorder startInstanceOf(String moduleName) {
		PerformanceRecorder recorder = new PerformanceRecorder(moduleName);
		recorder.start();
		return recorder;
	}

	public ExecutionTimer getTimer() {
		return timer;
	}

	public PerformanceRecorder setMetrics(Object[] objects) {
		this.metrics = objects;
		return this;
	}

}
