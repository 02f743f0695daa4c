/*
 * Loads call-conf.xml from the classpath root, parses it with a validating DOM parser and walks
 * root, then each call-conf element, then its param elements. Each param becomes a ParamConf and
 * each call-conf becomes a CallConf holding its params. Every CallConf is registered in
 * ObjectMapper's static lookup maps by call code, call id and threshold XML tag, and an optional
 * connection call id is recorded in both directions. scan must run first, because it stores the
 * parsed tree in the document field that the visit methods read. Parse or attribute errors surface
 * as exceptions, and errors below the root are wrapped in IllegalArgumentException.
 */
package com.zoho.instrument;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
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

public class CallConfParser {

  /**
   * Set by scan and read by visitDocument, so it holds the tree of the last scan.
   */
  private Document document;
  
  private static Logger logger = Logger.getLogger(CallConfParser.class.getName());

  public void scan() throws Exception {
	InputStream inputStream =  getClass().getResourceAsStream("/call-conf.xml");
	// Names the JDK's internal Xerces factory class explicitly instead of letting the JAXP lookup
	// choose one.
	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
	// Turns on DTD validation, so the parser checks call-conf.xml against its declared DTD while
	// parsing.
	documentBuilderFactory.setValidating(true);
	// Stops the parser from expanding external general entities found in the file.
	documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    document = documentBuilder.parse(new InputSource(inputStream));
    visitDocument();
  }
  
  private void visitDocument() {
	Element element =  document.getDocumentElement();
	if(element==null || !element.getTagName().equals("root")) { 
	  throw new IllegalArgumentException("Unknown element :: " + element.getTagName());
	}
    // Any checked or unchecked failure from the call-conf walk, such as a NumberFormatException or
    // ClassNotFoundException, is rethrown as an IllegalArgumentException with the cause attached.
    try { 
      visitElement_Root(element);
    } catch(Exception e) { 
      throw new IllegalArgumentException(e);
    }
  }

  private void visitElement_Root(Element element) throws Exception {
    NodeList nodes = element.getChildNodes();
    // Only child elements named call-conf are visited; text, comments and other tags are skipped.
    for(int i=0; i<nodes.getLength(); i++) {
      Node node = nodes.item(i);
      switch(node.getNodeType()) { 
        case Node.ELEMENT_NODE : { 
          Element nodeElement = (Element) node;
          if(nodeElement.getTagName().equals("call-conf")) { 
            visitElements_CallConf(nodeElement); 
          }        
          break;
        } 
      }
    }
  }

  private void visitElements_CallConf(Element element) throws Exception {
	NamedNodeMap  attrs = element.getAttributes();
    // -1 and null act as "not seen" markers for the required attributes, so an id or index written
    // as -1 in the file is rejected like a missing one.
    short callId=-1;
    Class clazz =null;
    String callCode = null;
    String xmlTag = null;
    String displayName = null;
    int idxInCallThresArray = -1;
    Boolean isConnectionCall = false;
    Short connectionCallId = null;
    for(int i=0; i<attrs.getLength(); i++) {
      Attr attr = (Attr) attrs.item(i);
      if(attr.getName().equals("threshold_xml_tag_name")) {
        xmlTag = attr.getValue();
      } else if(attr.getName().equals("id")) { 
        callId = Short.parseShort(attr.getValue());
      } else if(attr.getName().equals("code")) {
    	callCode = attr.getValue();
      } else if(attr.getName().equals("class_name")) { 
        // Loads the named class through Class.forName, so a class missing from the classpath
        // aborts the whole scan.
        clazz  = Class.forName(attr.getValue());
      } else if(attr.getName().equals("index_in_callthresholds_array")) {
        idxInCallThresArray = Integer.parseInt(attr.getValue());
      } else if(attr.getName().equals("display_name")) { 
        displayName = attr.getValue();
      } else if(attr.getName().equals("is_connection_call")) { 
        // Boolean.valueOf yields true only for "true" in any letter case; any other text gives
        // false.
        isConnectionCall = Boolean.valueOf(attr.getValue());
      } else if(attr.getName().equals("connection_call_id")) { 
        // Optional; when absent, no connection mapping is recorded for this call.
        connectionCallId = Short.parseShort(attr.getValue());
      }
    }
    // Requires threshold_xml_tag_name, id, code, class_name, index_in_callthresholds_array and
    // display_name; attributes with any other name are ignored.
    if(xmlTag==null || callCode==null || callId==-1 ||clazz==null || idxInCallThresArray == -1 || displayName == null ) { 
      throw new IllegalArgumentException("class: " + clazz + " Code: " + callCode + " callId: " + callId + " displayName: " + displayName +" IndexInCallThresholdsArray: " + idxInCallThresArray);
    }
    NodeList nodes = element.getChildNodes();
    Map<Integer,ParamConf> paramIdVsParamConf = new HashMap<Integer,ParamConf>();
    // Params are parsed before anything is registered, so a bad param leaves this call-conf out of
    // every ObjectMapper map.
    Map<String,ParamConf> paramNameVsParamConf = visitElements_ChildrenOfCallConf(nodes,paramIdVsParamConf);
    // The short id is widened to int here and in setParsedCallConfForCallType, so those lookups
    // are keyed by an int value.
    ObjectMapper.addMappings(clazz, callCode, (int) callId, displayName);
    CallConf callConf = new CallConf(callId, clazz, callCode, paramNameVsParamConf,paramIdVsParamConf, idxInCallThresArray, displayName, isConnectionCall);
    setParsedCallConfForCallType(callCode,callId,xmlTag,callConf);
    if(connectionCallId != null) { 
      setConnectionCallIdVsCallId(callId, connectionCallId);
    }
  }
  
