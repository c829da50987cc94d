/*
 * Loads UCM import data from CSV files and turns the rows into stored server objects: devices,
 * shell script templates, password target resources, launchers and resources, plus credential
 * privileges and tags. Each getFilenameCsv...BeanMap method resolves a directory through
 * csvImport, lists its CSV files, converts each row with UCMCsvFactory and keys the row beans by
 * file name. The create and update methods take one such bean and write it through the services of
 * the given IServerContext. Each create call skips an existing non-deleted object, and after a
 * save it records a creation time in the domain attribute "_InitDataHistory" through the nested
 * History class. moveProcessedFileAndCreateSummary hands a finished file to csvImport, naming a
 * "processed" folder under that file's object directory.
 */
package com.galtenex.am.server.csv;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.Domain;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.privpwd.Device;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.IUCMService;
import com.galtenex.am.core.privpwd.JdbcTargetResource;
import com.galtenex.am.core.privpwd.NetworkDeviceTargetResource;
import com.galtenex.am.core.privpwd.PasswordTargetResource;
import com.galtenex.am.core.privpwd.ShellScriptTemplate;
import com.galtenex.am.core.privpwd.UCMCredentialPrivilege;
import com.galtenex.am.core.privpwd.UCMLauncher;
import com.galtenex.am.core.privpwd.UCMResource;
import com.galtenex.am.core.privpwd.WindowsTargetResource;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.exception.UCMException.UCMCsvImportException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.csv.dto.UCMCsvCredential;
import com.galtenex.am.server.csv.dto.UcmCsvDevice;
import com.galtenex.am.server.csv.dto.UcmCsvLauncher;
import com.galtenex.am.server.csv.dto.UcmCsvResource;
import com.galtenex.am.server.csv.dto.UcmCsvShellScriptTemplate;
import com.galtenex.am.server.csv.dto.UcmCsvTargetResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Use for importing csv data to database and archive it
 * 
 */
public class UCMCsvService {
	/**
	 * Log output from this service is tagged with the simple name of UCMCsvImport, so its lines
	 * appear under that logger name.
	 */
	private Logger logger = Logger.getLogger(UCMCsvImport.class.getSimpleName());
	/**
	 * Shared helper for every file-level step in this class: resolving a directory from an object
	 * id, listing CSV files, reading their rows, and moving a finished file with its summary.
	 */
	private UCMCsvImport csvImport = new UCMCsvImport();
	/**
	 * Repository used by the target resource methods to look up devices, shell script templates
	 * and password update connectors by id.
	 */
	private GenericRepository genericRepository = GenericRepository.getInstance();

	/**
	 * To list all UCM privilege for initialize data
	 * 
	 * @param session : Instance of ISession
	 * @param ucmCsv : Instance of UCMCsvCredential
	 * @param cred : Instance of IUCMCredential
	 * @return Collection of UCMCredentialPrivilege
	 */
	public Collection<UCMCredentialPrivilege> listUCMPrivilegeFromCsv(ISession session, UCMCsvCredential ucmCsv, IUCMCredential cred) {
		// Stays empty when ucmCsv is null. Entries that resolve to no user or group are also left
		// out, so the result can be shorter than the requester and approver lists.
		Collection<UCMCredentialPrivilege> privileges = new ArrayList<>();
		UserRepository userRepo = null;
		if (ucmCsv != null) {
			logger.info("Getting all requester and approver info of credential " + ucmCsv.getCredentialId() + " from csv object");

			// for requesters
			String[] requesters = ucmCsv.getCredentialRequesters()!=null?ucmCsv.getCredentialRequesters():new String[0];
			logger.info("Found " + requesters.length + " requesters ready to assign to credential " + ucmCsv.getCredentialId());
			for (String requester : requesters) {
				if (requester != null && requester.length() > 0) {
					// An entry is "principalId@storeId". "alice@ldap1" splits into ["alice",
					// "ldap1"] and is searched in store ldap1. "alice" without '@' gives one
					// element and stays with SYSTEM_STORE. For "a@b@c" only "b" is used as the
					// store and "c" is ignored.
					String[] userAndStore = requester.split("@");
					IUserStore userStoreRequester = IUserStore.SYSTEM_STORE;
					if (userAndStore.length > 1) {
						String requesterStoreId = userAndStore[1];
						try {
							// If the store id is unknown (null result) or the lookup throws, the
							// code only logs the problem and keeps SYSTEM_STORE. The principal is
							// then searched in the default store instead of failing the
							// credential.
							IUserStore store = RealmRepository.getInstance().getCompleteUserStore(requesterStoreId);
							if (store != null) {
								userStoreRequester = store;
							} else {
								logger.error("User store info with id=" + requesterStoreId + " was not found in server, try to find user "
										+ userAndStore[0] + " from default store instead..");
							}
						} catch (Exception e) {
							logger.error("Exception while get user store info with id=" + requesterStoreId + ", try to find user "
									+ userAndStore[0] + " from default store instead..");
						}
					}
					// A repository is built for each entry because each entry can name a different
					// store.
					userRepo = new UserRepository(userStoreRequester);
					// The id is tried as a user first and then as a group. A user wins when both
					// exist with the same id, and an id matching neither is dropped without an
					// error.
					IPrincipal principal = userRepo.findUserById(session, userAndStore[0]);
					if (principal == null) {
						principal = userRepo.findGroupById(session, userAndStore[0]);
					}
					if (principal != null) {
						// Requesters get level -1 and approvers a real approval level. Both get
						// the wall-clock time at the moment this list is built.
						UCMCredentialPrivilege privilege = new UCMCredentialPrivilege(cred, principal, IUCMConstant.Role.Requester, -1,
								System.currentTimeMillis());
						privileges.add(privilege);
					}
				}
			}
			// for approvers
			String[] approvers = ucmCsv.getCredentialApprovers()!=null?ucmCsv.getCredentialApprovers():new String[0];
			logger.info("Found " + approvers.length + " approvers ready to assign to credential " + ucmCsv.getCredentialId());
			// A single level shared by all approvers. Every approver of the credential gets level
			// 1, whatever its position in the CSV list.
			int appLvl = 1;
			logger.debug("Set approval level to default value(" + appLvl + ") for all approver");
			for (String approver : approvers) {
				if (approver != null && approver.length() > 0) {
					String[] userAndStore = approver.split("@");
					IUserStore userStoreApprover = IUserStore.SYSTEM_STORE;
					if (userAndStore.length > 1) {
						String approverStoreId = userAndStore[1];
						try {
							IUserStore store = RealmRepository.getInstance().getCompleteUserStore(userAndStore[1]);
							if (store != null) {
								userStoreApprover = store;
							} else {
								logger.error("User store info with id=" + approverStoreId + " was not found in server, try to find user "
										+ userAndStore[0] + " from default store instead..");
							}
						} catch (Exception e) {
							logger.error("Exception while get user store info with id=" + approverStoreId + ", try to find user "
									+ userAndStore[0] + " from default store instead..");
						}
					}
					userRepo = new UserRepository(userStoreApprover);
					// Same resolution as for requesters: the user is tried first, then a group
					// with the same id, and unmatched entries are skipped.
					IPrincipal principal = userRepo.findUserById(session, userAndStore[0]);
					if (principal == null) {
						principal = userRepo.findGroupById(session, userAndStore[0]);
					}
					if (principal != null) {
						// Every approver privilege carries level 1 and the current time.
						UCMCredentialPrivilege privilege = new UCMCredentialPrivilege(cred, principal, IUCMConstant.Role.Approver, appLvl,
								System.currentTimeMillis());
						privileges.add(privilege);
					}
				}
			}
		}
		return privileges;
	}

