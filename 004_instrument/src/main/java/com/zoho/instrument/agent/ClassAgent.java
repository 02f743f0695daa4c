/*
 * Acts as the agent entry point: it installs the call manager, registers the transformer, and then
 * optionally puts Conscrypt first among security providers and loads the default bytecode
 * configuration, logging failures instead of throwing them.
 */
package com.zoho.instrument.agent;

import com.zoho.instrument.CallManagerImpl;

import java.lang.instrument.Instrumentation;
import java.net.MIClassHolder;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.conscrypt.Conscrypt;

public class ClassAgent {

  private static Logger logger = Logger.getLogger("com.zoho.instrument.MIAgent");

  private static void initialise() {
    try {
      // Conscrypt is enabled only when the system property is "true". An unset property counts as
      // false.
      boolean enableConscrypt = Boolean.parseBoolean(System.getProperty("com.zoho.sas.enableConscrypt", "false"));
      if (enableConscrypt) {
        // Position 1 gives Conscrypt the highest priority among providers.
        Security.insertProviderAt(Conscrypt.newProviderBuilder().build(), 1);
        logger.info("conscrypt enabled as first security provider...");
      } else {
        logger.info("conscrypt disabled ...");
      }
    } catch (Throwable th) {
      logger.log(Level.SEVERE, "Exception while initialising conscrypt", th);
    }
    try {
      BCIXmlParser parser = new BCIXmlParser();
      parser.loadDefaultBC("/default-byte-code.xml");
      logger.info("Successfully read default-byte-code.xml");
    } catch (Throwable th) {
      logger.log(Level.SEVERE, "Exception while reading default-byte-code.xml", th);
    }
  }

  public static void premain(String args, Instrumentation inst) {
    // The wrapped JDK methods look up this manager through `MIClassHolder`, so it is set before
    // the transformer is registered.
    MIClassHolder.setCallManager(new CallManagerImpl());
    inst.addTransformer(new ByteCodeTransfomer());
    // Only after the transformer is added: Conscrypt can load the hooked JDK classes.
    initialise();
  }
}
