/*
 * Parses, checks, builds and prints product licences made of named modules, each of which is a
 * string map of attributes. A licence key is a dash-separated text of "+NAME" section markers,
 * each followed by key/value pairs, with any dash inside a value doubled. fromReadableString
 * splits that text into BaseModule maps, and pack with BaseModule.write rebuilds it in the fixed
 * module order. Licence.verify checks a DSA signature over the text before the "-+$" security
 * section, or hands evaluation licences to CR1063. getLicence either parses the server's stored
 * key or builds a 30-day evaluation licence, and verifyAll gathers enabled-state, host/MAC, date
 * and object-count violations into one map of problem key to message.
 */
package com.galtenex.am.core.licence;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.housekeeping.LicenceChecking;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.LicenceTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Static entry points for verification, file I/O and token limit checks, plus the nested licence
 * and module types they share.
 */
public class LicenceModule
{
	/**
	 * Receives the DSA failure warnings and the extension ticket results.
	 */
	private static final Logger logger=LogManager.getLogger(LicenceModule.class);
	
	/**
	 * Returns an empty map when the key verifies. Otherwise it holds INVALIDKEY plus any detail
	 * entries, such as SIG520, that Licence.verify wrote into the same map before it returned
	 * false.
	 */
	public static Map<String,String> verifyLicenceKey(String licenceKey)
	{
		Map<String,String>mm=new HashMap<String,String>();
		if (!Licence.verify(licenceKey,mm))
		{
			mm.put("INVALIDKEY","Licence key is invalid");
			return mm;
		}
		return mm;
	}
	
	public static Map<String,String> verifyModule(ILicenceModule m)
	{
		return verifyModule(m,null);
	}
	
	/**
	 * With a server, a module that implements CanVerifyByServer gets the server-aware check and
	 * any other module is cast to CanVerify. Without a server, a module that lacks CanVerify adds
	 * nothing. Among the modules shown, only CoreModule implements CanVerifyByServer.
	 */
	public static Map<String,String> verifyModule(ILicenceModule m,IServer server)
	{
		Map<String,String>mm=new HashMap<String,String>();
		if (server!=null)
		{
			if (m instanceof CanVerifyByServer)
				mm.putAll(((CanVerifyByServer)m).verify(server)); // verify with given server
			else
				mm.putAll(((CanVerify)m).verify());
		} else
		{
			if (m instanceof CanVerify)
				mm.putAll(((CanVerify)m).verify());
		}
		return mm;
	}
	
	public static Map<String,String> verifyAll(String licenceKey,ILicence lk)
	{
		return verifyAll(licenceKey,lk,null);
	}
		
	/**
	 * Each module prefixes its entry keys with its own name, so putAll from different modules does
	 * not collide. CoreModule.verify normally adds a MAXUSERS:REMARKS entry, so a non-empty result
	 * does not by itself mean a violation. Only CORE, USO, UCM and UAM are checked here; UAS and
	 * UIM are not.
	 */
	public static Map<String,String> verifyAll(String licenceKey,ILicence lk,IServer server)
	{
		Map<String,String>mm=new HashMap<String,String>();
		mm.putAll(verifyLicenceKey(licenceKey));
		// Any ILicence that is not a Licence gets only the key result.
		if (lk instanceof Licence)
		{
			Licence l=(Licence)lk;
			// getCoreModule creates a CORE section marked enabled only when the licence has none.
			// A parsed key whose CORE section lacks ENABLED=true counts as disabled here, because
			// isEnabled defaults to false, and the module checks below are skipped.
			if (!l.getCoreModule().isEnabled()) // 1st check
			{
				mm.put(l.getCoreModule().getName()+": NOT ENABLED", "Licence module is not enabled");
				return mm;
			}
			mm.putAll(verifyModule(l.getCoreModule(),server));
			mm.putAll(verifyModule(l.getUSOModule(),server));
			mm.putAll(verifyModule(l.getUCMModule(),server));
			mm.putAll(verifyModule(l.getUAMModule(),server));
		}
		return mm;
	}
	
	/**
	 * Reads the user count from the last housekeeping check rather than counting now.
	 */
	public static String getMaxUsersText()
	{
		// get max users from last count
		LicenceChecking.LicenceCheck lc=LicenceChecking.getLicenceCheck(J2seServerContext.getInstance());
		int count=lc.getESSOUserCount();
		// A count of -1 means no check has run yet, so a fixed marker text is returned instead of
		// a number.
		if (-1==count) return "NO_STATISTICS_AVAILABLE_YET";
		// For example, a count of 42 gives "42 [" followed by the check time and "]".
		String value=(""+lc.getESSOUserCount()+" ["+lc.getTime()+"]");
		return value;
	}

	/**
	 * Reads and writes the licence file text: a Format line, a Base64-UTF8 line holding the key, a
	 * Raw-UTF8 line, and an optional human-readable block.
	 */
	public static class FileFormat
	{
		/**
		 * Reads the whole stream as UTF-8 before it checks anything, and the key is taken from the
		 * Base64 line alone. The Raw-UTF8 line and the information block are ignored when reading.
		 */
		public static String readLicenceKey(InputStream instm) throws IOException
		{
			char []buf=new char[1024];
			StringBuffer sb=new StringBuffer();
			InputStreamReader in=new InputStreamReader(instm,"UTF-8");
			for (int k=in.read(buf); k>-1; k=in.read(buf))
			{
				sb.append(buf,0,k);
			}
			// The "+CORE" test is made on the raw file text, so in a file written by
			// writeLicenceKey it is the Raw-UTF8 line or the printed information that satisfies
			// it, not the Base64 line.
			if (sb.indexOf("+CORE")<0 || sb.indexOf("Base64-UTF8: ")<0)
			{
				throw new IOException("Invalid licence file");
			}
			int k;
			String p="Base64-UTF8: ";
			k=sb.indexOf(p);
			if (k>-1)
			{
				k+=p.length();
				// The encoded value runs from just after the marker to the next newline.
				int k2=sb.indexOf("\n",k);
				if (k2>-1)
				{
					String b64=sb.substring(k,k2);
					return new String(Base64.decode(b64.getBytes()),"UTF-8");
				}
			}
			// Reached only when no newline follows the Base64 marker; the whole file text is then
			// returned undecoded.
			return sb.toString();
		}
		public static void writeLicenceKey(OutputStream ostm, String key) throws IOException
		{
			writeLicenceKey(ostm, key, null);
		}
		/**
		 * Writes the key both as Base64 of its UTF-8 bytes, which readLicenceKey decodes back, and
		 * as raw text. A non-null licence adds its prettyPrint output after a separator line.
		 */
		public static void writeLicenceKey(OutputStream ostm, String key, Licence licence) throws IOException
		{
			// write in UTF-8
			Writer w= new OutputStreamWriter(ostm,"UTF-8");

			w.write("Format: 5.0.6\n");
			byte [] b64=Base64.encode(key.getBytes("UTF-8"));
			w.write("Base64-UTF8: "+new String(b64)+"\n");
			w.write("Raw-UTF8: "+key+"\n");
			if (licence!=null)
			{
				w.write("\n------------------------ Information ---------------------\n");
				StringWriter out=new StringWriter();
				licence.prettyPrint(out);
				out.write("\n");
				w.write(out.getBuffer().toString());
			}
			// OutputStreamWriter buffers, so without this flush some bytes might not reach ostm.
			// The stream is left open for the caller.
			w.flush();
		}
	}
	/**
	 * Writes each argument's toString in order, with null written as empty text, and ends the
	 * line. Numbers such as getMaxApps() can be passed directly.
	 */
	private static void writeln(Writer out, Object ...o) throws IOException
	{
		for (Object v:o)
		{
			out.write((v!=null)?v.toString():"");
		}
		out.write("\n");
	}
	
