/*
 * Builds the row and field processors that a CSV import driver uses to create or edit users,
 * applications and objects named by identity URNs, and collects per-row errors into a result
 * table. For each row, getRowProcessor picks a RowProcessor whose start step pushes the row's root
 * object onto the context stack. The FieldProcessors returned by getFieldProcessor then change the
 * top or bottom of that stack, and some push sub-objects of their own. The end step saves the
 * bottom object only when the row has no recorded error, then clears the stack. Error and
 * completion state lives in one ImportContext kept in the context's params map, and
 * afterProcessing turns it into a CsvResultBean.
 */
package com.galtenex.am.util.uix;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.LoginAccount;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.dto.bean.ApplicationTO.PermissionTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CsvResultBean;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.UpdateException.InvalidCsvProvisioningRow;
import com.galtenex.am.dto.util.BraceURN;
import com.galtenex.am.dto.util.BraceURN.Attr;
import com.galtenex.am.dto.util.BraceURN.Identity;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.uix.CsvLineProcessor.Context;
import com.galtenex.am.util.uix.CsvLineProcessor.CsvSink;
import com.galtenex.am.util.uix.CsvLineProcessor.CsvSource;
import com.galtenex.am.util.uix.CsvLineProcessor.DirectivePreprocessor;
import com.galtenex.am.util.uix.CsvLineProcessor.FieldProcessor;
import com.galtenex.am.util.uix.CsvLineProcessor.ProcessingException;
import com.galtenex.am.util.uix.CsvLineProcessor.ProcessorFactory;
import com.galtenex.am.util.uix.CsvLineProcessor.RowProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Holds no per-instance state; the only shared state is the static field processor cache below.
 */
public class ImportProcessorFactoryInfraEdition implements ProcessorFactory {

	private static Logger logger = Logger.getLogger(ImportProcessorFactoryInfraEdition.class);
	/**
	 * Info-level progress trace used by every processor in this class.
	 */
	static void log(String msg) {
		logger.info(msg);
	}
	/**
	 * Nothing is kept from the source or sink; all state travels in the Context passed to each
	 * call.
	 */
	public void init(CsvSource src, CsvSink sink) {
		
	}

	/**
	 * Creates a new User per row; the user is the stack's bottom element for the whole row, and
	 * account objects pushed by AddRealm or ModifyLoginAccount sit above it.
	 */
	static class CreateUser implements RowProcessor {
		IServerContext cx = J2seServerContext.getInstance();
		public void processStartRow(Context c, String[] field)
				throws ProcessingException {
			
			// Creation uses the server context's session, while the save in processEndRow uses the
			// row context's session.
			User u = (User)cx.getUpdateService().create(cx.getServerSession(), ObjectClass.User, null);
			c.stack.push(u);
		}

