/*
 * Checks beans parsed from CSV import rows before they are imported, and rejects a bad row by
 * throwing a UCMException subtype whose message names the failing field or object. Credential rows
 * get the deepest checks: the safe and target resource must exist, the credential id must be new,
 * tags must match existing tag values, and requesters and approvers must resolve to users or
 * groups. The other beans are checked for mandatory fields and, for launchers and resources, for
 * existence through the query service. The server context, session, query service and generic
 * repository are fetched once in the constructor and shared by all methods.
 */
package com.galtenex.am.server.csv;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.privpwd.IPasswordTargetResource;
import com.galtenex.am.core.privpwd.IShellScriptTemplate.ConnectionProtocol;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.IUCMCredentialTag;
import com.galtenex.am.core.privpwd.PasswordSafe;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.UCMException;

import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.csv.dto.UCMCsvCredential;
import com.galtenex.am.server.csv.dto.UcmCsvDevice;
import com.galtenex.am.server.csv.dto.UcmCsvLauncher;
import com.galtenex.am.server.csv.dto.UcmCsvResource;
import com.galtenex.am.server.csv.dto.UcmCsvShellScriptTemplate;
import com.galtenex.am.server.csv.dto.UcmCsvTargetResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Validates records read from UCM CSV import files.
 */
public class UCMCsvValidation {

	
	/** The logger. */
	Logger logger = Logger.getLogger("UCMCsvImport");
	
	/** The context. */
	private IServerContext context = null;

	/** The session. */
	private ISession session = null;

	/** The query. */
	private IQueryService query = null;

	/** The gr. */
	private GenericRepository gr = null;
	
	/**
	 * Joins a tag id to one of its values, so a tag "T" with value "a" is written in the CSV as
	 * "T-a".
	 */
	private static String TAG_SEPARATOR = "-";
	/**
	 * Instantiates a new UCM csv validation.
	 */
	public UCMCsvValidation() {
		// All lookups in this class run under the server session taken here, not under the
		// importing user's session.
		context = J2seServerContext.getInstance();
		session = context.getServerSession();
		query = context.getQueryService();
		gr = GenericRepository.getInstance();
	}

	

	/**
	 * Validate ucm csv.
	 *
	 * @param ucmCsv the ucm csv
	 */
	public void validateUCMCsv(UCMCsvCredential ucmCsv) {

		// A null bean passes without any check.
		if (ucmCsv != null) {
			// The target resource id getter must not return null, since length() is called on it
			// before any lookup.
			if (ucmCsv.getCredentialTargetResourceId().length() < 1) {
				throw new UCMException.UCMCsvImportException.TargetResourceNotFound("Target Resource is empty.");
			}
			// All three lookups run before any result is checked, so a row with several problems
			// reports the missing safe first, then the missing resource, then the duplicate
			// credential.
			PasswordSafe safe = (PasswordSafe) query.findObjectByIdClass(session, ucmCsv.getCredentialPasswordSafeId(),
					EnumConstant.ObjectClass.PasswordSafe, null);
			// An empty store id is passed as null to the repository lookup.
			String storeId = ucmCsv.getCredentialTargetResourceStoreId().length() > 0 ? 
					ucmCsv.getCredentialTargetResourceStoreId() : null;
			IPasswordTargetResource resource = (IPasswordTargetResource) gr.findObjectByIdClass(session, storeId,
					ucmCsv.getCredentialTargetResourceId(),
					EnumConstant.ObjectClass.PasswordTargetResource, false, null);
			IUCMCredential credential = context.getUCMService().findCredentialById(session, 
					ucmCsv.getCredentialId(), null);
			if (safe == null) {
				throw new UCMException.UCMCsvImportException.PasswordSafeNotFound("Safe: \"" + ucmCsv.getCredentialPasswordSafeId()
						+ "\" does not exist.");
			}
			if (resource == null) {
				throw new UCMException.UCMCsvImportException.TargetResourceNotFound("Target resource: \"" + ucmCsv.getCredentialTargetResourceId()
						+ "\" does not exist.");
			}
			// Import only creates credentials, so an id that already resolves is rejected.
			if(credential != null){
				throw new UCMException.UCMCsvImportException.CredentialExist("Credential: \"" + ucmCsv.getCredentialId()
						+ "\" already exists.");
			}
			// Tags are checked before roles, and each check stops at its first failing entry.
			validateTagFromCsv(ucmCsv);
			validateRolesFromCsv(ucmCsv);
		}
	}
	