	// start time of the evaluation period
	private static long CR1063_getStartTime(IServerContext cx,Licence k)
	{
		// use the creation time of the licence checker domain if present
		IBaseObject domtest=cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.Domain,"LicenceChecker",null);
		// The creation time of the domain object with id "LicenceChecker" takes precedence over
		// both the extension ticket and the current domain.
		if (domtest!=null && domtest.getCreatedTime()!=null)
		{
			return domtest.getCreatedTime().getTime();
		}
		// check extension ticket
		String ticket=System.getProperty("$EvaluationLicence.extensionTicket");
		if (ticket!=null) // if ticket is correctly signed & able to get the uuid of current domain, return as is
		{
			CR1063.ExtensionTicket et=new CR1063.ExtensionTicket(ticket);
			CR1063.IVerifier sig=new CR1063.IVerifier()
			{
				public boolean verify(String s, byte[] signature)
				{
					// Extension tickets are checked only against the key at index 1 of
					// DSA_PUBLIC_ENCS.
					return Licence.verifyDSA(s,1/*use new key*/,signature);
				}
			};
			if (et.verify(cx.getDomain().getUUID(),sig))
			{
				// The first 32 characters of the ticket are stored on the CORE module as uuid1063.
				// The evaluation key is packed afterwards, so this value travels inside the key,
				// and CR1063_verifyEvalLicence falls back to it when no LicenceChecker domain
				// exists.
				String uuid=ticket.substring(0,32);
				k.getCoreModule().getBaseModule().setString("uuid1063",uuid);
				logger.info("Valid extension ticket: "+ticket);
				return et.getStartDate();
			} else
			{
				logger.warn("Invalid extension ticket: "+ticket);
			}
		}
		// With no LicenceChecker domain and no valid ticket, the evaluation period starts when the
		// current domain was created.
		return cx.getDomain().getCreatedTime().getTime();
	}
	/**
	 * Picks the UUID in the same order of preference that CR1063_getStartTime uses for the start
	 * time: the LicenceChecker domain first, then uuid1063 from the key, then the current domain.
	 * It checks that UUID against the licence START date. START must be present;
	 * getEvaluationLicence always sets it.
	 */
	private static boolean CR1063_verifyEvalLicence(IServerContext cx,Licence k)
	{
		BaseModule module=k.getCoreModule().getBaseModule();
		Date d=module.getDate(CoreModule.ATTR_START_DATE,null);
		String uuid=cx.getDomain().getUUID();
		IBaseObject domtest=cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.Domain,"LicenceChecker",null);
		if (domtest!=null)
		{
			uuid=domtest.getUUID();
		}
		else if (module.getString("uuid1063",null)!=null)
		{
			uuid=module.getString("uuid1063",null);
		}
		return CR1063.verifyUUID(uuid,d.getTime());
	}

	/**
	 * Builds an unsigned licence in memory with all six modules enabled and fixed limits. The
	 * start comes from CR1063_getStartTime and the end is 30 days later. Properties from
	 * CR2002EvalLicen may then override single attributes, and finally the result is packed into
	 * its key. A new licence is built on every call.
	 */
	private static Licence getEvaluationLicence(IServerContext cx,IServer s)
	{
		Licence k=new Licence();
		CoreModule coreModule=k.getCoreModule();
		coreModule.setEnabled(true);
		// EVALUATION above 0 is the flag that makes Licence.verify use CR1063 instead of a
		// signature, and that makes CoreModule.verify skip the host address comparison.
		coreModule.module.setInt("EVALUATION",1);
		coreModule.module.setString(CoreModule.ATTR_TEMPLATE,"EVALUATION");
		coreModule.module.setString(CoreModule.ATTR_CUSTOMER_ID,"EVALUATION-CUSTOMER");
		coreModule.module.setString("REM","This is an evaluation licence for 30 days from date of installation.");
		// Host and MAC are copied from the server's own attributes, so the MAC check in
		// CoreModule.verify matches on that machine.
		coreModule.module.setString(CoreModule.ATTR_HOST_ADDRESS,s.getAttributeStringValue("InetAddress"));
		coreModule.module.setString("MAC",s.getAttributeStringValue("MacAddress"));
		coreModule.module.setInt(CoreModule.ATTR_MAX_USERS,50);
		GregorianCalendar start=new GregorianCalendar();
		// Called with k so that a valid extension ticket can write uuid1063 into the CORE module
		// before the key is packed.
		start.setTimeInMillis(CR1063_getStartTime(cx,k));
		coreModule.module.setString("HOMEDIR",cx.getHomeDir());
		coreModule.module.setDate(CoreModule.ATTR_START_DATE,start.getTime());
		// GregorianCalendar carries the addition over month ends; for example, a start of 15
		// January plus 30 days gives an end of 14 February.
		start.add(GregorianCalendar.DAY_OF_MONTH,30);
		coreModule.module.setDate(CoreModule.ATTR_END_DATE,start.getTime());
		coreModule.module.setString(CoreModule.ATTR_DUAL_CONTROL,"true");
		coreModule.module.setString("SEGHIRINT","true");
		coreModule.module.setString("SEGHIREXT","true");
		
		UASModule uas=k.getUASModule();
		uas.setEnabled(true);
		// The vendor names are joined by TypeUtil.stringJoin into one attribute value; getStrings
		// later splits that value on commas.
		uas.module.setStrings(UASModule.ATTR_TOKEN_VENDORS, new String[] {
				"SMS",
				"VASCO",
				"VASCO_MULTI_DEVICE",
				"RSA",
				"OATH",
				"SHDLDC",
				"ACTIVCARD",
				"BRTOKEN",
				"BRTOKEN_FM_SAFENET"
		});
		uas.module.setInt("RADIUSCLT",1);
		uas.module.setInt(UASModule.ATTR_TOKEN_BATCH,20);
		uas.module.setInt(UASModule.ATTR_TOKEN_GROUP,20);
		uas.module.setString(UASModule.ATTR_E2EE_DP, "true");
		uas.module.setStrings(UASModule.ATTR_BIOMETRIC_VENDORS, new String [] {"Custom"});
		
		UAMModule uam=k.getUAMModule();
		uam.setEnabled(true);
		uam.module.setStrings("APPTYPES", new String[] {
			"WebApp",
			"BizApp",
			"PhysicalAccessApp"
		});
		uam.module.setInt("UAMAPPS",2);
		uam.module.setInt("SAMLSPS",5);
		uam.module.setInt("OAUTCLTS",5);
		
		USOModule usoModule=k.getUSOModule();
		usoModule.setEnabled(true);
		usoModule.module.setString("USOSVR","true");
		usoModule.module.setInt(USOModule.ATTR_MAX_ESSO_APPS,20);
		
		UCMModule ucm=k.getUCMModule();
		ucm.setEnabled(true);
		
		UIMModule uim=k.getUIMModule();
		uim.setEnabled(true);
		uim.module.setInt("CON",8); // number of connectors
		uim.module.setInt("RES",8); // number of target resources
		
		Properties evalLicProps = CR2002EvalLicen.getProperties(s);
		
		// For example, "$EvaluationLicence.UAS.RADIUSCLT" has a prefix length of 18, the next dot
		// at index 22, mod "UAS" and attr "RADIUSCLT". "$EvaluationLicence.extensionTicket" has no
		// second dot and is skipped.
		for (Object keyObj:evalLicProps.keySet())
		{
			String prop=(String)keyObj;
			if (prop.startsWith("$EvaluationLicence."))
			{
				int prefixLen="$EvaluationLicence".length();
				int dotIdx=prop.indexOf('.', prefixLen+1);
				if (dotIdx>-1)
				{
					String mod=prop.substring(prefixLen+1, dotIdx);
					String attr=prop.substring(dotIdx+1);
					String value=evalLicProps.getProperty(prop);
					// START and END are refused so that a property cannot move the 30-day window.
					if (!CoreModule.ATTR_START_DATE.equals(attr) && !CoreModule.ATTR_END_DATE.equals(attr))
					{
						// getModule only looks the name up in featureMap, so mod must be one of
						// the six module names created above. The value is stored as given; for
						// example, ENABLED=false disables that module.
						k.getModule(mod).getAttributes().put(attr, value);
						System.out.println(" --- Set eval lic ["+mod+"] "+prop+" = "+value);
					} else System.out.println(" --- NOT ALLOWED to set eval lic ["+mod+"] "+prop+" = "+value);
				}
			}
		}
		// make key
		k.key=k.pack();
		return k;
	}
	/**
	 * Makes sure the server object is complete, and so carries its licence key, before the key is
	 * read. A stored key is parsed without being verified; callers run verify or verifyAll
	 * themselves.
	 */
	public static Licence getLicence(IServerContext cx,IServer server)
	{
		if (server==null)
		{
			server=cx.getCompleteServer();
		} else if (!server.isComplete())
		{
			server=cx.getServerService().getCompleteServerById(server.getId());
		}
		if (server.getLicenceKey()==null || server.getLicenceKey().length()==0)
		{
			// evaluate		
			Licence eval=getEvaluationLicence(cx,server);
			return eval;
		}
		Licence lk=Licence.fromReadableString(server.getLicenceKey());
		return lk;
	}
	//------------------------------------------
	public enum Digest {
		SHA1
	}
	//------------------------------------------
	public static class Licence implements ILicence,Serializable
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Sorts CORE first and everything else case-insensitively; for example, [UIM, CORE, uam]
		 * becomes [CORE, uam, UIM].
		 */
		private static final Comparator<String> FEATURE_NAME_ORDER;
		static
		{
			FEATURE_NAME_ORDER = new Comparator<String>() {
				public int compare(String o1, String o2){
					if( "CORE".equals(o1) ) return -1;
					if( "CORE".equals(o2) ) return 1;
					return o1.compareToIgnoreCase(o2);
				}
			};
		}
		
		public static boolean verify(String lic)
		{
			return verify(lic,null);
		}
		/**
		 * @param output this is for output if present. You can put invalid items in output.
		 */
		public static boolean verify(String lic,Map<String,String>output)
		{
			// empty licence is invalid
			if (lic==null || lic.length()==0) return false;
			// The key is parsed first because the EVALUATION flag inside it decides which check
			// applies.
			Licence k=Licence.fromReadableString(lic);
			// evaluation licence is verified without a signature
			BaseModule module=k.getCoreModule().getBaseModule();
			if (module.getInt("EVALUATION",0)>0)
			{
				return CR1063_verifyEvalLicence(J2seServerContext.getInstance(),k);
			}
			// The signed text is everything before the "-+$" marker; for example,
			// "+CORE-ENABLED-true-+$-DSA1-abc" signs "+CORE-ENABLED-true". A key without a
			// security section fails here.
			int i= lic.indexOf("-+$");
			if (i<0) return false;
			String raw=lic.substring(0,i);
			String dsa1=k.security.getString("DSA1",null);
			String dsa=k.security.getString("DSA",null);
			// getBuildVersion gives [major, minor, patch, build]. A version string that does not
			// parse gives all zeros, which satisfies the old-key condition below.
			int [] ver=getBuildVersion();
			// When DSA1 is present it decides the result alone, and any DSA value is ignored.
			if (dsa1!=null) return verifyDSA(raw,1/*use new key*/,dsa1);
			// if this is version 5.1 or below & no dsa1
			if (dsa!=null && ver[0]<=5 && ver[1]<=1) return verifyDSA(raw,0/*use old keys*/,dsa);
			// for version 5.2.0 and above, only dsa1 is accepted
			if (dsa1==null && ver[0]>=5 && ver[1]>=2)
			{
				if (output!=null)
				{
					output.put("SIG520","DSA1 signature is required for 5.2.0 and above.");
				}
			}
			return false;
		}
		public static int []getBuildVersion()
		{
			String ver=System.getProperty("$build-version");
			if (ver==null) ver=SystemProperties.getBuildVersion();
			Pattern pat=Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+).*");
			Matcher mat=pat.matcher(ver);
			int [] vv=new int[4];
			if (mat.matches())
			{
				for (int i=0; i<vv.length; i++)
					vv[i]=TypeUtil.parseInt(mat.group(i+1),0);
			}
			return vv;
		}
		/**
		 * Filled by fromReadableString, and also by the getXxxModule methods, which add missing
		 * modules on first access.
		 */
		private Map<String,BaseModule> featureMap=new HashMap<String,BaseModule>();
		/**
		 * X.509-encoded public keys for X509EncodedKeySpec, picked by the keyIndex argument of
		 * verifyDSA.
		 */
		public static final byte [][] DSA_PUBLIC_ENCS=new byte[][]{
			EncodingUtil.base64Decode("MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAZ9B9vtfgrOQI6e8kAsFEvHWwsgbQ6owmAKODxmglRRNREZDlt31oGWZpu+D1SrIPFS9fmONiwSWsANxObtFBSpnewTQo5yYrb7bplDRSa+2yFyBlxAEl+MQc3QTw0QgFF4E4POeYAbBRo2Zm5EzkqikQxNYqS029hmiCPNhEoVk="),
			// new key is index 1
			EncodingUtil.base64Decode("MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAIO4GjW9T0GeAw2dN5mA1bOPlWmloozgeDXA0EbKpyrlIqRItBKrjHMKdDybo1qnazc9mWRG9mUsIn0YO/fDh5ap2mhmXx3Yzbghh47yH4txe1IopEAHRdRs6CYOMzc7l2EK/RgIh3XLbQrAca8SKVVtwJXweXUbHtzx5ATJgz26")
		};
		public static boolean verifyDSA(String s,int keyIndex,String signature)
		{
			// The signature attribute is Base64 text and is decoded before verification.
			byte [] sig=Base64.decode(signature.getBytes());
			return verifyDSA(s,keyIndex,sig);
		}
		/**
		 * Any exception, including a keyIndex outside the array or a malformed signature, is
		 * logged and turned into false, so callers never see a throw from this method.
		 */
		public static boolean verifyDSA(String s,int keyIndex,byte []sig)
		{
			try {
				// Get a DSA signature object using the SHA-1 algorithm
				Signature dsa = Signature.getInstance("SHA1withDSA");

				// Convert the public key bytes into a PublicKey object
				// NOTE: Using the correct subclass is critical, e.g. X509EncodedKeySpec
				X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(DSA_PUBLIC_ENCS[keyIndex]);
				KeyFactory keyFactory = KeyFactory.getInstance("DSA");
				PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

				// Prepare to verify the signature with the public key
				dsa.initVerify(pubKey);

				// Specify the data to be verified
				dsa.update(EncodingUtil.toBytes(s));

				// Verify the signature
				boolean b=dsa.verify(sig);
				return b;
			}
			catch (Exception e) {
				logger.warn("Failed DSA verification",e);
			}
			return false;
		}
		
		
		public LicenceTO toLicenceTO()
		{
			return toLicenceTO(null);
		}
		
		public LicenceTO toLicenceTO(IServer server)
		{
			return toLicenceTO(server,true);
		}
		
		/**
		 * Converts each module, sorts the names with CORE first for display, and when verify is
		 * true attaches the verifyAll result for the stored key. The server given is passed on to
		 * the CORE host check.
		 */
		public LicenceTO toLicenceTO(IServer server, boolean verify)
		{
			Map<String, LicenceTO.BaseModuleTO> featuretos= new HashMap<String,LicenceTO.BaseModuleTO>(featureMap.size());
			for(Map.Entry<String, BaseModule> i : featureMap.entrySet() )
			{
				featuretos.put( i.getKey(), i.getValue().toBaseModuleTO() );
			}
			List<String> featureNamesInCertainOrder=new ArrayList<String>(featureMap.keySet());
			Collections.sort(featureNamesInCertainOrder, FEATURE_NAME_ORDER);
			return new LicenceTO( key, featuretos, featureNamesInCertainOrder, verify? verifyAll(key,this,server) : null );
		}
		
		
		/**
		 * Filled only when fromReadableString meets "+$". pack does not write it, so a packed key
		 * carries no signature.
		 */
		private BaseModule security=new BaseModule("$");
		/**
		 * Transient, so it is null after deserialization.
		 */
		private transient String key;
		public String getKey()
		{
			return key;
		}

		public void merge(ITransferObject to)
		{
			merge(to, null, null);
		}

		public void merge(ITransferObject to,Map<String,String>params,Map<String,Object>cachedObjects)
		{
		}

		public ITransferObject toTO()
		{
			return null;
		}
		
		
		public Map<String,BaseModule> getBaseModules()
		{
			return featureMap;
		}
		/**
		 * Writes modules in getOrderedModuleNames order, separated by '-'. For example,
		 * "+CORE-ENABLED-true-+UAS-ENABLED-true". Modules missing from featureMap are skipped, and
		 * parsed sections whose names are not in that list are dropped. Within a module, attribute
		 * order follows HashMap iteration.
		 */
		public final String pack()
		{
			StringBuilder s=new StringBuilder();
			String [] names=LicenceModule.getOrderedModuleNames();
			for (String name:names)
			{
				BaseModule bf= getBaseModules().get(name);
				if (bf!=null)
				{
					if (s.length()>0) s.append('-');
					s.append(bf.write());
				}
			}
			return s.toString();
		}

		/**
		 * Each getter creates an empty module when one is missing, so printing adds "+UAS", "+UIM"
		 * and the like to featureMap, and a later pack will include them.
		 */
		public void prettyPrint(Writer out) throws IOException
		{
			getCoreModule().prettyPrint(out);
			getUASModule().prettyPrint(out);
			getUAMModule().prettyPrint(out);
			getUSOModule().prettyPrint(out);
			getUCMModule().prettyPrint(out);
			getUIMModule().prettyPrint(out);
		}
		/**
		 * A missing CORE section is created enabled. The wrapper shares the BaseModule, so writes
		 * through it change the licence. A new wrapper is made on each call, and it reads
		 * MAXUSERS~ only when it is built.
		 */
		public CoreModule getCoreModule()
		{
			BaseModule feature=featureMap.get(CoreModule.NAME);
			if (feature==null)
			{
				feature=new BaseModule(CoreModule.NAME);
				feature.setEnabled(true);
				featureMap.put(CoreModule.NAME,feature);
			}
			return new CoreModule(feature);
		}
		/**
		 * A missing UAS section is created empty and so counts as disabled; the other getters
		 * below behave the same way.
		 */
		public UASModule getUASModule()
		{
			BaseModule feature=featureMap.get(UASModule.NAME);
			if (feature==null)
			{
				feature=new BaseModule(UASModule.NAME);
				featureMap.put(UASModule.NAME,feature);
			}
			return new UASModule(feature);
		}
		public UAMModule getUAMModule()
		{
			BaseModule feature=featureMap.get(UAMModule.NAME);
			if (feature==null)
			{
				feature=new BaseModule(UAMModule.NAME);
				featureMap.put(UAMModule.NAME,feature);
			}
			return new UAMModule(feature);
		}
		public USOModule getUSOModule()
		{
			BaseModule feature=featureMap.get(USOModule.NAME);
			if (feature==null)
			{
				feature=new BaseModule(USOModule.NAME);
				featureMap.put(USOModule.NAME,feature);
			}
			return new USOModule(feature);
		}
		public UCMModule getUCMModule()
		{
			BaseModule feature=featureMap.get(UCMModule.NAME);
			if (feature==null)
			{
				feature=new BaseModule(UCMModule.NAME);
				featureMap.put(UCMModule.NAME,feature);
			}
			return new UCMModule(feature);
		}
		
		public UIMModule getUIMModule()
		{
			BaseModule feature=featureMap.get(UIMModule.NAME);
			if (feature==null)
			{
				feature=new BaseModule(UIMModule.NAME);
				featureMap.put(UIMModule.NAME,feature);
			}
			return new UIMModule(feature);
		}
		
		////----------
		public String getLicenceKey()
		{
			return key;
		}
		/**
		 * A new map holding the same module objects, so changes to its entries do not touch
		 * featureMap, but changes to the modules do.
		 */
		public Map<String,ILicenceModule>getModules()
		{
			Map<String,ILicenceModule>m=new HashMap<String,ILicenceModule>();
			m.putAll(featureMap);
			return m;
		}
		/**
		 * Looks the name up without creating anything, so an unknown name gives null.
		 */
		public ILicenceModule getModule(String name)
		{
			return featureMap.get(name);
		}
		////----------
		
		public static Licence fromReadableString(String s)
		{
			Licence k=new Licence();
			k.key=s;
			if (s==null) return k;
			// Escaped dashes must be hidden before splitting. A value ending in a dash, such as
			// "a-", is written as "a--" plus a separator, which makes "a---"; left-to-right
			// replacement gives "a\f-", and the value comes back as "a-".
			s=s.replaceAll("--", "\f");
			List<String> parts=TypeUtil.stringSplit(s,"-");
			BaseModule curr=null;
			for (int i=0; i<parts.size(); i++)
			{
				String key=parts.get(i);
				if (key.equals("+$"))
				{
					curr=k.security;
				} else if (key.charAt(0)=='+')
				{
					curr=new BaseModule(key.substring(1));
					// A repeated section name replaces the earlier BaseModule, so the attributes
					// read before it are lost.
					k.featureMap.put(key.substring(1),curr);
				} else if (curr!=null && ((i+1)<parts.size()))
				{
					curr.setString(key,parts.get(i+1).replace('\f', '-'));
					i++;
				}
			}
			return k;

		}

	}

	//------------------------------------------
	public static class BaseModule implements ILicenceModule
	{
		private String name;
		private String desc;
		/**
		 * Every value is stored as a string; the typed getters and setters convert on each access.
		 */
		private Map<String,String> attributes= new HashMap<String,String>();
		
		public String getName(){ return name; }
		public String getDescription(){ return desc; }
		public Map<String,String> getAttributes(){ return attributes; }
		
		/**
		 * The description defaults to the name.
		 */
		BaseModule(String name)
		{
			this.desc=name;
			this.name=name;
		}
		
		BaseModule( String name, String desc )
		{
			this.name=name;
			this.desc= desc;
		}
		
		/**
		 * For example, a module named CORE with REM="a-b" writes "+CORE-REM-a--b", and a module
		 * with no attributes writes "+CORE". Null or empty values are skipped, so an attribute set
		 * to "" vanishes on a round trip. Only values are escaped, not keys.
		 */
		public String write()
		{
			StringBuffer b=new StringBuffer();
			Iterator<String> ii=attributes.keySet().iterator();
			while (ii.hasNext())
			{
				String k=ii.next();
				String v=attributes.get(k);
				if (v==null || v.length()==0) continue; // skip
				if (b.length()>0) b.append('-');
				b.append( k+'-'+v.replaceAll("-","--"));
			}
			if (b.length()==0)
				return '+'+name;
			return '+'+name+'-'+b.toString();
		}

		public String getString(String key,String defaultValue)
		{
			return MapUtil.getProperty(attributes,key,defaultValue);
		}
		/**
		 * Splits on commas; for example, "WebApp,BizApp" gives two entries. An absent key gives
		 * defaultValue.
		 */
		public String [] getStrings(String key,String [] defaultValue)
		{
			String ss=MapUtil.getProperty(attributes,key,null);
			if (ss==null) return defaultValue;
			return ss.split(",");
		}
		/**
		 * A null value removes the key, so it is not written by write.
		 */
		public void setString(String key,String value)
		{
			if (value==null)
				attributes.remove(key);
			else
				attributes.put(key,value);
		}
		public void setStrings(String key,String[] value)
		{
			if (value==null)
				attributes.remove(key);
			else
				attributes.put(key, TypeUtil.stringJoin(value));
		}
		/**
		 * Reads the value as a long and casts it to int, so values outside the int range wrap.
		 */
		public int getInt(String key,int defaultVal)
		{
			return (int)MapUtil.getPropertyAsLong(attributes,key,defaultVal);
		}
		/**
		 * Stored as decimal text; for example, 50 becomes "50".
		 */
		public void setInt(String key,int value)
		{
			attributes.put(key,""+value);
		}
		public java.util.Date getDate(String key,java.util.Date defaultValue)
		{
			return MapUtil.getPropertyAsDate(attributes,key,defaultValue);
		}
		/**
		 * The text form comes from MapUtil and is read back by getDate with the same helper.
		 * prettyPrint shows that raw text.
		 */
		public void setDate(String key,java.util.Date value)
		{
			if (value==null) 
			{
				attributes.remove(key);
			}
			else
				MapUtil.setPropertyAsDate(attributes,key,value);
		}
		private static final String ATTR_ENABLED="ENABLED";
		public boolean isEnabled()
		{
			// An absent ENABLED attribute counts as disabled.
			return MapUtil.getPropertyAsBoolean(attributes,ATTR_ENABLED,false);
		}
		public void setEnabled(boolean enabled)
		{
			attributes.put(ATTR_ENABLED,""+enabled);
		}
		
		/**
		 * Works on a copy with ENABLED removed, because the enabled state is passed as its own
		 * argument.
		 */
		public LicenceTO.BaseModuleTO toBaseModuleTO()
		{
			Map<String,String> attributetos= new HashMap<String,String>(attributes);
			attributetos.remove(ATTR_ENABLED);
			
			return new LicenceTO.BaseModuleTO( name, desc, isEnabled(), attributetos );
		}

		public void merge(ITransferObject to)
		{
			merge(to, null, null);
		}

		public void merge(ITransferObject to,Map<String,String>params,Map<String,Object>cachedObjects)
		{
		}

		public ITransferObject toTO()
		{
			return toBaseModuleTO();
		}

	}
	
	/**
	 * verifyModule chooses this interface over CanVerify when a server is given.
	 */
	private static interface CanVerifyByServer
	{
		Map<String,String> verify(IServer server);
	}
	private static interface CanVerify
	{
		Map<String,String> verify();
	}
	
	private static interface CanPrettyPrint
	{
		void prettyPrint(Writer out) throws IOException;
	}
	
	
	 /**
	  * The order in which pack writes modules. It is filled once, when the class loads.
	  */
	 private static ArrayList<String> orderedModuleNames=new ArrayList<String>();
	 static
	  {
		 // set here the order of show in pack()
		 orderedModuleNames.add(CoreModule.NAME);
		 orderedModuleNames.add(UASModule.NAME);
		 orderedModuleNames.add(UAMModule.NAME);
		 orderedModuleNames.add(UCMModule.NAME);
		 orderedModuleNames.add(USOModule.NAME);
		 orderedModuleNames.add(UIMModule.NAME);
	  }
	public static String [] getOrderedModuleNames()
	{
		// Returns a new array each time, so callers cannot reorder the shared list.
		return (String [])orderedModuleNames.toArray(new String[orderedModuleNames.size()]);
	}

	//------------------------------------------
	public static class CoreModule implements ILicenceModule,CanVerify,CanVerifyByServer,CanPrettyPrint
	{
		/**
		 * Shared with the Licence featureMap, so writes here change the licence.
		 */
		BaseModule module;
		public static final String NAME="CORE";
		
		public BaseModule getBaseModule() { return module; }
		private CoreModule(BaseModule m)
		{
			module=m;
			// The attribute named MAXUSERS followed by "~" holds packed fields that are read by
			// index in cfgMaxUserShowWarning and cfgMaxUserGetNumMonthsLoginEvents.
			cfgMaxUser=new LicenceTO.PackedFlds(module.getString(ATTR_MAX_USERS+"~",null));
		}
		public boolean isEnabled()
		{
			return module.isEnabled();
		}
		public Map<String, String> getAttributes(){ return module.getAttributes(); }
		
		public void setEnabled(boolean b)
		{
			module.setEnabled(b);
		}
		
		@Override
		public Map<String, String> verify()
		{
			return verify((IServer)null);
		}
		
		private LicenceTO.PackedFlds cfgMaxUser;
		public static final String ATTR_CUSTOMER_ID = "CUSTOMER";
		public static final String ATTR_TEMPLATE = "TEMPLATE";
		public static final String ATTR_HOST_ADDRESS = "HOST";
		public static final String ATTR_MAX_USERS = "MAXUSERS";
		public static final String ATTR_START_DATE = "START";
		public static final String ATTR_END_DATE = "END";
		public static final String ATTR_DUAL_CONTROL = "DUALCONTROL";
		
		public boolean cfgMaxUserShowWarning()
		{
			// Field 0 above 0 turns a max-users violation into a warning key ending in ":WARN". An
			// absent field counts as 0.
			return cfgMaxUser.getInt(0,0)>0;
		}
		// number of months of login events kept for statistics
		public int cfgMaxUserGetNumMonthsLoginEvents()
		{
			// Field 1 defaults to 3 months.
			return cfgMaxUser.getInt(1,3);
		}
		//------
		public Map<String,String> verify(IServer server)
		{
			Map<String,String>mm=new HashMap<String,String>();
			try {
				String key;
				
				HashMap<String, Object> options= new HashMap<String,Object>();
				options.put("getHardwareAddress", true);
				// The options map carries data both ways: the code reads back the value under the
				// same key as a list of MAC byte arrays, so NetUtil replaces the true flag with
				// that list.
				InetAddress [] localaddrs=NetUtil.getLocalHostAddresses(options);

				boolean macAddrMatched=false;
				List<byte[]> localmacs=(List<byte[]>)options.get("getHardwareAddress");
				ArrayList<String> localmacaddrs=new ArrayList<String>();
				// Walks backwards so that remove(i) does not shift entries not yet visited. Null
				// or empty MACs are dropped, and the hex strings are used only in the mismatch
				// message.
				for (int i=localmacs.size()-1; i>-1; i--)
				{
					byte [] bb=localmacs.get(i);
					if (bb==null || bb.length==0)
					{
						localmacs.remove(i);
					} else
						localmacaddrs.add(new String(HexBin.encode(bb)));
				}
				// check first MAC address
				String macaddr=module.getString("MAC",null);
				// The MAC is compared only when the licence names one and this machine reports at
				// least one.
				if (macaddr!=null && macaddr.length()>0 && localmacs.size()>0)
				{
					byte [] mac=HexBin.decode(macaddr.getBytes());
					for (byte [] bb:localmacs)
					{
						if (Arrays.equals(bb, mac))
						{
							macAddrMatched=true;
							break;
						}
					}
					if (!macAddrMatched)
					{
						mm.put(getName()+":MAC","Mismatched MAC licence="+macaddr+" vs "+localmacaddrs);
					}
				}
				String host=module.getString(ATTR_HOST_ADDRESS,null);
				// Runs when no MAC matched, including when no MAC comparison took place.
				if (!macAddrMatched)
				{
					if (host==null || host.trim().length()==0) // empty host address in licence, not allow
					{
						mm.put(getName()+":"+ATTR_HOST_ADDRESS,"Empty host not allowed in licence");
					}
					else if (host==null || module.getInt("EVALUATION",0)>0 || (("localhost".equalsIgnoreCase(host) || "127.0.0.1".equalsIgnoreCase(host)) && localaddrs.length<1))
					{
						// ok, no host address check for evaluation licence
					} else 
					{
						// A licence host name that cannot be resolved throws here; the outer catch
						// then skips the date and user checks.
						InetAddress [] aa1=InetAddress.getAllByName(host);
						// When a server is given, its IP address is compared instead of this
						// machine's addresses.
						InetAddress [] aa2=(server==null)? localaddrs : InetAddress.getAllByName(server.getIpAddress());
						boolean ok=false;
						// Any one address in common is enough to pass.
						for (int i1=0; i1<aa1.length; i1++)
						{
							for (int i2=0; i2<aa2.length; i2++)
							{
								if (aa1[i1].equals(aa2[i2])) { ok=true; break; }
							}
						}
						if (!ok)
						{
							mm.put(getName()+":HOST","Host mismatched "+Arrays.asList(aa1)+" vs "+Arrays.asList(aa2));
						}
					}			
				}

				Date d;
				Date now=new Date();
				// The START and END dates are checked only when present; START in the future and
				// END in the past each add their own entry.
				d=module.getDate(ATTR_START_DATE,null);
				if (d!=null && d.after(now))
				{
					mm.put(getName()+":"+ATTR_START_DATE,"Start date not reached: "+d);
				}
				d=module.getDate(ATTR_END_DATE,null);
				if (d!=null && d.before(now))
				{
					mm.put(getName()+":"+ATTR_END_DATE,"End date has passed: "+d);
				}
				LicenceChecking.LicenceCheck lc=LicenceChecking.getLicenceCheck(J2seServerContext.getInstance());
				int vi= module.getInt(ATTR_MAX_USERS,-1);
				key=getName()+":"+ATTR_MAX_USERS;
				if (cfgMaxUserShowWarning()) key+=":WARN"; // only warning
				// An absent or non-positive MAXUSERS reads as -1 or less and is skipped. A count
				// of -1 (no statistics yet) never exceeds the limit; for example, a limit of 50
				// with 51 counted users adds the entry.
				if (vi>0 && lc.getESSOUserCount()>vi) // ignore maxusers not defined
				{
					mm.put(key,"Max users exceeded: licence="+vi+", counted="+lc.getESSOUserCount()+" at "+lc.getTime());
				}
				// Added whenever the checks reach this point, with or without a violation.
				mm.put(ATTR_MAX_USERS+":REMARKS",getMaxUsersText());
				{
					// The system property "$LicenceModule.CORE.Violation.MAXUSERS" forces a
					// max-users entry under the same key, whatever the count.
					String sim=System.getProperty("$LicenceModule."+CoreModule.NAME+".Violation."+ATTR_MAX_USERS);
					if (sim!=null) mm.put(key,"Max users exceeded: licence="+vi+", simulation="+sim);
				}
			} catch (Exception e)
			{
				// A failure is printed rather than reported as a violation entry.
				e.printStackTrace();
			}
			return mm;
		}
		
		public String getName() { return NAME; }
		public LicenceTO.BaseModuleTO toBaseModuleTO() { return module.toBaseModuleTO(); }
		public void merge(ITransferObject to){ merge(to, null, null); }
		public void merge(ITransferObject to,Map<String,String>params,Map<String,Object>cachedObjects){}
		public ITransferObject toTO(){ return toBaseModuleTO(); }

		/**
		 * Dates and limits are printed as stored text, and missing values as empty.
		 */
		public void prettyPrint(Writer out) throws IOException
		{
			out.write("* CORE MODULE *\n");
			out.write("\t Enabled: "); out.write(isEnabled()?"Yes":"No"); out.write("\n");
			out.write("\t Customer: "); out.write(module.getString(ATTR_CUSTOMER_ID,"")); out.write("\n");
			writeln(out,"\t Remark: ",module.getString("REM",""));
			writeln(out,"\t Host address: ",module.getString(ATTR_HOST_ADDRESS,""));
			writeln(out,"\t MAC address: ",module.getString("MAC",""));
			writeln(out,"\t Start: ",module.getString(ATTR_START_DATE,""));
			writeln(out,"\t End: ",module.getString(ATTR_END_DATE,""));
			writeln(out,"\t Max users: ",module.getString(ATTR_MAX_USERS,""),"\t",module.getString(ATTR_MAX_USERS+"~",""));
			writeln(out,"\t Dual control: ",module.getString(ATTR_DUAL_CONTROL,""));
			writeln(out,"\t Segment hierarchy (internal): ",module.getString("SEGHIRINT",""));
			writeln(out,"\t Segment hierarchy (external): ",module.getString("SEGHIREXT",""));
		}
	}
	//------------------------------------------
	public static class UASModule implements ILicenceModule,CanVerify,CanPrettyPrint
	{
		/**
		 * Shared with the Licence featureMap, so writes here change the licence.
		 */
		BaseModule module;
		public static final String NAME="UAS";
		public static final String ATTR_TOKEN_VENDORS="TOKENVENDORS";
		public static final String ATTR_VASCO_BASE_deprecated="VASCOBASE";
		public static final String ATTR_VASCO_DPWEB="VASCODPWEB";
		public static final String ATTR_VASCO_DPVIRTUAL="VASCODPVIRTUAL";
		public static final String ATTR_VASCO_EMVCAP="VASCOEMVCAP";
		public static final String ATTR_TOKEN_PINMAILER="TOKENPINMAILER";
		public static final String ATTR_VASCO_DOUBLEDPX="VASCODOUBLEDPX";
		public static final String ATTR_VASCO_OTPHSM="VASCOOTPHSM";
		public static final String ATTR_VASCO_MATRIXCARD="VASCOMATRIXCARD";
		public static final String ATTR_RADIUS_PAM="RADIUSPAM";
		public static final String ATTR_E2EEA_BASE="E2EEABASE";
		public static final String ATTR_E2EEA_PINMAILER="E2EEAPINMAILER";
		public static final String ATTR_E2EEA_REMOTEPRINT="E2EEAREMOTEPRINT";
		public static final String ATTR_TOKEN_SERVICE="TOKENSERVICE";
		public static final String ATTR_BIOMETRIC_VENDORS="BIOMVENDORS";
		public static final String ATTR_E2EE_DP="E2EEDP";
		
		public BaseModule getBaseModule() { return module; }
		private UASModule(BaseModule m)
		{
			module=m;
		}
		
		/**
		 * Prints every known UAS attribute, empty when unset, in a fixed order.
		 */
		public void prettyPrint(Writer out) throws IOException
		{
			out.write("* UAS MODULE *\n");
			writeln(out,"\t Enabled: ",isEnabled()?"Yes":"No");
			writeln(out,"\t E2EE base: ",module.getString(ATTR_E2EEA_BASE,""));
			writeln(out,"\t E2EE pin mailer: ",module.getString(ATTR_E2EEA_PINMAILER,""));
			writeln(out,"\t E2EE remote printing: ",module.getString(ATTR_E2EEA_REMOTEPRINT,""));
			writeln(out,"\t E2EE data protection: ",module.getString(ATTR_E2EE_DP,""));
			writeln(out,"\t Max radius login modules: ",module.getString(ATTR_RADIUS_PAM,""));
			writeln(out,"\t Max radius clients: ",module.getString("RADIUSCLT",""));
			writeln(out,"\t Token vendors: ",module.getString(ATTR_TOKEN_VENDORS,""));			
			writeln(out,"\t Max token batches: ",module.getString(ATTR_TOKEN_BATCH,""));
			writeln(out,"\t Max token groups: ",module.getString(ATTR_TOKEN_GROUP,""));
			writeln(out,"\t Token pin mailer: ",module.getString(ATTR_TOKEN_PINMAILER,""));
			writeln(out,"\t Token Service API: ",module.getString(ATTR_TOKEN_SERVICE,""));
			writeln(out,"\t VASCO Digipass for Web: ",module.getString(ATTR_VASCO_DPWEB,""));
			writeln(out,"\t VASCO Virtual Digipass: ",module.getString(ATTR_VASCO_DPVIRTUAL,""));
			writeln(out,"\t VASCO Matrix Card: ",module.getString(ATTR_VASCO_MATRIXCARD,""));
			writeln(out,"\t VASCO EMV/CAP: ",module.getString(ATTR_VASCO_EMVCAP,""));
			writeln(out,"\t VASCO Double DPX: ",module.getString(ATTR_VASCO_DOUBLEDPX,""));
			writeln(out,"\t VASCO OTP Verification in HSM: ",module.getString(ATTR_VASCO_OTPHSM,""));
			writeln(out,"\t Biometric vendors: ",module.getString(ATTR_BIOMETRIC_VENDORS,""));
		}
		
		
		public boolean isEnabled()
		{
			return module.isEnabled();
		}
		public String getName()
		{
			return NAME;
		}
		public Map<String, String> getAttributes(){ return module.getAttributes(); }
		public void setEnabled(boolean b)
		{
			module.setEnabled(b);
		}
		@Override
		public Map<String, String> verify()
		{
			// UAS has no restrictions
			return new HashMap<String,String>();
		}
		
		public LicenceTO.BaseModuleTO toBaseModuleTO() { return module.toBaseModuleTO(); }
		public void merge(ITransferObject to){ merge(to, null, null); }
		public void merge(ITransferObject to,Map<String,String>params,Map<String,Object>cachedObjects){}
		public ITransferObject toTO(){ return toBaseModuleTO(); }
		
		static public final String ATTR_TOKEN_BATCH="TOKENBATCH"; // max token batches
		static public final String ATTR_TOKEN_GROUP="TOKENGROUP"; // max token groups

		public int getMaxRadiusClient()
		{
			// An absent RADIUSCLT gives 0.
			return module.getInt("RADIUSCLT",0);
		}
		
		public long getRadiusClientCount()
		{
			// Runs a count query and reads the first row as a Long.
			List result=J2seServerContext.getInstance().getQueryService().findByQuery(J2seServerContext.getInstance().getServerSession(), "select count(*) from NASClient", null, null);
			return ((Long)(result.get(0))).longValue();
		}

		public int getMaxTokenBatch()
		{
			// An absent TOKENBATCH gives 0, which makes validateTokenBatchLicence refuse every new
			// batch.
			return module.getInt(ATTR_TOKEN_BATCH,0);
		}
		
		public long getTokenBatchCount()
		{
			List result=J2seServerContext.getInstance().getQueryService().findByQuery(J2seServerContext.getInstance().getServerSession(), "select count(*) from TokenBatch", null, null);
			return ((Long)(result.get(0))).longValue();
		}
		
		public int getMaxTokenGroup()
		{
			return module.getInt(ATTR_TOKEN_GROUP,0);
		}
		
		public long getTokenGroupCount()
		{
			List result=J2seServerContext.getInstance().getQueryService().findByQuery(J2seServerContext.getInstance().getServerSession(), "select count(*) from TokenGroup", null, null);
			return ((Long)(result.get(0))).longValue();
		}
		
		public String[] getTokenVendors()
		{
			// An absent attribute gives an empty array instead of null.
			return module.getStrings(ATTR_TOKEN_VENDORS, new String[0]);
		}
		
		public String[] getBiometricVendors()
		{
			return module.getStrings(ATTR_BIOMETRIC_VENDORS, new String[0]);
		}
		
		public boolean canCreateCustomBiometricVendors()
		{
			// The match is exact and case-sensitive on "Custom".
			return Arrays.asList(getBiometricVendors()).contains("Custom");
		}
		
		public boolean hasE2EEDataProtection()
		{
			// Compares case-insensitively with "true"; an absent value gives false.
			return module.getString(ATTR_E2EE_DP,"").equalsIgnoreCase("true");
		}
	}
	//------------------------------------------
	public static class UAMModule implements ILicenceModule,CanVerify, CanPrettyPrint
	{
		BaseModule module;
		public static final String NAME="UAM";
		
		public BaseModule getBaseModule() { return module; }
		private UAMModule(BaseModule m)
		{
			module=m;
		}
		
		public boolean isEnabled()
		{
			return module.isEnabled();
		}
		public String getName()
		{
			return NAME;
		}
		public Map<String, String> getAttributes(){ return module.getAttributes(); }
		public void setEnabled(boolean b)
		{
			module.setEnabled(b);
		}
		public int getMaxApps()
		{
			return module.getInt("UAMAPPS",0);
		}
		/**
		 * Checks three independent limits, where 0 means no limit. For example, UAMAPPS=2 with 3
		 * applications adds "UAM:UAMAPPS" with "3 > 2". Each count loads the full object list
		 * through the query service.
		 */
		public Map<String,String> verify()
		{
			HashMap<String,String> m=new HashMap<String,String>();
			int z=getMaxApps();

			if (z>0) // 0 means no limit
			{
				int count=getUAMAppCount();
				if (count>z)
				{
					m.put(getName()+":UAMAPPS","Number of UAM Applications exceeded: "+count+" > "+z);
				}
			}

			z=getMaxSAMLServiceProviders();
			if (z>0) // 0 means no limit
			{
				int count=getSAMLServiceProviderCount();
				if (count>z)
				{
					m.put(getName()+":SAMLSPS","Number of SAML Service Providers exceeded: "+count+" > "+z);
				}
			}

			z=getMaxOAuthClients();
			if (z>0) // 0 means no limit
			{
				int count=getOAuthClientCount();
				if (count>z)
				{
					m.put(getName()+":OAUTCLTS","Number of OAuth Clients exceeded: "+count+" > "+z);
				}
			}
			return m;
		}
		
		public LicenceTO.BaseModuleTO toBaseModuleTO() { return module.toBaseModuleTO(); }
		public void merge(ITransferObject to){ merge(to, null, null); }
		public void merge(ITransferObject to,Map<String,String>params,Map<String,Object>cachedObjects){}
		public ITransferObject toTO(){ return toBaseModuleTO(); }
		
		public int getUAMAppCount()
		{
			List parms=new ArrayList();
			List apps= J2seServerContext.getInstance().getQueryService().findByQuery(
					J2seServerContext.getInstance().getServerSession(), "from "+EnumConstant.ObjectClass.UserApplication.name(),parms,null);
			// The count is the size of the loaded list, not a count query.
			return apps.size();
		}
		
		public int getSAMLServiceProviderCount()
		{
			List parms=new ArrayList();
			List list= J2seServerContext.getInstance().getQueryService().findByQuery(
					J2seServerContext.getInstance().getServerSession(), "from "+EnumConstant.ObjectClass.SAMLServiceProvider.name(),parms,null);
			return list.size();
		}
		
		public int getOAuthClientCount()
		{
			List parms=new ArrayList();
			List list= J2seServerContext.getInstance().getQueryService().findByQuery(
					J2seServerContext.getInstance().getServerSession(), "from "+EnumConstant.ObjectClass.OAuthClient.name(),parms,null);
			return list.size();
		}
		
		public String[] getAppTypes()
		{
			// An absent APPTYPES allows all three application types.
			return module.getStrings("APPTYPES", new String[] {"WebApp", "BizApp", "PhysicalAccessApp"});
		}

		public int getMaxOAuthClients()
		{
			return module.getInt("OAUTCLTS", 0);
		}

		public int getMaxSAMLServiceProviders()
		{
			return module.getInt("SAMLSPS", 0);
		}
		
		public String[] getBiometricVendors()
		{
			// Reads BIOMVENDORS from this UAM module, which is separate from the UAS attribute of
			// the same name; an absent value gives null.
			return module.getStrings("BIOMVENDORS", null);
		}
		
		public void prettyPrint(Writer out) throws IOException
		{
			out.write("* UAM MODULE *\n");
			writeln(out,"\t Enabled: ",isEnabled()?"Yes":"No");
			writeln(out,"\t Max apps: ",getMaxApps());
			writeln(out,"\t App types: ",module.getString("APPTYPES", ""));
			writeln(out, "\t Max OAuth Clients: ", getMaxOAuthClients());
			writeln(out, "\t Max SAML Service Providers: ", getMaxSAMLServiceProviders());
		}
		
	}
	//------------------------------------------
	
	public static class UCMModule implements ILicenceModule,CanVerify,CanPrettyPrint
	{
		BaseModule module;
		public static final String NAME="UCM";
		
		public BaseModule getBaseModule() { return module; }
		private UCMModule(BaseModule m)
		{
			module=m;
		}
		
		/**
		 * Prints RESRCS and the connector flags as stored text.
		 */
		public void prettyPrint(Writer out) throws IOException
		{
			out.write("* UCM MODULE *\n");
			writeln(out,"\t Enabled: ",isEnabled()?"Yes":"No");
			writeln(out,"\t Max Resources: ",module.getString("RESRCS",""));
			writeln(out,"\t Interactive: ",module.getString(ATTR_INTERACTIVE,""));
			writeln(out,"\t Programmatic: ",module.getString(ATTR_PROGRAMMATIC,""));
			writeln(out,"\t DB Connectors: ",module.getString(ATTR_DBCONNECTOR,""));
			writeln(out,"\t Provisioning Connectors: ",module.getString(ATTR_PROVCONNECTOR,""));
		}
		
		public boolean isEnabled()
		{
			return module.isEnabled();
		}
		public String getName()
		{
			return NAME;
		}
		public Map<String, String> getAttributes(){ return module.getAttributes(); }
		public void setEnabled(boolean b)
		{
			module.setEnabled(b);
		}
		public static final String ATTR_INTERACTIVE="INTERACTIVE";
		public static final String ATTR_PROGRAMMATIC="PROG";
		public static final String ATTR_DBCONNECTOR="DBCONNECTOR";
		public static final String ATTR_PROVCONNECTOR="PROVCONNECTOR";
		
		public int getMaxResources()
		{
			return module.getInt("RESRCS",0);
		}
		/**
		 * Reports nothing, so the RESRCS limit is not checked here.
		 */
		public Map<String,String> verify()
		{
			HashMap<String,String> m=new HashMap<String,String>();
			return m;
		}
		
		public LicenceTO.BaseModuleTO toBaseModuleTO() { return module.toBaseModuleTO(); }
		public void merge(ITransferObject to){ merge(to, null, null); }
		public void merge(ITransferObject to,Map<String,String>params,Map<String,Object>cachedObjects){}
		public ITransferObject toTO(){ return toBaseModuleTO(); }

	}
	//------------------------------------------
	
	public static class USOModule implements ILicenceModule,CanVerify,CanPrettyPrint
	{
		BaseModule module;
		public static final String NAME="USO";
		
		public BaseModule getBaseModule() { return module; }
		private USOModule(BaseModule m)
		{
			module=m;
		}
		public boolean isEnabled()
		{
			return module.isEnabled();
		}
		public void setEnabled(boolean b)
		{
			module.setEnabled(b);
		}
		public static final String ATTR_MAX_ESSO_APPS="ESSOAPPS";
		
		public void prettyPrint(Writer out) throws IOException
		{
			out.write("* USO MODULE *\n");
			writeln(out,"\t Enabled: ",isEnabled()?"Yes":"No");
			writeln(out,"\t Max ESSO apps: ",module.getString(USOModule.ATTR_MAX_ESSO_APPS,""));
			writeln(out,"\t USO Server: ",module.getString("USOSVR",""));
			writeln(out,"\t Portal Integration: ",module.getString("PORTALINTEGRA",""));
		}
		
		
		public int getESSOAppCount()
		{
			// Counts by loading every ESSOApplication through the query service.
			List parms=new ArrayList();
			List apps= J2seServerContext.getInstance().getQueryService().findByQuery(
					J2seServerContext.getInstance().getServerSession(), "from ESSOApplication",parms,null);
			return apps.size();
		}
		/**
		 * An ESSOAPPS value of 0 or less skips the check; otherwise a count above the limit adds
		 * one entry.
		 */
		public Map<String,String> verify()
		{
			Map<String,String>m=new HashMap<String,String>();
			int z=module.getInt(ATTR_MAX_ESSO_APPS, 0);
			if (z>0)
			{
				int count=getESSOAppCount();
				if (count>z)
				{
					m.put(getName()+":"+ATTR_MAX_ESSO_APPS,"Number of ESSO Applications exceeded: "+count+" > "+z);
				}
			}
			return m;
		}
		public String getName()
		{
			return NAME;
		}
		public Map<String, String> getAttributes(){ return module.getAttributes(); }
		/**
		 * Get maximum number of ESSO applications
		 */
		public int getMaxApps()
		{
			return module.getInt(ATTR_MAX_ESSO_APPS,0);
		}
		
		public LicenceTO.BaseModuleTO toBaseModuleTO() { return module.toBaseModuleTO(); }
		public void merge(ITransferObject to){ merge(to, null, null); }
		public void merge(ITransferObject to,Map<String,String>params,Map<String,Object>cachedObjects){}
		public ITransferObject toTO(){ return toBaseModuleTO(); }
	}
	//------------------------------------------
	
	public static class UIMModule implements ILicenceModule,CanVerify,CanPrettyPrint
	{
		public static final String NAME="UIM";
		/**
		 * Shared with the Licence featureMap, so writes here change the licence.
		 */
		BaseModule module;
		
		public BaseModule getBaseModule() { return module; }
		private UIMModule(BaseModule m)
		{
			module=m;
		}
		public boolean isEnabled()
		{
			return module.isEnabled();
		}
		public void setEnabled(boolean b)
		{
			module.setEnabled(b);
		}
		
		public LicenceTO.BaseModuleTO toBaseModuleTO() { return module.toBaseModuleTO(); }
		
		/**
		 * Selects the UUIDs of the given class and counts the rows returned.
		 */
		public int getObjectCount(EnumConstant.ObjectClass oc)
		{
			String objclass=oc.name();

			List parms=new ArrayList();
			List apps= J2seServerContext.getInstance().getQueryService().findByQuery(
					J2seServerContext.getInstance().getServerSession(), "select UUID from "+objclass,parms,null);
			return apps.size();
		}
		/**
		 * RES limits ResourceInstance objects and CON limits AccountType objects, and 0 skips a
		 * check. verifyAll does not call this method.
		 */
		public Map<String,String> verify()
		{
			Map<String,String> m=new HashMap<String,String>();
			int z=getMaxTargetResources();
			if (z>0)
			{
				int count=getObjectCount(EnumConstant.ObjectClass.ResourceInstance);
				if (count>z)
				{
					m.put(getName()+":RES","Number of target resources exceeded: "+count+" > "+z);
				}
			}
			z=getMaxConnectors();
			if (z>0)
			{
				int count=getObjectCount(EnumConstant.ObjectClass.AccountType);
				if (count>z)
				{
					m.put(getName()+":CON","Number of connectors exceeded: "+count+" > "+z);
				}
			}
			return m;
		}
		public int getMaxTargetResources()
		{
			return module.getInt("RES",0);
		}
		public int getMaxConnectors()
		{
			return module.getInt("CON",0);
		}
		public void prettyPrint(Writer out) throws IOException
		{
			out.write("* UIM MODULE *\n");
			writeln(out,"\t Enabled: ",isEnabled()?"Yes":"No");
			writeln(out,"\t Max target resources: ",module.getString("RES",""));
			writeln(out,"\t Max connector: ",module.getString("CON",""));
		}
		public String getName()
		{
			return NAME;
		}
		public Map<String, String> getAttributes()
		{
			return module.getAttributes();
		}
		
		public void merge(ITransferObject to){ merge(to, null, null); }
		public void merge(ITransferObject to,Map<String,String>params,Map<String,Object>cachedObjects){}
		public ITransferObject toTO(){ return toBaseModuleTO(); }
	}
	
	//------------------------------------------
	public static void validateTokenBatchLicence()
	{
		// The licence is fetched again on each call, so an evaluation licence is rebuilt each
		// time.
		BaseServerContext ctx=J2seServerContext.getInstance();
		UASModule module=getLicence(ctx,ctx.getCompleteServer()).getUASModule();
		int max=module.getMaxTokenBatch();
		long count=module.getTokenBatchCount();
		// Checks whether one more batch is allowed. For example, max 20 with 19 existing passes
		// (20 is not above 20), but 20 existing throws.
		if (count+1>max) // plus one as there is 1 extra, max is inclusive
		{
			BaseRuntimeException e=new SystemException.LicenceViolationException(UASModule.NAME, UASModule.ATTR_TOKEN_BATCH);
			e.setMessageLabel("Exc_TokenBatch_ExceedLicence_Arg2");
			// The message arguments are the current count and then the maximum.
			ArrayList argList=new ArrayList();
			argList.add(""+count);
			argList.add(""+max);
			e.setMessageArgs(argList);
			throw e;
		}
	}
	
	public static void validateTokenGroupLicence()
	{
		BaseServerContext ctx=J2seServerContext.getInstance();
		// Fetches the licence the same way as the batch check, but compares token groups with
		// TOKENGROUP.
		UASModule module=getLicence(ctx,ctx.getCompleteServer()).getUASModule();
		int max=module.getMaxTokenGroup();
		long count=module.getTokenGroupCount();
		// For example, max 20 with 20 existing groups gives 21 > 20 and throws.
		if (count+1>max) // plus one as there is 1 extra, max is inclusive
		{
			BaseRuntimeException e=new SystemException.LicenceViolationException(UASModule.NAME, UASModule.ATTR_TOKEN_GROUP);
			e.setMessageLabel("Exc_TokenGroup_ExceedLicence_Arg2");
			ArrayList argList=new ArrayList();
			argList.add(""+count);
			argList.add(""+max);
			e.setMessageArgs(argList);
			throw e;
		}
	}
	
}