		public void processEndRow(Context c, String[] field)
				throws ProcessingException {
			// The stack is cleared at the end of every row and the start step pushes onto it, so
			// index 0 holds this row's user.
			User u = (User)c.stack.firstElement();
			ImportContext importCtx = ImportContext.getInstance(c);
			// Saving and counting the row as succeeded happen only when neither a row error nor
			// any field error was recorded for the current row.
			if (!importCtx.getErrorStruct().hasError()) {
				updateJsonObjects(u, c);
				cx.getUpdateService().save(c.session, u, null);
				log("Saved " + u.getId() + ", " + u.getName() + ", " + u.getDescription());
				importCtx.setComplete();			
			}
			// Cleared whether or not the save happened; otherwise the next row's firstElement
			// would still return this user.
			c.stack.clear();
			
		}
		/**
		 * Walks the stack from the top down to index 1, skipping the user at index 0. It attaches
		 * each LoginAccount under its login module id and each AuthnAccount under its realm id,
		 * and ignores other elements. If two accounts share a key, the lower one is set last.
		 */
		static void updateJsonObjects(User u, Context c) {
			for (int i=c.stack.size()-1; i>0; i--) {
				Object o = c.stack.get(i);
				if (o instanceof LoginAccount) {
					LoginAccount a = (LoginAccount)o;
					u.setLoginAccount(a.getLoginModuleId(), a);
				} else if (o instanceof AuthnAccount) {
					AuthnAccount a = (AuthnAccount)o;
					u.setAuthnAccount(a.getRealmId(), a);
				}
			}
		}
	}
	/**
	 * Appends one line describing the object. A fresh buffer is made when b is null, and the
	 * buffer is returned so callers can chain further dumps into it.
	 */
	static StringBuffer dump(StringBuffer b, String prefix, BaseObject app) {
		if (b==null)
			b = new StringBuffer();
		b.append(prefix + "uuid=" + app.getUUID() + ' ' + app.getObjectClass().name() +  " id=" + app.getId() + " name=" +app.getName() + 
				" desc=" + app.getDescription() + " ver=" + app.getVersion());
		b.append('\n');
		return b;
	}
	static StringBuffer dump(String prefix, BaseObject app) {
		return dump(null, prefix, app);
	}
	static void dump(StringBuffer b, String prefix, BaseObjectTO app) {
		b.append(prefix + "uuid=" + app.getUUID() + ' ' + app.getObjectClass().name()  +  " id=" + app.getId() + " name=" + app.getName() +
				" desc=" + app.getDescription() + " ver=" + app.getVersion());
		b.append('\n');
	}
	/**
	 * Writes a size header, then one numbered line per element starting at 1. For example, prefix
	 * "role" with two roles gives "role size=2", "role#1. ...", "role#2. ...".
	 */
	static void dump(StringBuffer b, String prefix, Collection<BaseObjectTO> oo) {
		int i=1;
		b.append(prefix + " size=" + oo.size());
		b.append('\n');
		for (BaseObjectTO o: oo) {
			dump(b, prefix+"#"+i+". ", o);
			i++;
		}
	}
	/**
	 * Same numbering as the collection dump, but each line lists only the permission's role UUIDs.
	 */
	static void dumpPerm(StringBuffer b, String prefix, Collection<PermissionTO> oo) {
		int i=1;
		b.append(prefix + " size=" + oo.size());
		b.append('\n');
		for (PermissionTO o: oo) {
			b.append(prefix+"#"+i+". roles=" + o.roleUUIDs);
			b.append('\n');
			i++;
		}
	}
	/**
	 * Multi-line text of an application and its resources, methods, local roles and permissions,
	 * used only for the save log in CreateApp.
	 */
	static String dump(Application app) {
		StringBuffer b = new StringBuffer();
		dump(b, "", app);
		dump(b, "resource", app.getResources());
		dump(b, "method", app.getMethods());
		dump(b, "role", app.getLocalRoles());
		dumpPerm(b, "perm", app.getPermissions());
		return b.toString();
	}
	/**
	 * Creates a new UserApplication per row. Creation uses the row session, while the save in
	 * processEndRow uses the server session.
	 */
	static class CreateApp implements RowProcessor {
		IServerContext cx = J2seServerContext.getInstance();
		public void processStartRow(Context c, String[] field)
				throws ProcessingException {
			Application app = (Application)cx.getUpdateService().create(c.session, ObjectClass.UserApplication, null);
			c.stack.push(app);
		}