	/**
	 * Validate Tag from the csv file, make sure that exist.
	 * 
	 * @param ucmCsv
	 */
	private void validateTagFromCsv(UCMCsvCredential ucmCsv){
		// Builds the accepted strings from every credential tag: the bare tag id plus one
		// "id-value" entry per TypeValue value, so tag "T" with values "a" and "b" yields "T",
		// "T-a" and "T-b".
		List<IUCMCredentialTag> tags = context.getUCMService().
				listCredentialTags(session, null, true, null);
		List<String> tagVals = new ArrayList<String>();
		String[] csvTags = ucmCsv.getCredentialTag();
		for(IUCMCredentialTag tag : tags){
			String[] tagValues = tag.getAttributeStringMultiValues("TypeValue");
			tagVals.add(tag.getId());
			if(tagValues != null){
				for(String val : tagValues){
					tagVals.add(tag.getId() + TAG_SEPARATOR + val);
				}
			}
		}
		// A null tag array, or null or empty entries, are accepted without error.
		if(csvTags != null){
			for(String csvTag : csvTags){
				if(csvTag != null && csvTag.length() > 0){
					// An entry with no separator fails here before the lookup, so a bare tag id is
					// accepted only if the id itself contains the separator.
					if(csvTag.indexOf(TAG_SEPARATOR) == -1){
						throw new UCMException.UCMCsvImportException.AssignTagFailed("Credential tag value is mandatory.");
					}
					// The match is exact and case-sensitive against the list built above.
					if(!tagVals.contains(csvTag) && csvTag.length() > 0){
						throw new UCMException.UCMCsvImportException.AssignTagFailed("Credential Tag: \"" + csvTag
								+ "\" does not exist.");
					}
				}
			}
		}
		
	}
	
