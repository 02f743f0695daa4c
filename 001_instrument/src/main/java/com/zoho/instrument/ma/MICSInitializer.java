package com.zoho.instrument.ma;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MICSInitializer
{

    private static boolean isInitialized = false;
    private static Logger logger = Logger.getLogger(MICSInitializer.class.getName());

    
    /**
     * Initializes the MICS field and event managers once.
     * @param MICSServiceID Unique ID of the service
     * @param MICSInternalDomain Internal domain of the MICS service
     */
	public static void initialize(String MICSServiceID, String MICSInternalDomain) {

		try {
			// Only the first successful call takes effect. Later calls are logged and their values
			// ignored.
			if(!isInitialized)
			{
				// A non-numeric id throws before anything is set, so the flag stays false and a
				// later call can retry. The exception is logged and rethrown.
				long serviceID = Long.parseLong(MICSServiceID);
				MICSFieldManager.setServiceID(serviceID);
				MICSEventManager.setServiceID(serviceID);
				MICSFieldManager.setMicsDomain(MICSInternalDomain);
				isInitialized = true;
				logger.info("MICS field/event initialized successfully. MICSServiceID: "+MICSServiceID+", MICSDomain: "+MICSInternalDomain);
			}
			else
			{
				logger.log(Level.INFO,"MICS field/event already initialized");
			}
		}
		catch(Exception exception)
		{
			logger.log(Level.SEVERE,"MICS field/event initalization failed",exception);
			throw exception;
		}
	}
}
