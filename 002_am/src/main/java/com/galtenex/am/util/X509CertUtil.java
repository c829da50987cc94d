package com.galtenex.am.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.CompositeName;
import javax.naming.Name;

public class X509CertUtil {
	
	/**
	 * Convert a String to X509Certificate if possible.
	 * Adds the PEM header and footer when they are missing.
	 * If the string holds several certificates, the last one is returned.
	 * @param certInBase64
	 * 	It may or may not contain "-----BEGIN CERTIFICATE-----" and "-----END CERTIFICATE-----"
	 * @return X509Certificate
	 * @throws CertificateException, IOException
 	 */
	public static X509Certificate convert2X509(String certInBase64) throws CertificateException, IOException { 

    	X509Certificate x509cert=null; 

    	// Strings shorter than 32 characters are refused before parsing.
    	if(certInBase64==null || certInBase64.length()<32) throw new CertificateException("Not a valid certificate string: " +certInBase64);
    	
    	if(certInBase64.indexOf("BEGIN")==-1){
			StringBuffer sbCert = new StringBuffer(certInBase64.length()+100);
			sbCert.append(certInBase64);
			// With no trailing newline, one is added before the footer so the footer starts on its
			// own line.
			if(sbCert.charAt(sbCert.length()-1) != '\n'){
				sbCert.insert(0, "-----BEGIN CERTIFICATE-----\n").append("\n-----END CERTIFICATE-----\n");
			}
			else{
				sbCert.insert(0, "-----BEGIN CERTIFICATE-----\n").append("-----END CERTIFICATE-----\n");	
			}
			certInBase64 = sbCert.toString();  	
    	} 
    	
    	byte[] certInByte = EncodingUtil.toBytes(certInBase64);
    	InputStream fisCert = new ByteArrayInputStream(certInByte); 
    	
    	CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
    	// Every certificate is parsed but only the last one is kept; an empty result returns null.
    	Collection certs = cf.generateCertificates(fisCert);
    	Iterator certIterator = certs.iterator();
    	while(certIterator.hasNext()){
    		x509cert=(X509Certificate)certIterator.next();
    	}
    	fisCert.close();
    	
    	return x509cert; 

	} 
	
	public static String getUniDN(String rawDN){
    	try{
    	    Name composite = new CompositeName().add(rawDN);
    	    return composite.toString();
	    } 
	    catch(Exception e){
	    	e.printStackTrace();
	    	return "ERROR CertificateHelper getUniDN";
	    }
	}
	
	public static String getSubjectDN(X509Certificate x509cert){
		// A null certificate throws NullPointerException.
		return getUniDN(x509cert.getSubjectDN().getName());
	}
	
	public static String getIssuerDN(X509Certificate x509cert){
		return getUniDN(x509cert.getIssuerDN().getName());
	}

}