	/**
	 * Builds one tag descriptor per CSV tag entry, each bound to the given credential uuid.
	 * Returns an empty collection when ucmCsv is null or has no tags.
	 */
	public Collection<UCMCredentialTagDescriptor> listCredentialDescriptorFromCsv(ISession session, UCMCsvCredential ucmCsv, String uuid) {
		MethodLogger ml = MethodLogger.enter(logger, "listCredentialDescriptorFromCsv", uuid);
		Collection<UCMCredentialTagDescriptor> listTag = new ArrayList<>();
		if (ucmCsv != null) {
			String[] numOfTag = ucmCsv.getCredentialTag() != null ? ucmCsv.getCredentialTag() : new String[0];
			// each tag is "name-value"; the value is everything after the first '-'
			for (String tag : numOfTag) {
				// The split result is used only to tell whether a value part exists. String.split
				// drops trailing empty strings, so "env-" yields ["env"] and goes to the no-value
				// branch, where the whole string "env-" becomes the tag name with value "".
				String[] tags = tag.split("-");
				UCMCredentialTagDescriptor tagDescriptor = null;
				if (tags.length > 1) {
					// The value is taken from the original string, not from the split parts, so
					// later dashes are kept. "env-prod-eu" gives name "env" and value "prod-eu",
					// and "-x" gives name "" and value "x".
					int beginTagValue = tag.indexOf("-") + 1;
					tagDescriptor = new UCMCredentialTagDescriptor(uuid, tags[0], tag.substring(beginTagValue));
				} else {
					// No usable '-' was found, so the entire entry becomes the tag name with an
					// empty value.
					tagDescriptor = new UCMCredentialTagDescriptor(uuid, tag, "");
				}
				listTag.add(tagDescriptor);
			}
			logger.info("Found " + listTag.size() + " tag description ready to assign to credential " + ucmCsv.getCredentialId());
		}
		ml.exit();
		return listTag;
	}