		public void processEndRow(Context c, String[] field)
				throws ProcessingException {
			Application app = (Application)c.stack.firstElement();
			ImportContext importCtx = ImportContext.getInstance(c);
			if (!importCtx.getErrorStruct().hasError()) {
				log("save the app ...\n" + dump(app));
				// updateTO is called on the application before every save, here and in
				// SaveObjectByIdentityUrn.
				app.updateTO();
				cx.getUpdateService().save(cx.getServerSession(), app, null);
				importCtx.setComplete();			
			}
			c.stack.clear();
		}
	}
	/**
	 * Reuses CreateApp's end step, but the start step opens an existing application for editing,
	 * looked up by the id in the first column, instead of creating one.
	 */
	static class UpdateAppById extends CreateApp implements RowProcessor {
		public void processStartRow(Context c, String[] field)
				throws ProcessingException {
			String id = field[0];
			Application app = (Application)cx.getQueryService().findObjectByIdClass(cx.getServerSession(), id, ObjectClass.UserApplication, null);
			if (app==null) {
				String msg = "Application not found for id=" + id;
				// A row error is recorded before throwing, so the row counts as failed and no save
				// occurs for it. Nothing is pushed onto the stack on this path.
				ImportContext.getInstance(c).addRowError(msg);
				throw new ProcessingException(2, msg, null);
			}
			app = (Application)cx.getUpdateService().edit(c.session, app, null);
			c.stack.push(app);
		}
	}
	/**
	 * Upserts one object per row, keyed by the identity URN in the first column. #!CreateNewOnly
	 * rejects rows whose object already exists, #!SetId.prefix prepends its first value to the id
	 * before the lookup, and #!simulation with first value "true" skips the save.
	 */
	static class SaveObjectByIdentityUrn implements RowProcessor {
		IServerContext cx = J2seServerContext.getInstance();
		public void processStartRow(Context c, String[] field)
				throws ProcessingException {
			Identity urn = BraceURN.parseIdentity(field[0]);
			// Enum valueOf throws IllegalArgumentException when the URN's class name is not
			// exactly an ObjectClass constant.
			ObjectClass oc = ObjectClass.valueOf(urn.getObjectClass());
			boolean createNewOnly = c.directives.containsKey("#!CreateNewOnly");
			List<String> l = c.directives.get("#!SetId.prefix");
			if (l != null && l.size() > 0) {
				// For example, prefix "T_" with URN id "u1" looks up "T_u1". SetId applies the
				// same prefix, so an Id column written without the prefix matches.
				urn.setId(l.get(0) + urn.getId());
				log("   Find Id -> " + urn.getId());
			}
			IBaseObject bo = cx.getQueryService().findObjectByIdClass(c.session, urn.getId(), oc, null);
			IEditableBaseObject ebo = null;
			if (bo != null) {
				if (createNewOnly) {
					String msg = "CreateNewOnly: object exists for urn=" + field[0];
					log(msg);
					// Unlike UpdateAppById, this path throws without recording a row error in the
					// ImportContext.
					throw new ProcessingException(2, msg, null);
				}
				ebo = (IEditableBaseObject)cx.getUpdateService().edit(c.session, bo, null);
				log("edit object " + ebo.getId() + ' ' + ebo.getObjectClass());
			} else {
				// The parsed URN is put into params only on the create path, and nothing in this
				// class removes it afterwards.
				c.params.put("BraceURN.Identity", urn);
				ebo = (IEditableBaseObject)cx.getUpdateService().create(c.session, oc, null);
				log("create object " + urn.getId() + ' ' + urn.getObjectClass());
			}
			c.stack.push(ebo);
		}

		public void processEndRow(Context c, String[] field)
				throws ProcessingException {
			IEditableBaseObject bo = (IEditableBaseObject)c.stack.firstElement();
			ImportContext importCtx = ImportContext.getInstance(c);
			List<String> ll = c.directives.get("#!simulation");
			boolean simulation = false;
			// Simulation is on only when the first directive value is exactly "true"; any other
			// value, or no directive, means a real save.
			if (ll !=null && ll.size() > 0 && "true".equals(ll.get(0))) {
				simulation = true;
			}
			if (!importCtx.getErrorStruct().hasError()) {
				log("save the object ...\n" + dump("object", (BaseObject)bo));
				if (bo instanceof Application)
					((Application)bo).updateTO();
				if (simulation) {
					log("<SIMULATE> save object");
				} else {
					cx.getUpdateService().save(c.session, bo, null);
				}
				// Simulated rows are marked complete as well, so the result reports them as
				// succeeded.
				importCtx.setComplete();			
			}
			c.stack.clear();
		}
		
	}

	/**
	 * Sets the id of the current top-of-stack object, applying the same #!SetId.prefix directive
	 * as SaveObjectByIdentityUrn.
	 */
	static class SetId implements FieldProcessor {

