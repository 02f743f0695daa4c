/*
 * Rewrites class bytes at load time with Javassist so that chosen methods report to call objects.
 * Classes in the fixed table of JDK networking classes go to `getByteCode`, which wraps specific
 * socket, DNS and HTTP client methods with hand-written source. Other classes are changed only
 * when `BCIXmlParser` marks them for instrumentation. For those, each configured method keeps its
 * original body under `name$mi_impl`, and a new method under the original name wraps it with the
 * call lifecycle chosen by the operation name. All calls share the static tables built in the
 * static initializer and the default `ClassPool`. A null result leaves the class as loaded, and
 * failures are logged rather than thrown.
 */
package com.zoho.instrument.agent;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

public class ByteCodeTransfomer implements ClassFileTransformer {
  private static Logger logger = Logger.getLogger(ByteCodeTransfomer.class.getName());
  /**
   * Maps the operation names used in the configuration to the codes the switch in `transform`
   * tests.
   */
  private static Map<String, Integer> map = new HashMap<String, Integer>();
  private static final int COMPLETE_CALL = 0;
  private static final int START_CALL = 1;
  private static final int SET_THREADLOCAL = 2;
  private static final int INSTRUMENT_METHOD = 3;
  private static final int INJECT_CODE = 4;
  /**
   * Keys are the slash-separated internal names that `transform` receives, and values are the
   * dotted names that `ClassPool.get` needs. A key found here sends the class to `getByteCode`
   * even if the XML does not list it.
   */
  private static Map<String, String> slashVsDotClassName = new HashMap<String, String>();
  /**
   * For each socket stream class, holds the method to wrap, the field that holds the socket, and
   * the parameter types that pick the overload.
   */
  private static Map<String, KeyValuePair> classNameVsValuePair = new HashMap<String, KeyValuePair>();
  /**
   * Puts subclasses before their superclasses, so that in generated catch chains a narrower
   * exception type is caught before a broader one. Unrelated types compare as 0.
   */
  private static Comparator<CtClass> comparator;

  static {
    map.put("start", START_CALL);
    map.put("complete", COMPLETE_CALL);
    map.put("continue", SET_THREADLOCAL);
    map.put("instrument_method", INSTRUMENT_METHOD);
    map.put("inject_code", INJECT_CODE);
    slashVsDotClassName.put("sun/nio/ch/SocketChannelImpl","sun.nio.ch.SocketChannelImpl");
    slashVsDotClassName.put("java/net/InetAddress","java.net.InetAddress");
    slashVsDotClassName.put("java/net/InetAddress$PlatformResolver","java.net.InetAddress$PlatformResolver");
    slashVsDotClassName.put("java/net/SocketInputStream","java.net.SocketInputStream");
    slashVsDotClassName.put("java/net/SocketOutputStream","java.net.SocketOutputStream");
    slashVsDotClassName.put("java/net/Socket$SocketInputStream","java.net.Socket$SocketInputStream");
    slashVsDotClassName.put("java/net/Socket$SocketOutputStream","java.net.Socket$SocketOutputStream");
    slashVsDotClassName.put("jdk/internal/net/http/HttpClientImpl","jdk.internal.net.http.HttpClientImpl");


    classNameVsValuePair.put("java/net/Socket$SocketOutputStream", new KeyValuePair("write", "parent", new String[] {"byte[]", "int", "int"}));
    classNameVsValuePair.put("java/net/Socket$SocketInputStream", new KeyValuePair("read", "parent", new String[] {"byte[]", "int", "int"}));
    classNameVsValuePair.put("java/net/SocketOutputStream", new KeyValuePair("socketWrite", "socket", new String[] {"byte[]", "int", "int"}));
    classNameVsValuePair.put("java/net/SocketInputStream", new KeyValuePair("read", "socket", new String[] {"byte[]", "int", "int", "int"}));

    comparator = new Comparator<CtClass>() {
      
      /**
       * Classes are ordered in such a way so that the subclasses appear before their parents
       */
      @Override
      public int compare(CtClass o1, CtClass o2) {
        if (o1.subclassOf(o2)) {
          return -1;
        }
        if (o2.subclassOf(o1)) {
          return 1;
        }
        return 0;
      }
    };
  }