  private Map<String,ParamConf> visitElements_ChildrenOfCallConf(NodeList nodes, Map<Integer,ParamConf> paramIdVsParamConf) throws Exception {
    // Both maps receive the same ParamConf instances; a repeated name or id replaces the earlier
    // entry in that map only.
    Map<String,ParamConf> paramNameVsParamConf = new HashMap<String, ParamConf>();
    for(int i=0; i<nodes.getLength(); i++) {
	  Node node = nodes.item(i);
	  switch(node.getNodeType()) { 
	    case Node.ELEMENT_NODE : { 
		  Element nodeElement = (Element) node;
		  if(nodeElement.getTagName().equals("param")) { 
		    ParamConf paramConf = visitElement_ParamConf(nodeElement);
			paramNameVsParamConf.put(paramConf.getParamName(), paramConf);
			paramIdVsParamConf.put(paramConf.getParamId(), paramConf);
		  }
		  break;
	    } 
	  }
    }
    return paramNameVsParamConf;
  }
  
  private ParamConf visitElement_ParamConf(Element element) throws Exception {
    NamedNodeMap attrs = element.getAttributes();
	// -1 and null again mark missing values; isCallIssue is optional and defaults to false.
	int indexInSummary = -1;
	short issueId = -1;
	int paramId = -1;
	String paramName = null;
	boolean isCallIssue = false;
	for(int i=0; i<attrs.getLength(); i++) {
	  Attr attr = (Attr) attrs.item(i);
	  if(attr.getName().equals("summary_index")) { 
	    indexInSummary = Integer.parseInt(attr.getValue());
	  } else if(attr.getName().equals("issue_id")) { 
	    // Short.parseShort throws for text outside the short range, for example 40000, which
	    // aborts the scan.
	    issueId = Short.parseShort(attr.getValue());
	  } else if(attr.getName().equals("name")) { 
	    paramName = attr.getValue();
	  } else if(attr.getName().equals("id")) { 
        paramId = Integer.parseInt(attr.getValue());
	  }  else if(attr.getName().equals("isCallIssue")) { 
		isCallIssue = Boolean.parseBoolean(attr.getValue());
	  }
	}
	// summary_index, issue_id, name and id are required; unknown attributes are ignored.
	if(indexInSummary == -1 || issueId == -1 || paramName == null || paramId == -1) { 
	  throw new IllegalArgumentException("indexInSummary: " + indexInSummary + " issueId: "  + issueId + " paramName: " + paramName + " paramId: " + paramId);
	}
	return new ParamConf(indexInSummary, paramName, issueId, paramId, isCallIssue);
  }
  
  private static void setParsedCallConfForCallType( String callCode,int callId,String xmlTag,CallConf callConf) {
	  ObjectMapper.callCodeVsCallConf.put(callCode, callConf);
	  ObjectMapper.callIdVsCallConf.put(callId, callConf);
	  ObjectMapper.xmlTagVsCallConf.put(xmlTag, callConf);
  }
  
  private static void setConnectionCallIdVsCallId(Short callId, Short connectionCallId) { 
    // Stores the pair both ways, so either id can be looked up from the other.
    ObjectMapper.connectionCallIdVsCallId.put(connectionCallId,callId);
    ObjectMapper.callIdVsConnectionCallId.put(callId,connectionCallId);
  }
  
}