	/**
	 * Validate Role from the Csv file, make sure that exist.
	 * 
	 * @param ucmCsv
	 */
	private void validateRolesFromCsv(UCMCsvCredential ucmCsv){
		// Both the requester and approver arrays are iterated directly, so any failure while
		// reading them ends in the catch blocks below.
		String[] requesters = ucmCsv.getCredentialRequesters();
		
		UserRepository userRepo = null;
		try {
			int requiredAppLvl = ucmCsv.getCredentialRequiredAppLvl();
			// Levels above 3 are rejected; for example, an input of 4 fails with a message quoting
			// 4.
			if(requiredAppLvl > 3){
				throw new UCMException.UCMCsvImportException("Maximum allowed approval level is 3. Your input is " + requiredAppLvl);
			}
			for(String requester : requesters){
				if(requester != null && requester.length() > 0){
					// An entry has the form "id@store": "u1@storeA" looks up "u1" in store
					// "storeA", while "u1" alone uses the system store.
					String[] userAndStore = requester.split("@");
					// An unknown store name silently falls back to the system store rather than
					// failing.
					IUserStore userStoreRequester = IUserStore.SYSTEM_STORE;
					if(userAndStore.length > 1){
						UserStore store = RealmRepository.getInstance().getCompleteUserStore(userAndStore[1]);
						if(store != null) {
							userStoreRequester = store;
						}
					}
					
					userRepo = new UserRepository(userStoreRequester);
					// The id is tried as a user first and then as a group, so a group name is
					// valid wherever a user name is.
					IPrincipal principal = userRepo
							.findUserById(Session.SERVER_SESSION, userAndStore[0]);
					if(principal == null) {
						principal = userRepo
								.findGroupById(Session.SERVER_SESSION, userAndStore[0]);
					}
					
					if (principal == null) {
						throw new UCMException.UCMCsvImportException.AssignRoleFailed("Requester: \"" + requester
								+ "\" does not exist.");
					}
				}
			}
			// Approvers follow the same user-then-group resolution as requesters.
			String[] approvers = ucmCsv.getCredentialApprovers();
			
			for(String approver : approvers){
				if(approver != null && approver.length() > 0){
					String[] userAndStore = approver.split("@");
					IUserStore userStoreApprover = IUserStore.SYSTEM_STORE;
					if(userAndStore.length > 1){
						UserStore store = RealmRepository.getInstance().getCompleteUserStore(userAndStore[1]);
						if(store != null) {
							userStoreApprover = store;
						}
					}
					userRepo = new UserRepository(userStoreApprover);
					IPrincipal principal = userRepo
							.findUserById(Session.SERVER_SESSION, userAndStore[0]);
					if(principal == null) {
						principal = userRepo
								.findGroupById(Session.SERVER_SESSION, userAndStore[0]);
					}
					
					if (principal == null) {
						throw new UCMException.UCMCsvImportException.AssignRoleFailed("Approver: \"" + approver
								+ "\" does not exist.");
					}
				}
			}
		} catch (UCMException ucme) {
			// Rethrowing keeps only the message, so callers receive a plain UCMException rather
			// than subtypes such as AssignRoleFailed.
			throw new UCMException(ucme.getMessage());
		} catch (Exception e) {
			// Any other exception is also turned into a UCMException carrying its message.
			throw new UCMException(e.getMessage());
		}
	}

	/**
	 * Validates the id and, when creating, the connector licence and the mandatory fields of a target resource.
	 *
	 * @param csvBean the csv bean
	 * @param isForCreate whether the target resource is to be created
	 */
	public void validateUcmCsvTargetResource(UcmCsvTargetResource csvBean, boolean isForCreate){
		// The id is required both for create and for update.
		String id =csvBean.getId();
		if(id==null || id.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportTargetResourceFailed("Id Is Empty.");
		}	
		// For updates, only the id is checked.
		if(!isForCreate){
			return;
		}
		// The licence result reads as 0 when creation is allowed, -1 when the licence forbids
		// connectors, and any other value is the connector maximum quoted in the message.
		int licenceCreateConnector = context.getUCMService().validateLicenceCreateConnector(session, null, csvBean.getTarget_type());
		// The licence check runs before the field checks, so a licence refusal is reported even
		// for a row that also lacks a name.
		if(licenceCreateConnector != 0){
			if(licenceCreateConnector == -1){
				throw new UCMException.UCMCsvImportException.ImportTargetResourceFailed
				("Skip import connector, Your current licence doesn't allowed you to create connector.");
			}else{
				throw new UCMException.UCMCsvImportException.ImportTargetResourceFailed
				("Skip import connector, You exceed maximum connector creation. Your current licence is only allowed you to have maximum " + licenceCreateConnector + " connector(s)");
			}
		}
		String name =csvBean.getName();
		if(name==null || name.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportTargetResourceFailed("Name Is Empty.");
		}	
		
		String host =csvBean.getHost();
		if(host==null || host.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportTargetResourceFailed("Host is Empty.");
		}	
		
		// The type is checked only after it was already passed to the licence check.
		String type =csvBean.getTarget_type();
		if(type==null || type.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportTargetResourceFailed("Target Type Is Empty.");
		}		
		
	}


	/**
	 * Without the flag, the target resource is validated as a new one.
	 */
	public void validateUcmCsvTargetResource(UcmCsvTargetResource csvBean){
		validateUcmCsvTargetResource(csvBean, true);

	}