  /**
   * Returning null tells the JVM to keep the class bytes it passed in.
   */
  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    byte[] byteCode = null;
    try {
      if (className != null) {
        // A configuration entry with enable set to false stops processing before the fixed JDK
        // table is checked, so it also turns off the built-in wrappers.
        if (BCIXmlParser.getClassConfiguration(className) != null
            && !BCIXmlParser.getClassConfiguration(className).isEnable()) {
          return null;
        } else {
          if (slashVsDotClassName.containsKey(className)) {
            return getByteCode(className, slashVsDotClassName.get(className), classfileBuffer);
          } else if (!BCIXmlParser.isClassToBeInstrumented(className)) {
            return null;
          } else {
            // The default pool is shared by every transform call and by `getByteCode`, so classes
            // built here stay in it between calls.
            ClassPool classPool = ClassPool.getDefault();
            // false: a copy of this class from another loader, frozen in the shared pool, is replaced.
            CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer), false);
            // Each loader up the parent chain is appended so that types named in the injected
            // source can be resolved. Every instrumented class appends them again.
            for (ClassLoader parent = loader; parent != null; parent = parent.getParent()) {
              classPool.appendClassPath(new LoaderClassPath(parent));
            }
            // These imports let injected source and configured setter strings use simple class
            // names from the agent packages.
            classPool.importPackage("com.zoho.instrument.agent");
            classPool.importPackage("com.zoho.instrument");
            ClassConfig cf = BCIXmlParser.getClassConfiguration(className);
            importClassPackages(classPool, cf.getImportList());
            List<ClassConfig.Method> list = cf.getMethodList();
            // Ensures the `call` field is added at most once per class, even when several
            // START_CALL methods are configured.
            boolean callFieldAdded = false;
            for (ClassConfig.Method meth : list) {
              // An operation name missing from the map yields null, and the switch then throws.
              // The catch below logs this, and the class stays unchanged.
              Integer operation = map.get(meth.getOperation());
              String[] params = meth.getParams();
              // Parameter type names from the configuration are resolved in the pool to pick one
              // overload.
              CtMethod ctMethod = params == null ? ctClass.getDeclaredMethod(meth.getMethodName(), null)
                  : ctClass.getDeclaredMethod(meth.getMethodName(), classPool.get(params));
              // Example: a method `service` keeps its original bytecode under `service$mi_impl`,
              // and a copy made before the rename keeps the name `service` and receives the
              // wrapper body.
              String newMethodName = ctMethod.getName() + "$mi_impl";
              CtClass[] exceptions = ctMethod.getExceptionTypes();
              // The copy is taken before `setName`, so it still carries the original name and
              // signature.
              CtMethod newCtMethod = CtNewMethod.copy(ctMethod, meth.getMethodName(), ctClass, null);
              ctMethod.setName(newMethodName);
              String returnType = ctMethod.getReturnType().getName();
              // Example: for `int` the prefix is `{int returnObj;`, and for `java.lang.String` it
              // is `{java.lang.String returnObj=null;`.
              String txt = returnType.equals("void") ? "{"
                  : "{" + returnType + " returnObj" + (!ctMethod.getReturnType().isPrimitive() ? "=null" : "")
                      + ";";
              // Each catch clause runs the exception setters, passes the exception to
              // `call.complete(e)` and rethrows it, so callers see the same exceptions as before.
              String catchStatement = getCatchStatement(exceptions, getSetterStatement(meth.getSettersAtMethodException()));
              String settersAtMethodExit = getSetterStatement(meth.getSettersAtMethodExit());
              String settersAtMethodEntry = getSetterStatement(meth.getSettersAtMethodEntry());
              switch (operation) {
                case COMPLETE_CALL:
                  // This case uses a `call` already visible in the class, such as the field added
                  // by a START_CALL entry earlier in the list. If none exists, compiling fails and
                  // the class stays unchanged.
                  txt += "try{";
                  txt += settersAtMethodEntry;
                  txt += "call.setMethodEntry();";
                  txt = returnType.equals("void") ? txt : txt + "returnObj=";
                  // The exit setters, `setMethodExit` and `complete` come after the try block, so
                  // they run only on a normal return, because every catch rethrows.
                  txt += newMethodName + "($$);}" + catchStatement + settersAtMethodExit + "call.setMethodExit();"
                      + "call.complete();";
                  break;
  
                case START_CALL:
                  if (!callFieldAdded) {
                    ctClass.addField(CtField.make("private " + cf.getCallClassName() + " call;", ctClass));
                    callFieldAdded = true;
                  }
                  // Example for a void method `foo` with no setters: `{this.call=new
                  // C();call.setMethodEntryType(...MULTI);call.start();call.setMethodEntry();try{foo$mi_impl($$);call.setMethodExit();}catch(java.lang.RuntimeException
                  // e){call.complete(e);throw e;}}`.
                  txt += "this.call=new " + cf.getCallClassName() + "();"
                      + "call.setMethodEntryType(com.zoho.instrument.Call.METHOD_ENTRY.MULTI);" + settersAtMethodEntry
                      + "call.start();" + "call.setMethodEntry();" + "try{";
                  txt = returnType.equals("void") ? txt : txt + "returnObj=";
                  // On success the call is not completed here and stays open in the field, for a
                  // later COMPLETE_CALL method to finish.
                  txt += newMethodName + "($$);" + settersAtMethodExit + "call.setMethodExit();" + "}" + catchStatement;
                  break;
  
                case SET_THREADLOCAL:
                  // This case only records entry and exit on the existing `call`, and completes it
                  // only when an exception passes through.
                  txt += "try{";
                  txt += settersAtMethodEntry;
                  txt += "call.setMethodEntry();";
                  txt = returnType.equals("void") ? txt : txt + "returnObj=";
                  txt += newMethodName + "($$);" + settersAtMethodExit + "call.setMethodExit();" + "}" + catchStatement;
                  break;
                case INSTRUMENT_METHOD:
                  // A local `call` replaces the field, so each invocation starts and completes its
                  // own SINGLE call, and no field is needed.
                  txt += cf.getCallClassName() + " call" + "=new " + cf.getCallClassName() + "();"
                      + "call.setMethodEntryType(com.zoho.instrument.Call.METHOD_ENTRY.SINGLE);" + settersAtMethodEntry
                      + "call.start();" + "try{";
                  txt = returnType.equals("void") ? txt : txt + "returnObj=";
                  txt += newMethodName + "($$);" + settersAtMethodExit + "}" + catchStatement + "call.complete();";
                  break;
                case INJECT_CODE:
                  // Throwing here aborts the whole class, so the other configured methods stay
                  // unchanged too.
                  if (meth.getCode() == null) {
                    throw new Exception("Inject Code is missing in xml");
                  } else {
                    // Single quotes become double quotes so the XML can hold Java string literals.
                    // The configured code becomes the entire wrapper body.
                    txt = "{" + meth.getCode().replace("'", "\"");
                    // Forcing `void` makes the closing step add only `}`, so injected code for a
                    // non-void method must supply its own return.
                    returnType = "void";
                  }
                  break;
              }
              // A non-void wrapper ends with `return returnObj;`. On a normal return the try block
              // has assigned it.
              txt = returnType.equals("void") ? txt + "}" : txt + "return returnObj;}";
              logger.info("Modified code for class " + className + " and method " + ctMethod.getName() + " is " + txt
                  + ". Call Field Added:" + callFieldAdded);
              // `setBody` compiles the assembled source. Any compile error throws, is caught
              // below, and leaves the class unchanged.
              newCtMethod.setBody(txt);
              ctClass.addMethod(newCtMethod);
            }
            // Only this assignment sets `byteCode`, so any exception before it makes `transform`
            // return null.
            byteCode = ctClass.toBytecode();
          }
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE,
          "Exception while instrumenting class:" + className + " hence returning the original byte code", e);
    }
    return byteCode;
  }

  /**
   * Imports single/multiple class packages whose class will be used in
   * instrumentation
   * @param pool
   * @param importList
   */
  private void importClassPackages(ClassPool pool, String[] importList) {
    // A null import list adds nothing.
    if (importList != null) {
      for (String importpackage : importList) {
        pool.importPackage(importpackage);
      }
    }
  }

  /**
   * Returns the concatenated set statements
   * @param setters
   * @return
   */
  private String getSetterStatement(String[] setters) {
    // A null setter list contributes nothing to the generated body.
    if (setters == null) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    for (String set : setters) {
      // Example: the setter `setName('db')` becomes `call.setName("db");`.
      builder.append("call." + set.replace("'", "\"") + ";");
    }
    return builder.toString();
  }

  /**
   * Returns the catch block statement for the given list of exceptions
   * @param exceptions
   * @param setterStatement
   * @return
   * @throws NotFoundException
   */
  private static String getCatchStatement(CtClass[] exceptions, String setterStatement) throws NotFoundException {
    // With no declared exceptions, only unchecked exceptions can pass through, so a single
    // RuntimeException catch is enough.
    if (exceptions.length == 0) {
      return "catch(java.lang.RuntimeException e){" + setterStatement + "call.complete(e);throw e;}";
    } else {
      String catchStatement = "";
      List<CtClass> list = new ArrayList<CtClass>();
      for (int i = 0; i < exceptions.length; i++) {
        // RuntimeException is filtered out and then added once below, so a declared
        // RuntimeException is not caught twice.
        if (!exceptions[i].getName().equals("java.lang.RuntimeException")) {
          list.add(exceptions[i]);
        }
      }
      list.add(ClassPool.getDefault().get("java.lang.RuntimeException"));
      // Example: declared `{java.io.IOException, java.io.FileNotFoundException}` sorts to
      // FileNotFoundException, IOException, RuntimeException. The subclass comes first, and the
      // unrelated type keeps its place.
      Collections.sort(list, comparator);
      exceptions = list.toArray(exceptions);
      for (int i = 0; i < exceptions.length; i++) {
        catchStatement += "catch(" + exceptions[i].getName() + " e){" + setterStatement + "call.complete(e);throw e;}";
      }
      return catchStatement;
    }
  }

  /**
   * Each branch loads the class from the shared pool by its dotted name, not from
   * `classfileBuffer`, and wraps fixed methods with fixed source. Errors are logged and give null,
   * while Exceptions reach the catch in `transform`.
   */
  private static byte[] getByteCode(String className, String dotClassName, byte[] classfileBuffer) throws Exception {
    try {
      ClassPool classPool = ClassPool.getDefault();
      if (className.equals("sun/nio/ch/SocketChannelImpl")) {
        CtClass socketChannelClass = classPool.get(slashVsDotClassName.get("sun/nio/ch/SocketChannelImpl"));
        // Defrosting lets a class frozen by an earlier `toBytecode` in the shared pool be changed
        // again.
        socketChannelClass.defrost();
        // Caches per channel whether its remote address is one to record: null until the first
        // read or write, then reused.
        CtField privateField = CtField.make("private Boolean isReqIp=null;", socketChannelClass);
        socketChannelClass.addField(privateField);
        List<String> methNames = new ArrayList<String>();
        methNames.add("read");
        methNames.add("write");
        for (String methName : methNames) {
          StringBuilder txt = new StringBuilder();
          // This text runs after the original call has stored its byte count in `returnObj`. It is
          // applied to the single-buffer and the scatter/gather overloads of both read and write.
          txt.append("java.net.InetSocketAddress addr = (java.net.InetSocketAddress)getRemoteAddress(); ");
          txt.append(" if(isReqIp==null) {   isReqIp= java.net.MIIOAnalytics.isRequiredIp(addr.getAddress());  }  ");
          // A read records received bytes (`addRX`), and a write records transmitted bytes
          // (`addTX`).
          txt.append(" if(isReqIp.booleanValue()) {  java.net.MIIOAnalytics.add"+(methName.equals("read")?"RX":"TX")+"(addr.getAddress(),addr.getPort(),returnObj);  } ");
          txt.append("return returnObj;");
        socketChannelClass = getByteCodeForMethod(classPool, socketChannelClass, methName, new String[]{"java.nio.ByteBuffer"},txt.toString());
        socketChannelClass =  getByteCodeForMethod(classPool, socketChannelClass, methName, new String[]{"java.nio.ByteBuffer[]","int","int"},txt.toString());
        }
        return socketChannelClass.toBytecode();
      } else if (className.equals("java/net/InetAddress")) {
        CtClass inetAddressClass = classPool.get(slashVsDotClassName.get("java/net/InetAddress"));
        inetAddressClass.defrost();
        String methName = "getHostFromNameService";
        // Example of the assembled body: `{ ... cr.createAndStartDNSCall(...); try {
        // java.net.InetAddress returnObj = getHostFromNameService$mi_impl($$); cr.completeCall();
        // return returnObj; } catch(java.net.UnknownHostException e){ cr.completeCall(e); throw e;
        // } }`.
        StringBuilder bTxt = new StringBuilder("{  java.net.MICallManager cr = java.net.MIClassHolder.getCallManager();java.net.MICallInterface call = cr.createAndStartDNSCall($1.getAddress()); try ");
        StringBuilder txt = new StringBuilder(" cr.completeCall();      return returnObj;    } catch(java.net.UnknownHostException e){ cr.completeCall(e); throw e; } ");
        inetAddressClass = getByteCodeForMethod(classPool, inetAddressClass, methName,
            new String[] { "java.net.InetAddress", "boolean" },bTxt.toString(),txt.toString());
        String methName1 = "getAddressesFromNameService";
        bTxt = new StringBuilder("{    java.net.MICallManager cr = java.net.MIClassHolder.getCallManager();java.net.MICallInterface call = cr.createAndStartDNSCall($1); try  ");
        txt = new StringBuilder(" cr.completeCall();return returnObj ;} catch(java.net.UnknownHostException e){ cr.completeCall(e); throw e; }");
        inetAddressClass = getByteCodeForMethod(classPool, inetAddressClass, methName1,
            new String[] { "java.lang.String", "java.net.InetAddress" },bTxt.toString(),txt.toString());
        return inetAddressClass.toBytecode();
      } else if (className.equals("java/net/InetAddress$PlatformResolver")) {
        // The same DNS wrapper is used here. `lookupByName` completes the call only for
        // UnknownHostException, while `lookupByAddress` completes it for any Exception.
        CtClass platformResolver = classPool.get(slashVsDotClassName.get("java/net/InetAddress$PlatformResolver"));
        platformResolver.defrost();
        String bTxt = "{ java.net.MICallManager cr = java.net.MIClassHolder.getCallManager();java.net.MICallInterface call = cr.createAndStartDNSCall($1); try ";
        String txt = " cr.completeCall(); return returnObj; } catch(java.net.UnknownHostException e) { cr.completeCall(e); throw e; }";
        platformResolver = getByteCodeForMethod(classPool, platformResolver, "lookupByName",
            new String[] { "java.lang.String", "java.net.spi.InetAddressResolver$LookupPolicy" },bTxt, txt);
        bTxt = "{ java.net.MICallManager cr = java.net.MIClassHolder.getCallManager();java.net.MICallInterface call = cr.createAndStartDNSCall($1); try ";
        txt = " cr.completeCall(); return returnObj; } catch(java.lang.Exception e) { cr.completeCall(e); throw e; }";
        platformResolver = getByteCodeForMethod(classPool, platformResolver, "lookupByAddress",
            new String[] { "byte[]" }, bTxt, txt);
        return platformResolver.toBytecode();
      } else if (className.equals("java/net/SocketInputStream") ||
          className.equals("java/net/Socket$SocketInputStream")) {
        // The field named in `classNameVsValuePair` (`parent` or `socket`) supplies the remote
        // address and port. `returnObj` is the count returned by `read`.
        CtClass streamClass = classPool.get(slashVsDotClassName.get(className));
        streamClass.defrost();
        CtField privateField = CtField.make("private Boolean isReqIp=null;", streamClass);
        streamClass.addField(privateField);
        KeyValuePair pair = classNameVsValuePair.get(className);
        String methName= pair.getMethodName();
        StringBuilder txt = new StringBuilder();
        CtField field = streamClass.getField(pair.getFieldName());
        txt.append("java.net.InetAddress addr =  "+field.getName()+".getInetAddress();");
        txt.append("int port = "+field.getName()+".getPort();");
        txt.append(" if(isReqIp==null) {   isReqIp= java.net.MIIOAnalytics.isRequiredIp(addr);  }  ");
        txt.append(" if(isReqIp.booleanValue()) {  java.net.MIIOAnalytics.addRX(addr,port,returnObj);  } ");
        txt.append("return returnObj;");
        streamClass = getByteCodeForMethod(classPool, streamClass, methName, pair.getArguements() ,txt.toString());
        return streamClass.toBytecode();
      } else if (className.equals("java/net/SocketOutputStream") ||
          className.equals("java/net/Socket$SocketOutputStream")) {
        // The wrapped write method returns void, so the generated body declares no `returnObj`.
        // The length is recorded after the write returns, and only if it does not throw.
        CtClass streamClass = classPool.get(slashVsDotClassName.get(className));
        streamClass.defrost();
        CtField privateField = CtField.make("private Boolean isReqIp=null;", streamClass);
        streamClass.addField(privateField);
        KeyValuePair pair = classNameVsValuePair.get(className);
        String methName= pair.getMethodName();
        StringBuilder txt = new StringBuilder();
        CtField field = streamClass.getField(pair.getFieldName());
        txt.append("java.net.InetAddress addr =  "+field.getName()+".getInetAddress();");
        txt.append("int port = "+field.getName()+".getPort();");
        txt.append(" if(isReqIp==null) {   isReqIp= java.net.MIIOAnalytics.isRequiredIp(addr);  }  ");
        // the third argument is the number of bytes written
        txt.append(" int len1 = $3; ");
        txt.append(" if(isReqIp.booleanValue()) {  java.net.MIIOAnalytics.addTX(addr,port,len1);  } ");
        streamClass = getByteCodeForMethod(classPool, streamClass, methName, pair.getArguements() ,"",txt.toString());
        return streamClass.toBytecode();
      } else if (className.equals("jdk/internal/net/http/HttpClientImpl")) {
        CtClass httpClientClass = classPool.get(slashVsDotClassName.get(className));
        httpClientClass.defrost();
        // Starts an HTTP call for the request URI before delegating to the original `sendAsync`.
        String bTxt = "{ java.net.MICallManager cr = java.net.MIClassHolder.getCallManager();java.net.MICallInterface call = cr.createAndStartHTTPCall($1.uri().toURL()); try ";
        // Calling `get()` on the returned future waits for the response, so the wrapped
        // `sendAsync` returns only after the exchange finishes. Absent timeouts are reported as 0,
        // and an absent response gives status -1 and sizes of 0.
        String txt = "cr.completeHTTPCall(this.connectTimeout().equals(java.util.Optional.empty()) ? 0 : (int)((java.time.Duration)this.connectTimeout().get()).toMillis(), $1.timeout().equals(java.util.Optional.empty()) ? 0 : (int)((java.time.Duration)$1.timeout().get()).toMillis(), returnObj != null ? ((java.net.http.HttpResponse)returnObj.get()).statusCode() : -1, returnObj != null ? (int)((java.net.http.HttpResponse)returnObj.get()).headers().firstValueAsLong(\"Content-Length\").orElse(0L) : 0, $1.bodyPublisher().isPresent() && ((java.net.http.HttpRequest.BodyPublisher)$1.bodyPublisher().get()).contentLength() < 0, ($1.headers().map().toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII).length + ($1.bodyPublisher().isPresent() ? ((java.net.http.HttpRequest.BodyPublisher)$1.bodyPublisher().get()).contentLength() : 0)), (long)(returnObj != null ? (((java.net.http.HttpResponse)returnObj.get()).headers().map().toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII).length + new String(java.util.Objects.toString(((java.net.http.HttpResponse)returnObj.get()).body(), \"\")).getBytes(java.nio.charset.StandardCharsets.US_ASCII).length) : 0L)); return returnObj; } catch(Exception e) { if(call != null ){call.complete(e);} throw e; }";
        httpClientClass = getByteCodeForMethod(classPool, httpClientClass, "sendAsync",
            new String[] { "java.net.http.HttpRequest", "java.net.http.HttpResponse$BodyHandler", "java.net.http.HttpResponse$PushPromiseHandler", "java.util.concurrent.Executor" },bTxt, txt);
        return httpClientClass.toBytecode();
      }else {
        return null;
      }

    } catch (Error e) {
      logger.log(Level.SEVERE, "Exception during construction of " + className + " Class", e);
      return null;
    }
  }

  private static CtClass getByteCodeForMethod(ClassPool classPool, CtClass ctClass, String methName, String[] args, String txt)
      throws Exception {
    // An empty prefix puts the call to the original method directly at the start of the body.
    return getByteCodeForMethod(classPool, ctClass, methName, args ,"", txt);
  }

  private static CtClass getByteCodeForMethod(ClassPool classPool, CtClass ctClass, String methName, String[] args,
      String bTxt, String txt)
      throws Exception {
    // The parameter type names pick one overload. A missing method throws NotFoundException.
    CtMethod oldMeth = ctClass.getDeclaredMethod(methName, classPool.get(args));
    String newMethodName = oldMeth.getName() + "$mi_impl";
    // Unlike `transform`, this adds the copy as `name$mi_impl` and gives the original method the
    // new body, so the method keeps its own name and signature.
    CtMethod newMeth = CtNewMethod.copy(oldMeth, oldMeth.getName(), ctClass, null);
    newMeth.setName(newMethodName);
    ctClass.addMethod(newMeth);
    String returnType = oldMeth.getReturnType().getName();
    // Example: for a `long` return this yields `long returnObj = read$mi_impl($$); `, which the
    // following text can use.
    String returnString = returnType.equals("void") ? " " + newMethodName + "($$); "
        : "" + newMeth.getReturnType().getName() + " returnObj = " + newMethodName + "($$); ";
    // The body is the prefix, then a block holding the delegating call and `txt`, then a closing
    // brace for the prefix's opening one.
    oldMeth.setBody(bTxt+"{ " + returnString + txt + "}");
    return ctClass;
  }

  /**
   * Holds, for one stream class, the method to wrap, the socket field to read the address from,
   * and the overload's parameter type names.
   */
  static class KeyValuePair {
    private String methodName;
    private String fieldName;
    private String[] args;

    public KeyValuePair(String methodName, String fieldName, String[] args) {
      this.methodName = methodName;
      this.fieldName = fieldName;
      this.args = args;
    }

    public String getMethodName() {
      return methodName;
    }

    public String getFieldName() {
      return fieldName;
    }

    public String[] getArguements() {
      return args;
    }
  }
}
