/*
 * Reads an XML instrumentation configuration and records, per class name, which methods to
 * instrument and how. scan parses the stream into a DOM tree with DTD validation on, then walks
 * from the classes root to each class element and on to its method elements. Each class element
 * builds a ClassConfig, stored in a static map keyed by its name attribute. Each method element
 * inside it is added to that ClassConfig through the instance field currentClassConfig. Because
 * the map is static, configs from every loaded file or resource build up across instances and are
 * read through the two static lookup methods.
 */
package com.zoho.instrument.agent;

import java.io.File;
import java.io.FileInputStream;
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
import org.xml.sax.helpers.DefaultHandler;

public class BCIXmlParser extends DefaultHandler {

    /**
     * Shared by all instances. A later class element with the same name replaces the earlier
     * entry, and a class element with no name attribute is stored under a null key, which HashMap
     * permits.
     */
    private static Map<String, ClassConfig> map = new HashMap<String, ClassConfig>();

    private Document document;

    /**
     * Set by visitElements_Class before its method children are visited, so each method element is
     * added to the class element that encloses it.
     */
    private ClassConfig currentClassConfig;

    public static Logger logger = Logger.getLogger(BCIXmlParser.class.getName());

    public void loadFromFile(String file) throws Exception {
        File xmlFile = new File(file);
        // A path that does not exist is skipped silently and leaves the map unchanged;
        // try-with-resources closes the stream once parsing ends.
        if(xmlFile.exists()) {
            try (InputStream iS = new FileInputStream(file)) {
                scan(iS);
            }
        }
    }
    void loadDefaultBC(String pathToXML) throws Exception  {
        // Class.getResourceAsStream resolves the path relative to this class's package unless it
        // starts with a slash.
        scan(this.getClass().getResourceAsStream(pathToXML));
    }
    
    public void scan(InputStream iS) throws Exception {

        // Asks for the JDK's internal Xerces factory by its class name instead of using the
        // default factory lookup.
        DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
        dFactory.setValidating(true);
        // external general entities are not resolved; DTD validation still applies
        dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder builder = dFactory.newDocumentBuilder();
        // Each scan replaces the document field, but entries already in the static map are kept.
        document = builder.parse(new InputSource(iS));
        visitDocument();
    }

    private void visitDocument() {
        Element element = document.getDocumentElement();
        // The root element must be named classes; any other root is rejected, and checked
        // exceptions raised while walking the tree are rethrown wrapped in
        // IllegalArgumentException.
        if(element != null && element.getTagName().equals("classes")) {
            try {
                visitElement_Classes(element);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        else {
            throw new IllegalArgumentException("Unknown element :: " + element.getTagName());
        }
    }
    private void visitElement_Classes(Element element) throws Exception {

        NodeList childNodes = element.getChildNodes();
        for(int i=0; i<childNodes.getLength(); ++i) {
            Node node = childNodes.item(i);
            // Only element children named class are visited; text, whitespace and comment nodes,
            // and elements with other names, are passed over.
            switch(node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element childElement = (Element)node;
                    if(childElement.getTagName().equals("class") ) {
                        visitElements_Class(childElement);
                    }
                    break;
            }
        }

    }

    private void visitElements_Class(Element element) throws Exception {

        NamedNodeMap map = element.getAttributes();
        String className = null;
        String operateByClass = null;
        String importClass = null;
        // Classes are enabled by default; Boolean.parseBoolean returns true only for "true" in any
        // letter case, so a value such as "yes" disables the class.
        boolean shouldEnable = true;
        
        for(int i=0; i<map.getLength(); ++i) {
            Attr attr = (Attr)map.item(i);
            if(attr.getName().equals("name")) {
                className = attr.getValue();
            }
            else if(attr.getName().equals("call")) {
                operateByClass = attr.getValue();
            }
            else if(attr.getName().equals("imports")) {
                importClass = attr.getValue();
            }
            else if(attr.getName().equals("enable")) {
                shouldEnable =  Boolean.parseBoolean(attr.getValue());
            }            
        }
        // The ClassConfig must exist and be current before the child method elements are visited,
        // since they are added to it.
        currentClassConfig = new ClassConfig(className, operateByClass, importClass, shouldEnable);
        BCIXmlParser.map.put(className, currentClassConfig);

        NodeList childNodes = element.getChildNodes();
        visitElements_ChildrenOfClass(childNodes);
    }

    private void visitElements_ChildrenOfClass(NodeList nodes) throws Exception {        
        for(int i=0; i<nodes.getLength(); ++i) {
            Node node = nodes.item(i);
            switch(node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element childElement = (Element)node;
                    if(childElement.getTagName().equals("method") ) {
                        visitElement_Method(childElement);
                    }
                    break;                
            }
        }
    }

    private void visitElement_Method(Element element) throws Exception {

        NamedNodeMap map = element.getAttributes();
        String methodName = null;
        String operation = null;
        String params = null;
        String entryMethod = null;
        String exitMethod = null;
        String exceptionMethod = null;
        String rewriteMethod = null;
        

        // Attributes other than these seven are ignored, and any that are absent are passed on as
        // null.
        for(int i=0;i<map.getLength(); ++i){
            Attr attr = (Attr)map.item(i);
            if(attr.getName().equals("name")) {
                methodName = attr.getValue();
            }
            else if(attr.getName().equals("operation")) {
                operation = attr.getValue();
            }
            else if(attr.getName().equals("params")) {
                params = attr.getValue();
            }
            else if(attr.getName().equals("setters-at-method-entry")) {
                entryMethod = attr.getValue();
            }
            else if(attr.getName().equals("setters-at-method-exit")) {
                exitMethod = attr.getValue();
            }
            else if(attr.getName().equals("setters-at-method-exception")) {
                exceptionMethod = attr.getValue();
            }
            else  if(attr.getName().equals("code")) {
                rewriteMethod = attr.getValue();
            }                              
        }

        currentClassConfig.addMethodToBeInstrumented(methodName, operation, params, entryMethod, exitMethod, exceptionMethod, rewriteMethod);
    }

    /**
     * Returns ClassConfiguration for the given className,
     * or null if the given className is not present in the Map.
     *
     * @param className the name of class to be instrumented
     * @return ClassConfig of the given class.
     */
    public static ClassConfig getClassConfiguration(String className) {
        // Stays null for a class until a scan has registered its name.
        return map.get(className);
    }

    /**
     * Checks whether the given class is present in configuration file or not.
     * 
     * @param className the name of class to be instrumented
     * @return true if the class is present in the Map.
     */
    public static boolean isClassToBeInstrumented(String className) {
        // Does not look at the enable flag, so a class configured with enable="false" still counts
        // as present.
        return map.containsKey(className);
    }
}