		public void process(Context c, String field)
		throws ProcessingException {
			if (field.trim().length()==0) {
				// A blank or whitespace-only id is recorded as a field error and leaves the object
				// unchanged, which also blocks the row's save.
				ImportContext.getInstance(c).addFieldError("Id cannot blank or empty");
				return;
			}
			List<String> l = c.directives.get("#!SetId.prefix");
			if (l != null && l.size() > 0) {
				field = l.get(0)+field;
				log("   SetId -> " + field);
			}
			// lastElement is the most recently pushed object, so after AddResource, AddRole or
			// AddMethod this targets that sub-object rather than the row's root. The cast throws
			// if the top is not a BaseObject.
			BaseObject b = (BaseObject)c.stack.lastElement();
			b.setId(field);
		}
		
	}
	static class SetName implements FieldProcessor {

		public void process(Context c, String field)
		throws ProcessingException {
			BaseObject b = (BaseObject)c.stack.lastElement();
			b.setName(field);
		}
		
	}
	static class SetHandlerClass implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			BaseObject b = (BaseObject)c.stack.lastElement();
			b.setHandlerClass(field);
		}
		
	}
	
	static class SetDescription implements FieldProcessor {

		public void process(Context c, String field)
		throws ProcessingException {
			BaseObject b = (BaseObject)c.stack.lastElement();
			b.setDescription(field);
		}
		
	}
	static class SetDN implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			BaseObject b = (BaseObject)c.stack.lastElement();
			b.setDN(field);
		}
	}
	
	/**
	 * Accepts either a BaseObject or a LoginAccount on top of the stack. The field must be exactly
	 * an ObjectStatus constant name, otherwise valueOf throws IllegalArgumentException.
	 */
	static class SetStatus implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			Object o = c.stack.lastElement();
			if (o instanceof BaseObject) {
				((BaseObject)o).setStatus(ObjectStatus.valueOf(field));
			} else if (o instanceof LoginAccount) {
				((LoginAccount)o).setStatus(ObjectStatus.valueOf(field));
			} else {
				// Any other top-of-stack type becomes a field error instead of an exception.
				ImportContext.getInstance(c).addFieldError("Cannot set Status on object type " + o.getClass());
				return;
			}
		}
	}
	/**
	 * Sets the top object's parent to a segment named by an identity URN. A blank field leaves the
	 * parent unchanged, and an unparsable URN or a segment that cannot be found becomes a field
	 * error.
	 */
	static class SetSegment implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			BaseObject b = (BaseObject)c.stack.lastElement();
			if (field == null || field.trim().length() == 0) {
				return;
			}
			ISegment seg = null;
			Identity urn = BraceURN.parseIdentity(field);
			if (urn != null) {
				seg = (ISegment)QueryUtil.getObject(urn.getId(), ObjectClass.valueOf(urn.getObjectClass()), false);
				if (seg == null) {
					ImportContext.getInstance(c).addFieldError("Segment not found for segment=" + field);
					return;
				} 
				
				// Only the parent's class and UUID are copied from the segment that was found.
				b.setParentObjectClass(seg.getObjectClass());
				b.setParentUUID(seg.getUUID());
			} else {
				ImportContext.getInstance(c).addFieldError("Invalid Identity URN segment=" + field);
				return;
			}
		}
	}
	
	/**
	 * One instance per "Attribute:<name>" column, holding that name. Objects whose isComplete
	 * returns false are skipped without any error.
	 */
	static class SetAttribute implements FieldProcessor {
		private String name;
		SetAttribute(String name) {
			this.name = name;
		}
		public void process(Context c, String field)
		throws ProcessingException {
			BaseObject b = (BaseObject)c.stack.lastElement();
			if (!b.isComplete())
				return;
			b.setAttribute(name, field);
		}
	}
	/**
	 * Parses the field as a list of attribute URNs and sets each attribute on the object;
	 * failures are recorded as field errors.
	 */
	static class SetAttributes implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			BaseObject b = (BaseObject)c.stack.lastElement();
			if (!b.isComplete())
				return;
            // Each attribute URN is handled on its own: a failure is recorded as a field error and
            // the remaining attributes are still applied. The trace line is logged for failed
            // attributes too.
            BraceURN[] uu = BraceURN.parseAll(Attr.class, field);
            for (BraceURN u : uu) {
                Attr a = (Attr)u;
                try {
                    FieldUtil.Urn.setAttrFromUrn(c, b, a);
                } catch (Exception e) {
                    ImportContext ic = ImportContext.getInstance(c);
                    ic.addFieldError("Failed to set attr=" + a.getName() + " type=" + a.getDataType() + 
                            " encrypted=" + a.isEncrypted(), e);
                }
                log("  setAttr " + a.getName() + ' ' +a.getDataType() + ' ' + a.isEncrypted());				
            }
		}
	}
	/**
	 * AddGroup:GroupId
	 */
	static class AddGroup implements FieldProcessor {
		/**
		 * The group is built with only its id set and is not looked up, so an unknown id is not
		 * detected here.
		 */
		private Group getGroup(String id) {
			Group g = new Group();
			g.setId(id);
			return g;
		}
		public void process(Context c, String field)
		throws ProcessingException {
			BaseObject b = (BaseObject)c.stack.lastElement();
			b.getGroups().add(getGroup(field));
		}
		
	}
	/**
	 * AddRealm:Id
	 */
	static class AddRealm implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			// Needs a User at the bottom of the stack. It rejects a realm the user already has an
			// account for and a realm id with no AuthnRealm object.
			User u = (User)c.stack.firstElement();
			if (u.getAuthnAccount(field) != null) {
				ImportContext.getInstance(c).addFieldError("Realm account already exists: " + field);
				return;
			}
			
			if (QueryUtil.getObject(field, ObjectClass.AuthnRealm, false) == null) {
				ImportContext.getInstance(c).addFieldError("Realm not found for id="+field);
				return;
			}
			
			// Gets or creates the user's account for this realm, then pushes it so that later
			// columns such as Status act on it and updateJsonObjects attaches it at the end of the
			// row.
			AuthnAccount acc = u.getAuthnAccount(field, true);
			acc.setRealmAssigned(true);
			c.stack.push(acc);
		}		
	}
	static class ModifyLoginAccount implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			User u = (User)c.stack.firstElement();
			// The duplicate check looks at the user's realm accounts under the same id, not at
			// existing login accounts.
			if (u.getAuthnAccount(field) != null) {
				ImportContext.getInstance(c).addFieldError("Realm account already exists: " + field);
				return;
			}
			ILoginModule lm = (ILoginModule)QueryUtil.getObject(field, ObjectClass.LoginModule, false);
			if (lm == null) {
				ImportContext.getInstance(c).addFieldError("LoginModule not found for id="+field);
				return;
			}
			// The login account is fetched or created under the login module id and pushed, so
			// later columns target it and processEndRow attaches it.
			LoginAccount acc = u.getLoginAccount(field, true);
			c.stack.push(acc);
		}		
	}
	/**
	 * AddResource:ResourceId
	 */
	static class AddResource implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			// The application must be the row's root. A duplicate resource id is a field error,
			// and a new resource is pushed so later columns act on it through lastElement.
			Application app = (Application)c.stack.firstElement();
			if (app.getResourceById(field) != null) {
				ImportContext.getInstance(c).addFieldError("Resource already exists: " + field);
				return;
			}
			BaseObjectTO r = app.addResource(field);
			c.stack.push(r);
		}
		
	}
	static class AddRole implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			// Same pattern as AddResource, applied to the application's local roles.
			Application app = (Application)c.stack.firstElement();
			if (app.getLocalRoleById(field) != null) {
				ImportContext.getInstance(c).addFieldError("Role already exists: " + field);
				return;
			}
			BaseObjectTO r = app.addLocalRole(field);
			c.stack.push(r);

		}
		
	}
	static class AddMethod implements FieldProcessor {
		public void process(Context c, String field)
		throws ProcessingException {
			// Same pattern as AddResource, applied to the application's methods.
			Application app = (Application)c.stack.firstElement();
			if (app.getMethodById(field) != null) {
				ImportContext.getInstance(c).addFieldError("Method already exists: " + field);
				return;
			}
			BaseObjectTO r = app.addMethod(field);
			c.stack.push(r);

		}
		
	}
	 
	/**
	 * Shared instances reused for every row and every import, filled once in the static block. Id,
	 * Name, Description and Attribute: columns are built fresh in getFieldProcessor instead.
	 */
	private static HashMap<String, FieldProcessor> cachedFieldProcessors = 
		new HashMap<String, FieldProcessor>();
	static {
		cachedFieldProcessors.put("HandlerClass", new SetHandlerClass());
		cachedFieldProcessors.put("DN", new SetDN());
		cachedFieldProcessors.put("Status", new SetStatus());
		cachedFieldProcessors.put("Segment", new SetSegment());
		cachedFieldProcessors.put("Attributes", new SetAttributes());
		cachedFieldProcessors.put("AddRealm", new AddRealm());
		cachedFieldProcessors.put("ModifyLoginAccount", new ModifyLoginAccount());
		cachedFieldProcessors.put("AddResource", new AddResource());
		cachedFieldProcessors.put("AddRole", new AddRole());
		cachedFieldProcessors.put("AddMethod", new AddMethod());
		cachedFieldProcessors.put("ObjectSpecificObjects", new ObjectSpecificObjectsImporter());
	}
	/**
	 * The first value of the #!import directive overrides the first column when the processor is
	 * chosen. With #!import SaveObjectByIdentityUrn, every row uses that processor whatever row[0]
	 * holds. An unknown id throws InvalidCsvProvisioningRow, and each call returns a new instance.
	 */
	public RowProcessor getRowProcessor(Context initialContext, String[] row) {
		List<String> impdir = initialContext.directives.get("#!import");
		String procId;
		if (impdir != null && impdir.size() > 0) {
			procId = impdir.get(0);
		} else {
			procId = row[0];
		}
		
		if ("CreateUser".equals(procId)) {
			return new CreateUser();
		} else if ("CreateApp".equals(procId)) {
			return new CreateApp();
		} else if ("UpdateAppById".equals(procId)) {
			return new UpdateAppById();
		} else if ("SaveObjectByIdentityUrn".equals(procId)) {
			return new SaveObjectByIdentityUrn();
		}
		throw new InvalidCsvProvisioningRow("No row processor for procId=" + procId +
				", row[0]="+row[0] + ", #!import=" + impdir);
	}
	public FieldProcessor getFieldProcessor(Context initialContext, String field) {
		if (field.equals("Id"))
			return new SetId();
		else if (field.equals("Name"))
			return new SetName();
		else if (field.equals("Description"))
			return new SetDescription();
		else if (field.startsWith("Attribute:"))
			return new SetAttribute(field.substring(10));
		if (cachedFieldProcessors.containsKey(field)) {
			return cachedFieldProcessors.get(field);
		}
		// An unknown header returns null after logging, leaving the caller to decide what to do
		// with that column.
		log("no field processor for " + field);
		return null;
	}
	public DirectivePreprocessor[] getDirectivePreprocessors(Context initialContext) {
		// A new AttributeEncryptor is built on each call, and it is the only directive
		// preprocessor.
		return new DirectivePreprocessor[]{ new AttributeEncryptor() };
	}
	 
	/**
	 * Per-row record: a row counts as failed if it has a row error or at least one field error.
	 * Completion is tracked separately and set only by a successful end step.
	 */
	static class ErrorStruct {
		boolean rowCompleted = false;
		
		String rowError;
		
		ArrayList<String> fieldErrors = new ArrayList<String>(); 
		
		boolean hasError() {
			return rowError != null || fieldErrors.size() > 0;
		}
	}
	/**
	 * One instance per Context, stored in params under "_ImportContext". Errors are keyed by the
	 * context's current row value, read at the time of each call, so they always attach to the row
	 * being processed.
	 */
	static class ImportContext {
		private Context cx;
		
		static ImportContext getInstance(Context c) {
			ImportContext ic = (ImportContext)c.params.get("_ImportContext");
			if (ic == null) {
				ic = new ImportContext();
				ic.cx = c;
				c.params.put("_ImportContext", ic);
			}
			return ic;
		}
		
		private TreeMap<Integer, ErrorStruct> errors = new TreeMap<Integer, ErrorStruct>();
		
		/**
		 * Creates the entry lazily, so even the hasError check in an end step adds an entry for
		 * that row. The TreeMap keeps rows in ascending order for the report.
		 */
		private ErrorStruct getErrorStruct() {
			ErrorStruct es = errors.get(cx.row);
			if (es == null) {
				es = new ErrorStruct();
				errors.put(cx.row, es);
			}
			return es;
		}
		
		/**
		 * Counts rows with errors, not individual messages.
		 */
		int getErrorCount() {
			int k = 0;
			for (ErrorStruct es: errors.values()) {
				k += es.hasError() ? 1 : 0;
			}
			return k;
		}
		
		int getCompletedRowCount() {
			int k = 0;
			for (ErrorStruct es: errors.values()) {
				k += es.rowCompleted ? 1 : 0;
			}
			return k;
		}
		
		void setComplete() {
			getErrorStruct().rowCompleted = true;
		}
		
		void addFieldError(String msg) {
			addFieldError(msg, null);
		}
		/**
		 * Adds the exception's class, code, message and extended fields to the text when the
		 * throwable is a BaseException or BaseRuntimeException, and only class and message for any
		 * other throwable.
		 */
		void addFieldError(String msg, Throwable t) {
			if (t instanceof BaseException) {
				BaseException e = (BaseException)t;
				msg += "; exception " + t.getClass() + ": code=" + e.getCode()+ 
					" msg=" + e.getMessage() + " extCode=" + e.getExtendedCode() + " extMsg=" + e.getExtendedMessage();
			} else if (t instanceof BaseRuntimeException) {
				BaseRuntimeException e = (BaseRuntimeException)t;
				msg += "; exception " + t.getClass() + ": code=" + e.getCode()+ 
					" msg=" + e.getMessage() + " extCode=" + e.getExtendedCode() + " extMsg=" + e.getExtendedMessage();				
			} else if (t != null) {
				msg += "; exception " + t.getClass() + ": " + t.getMessage();
			}
			getErrorStruct().fieldErrors.add(msg);
		}
		void addRowError(String msg) {
			// A later row error replaces an earlier one for the same row, while field errors
			// accumulate.
			getErrorStruct().rowError = msg;
		}
		/**
		 * code is the number of failing rows, and totalFailed is the context's current row value
		 * minus the completed rows. For example, a row value of 10 with 7 completed rows gives 3.
		 * Each failing row becomes {row, rowError or "", field errors...}, so row 4 with two field
		 * errors yields {"4", "", e1, e2}.
		 */
		CsvResultBean toCsvResult() {
			CsvResultBean rs = new CsvResultBean();
			int errcnt = getErrorCount();
			rs.code = errcnt;
			rs.totalSucceeded = getCompletedRowCount();
			rs.totalFailed = cx.row - rs.totalSucceeded;
			ArrayList<String[]> rows = new ArrayList<String[]>();
			rows.add(new String[]{"Row#", "RowError", "FieldErrors..."});
			logger.warn("Error struct: " + errors);
			for (Integer i: errors.keySet()) {
				ErrorStruct es = errors.get(i);
				if (!es.hasError())
					continue;
				String[] row = new String[2+es.fieldErrors.size()];
				row[0] = i.toString();
				row[1] = (es.rowError != null ? es.rowError : "");
				for (int j=2; j<row.length; j++) {
					row[j] = es.fieldErrors.get(j-2);
				}
				rows.add(row);
			}
			rs.data = new String[rows.size()][];
			for (int i=0; i<rows.size(); i++)
				rs.data[i] = rows.get(i);
			return rs;
		}
	}
	public void beforeProcessing(Context c) {
		// Binds the ImportContext to the context before any row is processed.
		ImportContext.getInstance(c);
	}
	public void afterProcessing(Context c) {
		ImportContext ic = ImportContext.getInstance(c);
		// The result is left in c.result for the driver to read.
		c.result = ic.toCsvResult();
	}

}
