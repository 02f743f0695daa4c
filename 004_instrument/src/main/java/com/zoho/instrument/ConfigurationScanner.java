/*
 * Reads an XML instrumentation configuration from a URL and loads it into shared state:
 * per-request-type issue thresholds go into the IssueThresholds passed to scan, while constants,
 * event settings and HTTP failure-ignore rules go into static Configuration maps. scan parses the
 * document with DTD validation, then visitDocument walks the root's children and dispatches each
 * by tag name to a visitor method. Each Request element yields a CallThresholds array indexed by
 * call type, filled first from the Request's own attributes and then from its child call elements,
 * and stored under its request type. After the walk, addConfForMissingReqTypes supplies defaults
 * for each request type or request-call slot the file left empty. The instance keeps the target
 * thresholds and override flag between scan and the visitors, so scan must run before any visitor.
 */
package com.zoho.instrument;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class ConfigurationScanner{
	
	/**
	 * Parsed DOM; scan sets it before calling visitDocument, which reads it.
	 */
	Document document;
	private static Logger logger = Logger.getLogger(ConfigurationScanner.class.getName());
	/**
	 * Destination for all parsed and default thresholds; replaced on each scan call and read by
	 * every visitor and by the default-filling step.
	 */
	private IssueThresholds issueThresholds;
	/**
	 * Factor that turns an XML attribute value into the stored value; 1048576 is 1024*1024, so a
	 * megabyte figure becomes bytes, e.g. bytes-in="2" is stored as 2097152. Attribute names
	 * absent from the table use a factor of 1.
	 */
	private static Map<String,Long> tagNameVsMultiplier=new HashMap<String,Long>();
	/**
	 * Passed unchanged to Configuration.addInConfigurationMap for every request type registered,
	 * whether parsed or defaulted.
	 */
	private boolean overrideConf;
	static{
		tagNameVsMultiplier.put("memory-allocated", 1048576L);//passed from xml in mbs
		tagNameVsMultiplier.put("bytes-in", 1048576L);//passed from xml in mb
		tagNameVsMultiplier.put("bytes-out", 1048576L);//passed from xml in mb
		tagNameVsMultiplier.put("max_rx", 1048576L);// in mb
		tagNameVsMultiplier.put("max_tx", 1048576L);// in mb
		tagNameVsMultiplier.put("total_rx", 1048576L);// in mb
		tagNameVsMultiplier.put("total_tx", 1048576L);// in mb
	}
	/**
	 * Multiplier that scales a param given in the XML unit to the stored unit; 1 when none.
	 */
	static Long getMultiplierForParam(String paramName){
		Long multiplier = tagNameVsMultiplier.get(paramName);
		// Example: "max_rx" yields 1048576, while "duration" is not in the table and yields 1.
		return multiplier == null ? 1L : multiplier;
	}
	void scan(URL url,IssueThresholds issueThresholds,boolean overrideConf) throws Exception{
		this.issueThresholds=issueThresholds;
		this.overrideConf=overrideConf;
		// The stream is closed by try-with-resources as soon as parsing ends; the DOM stays in
		// memory for the visit that follows.
		try (InputStream is = url.openStream()) {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Turns on validation against the DTD that the document declares.
			documentBuilderFactory.setValidating(true);
			// external general entities are not resolved; DTD validation still works
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.parse(new InputSource(is));
		}
		// Visiting happens only after parsing has fully succeeded; a parse failure propagates out
		// of scan and no configuration is touched.
		visitDocument();
	}
	void visitDocument(){
		Element element=document.getDocumentElement();
		// Only a root element named instrumentation is accepted; any other root is rejected.
		if(element!=null && element.getTagName().equals("instrumentation")){
			try {
				// Request elements must be visited first so that addConfForMissingReqTypes can see
				// which request types and slots are already filled and default only the rest.
				visitElement_Instrumentation(element);
				addConfForMissingReqTypes();
			} catch (Exception e) {
				// Any failure in the visitors, checked or unchecked, reaches the caller as an
				// IllegalArgumentException wrapping the cause.
				throw new IllegalArgumentException(e);
			} 
		}
		else{
			throw new IllegalArgumentException("Unknown element :: "+element.getTagName());
		}
	}
   /**
    * This method checks for the request types that are not configured in the conf file
    * and configures corresponding requests 
    */
	private void addConfForMissingReqTypes() throws Exception{
		// Ordinals of the request types that already received a ConfVO set from a Request element.
		Set<Integer> reqTypes=issueThresholds.fetchRequestTypesConfigured();
		for(Request.requestType reqType:Request.requestType.values()){
			// Only request types with no ConfVO set get the default set; configured types keep
			// theirs.
			if(reqTypes.contains(reqType.ordinal())==false){
				Set<Configuration.ConfVO> confSet=getDefaultConfMap();
				Configuration.addInConfigurationMap(reqType.ordinal(), confSet, issueThresholds,overrideConf);
			}
			// A type can have ConfVOs registered but no thresholds array, so the array is checked
			// separately from the set above.
			CallThresholds[] callThresholdsArray=issueThresholds.getThresholdsByRequestType(reqType);
			CallConf callConf=ObjectMapper.getCallConfByCallCode("RQ"); 
			if(callThresholdsArray==null){
				// The new array is registered before its request slot is filled; arrays are
				// references, so the assignment below still lands in the stored array.
				callThresholdsArray=new CallThresholds[ObjectMapper.getTotalNoCallTypes()];
				setParsedThresholdByRequestType(reqType,callThresholdsArray);	
			}
			// The request-call slot ("RQ") is filled with defaults only when empty, so thresholds
			// from a Request element's attributes are never replaced.
			int idxInCallThresArray=callConf.getIndexInCallThresholdsArray();
			CallThresholds callThresholds=callThresholdsArray[idxInCallThresArray];
			if(callThresholds==null){
				Threshold[] thresholdsArray=getThresholdsForMissingRequest(callConf);
				callThresholds=new CallThresholds(callConf, thresholdsArray);
				callThresholdsArray[idxInCallThresArray]=callThresholds;
			}		
	}
			
}
 /**
  * This method gets the default thresholds for a request call
  */
	private Threshold[] getThresholdsForMissingRequest(CallConf callConf) {
		// The array is sized by the request call's param count and seven fixed slots are written,
		// so that count must be at least 7. 20971520 is 20*1048576 (20 MB in bytes) and 209715200
		// is 200 MB, matching the byte scaling applied to parsed values.
		Threshold[] thresholdsArray=new Threshold[callConf.getNoOfParams()];
		thresholdsArray[0]=new Threshold(20971520L, callConf.getParamConf("bytes-in"));
		thresholdsArray[1]=new Threshold(20971520L, callConf.getParamConf("bytes-out"));
		thresholdsArray[2]=new Threshold(3000L, callConf.getParamConf("duration"));
		thresholdsArray[3]=new Threshold(50L, callConf.getParamConf("no-of-remote-calls"));
		thresholdsArray[4]=new Threshold(3000L, callConf.getParamConf("cpu-duration"));
		thresholdsArray[5]=new Threshold(0L, callConf.getParamConf("has-error"));
		thresholdsArray[6]=new Threshold(209715200L, callConf.getParamConf("memory-allocated"));
		return thresholdsArray;
	}
	/**
	 * This method gets the default things configured in configuration
	 * @return default threshold map
	 */
	private Set<Configuration.ConfVO> getDefaultConfMap() {
		// Default ConfVO set for a request type missing from the file. The byte values use the
		// same 1048576 scaling, e.g. 209715200 is 200 MB, and failure and connection leak use 0.
		Set<Configuration.ConfVO> reqSet = new HashSet<Configuration.ConfVO>();
		reqSet.add(new Configuration.ConfVO("Request Duration", Call.CallMarshallerUtil.CALL_DURATION,3000L));
		reqSet.add(new Configuration.ConfVO("Request Failure", Call.CallMarshallerUtil.IS_FAILED,0L));
		reqSet.add(new Configuration.ConfVO("Connection Leak", Request.RequestMarshallerUtil.NO_OF_CONNECTIONS_UNRETURNED,0L));
		reqSet.add(new Configuration.ConfVO("No. of Remote Calls", Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS,50L));
		reqSet.add(new Configuration.ConfVO("Memory Allocated", Request.RequestMarshallerUtil.MEMORY_ALLOCATED, 209715200L));
		reqSet.add(new Configuration.ConfVO("Bytes In", Request.RequestMarshallerUtil.BYTES_IN,20971520L));
		reqSet.add(new Configuration.ConfVO("Bytes Out", Request.RequestMarshallerUtil.BYTES_OUT,20971520L));
		reqSet.add(new Configuration.ConfVO("CPU Duration", Request.RequestMarshallerUtil.CPUTIME, 2000L));
		return reqSet;
	}

	void visitElement_Instrumentation(Element element) throws Exception{
		NodeList nodes=element.getChildNodes();
		// Shared across both ignore tags: http-ignore-failures entries accumulate into this map,
		// and it is installed once after the loop.
		Map<Integer,ArrayList<String>> responseCodeVsIgnoreUrls=new HashMap<Integer,ArrayList<String>>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node=nodes.item(i);
			switch(node.getNodeType()){
			case Node.ELEMENT_NODE:
				Element nodeElement=(Element) node;
				if(nodeElement.getTagName().equals("Monitoring-Server")){
					visitElement_server(nodeElement);
				} else if(nodeElement.getTagName().equals("Request")){
					// A fresh array per Request element, with one slot for each call type known to
					// ObjectMapper; slots for calls not configured stay null.
					CallThresholds[] callThresholdsArray=new CallThresholds[ObjectMapper.getTotalNoCallTypes()];
					// The attributes give the request type and fill the request slot; the children
					// then fill their call slots, and only after that is the array stored.
					Request.requestType requestTypeEnum= visitElement_request(nodeElement,callThresholdsArray);
					visitElement_RequestChildrenNodes(nodeElement, requestTypeEnum,callThresholdsArray);
				}
				else if(nodeElement.getTagName().equals("Constants")){
					visitElement_constants(nodeElement);
				}
				else if(nodeElement.getTagName().equals("http-ignore-failures")){
					visitElement_httpFailures(nodeElement,responseCodeVsIgnoreUrls);					
				}
				else if(nodeElement.getTagName().equals("http-https-failure-ignore-list")){
					// Each http-https-failure-ignore-list element replaces the map, discarding
					// entries from earlier ignore tags; only that list plus any later
					// http-ignore-failures entries survive.
					responseCodeVsIgnoreUrls = new HashMap<Integer,ArrayList<String>>();
					visitElement_httpFailureIgnoreList(nodeElement,responseCodeVsIgnoreUrls);					
				}
				else if(nodeElement.getTagName().equals("event-config")){
					visitElement_eventConfig(nodeElement);
				}
				break;
			default:
				break;
			}
		}
		// Installed even when no ignore tag appears, in which case the map is empty.
		Configuration.setHttpIgnoreConf(responseCodeVsIgnoreUrls);
	}

	/**
	 * this method adds the monitoring event properties in the configuration
	 * @param element
	 */
	private void visitElement_eventConfig(Element element) {
		NodeList nodes=element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node=nodes.item(i);
			switch(node.getNodeType()){
			case Node.ELEMENT_NODE:
				Element nodeElement=(Element) node;
				if(nodeElement.getTagName().equals("event")){
					Long repeatFreq;
					Long clearEvent;
					Boolean clearEventOnRestart;
					String eventName;
					// repeat-frequency defaults to 300000 when absent; a non-numeric value throws
					// NumberFormatException, and any value below 300000 is rejected just below,
					// e.g. 60000 fails.
					repeatFreq = nodeElement.getAttribute("repeat-frequency").equals("")?300000L:(Long.valueOf(nodeElement.getAttribute("repeat-frequency")));
					// A missing name becomes null and is passed to Configuration as is.
					eventName = nodeElement.getAttribute("name").equals("")? null: (nodeElement.getAttribute("name"));
					if(repeatFreq<300000L){
						throw new RuntimeException("Min event repeat frequency:300000. Event Name wrongly configured is :"+eventName);
					}
					// clear-event-after-restart is optional; when present it must be at least
					// 60000.
					clearEvent = nodeElement.getAttribute("clear-event-after-restart").equals("")? null:(Long.valueOf(nodeElement.getAttribute("clear-event-after-restart")));
					if(clearEvent!=null && clearEvent<60000L){
						throw new RuntimeException("Min event clear Time :60000. Event Name wrongly configured is :"+eventName);
					}
					// An absent attribute comes back as an empty string, and Boolean.valueOf gives
					// true only for "true" in any case, so anything else yields false.
					clearEventOnRestart = nodeElement.getAttribute("clear-event-on-restart") == null ? false : (Boolean.valueOf(nodeElement.getAttribute("clear-event-on-restart")));
					Configuration.addEventConfig(eventName,clearEvent, repeatFreq, clearEventOnRestart);
				}
				break;
			default:
				break;
			}
		}
	}

	void visitElement_server(Element element) throws Exception{
		NamedNodeMap attrs=element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr=(Attr) attrs.item(i);
			if(attr.getName().equals("ip")){
				attr.getValue();
			}
			if(attr.getName().equals("port")){
				attr.getValue();
			}
		}
	}
	
   /**
    * This method parses the xml tag http-ignore-failures 
    * and adds the urls that are used for deducting failure/success of api call 
    * @param element
    * @param responseCodeVsIgnoreUrls   
    * @throws Exception
    */
	void visitElement_httpFailures(Element element,Map<Integer,ArrayList<String>> responseCodeVsIgnoreUrls) throws Exception{
		@SuppressWarnings("unused")
		NamedNodeMap attrs=element.getAttributes();
		// URL text of each url child element, in document order.
		ArrayList<String> urls = new ArrayList<String>();
		NodeList nodes=element.getChildNodes();		
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node=nodes.item(i);
			switch(node.getNodeType()){
			case Node.ELEMENT_NODE:
				Element nodeElement=(Element) node;
				if(nodeElement.getTagName().equals("url")){
					urls.add(nodeElement.getTextContent());
				}
				break;
			default:
				break;
			}
		}
		// The range is used only when both ends are present; one end alone is ignored.
		Integer codeFrom = element.getAttribute("response_code_from").equals("")? null: (Integer.valueOf(element.getAttribute("response_code_from")));
		Integer codeTo = element.getAttribute("response_code_to").equals("")? null: (Integer.valueOf(element.getAttribute("response_code_to")));
		String respCodes=element.getAttribute("response_codes").equals("")? null: element.getAttribute("response_codes");
        // With no url children, each listed code maps to null rather than to an empty list, the
        // same null entry that addToArrayList records for a code with no URL.
        urls = urls.size() == 0 ? null : urls;
		// Codes are split on commas with no trimming, so "404, 500" fails on " 500" with
		// NumberFormatException. All codes from this element share one list instance.
		if(respCodes!=null){
			String[] split = respCodes.split(",");
			for (int i = 0; i < split.length; i++) {
				Integer respCode=Integer.valueOf(split[i]);
				// A code may appear only once across all http-ignore-failures elements and across
				// each element's list and range; e.g. response_codes="404" together with range 400
				// to 499 throws at 404.
				if(responseCodeVsIgnoreUrls.containsKey(respCode)){
					throw new Exception("HTTP ignore failures configured more than once for response code:"+respCode);
				}
				responseCodeVsIgnoreUrls.put(respCode, urls);
			}
		}
        if(codeFrom!=null && codeTo!=null){
			// The range is inclusive; from greater than to adds nothing.
			for (Integer respCode = codeFrom; respCode<= codeTo; respCode++) {
				if(responseCodeVsIgnoreUrls.containsKey(respCode)){
					throw new Exception("HTTP ignore failures configured more than once for response code:"+respCode);
				}
				responseCodeVsIgnoreUrls.put(respCode, urls);
			}
		}
	}
	
   /**
    * This method parses the xml tag http-https-failure-ignore-list
    * and adds the urls that are used for deducting failure/success of api call 
    * @param element
    * @param responseCodeVsIgnoreUrls
    * @throws Exception
    */ 
	void visitElement_httpFailureIgnoreList(Element element,Map<Integer,ArrayList<String>> responseCodeVsIgnoreUrls) throws Exception{
		@SuppressWarnings("unused")
		NamedNodeMap attrs=element.getAttributes();
		NodeList nodes=element.getChildNodes();		
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node=nodes.item(i);
			switch(node.getNodeType()){
			case Node.ELEMENT_NODE:
				Element nodeElement=(Element) node;
				if(nodeElement.getTagName().equals("ignore")){
					// These attribute names use hyphens, unlike the underscores read by
					// visitElement_httpFailures.
					Integer codeFrom = nodeElement.getAttribute("response-code-from").equals("")? null: (Integer.valueOf(nodeElement.getAttribute("response-code-from")));
					Integer codeTo = nodeElement.getAttribute("response-code-to").equals("")? null: (Integer.valueOf(nodeElement.getAttribute("response-code-to")));
					String respCodes=nodeElement.getAttribute("response-codes").equals("")? null: nodeElement.getAttribute("response-codes");
					String url = nodeElement.getAttribute("url").equals("")? null: nodeElement.getAttribute("url");
					// domain is used only when url is absent; with neither present, url stays null
					// and the codes are recorded with a null entry.
					url = url == null && !nodeElement.getAttribute("domain").equals("") ? nodeElement.getAttribute("domain") : url; 
					if(respCodes!=null){
						String[] split = respCodes.split(",");
						for (int responseCodeIndex = 0; responseCodeIndex < split.length; responseCodeIndex++) {
							Integer respCode=Integer.valueOf(split[responseCodeIndex]);
							// Unlike visitElement_httpFailures, repeated codes are merged through
							// addToArrayList rather than rejected.
							addToArrayList(responseCodeVsIgnoreUrls, respCode, url);
						}
					}
					if(codeFrom!=null && codeTo!=null){
						for (Integer respCode = codeFrom; respCode<= codeTo; respCode++) {
							addToArrayList(responseCodeVsIgnoreUrls, respCode, url);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Add URLs corresponding to the response codes
	 * @param responseCodeVsIgnoreUrls
	 * @param respCode
	 * @param url
	 */
	private void addToArrayList(Map<Integer, ArrayList<String>> responseCodeVsIgnoreUrls, Integer respCode, String url) {
		// A null url overwrites any list already collected for the code with null.
		if(url == null){
			responseCodeVsIgnoreUrls.put(respCode, null);
			return;
		}
		else if(responseCodeVsIgnoreUrls.containsKey(respCode) && responseCodeVsIgnoreUrls.get(respCode) == null){
			return;
		}
		ArrayList<String> urlList = responseCodeVsIgnoreUrls.get(respCode); 
		// The list is created on the first URL for a code, then reused by later URLs.
		if(urlList == null){
			urlList = new ArrayList<String>();
			responseCodeVsIgnoreUrls.put(respCode, urlList);
		}
		urlList.add(url);
	}
	
	Request.requestType visitElement_request(Element element,CallThresholds[] callThresholdsArray) throws Exception{
		
		 
		// Used when no type attribute is present; requestTypeEnum then stays null and the
		// thresholds are stored under a null request type.
		int request_Type=10;
		Set<Configuration.ConfVO> reqSet = new HashSet<Configuration.ConfVO>();
		CallConf callConf=ObjectMapper.getCallConfByXmlTag(element.getTagName());
		// Thresholds are written in attribute order with no gaps, so more threshold attributes
		// than the call's param count would overflow the array; unused slots stay null.
		Threshold[] thresholds=new Threshold[callConf.getNoOfParams()];
		int totalThresholdsGenerated=0;
		Request.requestType requestTypeEnum=null;	
		
		NamedNodeMap attrs=element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++){
			Attr attr=(Attr) attrs.item(i);
			if(attr.getName().equals("type")){
				String type=attr.getValue();
				request_Type = getRequestType(type);			
				// The ordinal is mapped back to the enum constant for storing thresholds later.
				requestTypeEnum=Request.requestType.values()[request_Type];
			}
			else if(attr.getName().equals("duration")){
				long duration=new Long(attr.getValue());
				reqSet.add(new Configuration.ConfVO("Request Duration", Call.CallMarshallerUtil.CALL_DURATION, duration));
				// getThreshold also rejects any attribute name that the request call conf does not
				// declare as a param.
				thresholds[totalThresholdsGenerated++]=getThreshold(callConf, attr);	
			}
			else if(attr.getName().equals("has-error")){
				 // The value is parsed only so that a non-numeric has-error fails here; only a
				 // threshold is kept, with no ConfVO.
				 new Long(attr.getValue()).intValue();
				 thresholds[totalThresholdsGenerated++]=getThreshold(callConf, attr);
			}
			else if(attr.getName().equals("no-of-remote-calls")){
				int noOfRemoteCalls=new Long(attr.getValue()).intValue();
				reqSet.add(new Configuration.ConfVO("No. of Remote Calls", Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS,new Long(noOfRemoteCalls)));
				thresholds[totalThresholdsGenerated++]=getThreshold(callConf, attr);
			}
	        else if(attr.getName().equals("memory-allocated")){
				double memoryAllocated=(Double.parseDouble(attr.getValue()));
				Long minVal = 20L;
				// Values below 20 are raised to 20 for the ConfVO, e.g. "5" gives 20*1048576 =
				// 20971520 bytes; the threshold on the next line is computed separately by
				// getThreshold from the attribute text.
				memoryAllocated = memoryAllocated < minVal ? minVal : memoryAllocated;
				long multiplier = (tagNameVsMultiplier.get(attr.getName()) != null) ?tagNameVsMultiplier.get(attr.getName()):1L;
				reqSet.add(new Configuration.ConfVO("Memory Allocated", Request.RequestMarshallerUtil.MEMORY_ALLOCATED,(long)(memoryAllocated*multiplier)));
				thresholds[totalThresholdsGenerated++]=getThreshold(callConf, attr,multiplier);				
			}
			else if(attr.getName().equals("bytes-in")){
				// Fractional megabytes are accepted, e.g. "1.5" gives 1572864 bytes after
				// truncation to long.
				double bytesIn=(Double.parseDouble(attr.getValue()));
				long multiplier = (tagNameVsMultiplier.get(attr.getName()) != null) ?tagNameVsMultiplier.get(attr.getName()):1L;
				reqSet.add(new Configuration.ConfVO("Bytes In", Request.RequestMarshallerUtil.BYTES_IN,(long)(bytesIn*multiplier)));
				thresholds[totalThresholdsGenerated++]=getThreshold(callConf, attr,multiplier);				
			}
			else if(attr.getName().equals("bytes-out")){
				double bytesOut=(Double.parseDouble(attr.getValue()));
				long multiplier = (tagNameVsMultiplier.get(attr.getName()) != null) ?tagNameVsMultiplier.get(attr.getName()):1L;
				reqSet.add(new Configuration.ConfVO("Bytes Out", Request.RequestMarshallerUtil.BYTES_OUT,(long)(bytesOut*multiplier)));
				thresholds[totalThresholdsGenerated++]=getThreshold(callConf, attr,multiplier);				
			}
			else if(attr.getName().equals("cpu-duration")){
				long cpuduration=new Long(attr.getValue());
				reqSet.add(new Configuration.ConfVO("CPU Duration", Request.RequestMarshallerUtil.CPUTIME, cpuduration));
				thresholds[totalThresholdsGenerated++]=getThreshold(callConf, attr);		
			}
			else if(attr.getName().equals("instrument-needed")){
				// Written to a global constant rather than per request type, so the last Request
				// element carrying this attribute wins.
				int instrumentEnabled = Boolean.valueOf(attr.getValue()) ? 1 : 0;
				Configuration.addInConstantsMap(Configuration.Constants.INSTRUMENT_FOR_SCHEDULES,instrumentEnabled);
			}	
	}
		// Failure and connection-leak entries are always added with 0, whatever attributes were
		// given.
		reqSet.add(new Configuration.ConfVO("Request Failure", Call.CallMarshallerUtil.IS_FAILED,0L));
		reqSet.add(new Configuration.ConfVO("Connection Leak", Request.RequestMarshallerUtil.NO_OF_CONNECTIONS_UNRETURNED,0L));
		// Registered under the ordinal, or under 10 when no type attribute was present.
		Configuration.addInConfigurationMap(request_Type, reqSet, issueThresholds,overrideConf);
		CallThresholds requestThresholds=new CallThresholds(callConf, thresholds);
		// Fills the request-call slot, which addConfForMissingReqTypes later leaves alone.
		callThresholdsArray[callConf.getIndexInCallThresholdsArray()]=requestThresholds;
		return requestTypeEnum;
	}
	
	private Threshold getThreshold(CallConf callConf,Attr attr) throws Exception{
		// No scaling: the attribute value is used as given.
		return getThreshold(callConf, attr, 1L); 
	}
	private Threshold getThreshold(CallConf callConf,Attr attr,long multiplier) throws Exception{
		String paramName=attr.getName();
		ParamConf paramConf=callConf.getParamConf(paramName);
		// Guards against a param name the call type does not declare.
		if(paramConf==null){
			throw new IllegalArgumentException("Illegal Parameter Configured: "+paramName+" for callType: "+callConf.getDisplayName());
		}
		double threshold=Double.parseDouble(attr.getValue());
		// The scaled value is truncated toward zero, e.g. "0.5" with multiplier 1048576 gives
		// 524288, and "2.9" with multiplier 1 gives 2.
		return new Threshold((long)(threshold*multiplier), paramConf);
	}
	private void visitElement_RequestChildrenNodes(Element element,Request.requestType requestTypeEnum,CallThresholds[] callThresholdsArray) throws Exception{
		NodeList nodes=element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node=nodes.item(i);
			visitElement_RequestChildNode(node,callThresholdsArray);
		}
		// Stored only after every child has been visited, so the registered array is complete.
		setParsedThresholdByRequestType(requestTypeEnum,callThresholdsArray);
	}
	private void visitElement_RequestChildNode(Node node,CallThresholds[] callThresholdsArray) throws Exception{
		switch(node.getNodeType()){
		case Node.ELEMENT_NODE:
			Element nodeElement=(Element) node;
			// Every child element is treated as a call type; text, comments and other node types
			// are skipped.
			visitElement_CallType(nodeElement,callThresholdsArray);
			break;
		default:
			break;
		}
	}
	private void visitElement_CallType(Element element,CallThresholds[] callThresholdsArray) throws Exception{
		// The tag name must map to a known call conf, otherwise the element is rejected.
		CallConf callConf=ObjectMapper.getCallConfByXmlTag(element.getTagName());
		if(callConf==null){
			throw new IllegalArgumentException("Illegal callType Configured: "+element.getTagName());
		}
		int idxInCallThresArray=callConf.getIndexInCallThresholdsArray();
		Threshold[] thresholds=new Threshold[callConf.getNoOfParams()];
		int totalThresholdsGenerated=0;
		
		NamedNodeMap attrs=element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++){
			Attr attr=(Attr) attrs.item(i);
			// Every attribute of a call element becomes a threshold, so such elements may carry
			// only param attributes, each known to the call conf.
			long multiplier = (tagNameVsMultiplier.get(attr.getName()) != null) ?tagNameVsMultiplier.get(attr.getName()):1L;
			thresholds[totalThresholdsGenerated++]=getThreshold(callConf, attr,multiplier);
		}
		
		// The HTTP call (id 1) gets an extra memory_unbound_http threshold of 0 after its
		// attributes, so its param count must leave a free slot.
		if(callConf.getCallId()==ObjectMapper.HTTP_CALL_TYPE){
			ParamConf paramConf=callConf.getParamConf("memory_unbound_http");
		 	thresholds[totalThresholdsGenerated++]= new Threshold(0L, paramConf);
		}
		// A later element of the same call type within one Request replaces the earlier one.
		callThresholdsArray[idxInCallThresArray]=new CallThresholds(callConf, thresholds);
	}
	private void setParsedThresholdByRequestType(Request.requestType request,CallThresholds[] callThresholdsArray) throws Exception{
		issueThresholds.addInRequestThresholdsMap(request, callThresholdsArray);
	}
	private int getRequestType(String requestType) {
		try{
			// The name must match an enum constant exactly, including case; any failure is
			// replaced by an IllegalArgumentException without the cause.
			return  (Request.requestType.valueOf(requestType).ordinal());
		}catch(Exception e){ 
			throw new IllegalArgumentException("Illegal Request Type Configured");
		}	
	}
	
	void visitElement_constants(Element element) throws Exception{
		NamedNodeMap attrs=element.getAttributes();
		//for each attribute
		for (int i = 0; i < attrs.getLength(); i++){
			Attr attr=(Attr) attrs.item(i);			
			// Values of 10 or less become 20, e.g. 5 gives 20, 10 gives 20 and 11 stays 11.
			if(attr.getName().equals("trace_length")){
				// The text must be a whole number; new Long rejects decimals, and intValue keeps
				// only the low 32 bits of larger values.
				int length=new Long(attr.getValue()).intValue();
				length = length > 10 ? length : 20;
				Configuration.addInConstantsMap(Configuration.Constants.TRACE_LENGTH, new Integer(length));
			}
			if(attr.getName().equals("no_of_rows_iterated")){
				int length=new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.NO_OF_ROWS_ITERATED, new Integer(length));
			}
			if(attr.getName().equals("sql_call_duration")){
				int duration=new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.SQL_CALL_DURATION, new Integer(duration));
			}
			if(attr.getName().equals("call_duration")){
				int duration=new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CALL_DURATION, new Integer(duration));
			}
			if(attr.getName().equals("max_metric_data_size")){
				int size=new Long(attr.getValue()).intValue();
				// Exactly 100000 is allowed; anything larger is rejected.
				if(size >100000){
					throw new Exception("max-metric-data-size should be less than 100000");
				}
				Configuration.addInConstantsMap(Configuration.Constants.MAX_METRIC_DATA_SIZE, new Integer(size));
			}
			if(attr.getName().equals("has_http")){
				int length=new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.HAS_HTTP, new Integer(length));
			}
			
			if(attr.getName().equals("connection_call_duration")){
				int duration=new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CONNECTION_CALL_DURATION, new Integer(duration));
			}
			if(attr.getName().equals("metric_queue_size")){
				int queueSize=new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.QUEUE_SIZE, new Integer(queueSize));
			}
			if(attr.getName().equals("metric_data_size")){
				int queueSize=new Long(attr.getValue()).intValue();
				// Values above 40000 are rejected unless the JVM system property named here is set
				// to true.
				if(queueSize>40000 && !Boolean.getBoolean("com.zoho.instrument.disableMaxPayloadCheck")){
					throw new Exception("metric data size should be less than 40000");
				}
				Configuration.addInConstantsMap(Configuration.Constants.METRIC_DATA_SIZE, new Integer(queueSize));
			}
			if(attr.getName().equals("metric_grouper_size")){
				int queueSize=new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.METRIC_GROUP_SIZE, new Integer(queueSize));
			}
			if(attr.getName().equals("cpu-hogging-threshold-web")){
				int value=new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB, new Integer(value));
			}
			if(attr.getName().equals("cpu-hogging-threshold-schedule")){
				int value=new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES, new Integer(value));
			}
			if(attr.getName().equals("cpu-hogging-percentage-web")){
				// Parsed directly as an Integer; a decimal or non-numeric value throws
				// NumberFormatException.
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_WEB, new Integer(attr.getValue()));
			}
			if(attr.getName().equals("cpu-hogging-percentage-schedule")){
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES, new Integer(attr.getValue()));
			}
			if(attr.getName().equals("inner-array-size")){
				Configuration.addInConstantsMap(Configuration.Constants.INNER_ARRAY_SIZE, new Integer(attr.getValue()));
			}
			if(attr.getName().equals("outer-array-size")){
				Configuration.addInConstantsMap(Configuration.Constants.OUTER_ARRAY_SIZE, new Integer(attr.getValue()));
			}
			if(attr.getName().equals("max-params-per-packet")){
				Configuration.addInConstantsMap(Configuration.Constants.MAX_PARAMS_PER_PACKET, new Integer(attr.getValue()));
			}
			if(attr.getName().equals("io-data-interval")){
				Configuration.addInConstantsMap(Configuration.Constants.IO_DATA_INTERVAL, new Integer(attr.getValue()));
			}
			//true or false
			if(attr.getName().equals("stream-query-tcp")){
				// true maps to 1 and anything else to 0.
				int streamQuery=Boolean.valueOf(attr.getValue()) ? 1 : 0;
				Configuration.addInConstantsMap(Configuration.Constants.STREAM_QUERY, streamQuery);
			}
			if(attr.getName().equals("disable-gclistener")){
				int disableGCListener=Boolean.valueOf(attr.getValue()) ? 1 : 0;
				Configuration.addInConstantsMap(Configuration.Constants.DISABLE_GCLISTENER, disableGCListener);
			}
			if(attr.getName().equals("gc-duration-threshold")){
					Integer gcDurationThreshold=Integer.valueOf(attr.getValue());
					Configuration.addInConstantsMap(Configuration.Constants.GC_DURATION_THRESHOLD, gcDurationThreshold);
			}
			if(attr.getName().equals("mem-pool-free-percentage-threshold")){
					Integer memPoolUsageThres=Integer.valueOf(attr.getValue());
					Configuration.addInConstantsMap(Configuration.Constants.MEM_POOL_FREE_PERCENTAGE_THRESHOLD, memPoolUsageThres);
			}
			if(attr.getName().equals("young-to-old-promotion-percentage")){
					Integer promotionPercentage=Integer.valueOf(attr.getValue());
					Configuration.addInConstantsMap(Configuration.Constants.YOUNG_TO_OLD_PERCENTAGE, promotionPercentage);
			}
			if(attr.getName().equals("enable-mem-map")){
				// Unlike the flags above, false maps to -1 here, not 0.
				int enable=Boolean.valueOf(attr.getValue()) ? 1: -1;
				Configuration.addInConstantsMap(Configuration.Constants.ENABLE_MEM_MAP, enable);
			}	
			if(attr.getName().equals("enable-histogram")){
				int enable=Boolean.valueOf(attr.getValue())? 1 : -1;
				Configuration.addInConstantsMap(Configuration.Constants.ENABLE_HISTOGRAM, enable);
			}
			if(attr.getName().equals("enable-devdiff")){
				int enable=Boolean.valueOf(attr.getValue()) ? 1 : -1;
				Configuration.addInConstantsMap(Configuration.Constants.ENABLE_DEV_DIFF,enable);
			}
			if(attr.getName().equals("tomcat-metric-poll-interval")){
				Configuration.addInConstantsMap(Configuration.Constants.TOMCAT_METRIC_POLL_INTERVAL, new Integer(attr.getValue()));
			}
			if(attr.getName().equals("tomcat-threads-exhausted-threshold")){
				// Parsed as an Integer and unboxed to int before being stored.
				int percent=new Integer(attr.getValue());
				Configuration.addInConstantsMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES, percent);
			}
			if(attr.getName().equals("hanged-threads-threshold")){
				int duration=Integer.valueOf(attr.getValue());
				// Values below 300000 are raised to 300000, e.g. 60000 gives 300000.
				duration = duration < 300000 ?  300000 : duration;
				Configuration.addInConstantsMap(Configuration.Constants.HANGED_THREAD_THRESHOLD, duration);
			}
		}
	}
	
}
