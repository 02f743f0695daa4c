/*
 * Reads MBean name patterns and attribute names once from a system property into two lists, then
 * on each collectData call queries the platform MBean server for every matching MBean and sums
 * each numeric attribute into a time series. Entry i of names always pairs with entry i of
 * attributes. Both methods are synchronized on the class, so collectData never reads the lists
 * while initialize fills them. collectData finds nothing to do until initialize has added at least
 * one entry.
 */
package com.zoho.instrument.jmx;

import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.TimeSeries;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Polls numeric MBean attributes once a minute (from JVMetrics) and reports them as "Jvm-Parameters"
 * time series on the PACKETLOSS socket. The attributes are listed in the system property
 * com.zoho.instrument.jmx.JMXCollector.attributes as "objectNamePattern|attr1,attr2" entries
 * separated by ';'. Nothing is polled when it is unset.
 */
public class JMXCollector {

    private static Logger logger = Logger.getLogger(JMXCollector.class.getName());

    /**
     * Parallel lists. initialize adds to both together, or to neither, and appends without
     * clearing, so each call adds its entries again.
     */
    private static List<ObjectName> names = new ArrayList<ObjectName>();
    private static List<String[]> attributes = new ArrayList<String[]>();

    /**
     * Never throws; an entry that does not parse is logged and skipped.
     */
    public static synchronized void initialize() {
        try {
            String conf = System.getProperty(JMXCollector.class.getName() + ".attributes");
            if (conf == null) {
                return;
            }
            for (String entry : conf.split(";")) {
                // Splitting at the last '|' keeps any earlier '|' in the pattern. A sep of 0 or
                // less skips entries with no '|' or an empty pattern. For example,
                // "java.lang:type=Threading|ThreadCount,PeakThreadCount" gives the pattern
                // java.lang:type=Threading and two attribute names.
                int sep = entry.lastIndexOf('|');
                if (sep <= 0) {
                    continue;
                }
                try {
                    // If ObjectName rejects the pattern it throws before either add, so the two
                    // lists stay the same length.
                    ObjectName name = new ObjectName(entry.substring(0, sep).trim());
                    names.add(name);
                    // Names are not trimmed here; collectData trims each one when it reads it. An
                    // empty name, as from "a,,b", fails in getAttribute and is logged there.
                    attributes.add(entry.substring(sep + 1).split(","));
                } catch (Exception e) {
                    logger.log(Level.INFO, "Skipping JMX entry " + entry + ": " + e);
                }
            }
            logger.info("JMXCollector is initialized with " + names.size() + " entries");
        } catch (Throwable t) {
            logger.log(Level.INFO, "Exception while initializing JMXCollector", t);
        }
    }

    public static synchronized void collectData() {
        if (names.isEmpty()) {
            return;
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        long now = System.currentTimeMillis();
        for (int i = 0; i < names.size(); i++) {
            try {
                // A pattern can match many MBeans, and each one is read for every listed
                // attribute. A null query adds no filter, and a pattern that matches nothing
                // yields an empty set.
                for (ObjectName name : server.queryNames(names.get(i), null)) {
                    for (String attr : attributes.get(i)) {
                        try {
                            Object value = server.getAttribute(name, attr.trim());
                            // Values that are not numbers, such as composite data or strings, are
                            // dropped without a log.
                            if (value instanceof Number) {
                                // The series key joins the concrete MBean name and the attribute,
                                // such as "java.lang:type=Threading:ThreadCount". Every value of
                                // one run shares the timestamp now.
                                ParamVO vo = new ParamVO("Jvm-Parameters", name + ":" + attr.trim(), "jvm", "jmx", now, ((Number) value).doubleValue());
                                TimeSeries.sum(vo, MetricHolder.MetricHolderType.PACKETLOSS);
                            }
                        } catch (Exception e) {
                            // A failing attribute skips only itself; the outer catch skips a whole
                            // entry when its query fails.
                            logger.log(Level.FINE, "Cannot read " + name + " " + attr, e);
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Cannot query " + names.get(i), e);
            }
        }
    }
}
