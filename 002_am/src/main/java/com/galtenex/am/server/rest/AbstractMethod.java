/*
 * Base for REST operations: holds a name, a description, the HTTP verbs allowed and a list of
 * declared input parameters, and leaves exec to subclasses. Services build each operation as an
 * anonymous subclass, then chain addInputParam calls to describe its parameters. getString and
 * getStrings read a parameter's values from the servlet request by its declared name.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.server.rest.RestServlet.IMethod;
import com.galtenex.am.server.rest.RestServlet.InputParam;

import java.util.ArrayList;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

abstract public class AbstractMethod implements IMethod {

		private String name;
		private String desc;
		
		/**
		 * The verbs set is initialised before this body runs, even though it is declared below.
		 * verbs is split on commas with no trimming, so "GET,POST" yields {GET, POST} while "GET,
		 * POST" yields " POST"; repeats collapse in the set, and a null string throws.
		 */
		public AbstractMethod(String name, String desc, String verbs) {
			this.name = name;
			this.desc = desc;
			String[] v = verbs.split(",");
			for (String s : v) {
				this.verbs.add(s);
			}
		}
		
	    public String getDesc() {
			return desc;
		}
		
		public String getName() {
			return name;
		}
		
		private HashSet<String> verbs = new HashSet<String>();
		
		/**
		 * Returns the live set, so a caller's changes alter this method's allowed verbs.
		 */
		public HashSet<String> getVerbs() {
			return verbs;
		}
    
	    private ArrayList<InputParam> inputParams = new ArrayList<InputParam>();
	    
	    /**
	     * A fresh array on each call, in the order the parameters were added.
	     */
	    public InputParam[] getInputParams() {
	        return  inputParams.toArray(new InputParam[inputParams.size()]);    
	    }
	   
	    /**
	     * Returns this so declarations can be chained after construction.
	     */
	    public AbstractMethod addInputParam(String name, boolean mandatory, String desc) {
	        Param p = new Param(name, mandatory, desc); 
	        inputParams.add(p);
	        return this;
	    }

	    static class Param implements InputParam {
		    private String name;
		    private String desc;
		    private boolean mandatory;
		    
	        public Param(String name, boolean mandatory, String desc) {
	            this.name = name;
	            this.mandatory = mandatory;
	            this.desc = desc;
	        }
	        
		    public String getDesc() {
				return desc;
			}
			public String getName() {
				return name;
			}
			public boolean isMandatory() {
				return mandatory;
			}
	    }
	    /**
	     * Null when the parameter is absent; getStrings returns every value of a repeated
	     * parameter.
	     */
	    public String getString(HttpServletRequest req, InputParam p) {
	    	return req.getParameter(p.getName());
	    }
	    public String[] getStrings(HttpServletRequest req, InputParam p) {
	    	return req.getParameterValues(p.getName());
	    }	    
	}
