package com.galtenex.am.server;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.housekeeping.IHousekeepingPolicy;
import com.galtenex.am.core.housekeeping.IHousekeepingTask;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.core.impl.NASFactory;
import com.galtenex.am.core.impl.PolicyFactory;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.ResponseConfig;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.impl.UserResponseCollector;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ResponseConfigTO;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Startup seeding of default objects; each method looks its object up by fixed id first, so
 * running it on every start does not create duplicates.
 */
public class InitData {
	static Logger logger = Logger.getLogger(InitData.class);

	/**
	 * Create default housekeeping policy and tasks
	 */
	static void createHouskeeping() {
		// The query service returned here is not kept; only the update service and server session
		// are used below.
		J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance()
				.getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		
		IHousekeepingPolicy policy = (IHousekeepingPolicy) PolicyRepository
				.getInstance().findCompletePolicyById(session,
						"DefaultHousekeepingPolicy",
						EnumConstant.ObjectClass.HousekeepingPolicy);

		if (policy == null) {
			IEditablePolicy ePolicy = PolicyFactory.getInstance()
					.createPolicy(session, "DefaultHousekeepingPolicy",
							"DefaultHousekeepingPolicy",
							EnumConstant.ObjectClass.HousekeepingPolicy, null);

			PolicyRepository.getInstance().addPolicy(session, ePolicy);

			// Reloaded by id after adding so that both tasks below receive the policy as stored in
			// the repository, not the editable object just built.
			policy = (IHousekeepingPolicy) PolicyRepository.getInstance()
					.findCompletePolicyById(session,
							"DefaultHousekeepingPolicy",
							EnumConstant.ObjectClass.HousekeepingPolicy);
		}

		IHousekeepingTask task = ServerRepository
				.getInstance()
				.findCompleteHousekeepingTaskById(session,
						"DefaultHousekeepingTask");

		if (task == null) {

			// Both default tasks share one policy and the current server; each is created only if
			// its id is missing, so an existing task keeps its settings.
			task = (IHousekeepingTask) update.create(session,
					EnumConstant.ObjectClass.HousekeepingTask, null);
			task.setId("DefaultHousekeepingTask");
			task.setName("Default Housekeeping Task");
			task.setHousekeepingPolicy(policy);
			task.setServer(J2seServerContext.getInstance().getCompleteServer());
			update.save(session, task, null);
		}
		
		IHousekeepingTask taskForUserRecon = ServerRepository
				.getInstance()
				.findCompleteHousekeepingTaskById(session,
						"DefaultUserReconciliationTask");
		
		if (taskForUserRecon == null) {
			taskForUserRecon = (IHousekeepingTask) update.create(session,
					EnumConstant.ObjectClass.HousekeepingTask, null);
			taskForUserRecon.setId("DefaultUserReconciliationTask");
			taskForUserRecon.setName("Default User Reconciliation Task");
			taskForUserRecon.setHousekeepingPolicy(policy);
			taskForUserRecon.setServer(J2seServerContext.getInstance().getCompleteServer());
			update.save(session, taskForUserRecon, null);
		}
	}

	/**
	 * Create bulk job configuration
	 */
	static void createBulkJobConfiguration() {
		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance()
				.getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		
		IConfiguration conf = (IConfiguration) query.findObjectByIdClass(session, "BulkJobConfiguration", 
				EnumConstant.ObjectClass.Configuration, null);
		if (conf == null) {
			Map<String, String> params = new HashMap<String, String>();
			// The same handler-class parameter map is passed to both create and save.
			params.put("_HandlerClass", "BulkJobConfiguration");
			IEditableConfiguration econf = (IEditableConfiguration) update
					.create(session, EnumConstant.ObjectClass.Configuration, params);
			econf.setId("BulkJobConfiguration");
			econf.setName("BulkJobConfiguration");
			update.save(session, econf, params);
		}
	}
	/**
	 * Create sample NAS
	 */
	static void createSampleNAS() {
		ISession session = J2seServerContext.getInstance().getServerSession();

		String id = "SampleNASClient";
		String name = id;
		NASClient client = RealmRepository.getInstance().findNASClientById(
				session, id);

		if (client == null) {

			IUpdateService us = J2seServerContext.getInstance().getUpdateService();
			// This response config is created and saved before the history check below, so it is
			// saved again on each start while the NAS client is missing, even when that check
			// makes the method return.
			ResponseConfig rc = (ResponseConfig) us.create(session, EnumConstant.ObjectClass.ResponseConfig, null);
			ResponseConfigTO demoResponseConfig = (ResponseConfigTO)rc.toTO();
			
			ResponseConfigTO.ObjectField f = new ResponseConfigTO.ObjectField();
			f.responseKey = "memberOf";
			f.field = ResponseConfigTO.BaseObjectField.GroupMembership;
			f.delimiter = ",";
			demoResponseConfig.fieldResponses.add(f);
			demoResponseConfig.setId("GroupMembership");
			demoResponseConfig.setName("GroupMembership");
			rc.merge(demoResponseConfig);
			rc.setHandlerClass(UserResponseCollector.class);
			us.save(session, rc, null);

			EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.NASClient;
			History hist = History.getInstance();
			// A recorded creation time means the sample client existed once and was later removed,
			// so it is not recreated; the time is recorded only after a successful add.
			Date tc = hist.getCreationTime(oc, id);
			if (tc != null) {
				logger.info("Skip creation of " + oc + ' ' + id
						+ " - created before on " + tc);
				return;
			}

			// The sample client is bound to the loopback address with a fixed shared secret.
			client = NASFactory.getInstance().createNASClient(session, id,
					name, "127.0.0.1", "password",
					"Authentication required. ", "Login failed.", null, 11);
			
			// These lookups pass a null session, unlike the rest of this class; if a realm id is
			// not found, null is stored in the attribute.
			IAuthnRealm adRealm = (IAuthnRealm) J2seServerContext.getInstance().getQueryService().findObjectByIdClass(null, "ADSMS", 
					EnumConstant.ObjectClass.AuthnRealm, null);
			IAuthnRealm radiusRealm = (IAuthnRealm) J2seServerContext.getInstance().getQueryService().findObjectByIdClass(null, "40172", 
					EnumConstant.ObjectClass.AuthnRealm, null);
			
			client.setAttribute("_NilRealm", adRealm,
					AttributeTO.DataType.BASEOBJECT);
			client.setAttribute("_AuthnRealmForRadiusRealm1", radiusRealm, AttributeTO.DataType.BASEOBJECT);
			client.setAttribute("_RadiusRealm1", "ad", AttributeTO.DataType.STRING);
			// Links the client to the group-membership response config saved above, so responses
			// carry group membership under the "memberOf" key, comma-separated.
			client.setAttribute("_ActiveResponseClass",rc);

			RealmRepository.getInstance().addNASClient(session, client);

			hist.setCreationTime(oc, id, new Date());
			hist.save();
		}
	}	

}
