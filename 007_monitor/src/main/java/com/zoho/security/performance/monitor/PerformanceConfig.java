/*
 * Builds a map of module settings from XML, reading the classpath default file first when
 * requested and then an existing config file on top of it. Each stream's first performance-config
 * element supplies the module elements. A name seen for the first time is stored. A repeated name
 * keeps its first Module and only updates the threshold, plus the action when the new action is
 * eventandlog. Callers look up settings by name afterwards.
 */
package com.zoho.security.performance.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PerformanceConfig {

	public final static Logger LOGGER = Logger.getLogger(PerformanceConfig.class.getName());
	private final static String FILENAME = "default-performanceconfig.xml";
	
	/**
	 * Stays null until a stream with a performance-config element is read. Its keys are the
	 * lowercased names that Module stores.
	 */
	Map<String, Module> moduleConfig =null;

	public PerformanceConfig() throws Exception  {
		init(null,true);
	}
	
	public PerformanceConfig(File configFile, boolean initDefault) throws Exception {
		init(configFile,initDefault);
	}
	
	private void init(File configFile, boolean initDefault) throws Exception {
		InputStream stream  = null;
		try {
			if (initDefault) {
				// A missing resource yields null, which initPerformanceConfig skips without error.
				stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(FILENAME);
				LOGGER.log(Level.INFO, "{0} Successfully loaded from ClassLoader",new Object[] {FILENAME});
				initPerformanceConfig(stream);
			}
			// A path that does not exist is skipped silently, leaving only the defaults.
			if (configFile != null && configFile.exists()) {
				LOGGER.log(Level.INFO, " {0} File loaded from directory :: {1}",
						new Object[] { configFile.getName(), configFile.getPath() });
				// The class path resource read above is closed before the file takes its place.
				if (stream != null) {
					stream.close();
				}
				stream = new FileInputStream(configFile);
				initPerformanceConfig(stream);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Exception occured while Initiating Event Logger MetaData : exception {0}",new Object[] {e});
			// Rethrown after logging, so both constructors fail on any parse or read error.
			throw e;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE,
						" Exception Occured while closing Stream: exception  {0}",
						new Object[] { e });
				throw e;
			}
		}
	}
	
	private void initPerformanceConfig(InputStream stream) throws SAXException, IOException {
		if(stream!=null) {
			Element root = ConfigUtil.getRootElement(stream);
			List<Element> performanceConfigList = ConfigUtil.getChildNodesByTagName(root, "performance-config", true);
			if(performanceConfigList.size()>0) {
				Element performanceConfigEle = performanceConfigList.get(0);
				if(moduleConfig==null) {
					moduleConfig = new HashMap<String, Module>();
				}
				List<Element> moduleList = ConfigUtil.getChildNodesByTagName(performanceConfigEle, "module", false);
				for (Element moduleEle : moduleList) {
					Module module = new Module(moduleEle);
					if(!moduleConfig.containsKey(module.getName())) {
						moduleConfig.put(module.getName(), module);
					}else {
						Module currentModule = moduleConfig.get(module.getName());
						// The threshold is replaced even when the later value is -1 from an
						// unparsable time, and metric names are never merged.
						currentModule.setThreshold_time(module.getThreshold_time());
						if("EventAndLog".equalsIgnoreCase(module.getAction())) {
							currentModule.setAction(module.getAction());
						}
					}
				}
			}
		}
	}
	
	public Module getModuleConfigurations(String moduleName) {
		// Matching is exact, so a query like "URL_Validation" misses a module stored as
		// "url_validation".
		if(moduleConfig!=null&&moduleConfig.containsKey(moduleName)) {
			return moduleConfig.get(moduleName);
		}
		return null;
	}
	
}
