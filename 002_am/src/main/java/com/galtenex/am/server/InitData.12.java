package com.galtenex.am.server;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.Device;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class InitData {
	/**
	 * One shared logger records each skipped entry with the creation time kept in the history.
	 */
	static Logger logger = Logger.getLogger(InitData.class);

	/**
	 * Creates the default network and server device entries when the UCM module
	 * is enabled. Each creation is recorded in the history, so a device that was
	 * created once and later removed is not created again.
	 */
	private static void createDevice(BaseServerContext cx) {
		// The licence is checked before any query, so with the module disabled this method neither
		// reads nor writes the store or the history.
		LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
		// The history instance is taken once and shared by every entry. Each block reads it, then
		// updates it only when it actually creates a device.
		History hist = History.getInstance();
		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating Device");
			return;
		}
		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		// The id is the only match key. A device that already exists is left as it is, so changing
		// the attributes below does not update entries created earlier.
		Device device = (Device) query.findObjectByIdClass(session, "Cisco-Router", ObjectClass.Device, null);
		if (device == null) {
			// A missing device with a recorded creation time was removed after it was created.
			// Skipping it keeps that removal in place across restarts.
			Date tc = hist.getCreationTime(ObjectClass.Device, "Cisco-Router");
			if (tc != null) {
				logger.info("Skip creation of device Cisco-Router - created before on " + tc);
			} else {
				// The map is new for each entry, so no parameters carry over from one creation to
				// the next.
				Map<String, String> params = new HashMap<>();
				// The entry is created with an empty parameter map. Id, name, description and
				// attributes are all set afterwards, and none of them is stored until the save
				// below.
				device = (Device) update.create(session, ObjectClass.Device, params);
				// The id must match the id used in the lookup and the history key. If they
				// differed, the lookup would never find the saved device and a new copy would be
				// created on every run.
				device.setId("Cisco-Router");
				device.setName("Cisco-Router");
				device.setDescription("Cisco-Router");
				device.setAttribute("DeviceVendor", "Cisco");
				device.setAttribute("DeviceType", "Router");

				// The store is saved before the history is written. If the save throws, no
				// creation time is recorded and the next run tries this entry again.
				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Cisco-Router", new Date());
				// The history is saved after each entry rather than once at the end. If a later
				// entry fails, the entries already created still count as created.
				hist.save();
			}
		}
		// Each block reuses the same variable and depends on nothing from the block before. The
		// order of the blocks only sets the order in which entries are created and recorded.
		device = (Device) query.findObjectByIdClass(session, "Cisco-Switch", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Cisco-Switch");
			if (tc != null) {
				logger.info("Skip creation of device Cisco-Switch - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Cisco-Switch");
				device.setName("Cisco-Switch");
				device.setDescription("Cisco-Switch");
				device.setAttribute("DeviceVendor", "Cisco");
				device.setAttribute("DeviceType", "Switch");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Cisco-Switch", new Date());
				hist.save();
			}
		}

		device = (Device) query.findObjectByIdClass(session, "Huawei-Router", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Huawei-Router");
			if (tc != null) {
				logger.info("Skip creation of device Huawei-Router - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Huawei-Router");
				device.setName("Huawei-Router");
				device.setDescription("Huawei-Router");
				device.setAttribute("DeviceVendor", "Huawei");
				device.setAttribute("DeviceType", "Router");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Huawei-Router", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Huawei-Switch", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Huawei-Switch");
			if (tc != null) {
				logger.info("Skip creation of device Huawei-Switch - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Huawei-Switch");
				device.setName("Huawei-Switch");
				device.setDescription("Huawei-Switch");
				device.setAttribute("DeviceVendor", "Huawei");
				device.setAttribute("DeviceType", "Switch");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Huawei-Switch", new Date());
				hist.save();
			}
		}

		device = (Device) query.findObjectByIdClass(session, "Huawei-Firewall", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Huawei-Firewall");
			if (tc != null) {
				logger.info("Skip creation of device Huawei-Firewall - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Huawei-Firewall");
				device.setName("Huawei-Firewall");
				device.setDescription("Huawei-Firewall");
				device.setAttribute("DeviceVendor", "Huawei");
				device.setAttribute("DeviceType", "Firewall");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Huawei-Firewall", new Date());
				hist.save();
			}
		}

		device = (Device) query.findObjectByIdClass(session, "Unix-Server", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Unix-Server");
			if (tc != null) {
				logger.info("Skip creation of device Unix-Server - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Unix-Server");
				device.setName("Unix-Server");
				device.setDescription("Unix-Server");
				device.setAttribute("DeviceVendor", "Unix");
				device.setAttribute("DeviceType", "Server");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Unix-Server", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Unix-Server-Linux", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Unix-Server-Linux");
			if (tc != null) {
				logger.info("Skip creation of device Unix-Server-Linux - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Unix-Server-Linux");
				device.setName("Unix-Server-Linux");
				device.setDescription("Unix-Server-Linux");
				device.setAttribute("DeviceVendor", "Unix");
				device.setAttribute("DeviceType", "Server");
				// The model attribute is what tells apart server entries that share the same
				// vendor and type. Three entries have vendor "Unix" and type "Server" and differ
				// only here, plus one plain "Unix-Server" entry with no model.
				device.setAttribute("DeviceModel", "Linux");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Unix-Server-Linux", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Unix-Server-Solaris", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Unix-Server-Solaris");
			if (tc != null) {
				logger.info("Skip creation of device Unix-Server-Solaris - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Unix-Server-Solaris");
				device.setName("Unix-Server-Solaris");
				device.setDescription("Unix-Server-Solaris");
				device.setAttribute("DeviceVendor", "Unix");
				device.setAttribute("DeviceType", "Server");
				device.setAttribute("DeviceModel", "Solaris");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Unix-Server-Solaris", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Unix-Server-AIX", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Unix-Server-AIX");
			if (tc != null) {
				logger.info("Skip creation of device Unix-Server-AIX - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Unix-Server-AIX");
				device.setName("Unix-Server-AIX");
				device.setDescription("Unix-Server-AIX");
				device.setAttribute("DeviceVendor", "Unix");
				device.setAttribute("DeviceType", "Server");
				device.setAttribute("DeviceModel", "AIX");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Unix-Server-AIX", new Date());
				hist.save();
			}
		}

		device = (Device) query.findObjectByIdClass(session, "Juniper-Firewall", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Juniper-Firewall");
			if (tc != null) {
				logger.info("Skip creation of device Juniper-Firewall - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Juniper-Firewall");
				device.setName("Juniper-Firewall");
				device.setDescription("Juniper-Firewall");
				device.setAttribute("DeviceVendor", "Juniper");
				device.setAttribute("DeviceType", "Firewall");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Juniper-Firewall", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "DPtech-Firewall", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "DPtech-Firewall");
			if (tc != null) {
				logger.info("Skip creation of device DPtech-Firewall - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("DPtech-Firewall");
				device.setName("DPtech-Firewall");
				device.setDescription("DPtech-Firewall");
				device.setAttribute("DeviceVendor", "DPtech");
				device.setAttribute("DeviceType", "Firewall");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "DPtech-Firewall", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Huawei-Firewall-H3C3040", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Huawei-Firewall-H3C3040");
			if (tc != null) {
				logger.info("Skip creation of device Huawei-Firewall-H3C3040 - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Huawei-Firewall-H3C3040");
				device.setName("Huawei-Firewall-H3C3040");
				device.setDescription("Huawei-Firewall-H3C3040");
				device.setAttribute("DeviceVendor", "Huawei");
				device.setAttribute("DeviceType", "Firewall");
				// The model value "H3C 30-40" is not the id suffix "H3C3040". Only the id is used
				// for lookup and history, so the two can differ freely.
				device.setAttribute("DeviceModel", "H3C 30-40");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Huawei-Firewall-H3C3040", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Topsec-Firewall", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Topsec-Firewall");
			if (tc != null) {
				logger.info("Skip creation of device Topsec-Firewall - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Topsec-Firewall");
				device.setName("Topsec-Firewall");
				device.setDescription("Topsec-Firewall");
				device.setAttribute("DeviceVendor", "Topsec");
				device.setAttribute("DeviceType", "Firewall");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Topsec-Firewall", new Date());
				hist.save();
			}
		}
	}

}