	/**
	 * Returns a map from CSV file name to the device beans parsed from that file. A row that fails
	 * conversion is logged and left out while the other rows are kept. A failure in resolving,
	 * listing or reading the files aborts the whole call with UCMCsvImportException, and no
	 * partial map is returned.
	 */
	public Map<String, List<UcmCsvDevice>> getFilenameCsvDeviceBeanMap() {
		Map<String, List<UcmCsvDevice>> result = new HashMap<>();
		try {
			// The directory is resolved from the enum constant's name, while the folder argument
			// on the next line is the literal "Device".
			String csvPath = csvImport.getDirPathForObjectId(IUCMCsvImport.SourceToImport.Device.name());
			Collection<File> csvFiles = csvImport.findAllCsvFilesInFolder("Device", "csv", new File(csvPath));
			for (File file : csvFiles) {
				// Listed entries that are null or no longer exist on disk are skipped and get no
				// map entry.
				if (file != null && file.exists()) {
					List<UcmCsvDevice> listCsvTR = new ArrayList<>();
					List<String[]> csvInfo = csvImport.getStringValuesFromCsvFile(file);
					// A file that reads as null still gets a map entry, holding an empty list.
					if (csvInfo != null) {
						for (String[] info : csvInfo) {
							try {
								UcmCsvDevice csvTR = UCMCsvFactory.prepareUcmCsvDevice(info);
								listCsvTR.add(csvTR);
							} catch (Exception e) {
								logger.error("Failed to convert and add csv line into bean object, filename=" + file.getName(), e);
							}
						}
					}
					// Entries are keyed by bare file name, so two listed files with the same name
					// would share one key and the later one would replace the earlier.
					result.put(file.getName(), listCsvTR);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to read device info from csv files", e);
			throw new UCMCsvImportException("Failed to read device info from csv files", e);
		}
		return result;
	}

	/**
	 * Same flow as the device map, but rows are converted with prepareUcmCsvShellScriptTemplate
	 * and the directory comes from the ShellScriptTemplate source. Bad rows are logged and
	 * skipped, and a file-level failure aborts the whole call.
	 */
	public Map<String, List<UcmCsvShellScriptTemplate>> getFilenameCsvShellScriptTemplateBeanMap() {
		Map<String, List<UcmCsvShellScriptTemplate>> result = new HashMap<>();
		try {
			String csvPath = csvImport.getDirPathForObjectId(IUCMCsvImport.SourceToImport.ShellScriptTemplate.name());
			Collection<File> csvFiles = csvImport.findAllCsvFilesInFolder("ShellScriptTemplate", "csv", new File(csvPath));
			for (File file : csvFiles) {
				if (file != null && file.exists()) {
					List<UcmCsvShellScriptTemplate> listCsvTR = new ArrayList<>();
					List<String[]> csvInfo = csvImport.getStringValuesFromCsvFile(file);
					if (csvInfo != null) {
						for (String[] info : csvInfo) {
							try {
								// A conversion failure affects only this row. The file still
								// appears in the result with the rows that did convert.
								UcmCsvShellScriptTemplate csvTR = UCMCsvFactory.prepareUcmCsvShellScriptTemplate(info);
								listCsvTR.add(csvTR);
							} catch (Exception e) {
								logger.error("Failed to convert and add csv line into bean object, filename=" + file.getName(), e);
							}
						}
					}
					result.put(file.getName(), listCsvTR);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to read shell script template info from csv files", e);
			throw new UCMCsvImportException("Failed to read shell script template info from csv files", e);
		}
		return result;
	}

	/**
	 * Collects target resource row beans per CSV file name. Rows that fail UCMCsvFactory
	 * conversion are logged and dropped, and any file-level error ends the call with
	 * UCMCsvImportException.
	 */
	public Map<String, List<UcmCsvTargetResource>> getFilenameCsvTargetResourceBeanMap() {
		Map<String, List<UcmCsvTargetResource>> result = new HashMap<>();
		try {
			String csvTargetResourcePath = csvImport.getDirPathForObjectId(IUCMCsvImport.SourceToImport.TargetResource.name());
			// The folder argument is the literal "TargetResource". The credential, launcher and
			// resource variants below take it from SourceToImport.getDirectory() instead.
			Collection<File> csvFiles = csvImport.findAllCsvFilesInFolder("TargetResource", "csv", new File(csvTargetResourcePath));
			for (File file : csvFiles) {
				if (file != null && file.exists()) {
					List<UcmCsvTargetResource> listCsvTR = new ArrayList<>();
					List<String[]> csvInfo = csvImport.getStringValuesFromCsvFile(file);
					if (csvInfo != null) {
						for (String[] info : csvInfo) {
							try {
								UcmCsvTargetResource csvTR = UCMCsvFactory.prepareUcmCsvTargetResource(info);
								listCsvTR.add(csvTR);
							} catch (Exception e) {
								logger.error("Failed to convert and add csv line into bean object, filename=" + file.getName(), e);
							}
						}
					}
					result.put(file.getName(), listCsvTR);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to read target resource info from csv files", e);
			throw new UCMCsvImportException("Failed to read target resource info from csv files", e);
		}
		return result;
	}

	/**
	 * Collects credential row beans per CSV file name, for use with listUCMPrivilegeFromCsv and
	 * listCredentialDescriptorFromCsv. Row failures are logged and skipped, and file-level
	 * failures abort the call.
	 */
	public Map<String, List<UCMCsvCredential>> getFilenameCsvCredentialBeanMap() {
		Map<String, List<UCMCsvCredential>> result = new HashMap<>();
		try {
			String csvCredentialPath = csvImport.getDirPathForObjectId(IUCMCsvImport.SourceToImport.Credential.name());
			// The folder name comes from the enum's getDirectory(), while the path on the previous
			// line comes from the enum's name(). The two values need not be equal.
			Collection<File> csvFiles = csvImport.findAllCsvFilesInFolder(IUCMCsvImport.SourceToImport.Credential.getDirectory(), "csv",
					new File(csvCredentialPath));
			for (File file : csvFiles) {
				if (file != null && file.exists()) {
					List<UCMCsvCredential> listCsvTR = new ArrayList<>();
					List<String[]> csvInfo = csvImport.getStringValuesFromCsvFile(file);
					if (csvInfo != null) {
						for (String[] info : csvInfo) {
							try {
								UCMCsvCredential csvTR = UCMCsvFactory.prepareUCMCsvCredential(info);
								listCsvTR.add(csvTR);
							} catch (Exception e) {
								logger.error("Failed to convert and add csv line into bean object, filename=" + file.getName(), e);
							}
						}
					}
					result.put(file.getName(), listCsvTR);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to read credential info from csv files", e);
			throw new UCMCsvImportException("Failed to read credential info from csv files", e);
		}
		return result;
	}

	/**
	 * Collects launcher row beans per CSV file name, with the same row-skip and file-abort rules
	 * as the other map builders.
	 */
	public Map<String, List<UcmCsvLauncher>> getFilenameCsvLauncherBeanMap() {
		Map<String, List<UcmCsvLauncher>> result = new HashMap<>();
		try {
			String csvLauncherPath = csvImport.getDirPathForObjectId(IUCMCsvImport.SourceToImport.Launcher.name());
			Collection<File> csvFiles = csvImport.findAllCsvFilesInFolder(IUCMCsvImport.SourceToImport.Launcher.getDirectory(), "csv",
					new File(csvLauncherPath));
			for (File file : csvFiles) {
				if (file != null && file.exists()) {
					List<UcmCsvLauncher> listCsvTR = new ArrayList<>();
					List<String[]> csvInfo = csvImport.getStringValuesFromCsvFile(file);
					if (csvInfo != null) {
						for (String[] info : csvInfo) {
							try {
								UcmCsvLauncher csvTR = UCMCsvFactory.prepareUcmCsvLauncher(info);
								listCsvTR.add(csvTR);
							} catch (Exception e) {
								logger.error("Failed to convert and add csv line into bean object, filename=" + file.getName(), e);
							}
						}
					}
					result.put(file.getName(), listCsvTR);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to read launcher info from csv files", e);
			throw new UCMCsvImportException("Failed to read launcher info from csv files", e);
		}
		return result;
	}


	/**
	 * Collects UCM resource row beans per CSV file name. The local path variable and the error
	 * texts reuse launcher wording, but the directory and folder both come from the Resource
	 * source.
	 */
	public Map<String, List<UcmCsvResource>> getFilenameCsvResourceBeanMap() {
		Map<String, List<UcmCsvResource>> result = new HashMap<>();
		try {
			String csvLauncherPath = csvImport.getDirPathForObjectId(IUCMCsvImport.SourceToImport.Resource.name());
			Collection<File> csvFiles = csvImport.findAllCsvFilesInFolder(IUCMCsvImport.SourceToImport.Resource.getDirectory(), "csv",
					new File(csvLauncherPath));
			for (File file : csvFiles) {
				if (file != null && file.exists()) {
					List<UcmCsvResource> listCsvResource = new ArrayList<>();
					List<String[]> csvInfo = csvImport.getStringValuesFromCsvFile(file);
					if (csvInfo != null) {
						for (String[] info : csvInfo) {
							try {
								UcmCsvResource csvResource = UCMCsvFactory.prepareUcmCsvResource(info);
								listCsvResource.add(csvResource);
							} catch (Exception e) {
								logger.error("Failed to convert and add csv line into bean object, filename=" + file.getName(), e);
							}
						}
					}
					result.put(file.getName(), listCsvResource);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to read launcher info from csv files", e);
			throw new UCMCsvImportException("Failed to read launcher info from csv files", e);
		}
		return result;
	}

	/**
	 * The source path is the object directory, the separator and fileName. The target is a
	 * "processed" folder in that same directory, so with directory D and file "a.csv" the file
	 * goes from D+sep+"a.csv" to D+sep+"processed". objectId has to be one that
	 * getDirPathForObjectId resolves, and it is also passed on for the summary.
	 */
	public void moveProcessedFileAndCreateSummary(String fileName, String objectId, JSONObject summaryDetails) {
		String dirPath = csvImport.getDirPathForObjectId(objectId);
		StringBuilder filePath = new StringBuilder(dirPath);
		filePath.append(IUCMCsvImport.fileSeparator).append(fileName);
		StringBuilder targetDir = new StringBuilder(dirPath);
		targetDir.append(IUCMCsvImport.fileSeparator).append("processed");
		csvImport.moveProcessedFileAndCreateSummary(filePath.toString(), targetDir.toString(), objectId, summaryDetails);
	}

	/**
	 * Creates a device from one CSV row, unless a non-deleted device with that id already exists,
	 * in which case it only logs. A missing or soft-deleted device leads to a new object with the
	 * same id. Every failure, including one in the configuration list updates, is rethrown as
	 * UCMCsvImportException with the cause attached.
	 */
	public void createDevice(IServerContext context, UcmCsvDevice csvDevice) throws UCMCsvImportException {
		History hist = History.getInstance();
		IQueryService query = context.getQueryService();
		ISession session = context.getServerSession();
		IUpdateService update = context.getUpdateService();
		try {
			String id = csvDevice.getId();
			Device device = (Device) query.findObjectByIdClass(session, id, ObjectClass.Device, null);
			if (device != null && !device.isDeletedObject()) {
				logger.info("Device with id=" + device.getId() + " already exist");
			} else {
				logger.debug("Creating device: " + id);
				Map<String, String> params = new HashMap<>();
				// The new object comes from the update service with no parameters. Its id and
				// fields are filled in before the first save.
				device = (Device)update.create(session, ObjectClass.Device, params);
				device.setId(id);
				device.setName(csvDevice.getName());
				device.setDescription(csvDevice.getDescription());
				// Vendor, type and model are stored as plain attributes. The vendor and type are
				// then also added to the selectable lists in UCMConfiguration.
				device.setAttribute("DeviceVendor", csvDevice.getVendor());
				device.setAttribute("DeviceType", csvDevice.getType());
				device.setAttribute("DeviceModel", csvDevice.getModel());
				update.save(session, device, null);
				// The creation time is recorded only after the save succeeds. hist.save then
				// writes the whole history JSON back to the domain.
				hist.setCreationTime(ObjectClass.Device, id, new Date());
				hist.save();
				
				// These run only for newly created devices and after the device is saved. If
				// either throws, the device and its history entry remain stored even though this
				// method reports failure.
				updateDeviceVendorList(context, csvDevice.getVendor());
				updateDeviceTypeList(context, csvDevice.getType());
			}
		} catch (Exception e) {
			logger.error("Failed to create device", e);
			throw new UCMCsvImportException("Failed to create device", e);

		}
	}

	/**
	 * Adds deviceVendor to the multi-value "DeviceVendor" attribute of the "UCMConfiguration"
	 * configuration when no equal entry exists. The match uses String.equals, so it is
	 * case-sensitive: ["Acme"] plus "acme" becomes ["Acme", "acme"], while a repeated "Acme"
	 * changes nothing.
	 */
	private void updateDeviceVendorList(IServerContext context, String deviceVendor) {
		IUpdateService update = context.getUpdateService();
		GenericRepository gr = new GenericRepository();
		ISession session = context.getServerSession();
		Map<String, String> params = new HashMap<>();
		// The same params map, with paramSkipChecking set, is passed to both the configuration
		// lookup and the edit call.
		params.put("paramSkipChecking", "true");
		IConfiguration configuration = ServerRepository.getInstance().findConfigurationById(context.getServerSession(), "UCMConfiguration", true, params);
		String[] vendors = configuration.getAttributeStringMultiValues("DeviceVendor");
		boolean exist = false;
		for (String vendor : vendors) {
			if(vendor.equals(deviceVendor)) {
				exist = true;
				break;
			}
		}
		if(!exist) {
			// Copies the old values in order and puts the new vendor in the extra last slot. For
			// example, ["A", "B"] with "C" becomes ["A", "B", "C"].
			String[] newVendors = new String[vendors.length + 1];
			for(int nI = 0; nI < vendors.length; nI++) {
				newVendors[nI] = vendors[nI];
			}
			newVendors[newVendors.length - 1] = deviceVendor;
			// Changes are made on the editable copy: its transfer object gets the new array, the
			// copy merges it back, and a fresh GenericRepository saves it. Nothing is written when
			// the vendor already exists.
			IEditableConfiguration eConf = (IEditableConfiguration)update.edit(session, configuration, params);
			BaseObjectTO to = eConf.toBaseObjectTO();
			to.setAttributeValue("DeviceVendor", newVendors);
			eConf.merge(to);
			gr.save(session,eConf);
		}
	}

	/**
	 * Same approach as the vendor list, for the "DeviceType" attribute: a case-sensitive equals
	 * check, then an append at the end and a save only when the type is new.
	 */
	private void updateDeviceTypeList(IServerContext context, String deviceType) {
		IUpdateService update = context.getUpdateService();
		GenericRepository gr = new GenericRepository();
		ISession session = context.getServerSession();
		Map<String, String> params = new HashMap<>();
		params.put("paramSkipChecking", "true");
		IConfiguration configuration = ServerRepository.getInstance().findConfigurationById(context.getServerSession(), "UCMConfiguration", true, params);
		String[] types = configuration.getAttributeStringMultiValues("DeviceType");
		boolean exist = false;
		for (String type : types) {
			if(type.equals(deviceType)) {
				exist = true;
				break;
			}
		}
		if(!exist) {
			// The new array is one longer than the old one, and the incoming type fills the last
			// index.
			String[] newTypes = new String[types.length + 1];
			for(int nI = 0; nI < types.length; nI++) {
				newTypes[nI] = types[nI];
			}
			newTypes[newTypes.length - 1] = deviceType;
			IEditableConfiguration eConf = (IEditableConfiguration)update.edit(session, configuration, params);
			BaseObjectTO to = eConf.toBaseObjectTO();
			to.setAttributeValue("DeviceType", newTypes);
			eConf.merge(to);
			gr.save(session,eConf);
		}
	}

	/**
	 * Creates a shell script template from one CSV row, unless a non-deleted template with that id
	 * exists. The row's device id must resolve to an existing device, otherwise creation fails. A
	 * DeviceNotFound thrown inside is caught below and rethrown as a plain UCMCsvImportException
	 * whose cause is the original exception.
	 */
	public void createShellScriptTemplate(IServerContext context, UcmCsvShellScriptTemplate csvShellScriptTemplate) throws UCMCsvImportException {
		History hist = History.getInstance();
		IQueryService query = context.getQueryService();
		ISession session = context.getServerSession();
		IUpdateService update = context.getUpdateService();
		try {
			String id = csvShellScriptTemplate.getId();
			ShellScriptTemplate shellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, id,
					ObjectClass.ShellScriptTemplate, null);
			if (shellScriptTemplate != null && !shellScriptTemplate.isDeletedObject()) {
				logger.info("ShellScriptTemplate with id=" + shellScriptTemplate.getId() + " already exist");
			} else {
				logger.debug("Creating shellscripttemplate: " + id);
				Map<String, String> params = new HashMap<>();
				shellScriptTemplate = (ShellScriptTemplate) update.create(session, ObjectClass.ShellScriptTemplate, params);
				shellScriptTemplate.setId(id);
				shellScriptTemplate.setName(csvShellScriptTemplate.getName());
				shellScriptTemplate.setDescription(csvShellScriptTemplate.getDescription());
				shellScriptTemplate.setAttribute("connection.protocol", csvShellScriptTemplate.getProtocol());
				// The device is looked up through the query service without a deleted-object
				// check. Any non-null result is attached.
				Device device = (Device)query.findObjectByIdClass(session, csvShellScriptTemplate.getDevice_id(), ObjectClass.Device, null);
				if(device==null) {
					throw new UCMCsvImportException.DeviceNotFound("Device id: " + csvShellScriptTemplate.getDevice_id() + " not found");
				}
				shellScriptTemplate.setAttribute("device", device);
				int timeout = csvShellScriptTemplate.getTimeout();
				// Only a positive timeout is stored. Zero or a negative value leaves the attribute
				// unset on the new object.
				if(timeout>0) {
					shellScriptTemplate.setAttribute("timeout", timeout);
				}
				String[] trHandler = csvShellScriptTemplate.getTrHandler();
				// Each optional setting below is stored only when the CSV supplied a non-empty
				// value, so blank columns leave the attribute unset rather than empty.
				if(trHandler!=null && trHandler.length>0) {
					shellScriptTemplate.setAttribute("target.resource.handler", trHandler);
				}
				String promptLoginUsername = csvShellScriptTemplate.getPromptLoginUsername();
				if(promptLoginUsername!=null && !promptLoginUsername.isEmpty()) {
					shellScriptTemplate.setAttribute("prompt.loginUsername", promptLoginUsername);
				}
				String promptLoginPassword = csvShellScriptTemplate.getPromptLoginPassword();
				if(promptLoginPassword!=null && !promptLoginPassword.isEmpty()) {
					shellScriptTemplate.setAttribute("prompt.loginPassword", promptLoginPassword);
				}
				String shellPrompt = csvShellScriptTemplate.getShellPrompt();
				if(shellPrompt!=null && !shellPrompt.isEmpty()) {
					shellScriptTemplate.setAttribute("prompt.shellPrompt", shellPrompt);
				}
				String commandSwitchUser = csvShellScriptTemplate.getCommandSwitchUser();
				if(commandSwitchUser!=null && !commandSwitchUser.isEmpty()) {
					shellScriptTemplate.setAttribute("command.su.login", commandSwitchUser);
				}
				String promptSuperuserPassword = csvShellScriptTemplate.getPromptSuperuserPassword();
				if(promptSuperuserPassword!=null && !promptSuperuserPassword.isEmpty()) {
					shellScriptTemplate.setAttribute("prompt.enterSuPassword", promptSuperuserPassword);
				}
				String shellPromptSuperuser = csvShellScriptTemplate.getShellPromptSuperuser();
				if(shellPromptSuperuser!=null && !shellPromptSuperuser.isEmpty()) {
					shellScriptTemplate.setAttribute("prompt.suShellPrompt", shellPromptSuperuser);
				}
				// The change and reset scripts are stored unconditionally, even when the CSV value
				// is empty or null.
				shellScriptTemplate.setAttribute("script.change.password", csvShellScriptTemplate.getScriptChangePassword());
				shellScriptTemplate.setAttribute("script.reset.password", csvShellScriptTemplate.getScriptResetPassword());
				update.save(session, shellScriptTemplate, null);
				// The history entry is keyed by the object class and the CSV id, and is written
				// only after the template save returns.
				hist.setCreationTime(ObjectClass.ShellScriptTemplate, id, new Date());
				hist.save();
			}
		} catch (Exception e) {
			logger.error("Failed to create shell script template", e);
			throw new UCMCsvImportException("Failed to create shell script template", e);

		}
	}

	/**
	 * Creates a password target resource from one CSV row, unless a non-deleted one with that id
	 * exists. The CSV target type selects the handler class, and that class decides which
	 * attribute names receive the host, subtype and port. Network device handlers require a device
	 * and a shell script template, while FTP and HTTP handlers may reference a password update
	 * connector. All failures become UCMCsvImportException.
	 */
	public void createTargetResource(IServerContext context, UcmCsvTargetResource csvTR) throws UCMCsvImportException {
		History hist = History.getInstance();
		IQueryService query = context.getQueryService();
		ISession session = context.getServerSession();
		IUpdateService update = context.getUpdateService();
		ISegmentService segmentService = context.getSegmentService();
		IUCMService ucmService = context.getUCMService();
		try {
			PasswordTargetResource targetResource = (PasswordTargetResource) query.findObjectByIdClass(session, csvTR.getId(),
					ObjectClass.PasswordTargetResource, null);
			if (targetResource != null && !targetResource.isDeletedObject()) {
				logger.info("Skip creation, target resource '" + csvTR.getId() + "' already exist");
			} else {
				logger.debug("Creating targetresource: " + csvTR.getId());
				Map<String, String> params = new HashMap<>();
				// The raw CSV target type is handed to create as "_HandlerClass". The same params
				// map is later reused for the segment lookup and for addNewTargetResource.
				params.put("_HandlerClass", csvTR.getTarget_type());
				targetResource = (PasswordTargetResource) update.create(session, ObjectClass.PasswordTargetResource, params);
				// "SSHUnixTargetResource" is mapped to the UNIX handler's short class name. Any
				// other value is taken as a class simple name in com.galtenex.am.core.privpwd. An
				// unknown name makes Class.forName throw, which fails the whole row.
				String type = csvTR.getTarget_type().equals("SSHUnixTargetResource") ? IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE
						.getShortHandlerClass() : csvTR.getTarget_type();
				StringBuilder targetResourceType = new StringBuilder("com.galtenex.am.core.privpwd.");
				targetResourceType.append(type);
				Class<? extends IModuleHandler> handlerClass = (Class<? extends IModuleHandler>) Class.forName(targetResourceType
						.toString());
				// Id, name and the resolved handler class are set together before any
				// handler-specific attribute.
				targetResource.setMandatoryFields(csvTR.getId(), csvTR.getName(), handlerClass);
				targetResource.setDescription(csvTR.getDescription());
				// The host column goes to "serverName" for Windows, "JdbcUrl" for JDBC, and "host"
				// for every other handler.
				if (handlerClass == WindowsTargetResource.class) {
					targetResource.setAttribute("serverName", csvTR.getHost());
				} else if (handlerClass == JdbcTargetResource.class) {
					targetResource.setAttribute("JdbcUrl", csvTR.getHost());
				} else {
					targetResource.setAttribute("host", csvTR.getHost());
				}
				// For JDBC the subtype is stored as "JdbcType". Every other handler gets it as
				// "type".
				if (handlerClass == JdbcTargetResource.class) {
					targetResource.setAttribute("JdbcType", csvTR.getTarget_subtype());
				} else {
					targetResource.setAttribute("type", csvTR.getTarget_subtype());
				}
				if (handlerClass != JdbcTargetResource.class) {
					// The port is written for every non-JDBC handler even when it is 0. The update
					// method below, by contrast, writes it only when it is positive.
					targetResource.setAttribute("port", new Integer(csvTR.getPort()), AttributeTO.DataType.INTEGER);
				}
				// A network device target needs both a device and a shell script template. A blank
				// or unknown id for either throws and stops the creation before anything is
				// persisted.
				if (handlerClass == NetworkDeviceTargetResource.class) {
					String deviceId = csvTR.getDevice_id();
					if (deviceId == null || deviceId.isEmpty()) {
						throw new UCMCsvImportException.DeviceNotFound("Device id is null or empty");
					}
					IBaseObject device = genericRepository.findObjectByIdClass(session, null, deviceId, ObjectClass.Device, false, null);
					if (device == null) {
						throw new UCMCsvImportException.DeviceNotFound("Device id '" + deviceId + "' is not found");
					} else {
						targetResource.setAttribute("device", device);
					}
					String shellScriptTemplateId = csvTR.getShellscript_template_id();
					if (shellScriptTemplateId == null || shellScriptTemplateId.isEmpty()) {
						throw new UCMCsvImportException.ShellScriptTemplateNotFound("ShellScript Template id is null or empty");
					}
					IBaseObject shellScriptTemplate = genericRepository.findObjectByIdClass(session, null, shellScriptTemplateId,
							ObjectClass.ShellScriptTemplate, false, null);
					if (shellScriptTemplate == null) {
						throw new UCMCsvImportException.ShellScriptTemplateNotFound("ShellScript Template id '" + shellScriptTemplateId + "' is not found");
					} else {
						targetResource.setAttribute("shell.script.template", shellScriptTemplate);
					}
				}
				
				// The FTP and HTTP checks use the handler class already set on the object, not the
				// CSV type string.
				if(IUCMConstant.TargetResource.isFtp(targetResource.getHandlerClass())
					|| IUCMConstant.TargetResource.isHttp(targetResource.getHandlerClass()))
				{
					String connectorId = csvTR.getPassword_update_connector();
					// The connector is optional. A blank id skips it, but a non-blank id that
					// matches no password target resource fails the row.
					if (!TypeUtil.stringEmpty(connectorId, true)) {
						IBaseObject passwordUpdateConnector = genericRepository.findObjectByIdClass(session, null, connectorId, ObjectClass.PasswordTargetResource, false, null);
						if (passwordUpdateConnector != null) {
							targetResource.setAttribute("password.update.connector", passwordUpdateConnector);
						}
						else {
							throw new UCMCsvImportException.ImportTargetResourceFailed("Password update connector '" + connectorId + "' is not found");
						}
					}
				}
				
				String segmentId = csvTR.getSegment_id();
				if (segmentId != null && !segmentId.isEmpty()) {
					// An unknown segment id is ignored, and the resource is then created without a
					// parent segment.
					ISegment segment = segmentService.findById(session, null, csvTR.getSegment_id(), false, params);
					if (segment != null) {
						targetResource.setParentUUID(segment.getUUID());
					}
				}
				
				// Persistence goes through the UCM service with a transfer object built from the
				// configured resource, not through update.save as in the other create methods.
				ucmService.addNewTargetResource(session, new PasswordTargetResourceTO(targetResource.toBaseObjectTO()), params);
				
				hist.setCreationTime(ObjectClass.PasswordTargetResource, csvTR.getId(), new Date());
				hist.save();
				logger.info("Target resource created successfully!, id="+targetResource.getId());
			}
		} catch (Exception e) {
			logger.error("Failed to create target resource", e);
			throw new UCMCsvImportException("Failed to create target resource", e);
		}
	}
	
	/**
	 * Applies a partial update to an existing, non-deleted target resource. Blank CSV fields leave
	 * the stored values unchanged. The handler class is never changed here: the existing handler
	 * decides which attribute names get the host, subtype and port, and the CSV target type is not
	 * read.
	 */
	public void updateTargetResource(IServerContext context, UcmCsvTargetResource csvTR) throws UCMCsvImportException {
		IQueryService query = context.getQueryService();
		ISession session = context.getServerSession();
		IUpdateService updateSvc = context.getUpdateService();
		ISegmentService segmentService = context.getSegmentService();
		Map<String, String> params = new HashMap<>(); 
		try {
			PasswordTargetResource targetResource = (PasswordTargetResource)query.findObjectByIdClass(session, csvTR.getId(), ObjectClass.PasswordTargetResource, null);
			// A missing or soft-deleted resource throws here. The outer catch rethrows it with the
			// original message appended.
			if (targetResource == null || targetResource.isDeletedObject())
				throw new UCMCsvImportException("Update failed connector id "+csvTR.getId()+" not found.");
			
			logger.debug("Update connector: " + csvTR.getId());
			
			// All later changes go to the editable object returned by edit, which is the one saved
			// at the end.
			targetResource = (PasswordTargetResource)updateSvc.edit(session, targetResource, params);

			if(!TypeUtil.stringEmpty(csvTR.getName(), true))
			{
				targetResource.setName(csvTR.getName());
			}
			
			if(!TypeUtil.stringEmpty(csvTR.getDescription(), true))
			{
				targetResource.setDescription(csvTR.getDescription());
			}
			
			if(!TypeUtil.stringEmpty(csvTR.getHost(), true))
			{
				if (IUCMConstant.TargetResource.isWindows(targetResource.getHandlerClass())) {
					targetResource.setAttribute("serverName", csvTR.getHost());
				} else if (IUCMConstant.TargetResource.isJdbc(targetResource.getHandlerClass())) {
					targetResource.setAttribute("JdbcUrl", csvTR.getHost());
				} else {
					targetResource.setAttribute("host", csvTR.getHost());
				}
			}
			
			if(!TypeUtil.stringEmpty(csvTR.getTarget_subtype(), true))
			{
				if (IUCMConstant.TargetResource.isJdbc(targetResource.getHandlerClass())) {
					targetResource.setAttribute("JdbcType", csvTR.getTarget_subtype());
				} else {
					targetResource.setAttribute("type", csvTR.getTarget_subtype());
				}
			}
			
			// Unlike creation, the port is changed only for non-JDBC handlers and only when the
			// CSV port is greater than 0, so a 0 or blank port keeps the stored value.
			if(!IUCMConstant.TargetResource.isJdbc(targetResource.getHandlerClass()) && csvTR.getPort() > 0)
			{
				targetResource.setAttribute("port", new Integer(csvTR.getPort()), AttributeTO.DataType.INTEGER);
			}
			
			// Every update of a network device target must supply valid device and shell script
			// template ids, even when neither changes, or the whole update fails.
			if(IUCMConstant.TargetResource.isNetworkDevice(targetResource.getHandlerClass()))
			{
				String deviceId = csvTR.getDevice_id();
				if (deviceId == null || deviceId.isEmpty()) {
					throw new UCMCsvImportException.DeviceNotFound("Device id is null or empty");
				}
				IBaseObject device = genericRepository.findObjectByIdClass(session, null, deviceId, ObjectClass.Device, false, null);
				if (device == null) {
					throw new UCMCsvImportException.DeviceNotFound("Device id '" + deviceId + "' is not found");
				} else {
					targetResource.setAttribute("device", device);
				}
				String shellScriptTemplateId = csvTR.getShellscript_template_id();
				if (shellScriptTemplateId == null || shellScriptTemplateId.isEmpty()) {
					throw new UCMCsvImportException.ShellScriptTemplateNotFound("ShellScript Template id is null or empty");
				}
				IBaseObject shellScriptTemplate = genericRepository.findObjectByIdClass(session, null, shellScriptTemplateId,
						ObjectClass.ShellScriptTemplate, false, null);
				if (shellScriptTemplate == null) {
					throw new UCMCsvImportException.ShellScriptTemplateNotFound("ShellScript Template id '" + shellScriptTemplateId + "' is not found");
				} else {
					targetResource.setAttribute("shell.script.template", shellScriptTemplate);
				}
			}
			
			if(IUCMConstant.TargetResource.isFtp(targetResource.getHandlerClass())
				||IUCMConstant.TargetResource.isHttp(targetResource.getHandlerClass()))
			{
				String updatePasswordConnectorId = csvTR.getPassword_update_connector();
				
				// A blank connector id keeps the current password update connector. A non-blank id
				// that is not found fails the update.
				if(!TypeUtil.stringEmpty(updatePasswordConnectorId, true))
				{
					IBaseObject updatePasswordConnector = genericRepository.findObjectByIdClass(session, null, updatePasswordConnectorId, ObjectClass.PasswordTargetResource, false, null);
					if (updatePasswordConnector != null) {
						targetResource.setAttribute("password.update.connector", updatePasswordConnector);
					}
					else {
						throw new UCMCsvImportException.ImportTargetResourceFailed("Connector id '"+updatePasswordConnectorId+"' is not found");
					}
				}
			}
			
			String segmentId = csvTR.getSegment_id();
			if (segmentId != null && !segmentId.isEmpty()) {
				// An unknown segment id leaves the current parent unchanged.
				ISegment segment = segmentService.findById(session, null, csvTR.getSegment_id(), false, params);
				if (segment != null) {
					targetResource.setParentUUID(segment.getUUID());
				}
			}
			
			updateSvc.save(session, targetResource, params);
			
			logger.info("Connector updated successfully!, id=" + targetResource.getId());
			
		} catch (Exception e) {
			// The cause message is appended to both the log line and the rethrown exception, so a
			// caller sees, for example, which device id was missing.
			logger.error("Failed to update connector, " + e.getMessage(), e);
			throw new UCMCsvImportException("Failed to update connector, " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a UCM launcher from one CSV row, unless a non-deleted launcher with that id exists.
	 * The CSV type string becomes the handler class as it is, and every entry of the row's
	 * attribute map is copied as a string attribute.
	 */
	public void createLauncher(IServerContext context, UcmCsvLauncher csvLauncher) throws UCMCsvImportException {
		History hist = History.getInstance();
		IQueryService query = context.getQueryService();
		ISession session = context.getServerSession();
		IUpdateService update = context.getUpdateService();
		try {
			String id = csvLauncher.getId();
			UCMLauncher launcher = (UCMLauncher) query.findObjectByIdClass(session, id, ObjectClass.UCMLauncher, null);
			if (launcher != null && !launcher.isDeletedObject()) {
				logger.info("UCMLauncher with id=" + launcher.getId() + " already exist");
			} else {
				logger.debug("Creating ucm launcher: " + id);
				Map<String, String> params = new HashMap<>();
				launcher = (UCMLauncher) update.create(session, ObjectClass.UCMLauncher, params);
				launcher.setId(id);
				launcher.setName(csvLauncher.getName());
				launcher.setDescription(csvLauncher.getDescription());
				launcher.setHandlerClass(csvLauncher.getType());
				Map<String, String> attributes = csvLauncher.getAttributes();
				// Attribute names are taken from the CSV bean's map keys without checks, so any
				// key becomes an attribute on the launcher.
				for (String name : attributes.keySet()) {
					launcher.setAttribute(name, attributes.get(name));
				}
				update.save(session, launcher, null);
				hist.setCreationTime(ObjectClass.UCMLauncher, id, new Date());
				hist.save();
			}
		} catch (Exception e) {
			logger.error("Failed to create launcher", e);
			throw new UCMCsvImportException("Failed to create launcher", e);

		}
	}

	/**
	 * Creates a UCM resource from one CSV row, unless a non-deleted one with that id exists. It
	 * links an optional connector and a list of launchers, and stores the addresses as a
	 * multi-string. References that cannot be found are skipped without failing the row.
	 */
	public void createResource(IServerContext context, UcmCsvResource csvResource) throws UCMCsvImportException {
		History hist = History.getInstance();
		IQueryService query = context.getQueryService();
		ISession session = context.getServerSession();
		IUpdateService update = context.getUpdateService();
		try {
			String id = csvResource.getId();
			UCMResource resource = (UCMResource) query.findObjectByIdClass(session, id, ObjectClass.UCMResource, null);
			if (resource != null && !resource.isDeletedObject()) {
				logger.info("UCMResource with id=" + resource.getId() + " already exist");
			} else {
				logger.debug("Creating ucm resource: " + id);
				Map<String, String> params = new HashMap<>();
				resource = (UCMResource) update.create(session, ObjectClass.UCMResource, params);
				resource.setId(id);
				resource.setName(csvResource.getName());
				resource.setDescription(csvResource.getDescription());

                /*
                * <ul><li>Connector -- string (@opt): the connector that manages the target UCM resource</li></ul>
                */
				String connectorId = csvResource.getConnectorId();
				if(!TypeUtil.stringEmpty(connectorId, true)) {
					// A connector id that matches no password target resource is skipped, unlike
					// in the target resource methods, where an unknown connector is an error.
					IBaseObject connector = context.getQueryService().findObjectByIdClass(context.getServerSession(), connectorId, ObjectClass.PasswordTargetResource, params);
					if(connector != null) {
						// The connector reference is stored as the object class followed by ':'
						// and the connector's UUID, with type BASEOBJECT.
						resource.setAttribute("Connector", ObjectClass.PasswordTargetResource + ":"
							+ connector.getUUID(), AttributeTO.DataType.BASEOBJECT);
					}
				}
				/*
				* <ul><li>Launcher -- string (size = MANY): a list of launchers associated with this target UCM resource</li></ul>
				*/
				String[] launcherIds = csvResource.getLauncherId();
				if(launcherIds!=null && launcherIds.length>0) {
					// The CSV launcher ids are built into an IN clause and mapped to launcher
					// UUIDs in one query. Ids with no match just produce no UUID, and if none
					// match, the "Launcher" attribute is left unset.
					String queryIn = QueryHelper.buildInQuery(Arrays.asList(launcherIds));
					List<String> uuids = context.getQueryService().findByQuery(
						context.getServerSession(), "select UUID from UCMLauncher where id in "+queryIn, null, params);
					if(uuids != null && !uuids.isEmpty()) {
						resource.setAttribute("Launcher", uuids.toArray(new String[0]), AttributeTO.DataType.MULTISTRING);
					}
				}
				String address[] = csvResource.getAddress();
				if (address != null && address.length > 0) {
					// Addresses are stored only when at least one is given.
					resource.setAttribute("Address", address, AttributeTO.DataType.MULTISTRING);
				}
				update.save(session, resource, null);
				hist.setCreationTime(ObjectClass.UCMResource, id, new Date());
				hist.save();
			}
		} catch (Exception e) {
			logger.error("Failed to create resource", e);
			throw new UCMCsvImportException("Failed to create resource", e);

		}
	}

	/**
	 * A persist store for the creation times of initial data that was added to the database,
	 * kept in the domain attribute "_InitDataHistory".
	 *
	 **/
	private static class History {
		/**
		 * Instances come only from getInstance, which loads the current history from the domain.
		 */
		private History() {
			super();
		}
		/**
		 * The whole history as one JSON object. Each key is "<ObjectClass
		 * name>.creationTime.<id>".
		 */
		private JSONObject j;
		/**
		 * Each call builds a new instance from the domain's current "_InitDataHistory" value,
		 * falling back to an empty JSON object when the attribute is absent. The create methods
		 * call this once per row.
		 */
		private static History getInstance() {
			History h = new History();
			h.j = J2seServerContext.getInstance().getDomain().getAttributeJSONValue("_InitDataHistory");
			if(h.j==null) {
				h.j = new JSONObject();
			}
			return h;
		}
		/**
		 * Counts setCreationTime calls since the last save. save does nothing while it is 0, which
		 * avoids a domain write when nothing changed.
		 */
		private int numChanges = 0;
		private void save() {
			if(numChanges<1) return;
			ISession ses = J2seServerContext.getInstance().getServerSession();
			Domain dom = (Domain)J2seServerContext.getInstance().getDomain();
			// The domain is opened for edit, the full JSON replaces the attribute, and the domain
			// is saved. The counter is then reset so a repeated save is a no-op.
			dom = (Domain)J2seServerContext.getInstance().getUpdateService().edit(ses, dom, null);
			dom.setAttribute("_InitDataHistory", j, DataType.JSON);
			J2seServerContext.getInstance().getUpdateService().save(ses, dom, null);
			numChanges = 0;
		}
		public Date getCreationTime(ObjectClass oc, String id) {
			// Reads the entry with the same key format that setCreationTime writes, returning the
			// date through JSONUtil.optDate.
			return JSONUtil.optDate(j, oc.name()+".creationTime."+id);
		}
		public void setCreationTime(ObjectClass oc, String id, Date d) {
			// For example, ObjectClass.Device with id "dev01" writes the key
			// "Device.creationTime.dev01". Only the in-memory JSON changes until save is called.
			JSONUtil.put(j, oc.name()+".creationTime."+id, d);
			numChanges++;
		}
	}
}