	/**
	 * Validates the mandatory fields of a device.
	 *
	 * @param csvBean the csv bean
	 */
	public void validateUcmCsvDevice(UcmCsvDevice csvBean){
		
		// All four device fields are mandatory, and only the first empty one is reported.
		String id =csvBean.getId();
		if(id==null || id.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportDeviceFailed("Id Is Empty.");
		}
		
		String name =csvBean.getName();
		if(name==null || name.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportDeviceFailed("Name Is Empty.");
		}	
		
		String vendor =csvBean.getVendor();
		if(vendor==null || vendor.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportDeviceFailed("Vendor is Empty.");
		}	
		
		String type =csvBean.getType();
		if(type==null || type.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportDeviceFailed("Type Is Empty.");
		}	
				
	}
	
	
	/**
	 * Validates the mandatory fields, protocol and handlers of a shell script template.
	 * The protocol defaults to SSH and the "SSHUnixTargetResource" handler is mapped to the Unix handler.
	 *
	 * @param csvBean the csv bean
	 */
	public void validateUcmCsvShellScriptTemplate(UcmCsvShellScriptTemplate csvBean){
		
		String id =csvBean.getId();
		if(id==null || id.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportShellScriptTemplateFailed("Id Is Empty.");
		}	
		
		String name =csvBean.getName();
		if(name==null || name.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportShellScriptTemplateFailed("Name Is Empty.");
		}			
		
		String deviceId =csvBean.getDevice_id();
		if(deviceId==null || deviceId.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportShellScriptTemplateFailed("Device Id is Empty.");
		}
		
		// The SSH default applies only to the local variable used by the handler checks; the
		// bean's protocol is left unchanged.
		String protocol =csvBean.getProtocol();
		if(protocol==null || protocol.isEmpty()){
			protocol = ConnectionProtocol.SSH.name();
		}else{
			// Only the exact, case-sensitive SSH and TELNET enum names are accepted.
			if(!(protocol.equals(ConnectionProtocol.SSH.name()) || protocol.equals(ConnectionProtocol.TELNET.name()))){
				throw new UCMException.UCMCsvImportException.ImportShellScriptTemplateFailed("Invalid protocol: " + protocol);
			}
		}
		
		// A null handler array skips the handler checks; otherwise each entry must be one of the
		// handlers allowed for the protocol.
		String[] handlers = csvBean.getTrHandler();
		if(handlers!=null){
			for (int i=0;i<handlers.length;i++) {
				String handler = handlers[i];
				if(protocol.equals(ConnectionProtocol.SSH.name())){
					if(!(handler.equals("SSHUnixTargetResource") 
						|| handler.equals(IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass()) 
						|| handler.equals(IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass())
						|| handler.equals(IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass()))){
						throw new UCMException.UCMCsvImportException.ImportShellScriptTemplateFailed("Invalid handler: " + handler + " for protocol: " + protocol);
					}
					// The "SSHUnixTargetResource" alias is replaced in place, so
					// ["SSHUnixTargetResource"] becomes the Unix target resource's short handler
					// class.
					if(handler.equals("SSHUnixTargetResource")){
						handlers[i] = IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass();
					}
				}else if(protocol.equals(ConnectionProtocol.TELNET.name())){
					if(!(handler.equals(IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE.getShortHandlerClass())
						|| handler.equals(IUCMConstant.TargetResource.TELNET_CISCO_TARGET_RESOURCE.getShortHandlerClass())
						|| handler.equals(IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass()))){
						throw new UCMException.UCMCsvImportException.ImportShellScriptTemplateFailed("Invalid handler: " + handler + " for protocol: " + protocol);
					}
				}
			}
			// Writes the array back so the alias mapping above reaches the import.
			csvBean.setTrHandler(handlers);
		}
	}
	
	
	/**
	 * Validates the mandatory fields of a launcher and that it does not exist yet.
	 *
	 * @param csvBean the csv bean
	 */
	public void validateUcmCsvLauncher (UcmCsvLauncher csvBean){
		
		String id =csvBean.getId();
		if(id==null || id.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportUCMLauncherFailed("Id Is Empty.");
		}
		
		String name =csvBean.getName();
		if(name==null || name.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportUCMLauncherFailed("Name Is Empty.");
		}	
		
		// The CSV type column is treated as the launcher's handler class.
		String handlerClass =csvBean.getType();
		if(handlerClass==null || handlerClass.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportUCMLauncherFailed("Type is Empty.");
		}	
		// An empty parameter map is passed to the lookups here and in the resource check.
		Map<String, String> params = new HashMap<String, String>();
		// Import only creates launchers, so an existing id is rejected.
		IBaseObject launcher=context.getQueryService().findObjectByIdClass(session, id, EnumConstant.ObjectClass.UCMLauncher, params);
		if(launcher != null){
			throw new UCMException.UCMCsvImportException.ImportUCMLauncherFailed("Launcher: \"" + id
					+ "\" already exists.");
		}
	}
	
	
	/**
	 * Validates the mandatory fields of a resource, that its connector and launchers exist
	 * and that the resource does not exist yet.
	 *
	 * @param csvBean the csv bean
	 */
	public void validateUcmCsvResource(UcmCsvResource csvBean){
		
		String id =csvBean.getId();
		if(id==null || id.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportUCMResourceFailed("Id Is Empty.");
		}	
		
		String name =csvBean.getName();
		if(name==null || name.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportUCMResourceFailed("Name Is Empty.");
		}		
		
		String connectorId =csvBean.getConnectorId();
		if(connectorId==null || connectorId.isEmpty()){
			throw new UCMException.UCMCsvImportException.ImportUCMResourceFailed("Connector Id is Empty.");
		}	
		Map<String, String> params = new HashMap<String, String>();
		// The connector id must resolve to an existing password target resource.
		IBaseObject connector=context.getQueryService().findObjectByIdClass(session, connectorId, EnumConstant.ObjectClass.PasswordTargetResource, params);
		if(connector==null){
			throw new UCMException.UCMCsvImportException.ImportUCMResourceFailed("Connector '" + connectorId + "' doesn't exist.");
		}	
			
		String[] launcherId =csvBean.getLauncherId();
		if(launcherId==null || launcherId.length<1){
			throw new UCMException.UCMCsvImportException.ImportUCMResourceFailed("Launcher Id is Empty.");
		}
		// One existing launcher is enough: with ["L1", "L2"] where only L2 exists the row passes,
		// and null ids are skipped.
		boolean launcherExists = false;
		for (String lid : launcherId) {
			if (lid != null && context.getQueryService().findObjectByIdClass(context.getServerSession(), lid,
					EnumConstant.ObjectClass.UCMLauncher, params) != null) {
				launcherExists = true;
				break;
			}
		}
		if(!launcherExists){
			// The message lists every given launcher id, since none of them resolved.
			throw new UCMException.UCMCsvImportException.ImportUCMResourceFailed("Launcher '" + Arrays.asList(launcherId) + "' doesn't exist.");
		}
		
		// The address array must hold at least one entry; its entries are not checked.
		String[] address =csvBean.getAddress();
		if(address==null || address.length<1){
			throw new UCMException.UCMCsvImportException.ImportUCMResourceFailed("Address is Empty.");
		}	
		
		// The duplicate-resource check runs last, so it is reported only after all other fields
		// pass.
		IBaseObject resource=context.getQueryService().findObjectByIdClass(session, id, EnumConstant.ObjectClass.UCMResource, params);
		if(resource != null){
			throw new UCMException.UCMCsvImportException.ImportUCMResourceFailed("Resource: \"" + id
					+ "\" already exists.");
		}		

	}
	
	
}
