/*
 * Keeps two separate tables of per-parameter threshold overrides, one for plain thresholds and one
 * for trace thresholds. Each table is keyed first by a request/call-type pair and then by
 * parameter ID. The paired add and get methods are thin wrappers: each picks one of the two maps
 * and hands it to a shared worker, so both tables follow the same rules. A lookup falls back to
 * the caller's default whenever either level of the key is missing.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CustomThresholds{
               /**
                * Plain-threshold table. The outer key is the request/call-type pair, and the inner
                * map goes from parameter ID to that parameter's threshold.
                */
               private Map<Configuration.ReqCallType,Map<Integer,Long>> customThresholds = new HashMap<Configuration.ReqCallType,Map<Integer,Long>>();
               /**
                * Trace-threshold table with the same two-level shape. It is independent of
                * customThresholds, so one pair and parameter can hold different values in each
                * table.
                */
               private Map<Configuration.ReqCallType,Map<Integer,Long>> customTraceThresholds = new HashMap<Configuration.ReqCallType,Map<Integer,Long>>();
               private static Logger logger = Logger.getLogger(CustomThresholds.class.getName());

               /**
                * Replaces the whole inner map for this pair, which drops any entries set earlier
                * for it. The caller's map is stored by reference, so later changes the caller
                * makes to it show up in lookups.
                */
               void add(Configuration.ReqCallType reqCallType, Map<Integer,Long> paramIDVsThreshold){
                              customThresholds.put(reqCallType, paramIDVsThreshold);
               }
               
               /**
                * Same whole-map replacement as add, but applied to the trace table.
                */
               void addTraceThreshold(Configuration.ReqCallType reqCallType, Map<Integer,Long> paramIDVsThreshold){
                              customTraceThresholds.put(reqCallType, paramIDVsThreshold);
               }
               
               /**
                * Returns the custom threshold of the given parameter, or the given default threshold if none is configured.
                **/

               Long getCustomThreshold(int reqType, short callType, Integer paramID, long defaultThreshold){
                              return getCustomThreshold(reqType,callType, paramID, defaultThreshold, customThresholds);
               }
               
               /**
                * Same lookup against the trace table; its default applies independently of the
                * plain table.
                */
               Long getCustomTraceThreshold(int reqType, short callType, Integer paramID, long defaultThreshold){
                              return getCustomThreshold(reqType,callType, paramID, defaultThreshold, customTraceThresholds);
               }
               
               /**
                * Probes with a freshly built ReqCallType, so a match depends on how ReqCallType
                * compares its two values. For example, with {(1,2) -> {7 -> 500}}, the arguments
                * (1,2,7,100) give 500, while (1,2,8,100) and (1,3,7,100) both give 100.
                */
               Long getCustomThreshold(int reqType, short callType, Integer paramID, long defaultThreshold, Map<Configuration.ReqCallType,Map<Integer,Long>> customThresholdMap){
                              Map<Integer,Long> paramIDVsThreshold = customThresholdMap.get(new Configuration.ReqCallType(reqType, callType));
                              // No entry exists for this pair, so every parameter of the pair
                              // takes the default.
                              if(paramIDVsThreshold == null) {
                                             return defaultThreshold;
                              }
                              // A null paramID misses here unless a null key was stored, because
                              // HashMap allows one null key.
                              Long customThreshold = paramIDVsThreshold.get(paramID);
                              if(customThreshold == null){
                                             return defaultThreshold;
                              }
                              return customThreshold;
               }

               /**
                * Adds a custom threshold for a parameter of a custom request type.
                */
               void addCustomThresholdForCustomReqType(Configuration.ReqCallType reqCallType, Integer paramID, Long threshold){
                              addCustomThresholdForCustomReqType(reqCallType, paramID, threshold, customThresholds);
               }
               
               void addCustomTraceThresholdForCustomReqType(Configuration.ReqCallType reqCallType, Integer paramID, Long threshold){
                              addCustomThresholdForCustomReqType(reqCallType, paramID, threshold, customTraceThresholds);
               }
               
               /**
                * Unlike add, this merges into what is already there. It creates the inner map the
                * first time a pair is seen and then sets a single parameter, leaving the pair's
                * other parameters in place. Calling it again for the same parameter overwrites
                * that parameter's value.
                */
               void addCustomThresholdForCustomReqType(Configuration.ReqCallType reqCallType, Integer paramID, Long threshold, Map<Configuration.ReqCallType,Map<Integer,Long>> customThresholdMap){
                              Map<Integer,Long> paramIDVsThreshold = customThresholdMap.get(reqCallType);
                              // The new inner map is stored in the outer map before the put below;
                              // without that step the threshold would go into a map no lookup can
                              // reach.
                              if(paramIDVsThreshold == null){
                                             paramIDVsThreshold = new HashMap<Integer,Long>();
                                             customThresholdMap.put(reqCallType, paramIDVsThreshold);
                              }
                              paramIDVsThreshold.put(paramID, threshold);
               }

}
