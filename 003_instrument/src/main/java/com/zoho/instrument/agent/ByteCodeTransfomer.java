/*
 * Rewrites class bytes as they are loaded so that configured methods report to a call-tracking
 * object. transform either hands the one hard-wired socket class to getByteCode or, for classes
 * the XML configuration selects, renames each chosen method to name$mi_impl. It then adds a
 * same-named wrapper whose body is Javassist source built from the operation, the setter strings
 * and getCatchStatement. All work goes through the shared default ClassPool, and any exception
 * leaves the class's original bytes in place.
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

public class ByteCodeTransfomer implements ClassFileTransformer 
{

	private static Logger logger = Logger.getLogger(ByteCodeTransfomer.class.getName());
	/**
	 * Maps operation names from the configuration to the switch codes below. An unknown name
	 * yields null, and unboxing it in the switch throws, so the whole class stays uninstrumented.
	 */
	private static Map<String,Integer> map=new HashMap<String,Integer>();

	private static final int COMPLETE_CALL = 0;
	private static final int START_CALL = 1;
	private static final int SET_THREADLOCAL = 2;
	private static final int INSTRUMENT_METHOD = 3;
	private static final int INJECT_CODE = 4;

	/**
	 * Keys are the slash-separated internal names transform receives. Only these classes take the
	 * getByteCode path, which skips the XML configuration.
	 */
	private static Map<String, String> slashVsDotClassName = new HashMap<String, String>();
	
	static
	{
		map.put("start",START_CALL); 
		map.put("complete", COMPLETE_CALL); 
		map.put("continue",SET_THREADLOCAL);
		map.put("instrument_method",INSTRUMENT_METHOD);
		map.put("inject_code",INJECT_CODE);
		
		slashVsDotClassName.put("sun/nio/ch/SocketChannelImpl","sun.nio.ch.SocketChannelImpl");

	}

	@Override
	public byte[] transform(ClassLoader loader,String className,Class<?> classBeingRedefined,ProtectionDomain protectionDomain,byte[] classfileBuffer) throws IllegalClassFormatException 
	{
		byte[] byteCode = classfileBuffer;
		try 
		{
			// With no name no configuration entry can match, so the bytes pass through unchanged.
			if(className==null)
			{
				return classfileBuffer;
			}
			
			if(slashVsDotClassName.containsKey(className)){
				return getByteCode(className, slashVsDotClassName.get(className), classfileBuffer);
			}
			
			if(!BCIXmlParser.isClassToBeInstrumented(className)){
				return classfileBuffer;
			}
			
			ClassPool classPool = ClassPool.getDefault();
			
			// Builds the class from the bytes being loaded, not from a copy found on the pool's
			// class path.
			CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
			
			// Adds the defining loader and every parent so the compiler can resolve types named in
			// the class and in the injected source, including types visible only to those loaders.
			while(loader != null){
				classPool.appendClassPath(new LoaderClassPath(loader));
				loader = loader.getParent();
			}
			
			classPool.importPackage("com.zoho.instrument.agent");
			classPool.importPackage("com.zoho.instrument");
			
			ClassConfig cf = BCIXmlParser.getClassConfiguration(className);
			
			importClassPackages(classPool, cf.getImportList());
			
			List<ClassConfig.Method> list = cf.getMethodList();
			// Several start methods in one class must share one call field, and CtClass.addField
			// rejects a duplicate name, so the field is added once per transformed class.
			boolean callFieldAdded=false;
			for(ClassConfig.Method meth:list)
			{
				Integer operation=map.get(meth.getOperation());
				String txt;
				String[] params = meth.getParams();
				CtMethod ctMethod;
				// A null parameter list looks the method up by name alone; otherwise every named
				// parameter type must resolve in the pool.
				if(params==null)
				{
					ctMethod= ctClass.getDeclaredMethod(meth.getMethodName(), null);
				}
				else
				{
					ctMethod= ctClass.getDeclaredMethod(meth.getMethodName(), classPool.get(params));
				}
				
				
				// The copy is taken before the rename, so it keeps the original name and signature
				// while the original body moves to name$mi_impl; existing callers reach the
				// wrapper, which passes all its arguments on with $$.
				String newMethodName=ctMethod.getName()+"$mi_impl";
				CtClass[] exceptions = ctMethod.getExceptionTypes();
				CtMethod newCtMethod= CtNewMethod.copy(ctMethod, meth.getMethodName(), ctClass, null);
				ctMethod.setName(newMethodName);
				
				String returnType=ctMethod.getReturnType().getName();
				
				
				// Opens the wrapper body, with a returnObj local for non-void methods, e.g. a
				// String return gives "{java.lang.String returnObj=null;" while an int return
				// gives "{int returnObj;".
				txt =returnType.equals("void")?"{":"{"+returnType+" returnObj"+(!ctMethod.getReturnType().isPrimitive()?"=null":"")+";";
				String catchStatement = getCatchStatement(exceptions, getSetterStatement(meth.getSettersAtMethodException()));
				String settersAtMethodExit=getSetterStatement(meth.getSettersAtMethodExit());
				
				String settersAtMethodEntry=getSetterStatement(meth.getSettersAtMethodEntry());
				
				switch (operation) 
				{
					// Puts a fresh MULTI call in the instance field, then records entry and exit
					// around the original. It is not completed here, so complete or continue
					// methods on the same object can keep using it.
					case START_CALL:
						if(callFieldAdded==false)
						{
							ctClass.addField(CtField.make("private "+cf.getCallClassName()+" call;", ctClass));
							callFieldAdded=true;
						}
						
						txt+="this.call=new "+cf.getCallClassName()+"();call.setMethodEntryType(com.zoho.instrument.Call.METHOD_ENTRY.MULTI);";
						txt+=settersAtMethodEntry;
						txt+="call.start();call.setMethodEntry();try{";
						txt+=(returnType.equals("void"))?"":"returnObj=";
						txt+=newMethodName+"($$);"+settersAtMethodExit+"call.setMethodExit();}"+catchStatement;
						break;
							
					// Reuses the call field a start method adds. Exit setters, setMethodExit and
					// complete come after the catches, and every catch rethrows, so they run only
					// on a normal return while failures finish through complete(e).
					case COMPLETE_CALL:
						txt+="try{";
						txt+=settersAtMethodEntry;
						txt+="call.setMethodEntry();";
						txt+=returnType.equals("void")?"":"returnObj=";
						txt+=newMethodName+"($$);}"+catchStatement+settersAtMethodExit+"call.setMethodExit();call.complete();";
						break;
				
					// A local SINGLE call starts and completes inside this one method, so no field
					// is needed.
					case INSTRUMENT_METHOD:
						txt=txt+cf.getCallClassName()+" call=new "+cf.getCallClassName()+"();call.setMethodEntryType(com.zoho.instrument.Call.METHOD_ENTRY.SINGLE);";
						txt+=settersAtMethodEntry;
						txt+="call.start();try{";
						txt+=returnType.equals("void")?"":"returnObj=";
						txt=txt+newMethodName+"($$);"+settersAtMethodExit+"}"+catchStatement+"call.complete();";
						break;
						
					// Mapped from "continue": only records entry and exit on the existing call
					// field, never starting or completing it.
					case SET_THREADLOCAL:
						txt+="try{";
						txt+=settersAtMethodEntry;
						txt+="call.setMethodEntry();";
						txt+=returnType.equals("void")?"":"returnObj=";
						txt+=newMethodName+"($$);"+settersAtMethodExit+"call.setMethodExit();}"+catchStatement;
						break;
						
					// The configured source replaces the body, with single quotes turned into
					// double quotes. Forcing returnType to void closes it with a bare brace, so
					// for a non-void method the injected code must return its own value.
					case INJECT_CODE:
						if(meth.getCode()==null)
						{
							throw new Exception("Inject Code is missing in xml");
						}
						txt="{"+meth.getCode().replace("'", "\"");
						returnType="void";
						break;
					
					default:
						break;
				}
				// Closes the body and hands back the saved result for non-void methods, e.g.
				// "...return returnObj;}".
				txt+=returnType.equals("void")?"}":"return returnObj;}";
				logger.info("Modified code for class "+className+" and method "+ctMethod.getName()+" is "+txt+". Call Field Added:"+callFieldAdded);
				newCtMethod.setBody(txt);				
				ctClass.addMethod(newCtMethod);
			}

			// Reached only after every configured method compiled; otherwise byteCode still holds
			// classfileBuffer.
			byteCode = ctClass.toBytecode();
		} catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception while instrumenting class:"+className+ " hence returning the original byte code", e);
			
		}
		return byteCode;
	
	}
	
	private void importClassPackages(ClassPool pool,String[] importList){
		  if(importList != null){
			  for(String importpackage:importList){
				  pool.importPackage(importpackage);
			  }
		  }
	  }
	
	/**
	 * Turns each setter into a statement on call, e.g. {"setName('x')"} becomes
	 * call.setName("x");. A null array gives an empty string.
	 */
	private String getSetterStatement(String[] setters)
	{
		if(setters==null)
		{
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for(String set:setters)
		{
			builder.append("call."+set.replace("'", "\"")+";");
		}
		return builder.toString();
		
	}
	
	// Orders subclasses before their superclasses so catch blocks stay reachable
	private static Comparator<CtClass> comparator = new Comparator<CtClass>() {
		@Override
		public int compare(CtClass o1, CtClass o2) {
			if(o1.subclassOf(o2)){
				return -1;
			}
			if(o2.subclassOf(o1)){
				return 1;
			}
			return 0;
		}
	};
	/**
	 * Builds one rethrowing catch clause per type, each running the exception setters and
	 * call.complete(e). RuntimeException is always caught, and only once even when declared.
	 * Declared {java.io.IOException} gives a two-element list that no longer fits the one-slot
	 * array, so toArray returns a new one.
	 */
	private static String getCatchStatement(CtClass[] exceptions,String setterStatement) throws NotFoundException{
		
		if(exceptions.length==0) 
			return "catch(java.lang.RuntimeException e){"+setterStatement+"call.complete(e);throw e;}";
		String catchStatement = "";
		List<CtClass> list = new ArrayList<CtClass>();
		for(int i=0;i<exceptions.length;i++){
			if(!exceptions[i].getName().equals("java.lang.RuntimeException")){
				list.add(exceptions[i]);
			}
		}
		list.add(ClassPool.getDefault().get("java.lang.RuntimeException"));
		Collections.sort(list, comparator);

		exceptions = list.toArray(exceptions);
		
		for(int i=0;i<exceptions.length;i++){
			catchStatement += "catch("+exceptions[i].getName()+" e){"+setterStatement+"call.complete(e);throw e;}";
		}
		return catchStatement;
	}
	
	/**
	 * Rebuilds the socket channel class from the default pool rather than from classfileBuffer. Any failure,
	 * or a name with no branch here, returns classfileBuffer untouched.
	 */
	private static byte[] getByteCode(String className,String dotClassName, byte[] classfileBuffer) throws Exception{
		
		try 
		{
			ClassPool classPool = ClassPool.getDefault();
			
			if(className.equals("sun/nio/ch/SocketChannelImpl"))
			{
				
				 CtClass socketChannelClass = classPool.get(slashVsDotClassName.get("sun/nio/ch/SocketChannelImpl"));
				 // Lets the pool's copy be changed even if an earlier toBytecode froze it.
				 socketChannelClass.defrost();
				
				// Caches per channel whether its remote address is one to track, so isRequiredIp
				// runs only on the first read or write that finds it null.
				CtField privateField=CtField.make("private Boolean isReqIp=null;", socketChannelClass);
				
				socketChannelClass.addField(privateField);
				
				List<String> methNames=new ArrayList<String>();
			
				methNames.add("read");
				methNames.add("write");
				for(String methName:methNames)
				{
				
				StringBuilder txt=new StringBuilder();
				// Runs after the original call, with returnObj holding its result; write reports
				// as TX and read as RX.
				txt.append("java.net.InetSocketAddress addr = (java.net.InetSocketAddress)getRemoteAddress(); ");
				txt.append(" if(isReqIp==null) {   isReqIp= java.net.MIIOAnalytics.isRequiredIp(addr.getAddress());  }  ");
				txt.append(" if(isReqIp.booleanValue()) {  java.net.MIIOAnalytics.add");
				txt.append( (!methName.equals("read")?"TX" : "RX"));
				txt.append("(addr.getAddress(),addr.getPort(),returnObj);  } ");

				txt.append("return returnObj;");
				
				// The single-buffer overload and the buffer-array overload of each method get the
				// same tail.
				socketChannelClass=getByteCodeForMethod(classPool, socketChannelClass, methName, new String[]{"java.nio.ByteBuffer"}, txt.toString());
				
				socketChannelClass=getByteCodeForMethod(classPool, socketChannelClass, methName, new String[]{"java.nio.ByteBuffer[]","int","int"}, txt.toString());
				
				}
				
				return socketChannelClass.toBytecode();
				
			}
			
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception during construction of SocketChannelImpl Class", e);
		}
		return classfileBuffer;
		
	}
	
	/**
	 * Reverses transform's scheme: the copy takes the name$mi_impl name, and the original keeps
	 * its name but gets a body that calls the copy, saves the result in returnObj, then runs txt,
	 * which must end with the return.
	 */
	private static CtClass getByteCodeForMethod(ClassPool classPool, CtClass ctClass, String methName, String[] args, String txt)throws Exception{
		CtMethod oldMeth = ctClass.getDeclaredMethod(methName, classPool.get(args));
		
		String newMethodName=oldMeth.getName()+"$mi_impl";
		CtMethod newMeth = CtNewMethod.copy(oldMeth, oldMeth.getName(), ctClass, null);
		newMeth.setName(newMethodName);

		ctClass.addMethod(newMeth);
		
		oldMeth.setBody("{ "+newMeth.getReturnType().getName()+" returnObj = "+newMethodName+"($$);"+txt+"}");
		
		return ctClass;
	}
	
}
