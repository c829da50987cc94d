/*
 * Servlet whose init starts the AM server through J2seServerContext.main and whose destroy stops
 * it through the context obtained from ServletUtil. A static flag, read and written only inside
 * synchronized static methods, turns repeated start or stop calls into no-ops within one class
 * loader.
 */
package com.galtenex.am.server;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Implements a servlet that starts and stops the AM server for use in embedded 
 * container environments
 */
public class EmbeddableServerContext extends HttpServlet {

	private static final long serialVersionUID = 1803707640761939600L;

    // state
    private static boolean server_started = false;
	
    @Override
    public void destroy() {
    	super.destroy();
    	stop();
    }
 
    @Override
    public void init() throws ServletException{
        super.init();
        try {
			// A failed start is printed rather than rethrown, so the servlet still loads and the
			// flag stays false, which lets a later start call try again.
			start();
		} catch (Exception exc) {
			System.err.println("ERROR IN STARTING EMBEDDED SERVER");
			exc.printStackTrace();
		}
    }
    
    
    public static synchronized void start() throws Exception {
        if(!server_started) {
        	J2seServerContext.main(new String[] {""});         
        	server_started = true;
        }
    }

    public static synchronized void stop(){
    	if(server_started) {
    		BaseServerContext server =  (BaseServerContext) ServletUtil.getServiceContext();
    		if(server != null) {
        		server.stop();
        		server_started = false;
    		}
    	}
    }
    
}
