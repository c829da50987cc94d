package com.galtenex.am.server;

import com.galtenex.am.dto.exception.BaseRuntimeException;

import java.net.URL;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Resolves the server build version from the manifest of the jar that
 * contains this class.
 *
 */
public class ServerSystem {
	/**
	 * Declared before VERSION because static fields initialise in textual order and
	 * initializeClassVariable logs through this logger.
	 */
	static Logger logger = Logger.getLogger(ServerSystem.class);

	public static String VERSION = initializeClassVariable();
	
	private ServerSystem() {
		
	}
	
	@SuppressWarnings({ "rawtypes" })
	private static String initializeClassVariable() {
		String buildVersion  = "<none>";
		String buildInfo     = null;

		// Get the information from MANIFEST.MF file
		String jarFileName = "<none>";

        Class clz = ServerSystem.class;
        // Inside a jar this class's resource URL has the form jar:file:...!/path, so the text
        // before the last '!' is the jar URL.
        String pathToThisClass = clz.getResource('/' + clz.getName().replace('.', '/') + ".class").toString();       
        if (pathToThisClass.lastIndexOf("!") > 0) {
    		jarFileName = pathToThisClass.substring(0, pathToThisClass.lastIndexOf("!"));
    		String manifestPath = jarFileName+"!/META-INF/MANIFEST.MF";
    	    try {
    	    	new URL(manifestPath).openStream();
    		    Manifest manifest = new Manifest(new URL(manifestPath).openStream());
    			// When the manifest has no Build-Version attribute this yields null, and VERSION
    			// becomes null.
    			buildVersion   = manifest.getMainAttributes().getValue("Build-Version");
    			buildInfo      = manifest.getMainAttributes().getValue("Build-Info");
    			return buildVersion;  // EARLY RETURN
    	    } catch (Exception e) {
    	    	// Thrown from the static initialiser, so a read failure makes the class fail to
    	    	// initialise and VERSION is never set.
    	    	throw new BaseRuntimeException("Unexpected exception while retrieving AccessMatrix build number, msg="+e.getMessage(), e);
    	    }
        }

        // Reached only when this class is not loaded from a jar
        
		String versionInfo = "AccessMatrix(TM) version \""+buildVersion+"\"";
		String packageInfo = "Package location: "+jarFileName;

		logger.info(versionInfo);
		if(buildInfo != null) {
			logger.info(buildInfo);
		}
		logger.info(packageInfo);

		System.setProperty("ACMATRIX.versionInfo",     versionInfo);
		if(buildInfo != null) {
			System.setProperty("ACMATRIX.buildInfo",   buildInfo);
		}
		System.setProperty("ACMATRIX.packageInfo",     packageInfo);

		return buildVersion;
	}
}
