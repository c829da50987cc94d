package com.galtenex.am.server;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.impl.Domain;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.pwdbasic.BasicPasswordAlgorithm;
import com.galtenex.am.core.pwdbasic.PasswordHistory;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.util.UUIDUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class InitData   {
	static Logger logger = Logger.getLogger(InitData.class);

	/**
	 * Creates the users user0 .. user(numUsers-1) with password "pwd", unless
	 * the first and the last of them already exist.
	 */
	static void createStressTestUsers(BaseServerContext serverContext, int numUsers) throws QueryException, UpdateException {
		// Only the first and the last id are looked up, so a run that was cut off part way and
		// left user0 and the last user in place counts as done, while a run that left only some of
		// them is repeated in full.
		List found=serverContext.getQueryService().findByQuery(serverContext.getServerSession(),"from User where id=? or id=?",
			Arrays.asList("user0","user" + (numUsers-1)), null);
		// Fewer than two matches means at least one end is missing, and the whole range is then
		// built again from user0.
		if (found.size()>=2)
			return;
		// A HashSet of principals; all of them are handed to the repository in one call after the
		// loop rather than saved one at a time.
		Collection<IPrincipal> users=new HashSet<IPrincipal>();
		for (int i=0; i<numUsers; i++) {
	        // The object is only built here; nothing is stored until addPrincipals runs after the
	        // loop.
	        User user = (User) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.User, null);
	        user.setId("user" + i);
	        user.setName("User " + i);
	        user.setDescription("Initial User " + i + " (for Stress Test)");
	        user.setUUID(UUIDUtil.nextUUID(User.class));
	        
	        // The second argument asks for the account to be created when the user has none for
	        // this realm yet.
	        AuthnAccount acc = user.getAuthnAccount("SystemRealm", true);
	        acc.setRealmId("SystemRealm");
	        acc.setStatus(ObjectStatus.Activated);
	        // The account is stored back under its own realm id, so the key and the realm id
	        // always match.
	        user.setAuthnAccount(acc.getRealmId(), acc);

	        // Every stress user gets the same salted SHA hash of "pwd"; with numUsers of 1000 that
	        // means 1000 hashes, one per loop pass.
	        String encryptedPassword = BasicPasswordAlgorithm.getInstance()
			        .toSaltedSHAPasswordHash("pwd");
	        
	        // The history starts with only the new hash, and its string array becomes the
	        // multi-valued password attribute.
	        PasswordHistory history = new PasswordHistory(encryptedPassword);
	        user.setAttribute("_SystemPasswordBasic.passwords", history.toStringArray(),
			        DataType.MULTISTRING);
	
	        users.add(user);
		}
		// With numUsers of zero or less the loop never runs, and this check keeps an empty
		// collection from reaching the repository.
		if (numUsers>0)
			new UserRepository(IUserStore.SYSTEM_STORE).addPrincipals(serverContext.getServerSession(), users);
	}

	/**
	 * Creation times of initial objects, kept in the domain attribute
	 * "_InitDataHistory" so that deleted objects are not created again.
	 */
	private static class History {
		/**
		 * Keys take the form "<ObjectClass name>.creationTime.<id>", for example
		 * "User.creationTime.demouser".
		 */
		private JSONObject json;

		/**
		 * The history is read from the domain on each call, so every instance starts from what was
		 * last saved.
		 */
		private static History getInstance() {
			History result=new History();
			result.json=J2seServerContext.getInstance().getDomain().getAttributeJSONValue("_InitDataHistory");
			// A domain that has never saved a history gets an empty object, so lookups return null
			// instead of failing.
			if (result.json==null)
				result.json=new JSONObject();
			return result;
		}

		/**
		 * Counts the entries set since the last save, so a save with nothing new writes nothing.
		 */
		private int numChanges=0;
		private void save() {
			if (numChanges<1)
				return;
			ISession ses=J2seServerContext.getInstance().getServerSession();
			Domain dom=(Domain)J2seServerContext.getInstance().getDomain();
			// The domain is opened for editing before the attribute is set and saved; the JSON is
			// written back in full, not merged.
			dom=(Domain)J2seServerContext.getInstance().getUpdateService().edit(ses, dom, null);
			dom.setAttribute("_InitDataHistory", json, DataType.JSON);
			J2seServerContext.getInstance().getUpdateService().save(ses, dom, null);
			// Cleared only after the save has returned, so a save that throws leaves the count as
			// it was.
			numChanges=0;
		}

		public Date getCreationTime( ObjectClass objectClass,String id) {
			// Returns null when the key is missing, and that null is how callers tell that an
			// object was never created.
			return JSONUtil.optDate(json,objectClass.name() + ".creationTime." + id);
		}
		
		public void setCreationTime(ObjectClass objectClass,String id, Date date) {
			JSONUtil.put(json,objectClass.name() + ".creationTime." + id, date);
			// Setting the same key twice still counts two changes, but only the last date remains
			// in the JSON.
			numChanges++;
		}

	}

	/**
	 * Creates the demo user with the "DesktopDemo" ESSO application, unless the
	 * user exists or was created once before.
	 */
	static void createDemoUser_DemoESSOAplication(BaseServerContext serverContext) throws AuthenticationException {
		String userId="demouser";
		HashMap<String,String> params=new HashMap<String,String>();
		// The empty parentUUID is passed as a query parameter for the lookup; its effect depends
		// on the query service.
		params.put("persistence.parentUUID", "");
		User existing=(User)serverContext.getQueryService().findObjectByIdClass(
			serverContext.getServerSession(),userId,ObjectClass.User,params);
		// The history is loaded before the existence check, though it is only needed when the user
		// is absent.
		History hist=History.getInstance();
		// A demo user that still exists is left alone, and no history entry is written for it.
		if (existing!=null)
			return;
		// A recorded creation time with no user present means the user was deleted after creation,
		// so it is not created again.
		if (hist.getCreationTime(ObjectClass.User, userId)!=null) {
			logger.info("Skipped creation of demouser - created before on " + hist.getCreationTime(ObjectClass.User, userId));
			return;
		}
        User user = (User) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.User, null);
        user.setId(userId);
        user.setName("Demo User");
        user.setDescription("Initial Demo User");

		// The application is saved here on its own, before the user is stored, so it still exists
		// if a later step fails.
		ESSOApplication desktopDemo = (ESSOApplication)serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.ESSOApplication, null);
        desktopDemo.setId("DesktopDemo");
        desktopDemo.setName("Desktop Demo");
        desktopDemo.setDescription("Desktop Demo");
        desktopDemo.setAttribute("%processexternlaunch", "Yes");
        desktopDemo.setAttribute("%apppath", "C:\\Program Files\\AccessMatrix\\demo\\desktop\\Demo.exe");
        desktopDemo.setAttribute("%pwd.max.expiry", "30");
        desktopDemo.setAttribute("%login.mode", "Auto");
        desktopDemo.setAttribute("%pwd.gen.minlc", "0");
        desktopDemo.setAttribute("%launchOption", "Prompt");
        desktopDemo.setAttribute("%rememberprofile", "Yes");
        desktopDemo.setAttribute("%pwd.max.length", "50");
        desktopDemo.setAttribute("%pwd.maxrepc", "0");
        desktopDemo.setAttribute("%pwd.gen.minn", "0");
        desktopDemo.setAttribute("%pwd.min.special", "0");
        desktopDemo.setAttribute("%bind.process.id", "Yes");
        desktopDemo.setAttribute("%pwd.min.length", "6");
        desktopDemo.setAttribute("%pwd.chg.mode", "Manual");
        desktopDemo.setAttribute("%multiple.pwd.concat.uid", "0");
        desktopDemo.setAttribute("%pwd.policy", "Inherit");
        desktopDemo.setAttribute("%workDir", "C:\\Program Files\\AccessMatrix\\demo\\desktop");
        desktopDemo.setAttribute("%pwd.gen.minuc", "0");
        desktopDemo.setAttribute("%multiple.profile", "1");
        desktopDemo.setAttribute("%pwd.reset", "Yes");
        desktopDemo.setAttribute("%web.window.type", "Existing");
        desktopDemo.setAttribute("%pwd.isSID", "No");
        desktopDemo.setAttribute("%emu.chk.active", "Yes");
        desktopDemo.setAttribute("%multiple.pwd.prn", "1");
        desktopDemo.setAttribute("%pwd.min.age", "0");
        desktopDemo.setAttribute("%info", "ALEWTgxqLAzHnK1HUyC4m+1G9xX5g0ZgsmZ0CUui5Ew3A4Mne4fai5jfRijvUO+gX+WIs1p7O395 N2f7uyP+yXYCqvZZPJp1U3Y/vLFYwSUXioCI6pbceIBqP+mJdj43kdi3aK7+fhRLNavJNgoBIACk xXz5UgLIZY445BCRJ7Ef9tfneCVslfM4iFsGs7qBI9yODub6H8jb2n/j1lFz7AQMXywb0B7eVtVl Gogz3AwySnZ5fWAeMRgxxrf//FYfXZs+eI1ftrnyaW05CRNW22LvpSvi+sG44+0pO8VIxvdcuyNZ GSTUICndzA4VMSjHlt2IGhLFG1pYLhvLbNXcRq96QGfApWaPv6iFpnc9MD0/z9RJOB55S+Nq7byB XrMp4qsZPp7yT7Xhj1GPMkSwRmFUoUv+ersHX/9TH1COMxAq9cL9WBm1f6M0PxKTazaH5TXbdq22 8imzvSezckTKLqi2Kdno2wdQ1ChlTArQtUmfnheIOdhBfaoIV6OthMg5eGod25NRGB3TVTt1eLh7 wWjAkYrDOBgZ/MgIYQVo8L3jMxS/A9uAzUyVGglPgsh+HuoBl3HZBmFZh1k3C+HoGXW8cE0IY3Q0 gTear1eGK39eZ6rtvJj/Z8LkufOjqGS+JKLsFaCiRPZdYWe0GylL8HDyCeWvD+FDtiXHzR5hUG0z 1FiNZWTveDin+WAtIoX/nnVTU8cnmfGBWcFzoDJnKIQusjyNOwEt3wyiC/MjVXTI+V5TALIwNCzQ IGVuvBAJAOkEX2CHlHxgXmIJjXzmNFop0D7zNTJYxp/dFu7c9edAtiOyhhxi6jD5XlMAsjA0LFU7 dXi4e8Foj1GPMkSwRmH9TjYGAdNHYwjx+ixwpN5LnheIOdhBfaoyqnUZ5SxSkNRYjWVk73g4p/lg LSKF/551U1PHJ5nxgcDAsM3JsX39Z6H5JTGBo5xwPA42hoFOJp7soRLTkU4LscOIA3gSN4mwheSS WB9EgTVkfXBB2ZNOrB5w1ZDHGMGC49Kq/5voT/oLza3eP98VTA4w8torinS+LpNg9+l5jkb+f7dd 4MpSjJ1xH82B41cpRvuHh3r6BgsngS1sF9FazjFXKWCYNq1r00uABmwkN3g/rs73/6vnokAU/2Aw FJ2dAaEgVDXjLSsUp3taBJixf/61hu/YC2zaGRR0b8rEUw14ePCACBlBxUQV/XSSef5Me4DlTzzi o80LRAtvMNjmspsz1Aj6AtWM2uwsrqwARI/eb5cPPU0S4KTCyrz+T3t1zIl1l09rGqJAFP9gMBSd r+mlNleEkUbaGRR0b8rEU2Z7tmAVQ2BsXe8SoIlu2MQdLHrqjcEQET/PzVQUZN/M727wBib3jtB6 CwyUAeAVf8/G1DMmbbYYzyRunBhVeoImE7iemkH3IkImOO2qNT5k2CZ1sPavTX49uW4vem94R4iv D0ILUZtpXFnbd5B9/9OYwC1R7jAWbNpOB2CWHqiSizHF8l8LhSB/rnx/hik/zNaR6buCBND2uDej URovZjy5IQJtOKQmqB85QmZ6307lTlhoU1utYiy5IQJtOKQmqFjjLHYaoDAYqQM5I0bTXxtkbVNA Iukcib3JhtGvS16KuDejURovZjwdYcaK34qfvh85QmZ6307ljZNt1CUjx+odYcaK34qfvvf8jPEu Vq79VdXKTgZmU5o+l8FAPOTgXMXA+aBkgVfd0hekJ8SWYk9AZMyNEKb/6myjHNvPOG5oKmfDYkud eR/dUcp6ijnteF+H9WLAay5WLy1ZVbVTNl/LZ3YsDVYE+joqPmQuV3xiXiDf+AzEzA6n2d0UOcW5 N/cNMpXUy8c36MTZ+Z0MSQEBYcWnMptf1BrnXs+ZeUMdlHjykCgmTb1858/TIKuVb4U/EjF8+cQN KPcNAGFBgKuP7ZPPJBltgrc9RMMZMHvFnRxBmems3wbVgsYNzyYuAdOsU8W3msA9UNSoanLr7q+G zxmENfc+r2IVqKMG84gz0nShsIuDP6wNqgOyaXXxBNldUs1l62rZpU4abn8uZXB9ChRtVpgqAD9c xm+81IqJVrUNmAegPb39HNH7TsA8WsY7p/cwRhbsVq0bcKSyaJsI8foscKTeS54XiDnYQX2qwQKE N64jfvIMATw1hAPs35MrJaKbKOv8an1xdWxAR/5zVg4OcvSzTKABEPGFFzYTjbY/RMYvXyXQIGVu vBAJAOkEX2CHlHxgj3qmYbgjOHSKq3w8Xvg9PoQep9bp0oRiPHgWVWDF0bqtSkiuEcgjQSNjAbYQ pOePJqPbj9fIsW4SQhgdNNXpAJJkUFQDOjOzDtQxqEGj61YrCKIgJcb6+/kUahipakcO14T2CMqO MHypughPdbbx7E9x0pknsAd2ehPHB+JPkX9iVQ02z7/nW6mnSZnvk5l6uFIByPsI9he1MeLwFhRU NN3QO1+mWXMNZyI2lp8W1oYOWeGS2LYGN7B4LYbFD7IS/cEibn/tX+RoAs4z/DtwgorO1GE3zA/B HAnhnjmX41CfsUmWWw/SO5cSoeNY08kczlJvF9RrUyWztZRmdtmjVmcts3Ou8/eFU6WhWydKk7xI cyFe8bAwyhTVYdqokqHIYV6Wu1ok+1EqZDeNQ5sfvSXQ+jaETKPiOJXYRaeZlkUG7kAvsU3kuUp/ KDTkRN7e5MOimddpztw8b2fpADgrugAF3JLx1dKNUcBVW1fpNZ0tiEgDagEUrQ2qA7JpdfEEpJhp 3iv09G3ejd9G/PfT8D4D2wkpAZjEbCMkn4WviJvVZRqIM9wMMjwJ6wkYtbg71GHJ0aPG1Yl43Oem unwYX/wG6wn4URr3lH/t6MH97yzCzM8wpNWRh/xgLxgnb5wVXqyeXvKWbgyFBJfxClF+sdJ5Snpi w93FG8iLLDlCvkgLeMwUY0a9UbSKX6AieLHLMrELF8LIplFmkgtyhAHkgqAmqZjeODjdXBJO4RdG redI8iVnRur236xaWiV0M2Gi41WtPMdgP2LrQqq59NBCCTijxMTaIg2VZpILcoQB5IJO/ZDGGoia 4MQq36jimucQG8iLLDlCvkhP5B7UFS2brY19jjEGJl8H1Um1DadCBGIOWlU1Gby/+dP+eZekDNmu mSMmwm88Mq0UbZilo3ruYbwJRn+/Hi7zMoaBz63qsIjLdRM/PKKVwV448tr4VNSB8lgmzeyQJ5Zj rZH6StQBkCmgMsbDEWNi+1n2d/y0gzlD8ME8+nOMzVNj6ZirFbGAF6wsQN6g1HmYwC1R7jAWbBZ1 EzwMH4BW5DXvJ4ql6cCx4yEuflRUQ/9BUuELb2iEf8OqiJDPMme8vzgtuUNSl36tfHhNw6mAXUfb qAsJ/etDLLFGkTdVinlj/PuveDnhilXO3FfRgeaVg87nP0E+VjXcCRFgebJtis7UYTfMD8EWU8+3 HX7QAbFzWQZbaDGYkZUZzV32WlEydZvxBNOXKtAY987mZIgXMvJqein3uMOVg87nP0E+VtOHx1WQ KxQsHzlCZnrfTuWNk23UJSPH6gEEQcH5RNDN2vbtL/jKB9B1zq9+NlnrPtOHx1WQKxQsmWrO7QZG aJiQPUOou3zjP/AG1cOM9q547XIb3HS1ifnfgR1JOpP1WF8YrKRVaGDsMm8GIYwcToxaGYnUbyBr AJGVGc1d9lpR7XIb3HS1iflYrw8//m+krFca0KUTCAhgp5/FxWnXJAVQnbT6YEJC5NvWhVx+W9vF pv4fYxw8pL1qP+mJdj43kdi3aK7+fhRLNavJNgoBIACkxXz5UgLIZY445BCRJ7Ef9tfneCVslfM4 iFsGs7qBI9yODub6H8jb2n/j1lFz7AQMXywb0B7eVtVlGogz3AwySnZ5fWAeMRgxxrf//FYfXZs+ eI1ftrnyaW05CRNW22LvpSvi+sG44+0pO8VIxvdcuyNZGSTUICndzA4VMSjHlt2IGhLFG1pYLhvL bNXcRq96QGfApWaPv6iFpnc9MD0/z9RJOB55S+Nq7byBXrMp4vXC/VgZtX+jT9FSddadWmQQ0MOn Jv3vuRe8/ZtSZ9TrZ4OzDV09FwSvwFq1u4sQTF1UnQ4xjXxXDvw6nnDiVtcPb1fkKE6wYZcRxmJZ Xmc6BCls+aaZ0NLFqJi1+yTOgdHgon52ICKlTcdTS0oQ5wBnofklMYGjnHA8DjaGgU4mU8YFuqOP pIqF/OVK7XpNJRobW++4G27SCORaytt3Ah525zN4HhhP7DZX1Ii+IjpdOPmdEGfd+sA16ku+VYuI 2lA0MGwCgI31JhO4nppB9yJokmiH3fCgfVxZ23eQff/TMMhWlFhg+rk2i971E7ZsJJF5MUH7f+zL PkTs4xo1RvKeuGP3yO94dM8I3ghLQ4Q57IoyAk7WmYuSjhAxm4aA1Gk1eDxn8eArBD49t5vwxbF5 KQfiDcZ1dlyXoEe1KHQDdcd0q1sZZLYRDvMgByaA4XazoEc1ZTs+zNWzGxc9jH8hdYlQlosl5W6C w2EwdShlGq2VTyTPE/lSqOoknRP0rx60+aSCsMegf39z3RHrzPrroRwrqFLO4VVYu2ulUUisA5HG BESDm5qjHNXWcGz6uKAVnQyHKiwimz54jV+2ufJ1yqhpeMNb+QHFk71Dh4EbFVo+i/xneKJMO19O 6BBSXdTA31b/wQ7OnY3xX06SwdKdo7tM3ges159c+rLWrbW9sPuXcjpWHf61AA/2n2NfwMpjHf1q M/N5rFpaJXQzYaLjVa08x2A/YutCqrn00EIJOKPExNoiDZVmkgtyhAHkgvB4H4d4QpUOj95vlw89 TRLYE/G1KleXLABvTm72+fvgnm0iD7erSyMR+D6HjM3OiDZYAuToWEKbxR6Esqrt9+/lI/zC9uiT 2nY7qmAAcoV7UDO6kOjzTI37g4XfGBdl8T2t0kavocf9gNjN8zqHA7Qly1i1waBuXb76ImTquzrC 0PFYa0BqNG9qjGstTylE4FqB+LPs3jrOz6IMCdhfAujKpuphSHgaApjhuhb0c3LXiWiUPE7tfkF/ kT4Z9RZHwYlUGlvM2QFBdvBHhRyoCyFDplYekdcceTqAlHKv8VK+Ss1qVkdIZ6tTpaFbJ0qTvK3n Li4SdrFYX52RhihqU9gbs5Sew9Smadb+hFq7bCvUzlJvF9RrUyV3ZaOt1SnWXQ5n0PdgAwoWn7FJ llsP0ju84119rNebQhj9A4qtiwin44bgPoh1NpPIY9xtaFMB2w==",
                DataType.CLOB);
        desktopDemo.setAttribute("%multiple.pwd.concat.pwd", "0");
        desktopDemo.setAttribute("%pwd.sch.last", "0");
        desktopDemo.setAttribute("identifier", "Yes");
        desktopDemo.setAttribute("%offline", "Yes");
        // The third argument is "yes" only for "%pwd.1"; every other per-user field gets "no".
        desktopDemo.setPrincipalApplicationAttribute("%APIName", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%uid.1", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%profilename.1", "Profile 1", "no");
        desktopDemo.setPrincipalApplicationAttribute("%pwd.1", "", "yes");
        desktopDemo.setPrincipalApplicationAttribute("%pwd.lastModified.1", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("domain.1", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%pse.version", "10000000", "no");
        desktopDemo.setPrincipalApplicationAttribute("%prnapppath", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%workDir", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%argument", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%dllPath", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%rememberprofile", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%lastprofile", "", "no");
		serverContext.getUpdateService().save(serverContext.getServerSession(),desktopDemo,null);

		// The user and the application each appear twice, in both pairs of constructor arguments.
		user.addESSOEntitlement(new ESSOResourceEntitlement(user, desktopDemo, user, desktopDemo));

        // The account gets the same set-up as the stress users, but under realm "40151" and marked
        // as realm-assigned.
        AuthnAccount acc = user.getAuthnAccount("40151", true);
        acc.setRealmId("40151");
        acc.setStatus(ObjectStatus.Activated);
        acc.setRealmAssigned(true);
        user.setAuthnAccount(acc.getRealmId(), acc);

		ArrayList<IPrincipal> prns=new  ArrayList<IPrincipal>();
		prns.add(user);
		// The user has to be stored before the reset, which works on a user that is already saved.
		new UserRepository(IUserStore.SYSTEM_STORE).addPrincipals(serverContext.getServerSession(), prns);

		// The demo password is set through the password service with the "SystemPasswordBasic"
		// login module, not written as a hash as it is for the stress users.
		J2seServerContext.getInstance().getPasswordService().resetPassword(serverContext.getServerSession(),
			RealmRepository.getInstance().getCompleteLoginModule("SystemPasswordBasic"),user,new Password("password"),null);
		// The creation time is recorded last, so a failure in any earlier step leaves no entry and
		// the next run tries again.
		hist.setCreationTime(ObjectClass.User,userId,new Date());
		hist.save();
	}

}
