/*
 * Holds the instrumentation settings for one class: its name, the name of a call class, an
 * optional import list, an enable flag and a list of per-method entries. The constructor splits
 * the import string on commas. Each addMethodToBeInstrumented call appends a Method entry that
 * splits its own parameter and setter strings. The getters hand back the parsed arrays and the
 * method list itself, so callers see later additions.
 */
package com.zoho.instrument.agent;

import java.util.ArrayList;
import java.util.List;

class ClassConfig {
    private String instrumentedClassName;
    private String callClassName;
    /**
     * Null when the constructor gets a null import string; otherwise the comma-split pieces,
     * untrimmed, so "a.B,c.D" gives ["a.B", "c.D"] and "a.B, c.D" keeps the leading space on the
     * second name.
     */
    private String[] importlist;

    /**
     * Entries keep insertion order and repeated method names are not checked, so two entries for
     * one method both stay in the list.
     */
    List<Method> methods = new ArrayList<Method>();
    private boolean enable;

    public ClassConfig(String className, String callClass, String imports, boolean enable){
        instrumentedClassName = className;
        callClassName = callClass;
        this.enable = enable;
        if(imports != null){
            setImport(imports);
        }
    }

    private void setImport(String imports){
        importlist = imports.split(",");
    }

    /**
     * One configured method. Each array field stays null when its source string is null. Params
     * split on commas, and each setter string splits on semicolons, so "x=1;y=2" becomes ["x=1",
     * "y=2"].
     */
    class Method{
        private String methodName;
        private String operation;
        private String[] params;
        private String[] settersAtMethodExit;
        private String[] settersAtMethodEntry;
        private String[] settersAtMethodException;
        private String code;

        /**
         * Parameter order is entry setters, exit setters, exception setters, matching
         * addMethodToBeInstrumented; swapping two arguments silently swaps the groups.
         */
        Method(String methodName, String operation, String params, String settersAtMethodEntry, String setterAtMethodExit, String setterAtMethodException, String code){
            this.methodName = methodName;
            this.operation = operation;
            this.code = code;
            this.params = params == null ? null : params.split(",");
            this.settersAtMethodExit = setterAtMethodExit == null ? null :setterAtMethodExit.split(";");
            this.settersAtMethodEntry = settersAtMethodEntry == null ? null : settersAtMethodEntry.split(";");
            this.settersAtMethodException = setterAtMethodException == null ? null :setterAtMethodException.split(";");
        }

        public String getOperation(){
            return operation;
        }

        public String[] getParams(){
            return params;
        }

        public String getMethodName(){
            return methodName;
        }
        public String[] getSettersAtMethodExit(){
            return settersAtMethodExit;
        }
        public String[] getSettersAtMethodEntry(){
            return settersAtMethodEntry;
        }
        public String[] getSettersAtMethodException(){
            return settersAtMethodException;
        }
        public String getCode(){ return code;}
    }

    public void addMethodToBeInstrumented(String methodName, String operation, String params, String setterAtMethodEntry, String setterAtMethodExit, String setterAtMethodException, String code){
        methods.add(new Method(methodName, operation, params, setterAtMethodEntry, setterAtMethodExit, setterAtMethodException, code));
    }

    public List<Method> getMethodList(){
        return methods;
    }

    public String getCallClassName(){
        return callClassName;
    }

    public String[] getImportList(){
        return importlist;
    }

    public boolean isEnable(){ return enable;
    }
}
