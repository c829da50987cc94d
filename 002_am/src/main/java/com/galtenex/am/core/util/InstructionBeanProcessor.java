/*
 * Runs a tree of named InstructionBean commands against one working object, so that a user or
 * group can be created or edited, given attributes, groups, realm accounts, login accounts and
 * ESSO entitlements, and then saved. Each bean name is looked up in a static table of executors.
 * process runs that executor, recurses into the child beans with the same processor, and then runs
 * a second, at-end executor registered under the same name, if there is one. The executors share
 * state only through the processor: createUser, createGroup, modifyUser and modifyGroup set
 * currentObject, the setter and assign executors change it, and the at-end savers persist it and
 * keep the resulting WorkflowRequest. init supplies the session, context and params that the
 * executors read, so it comes before process.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IPersistenceProvider.SegmentCriterionFlag;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.LoginAccount;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.esso.CurrentESSOApplication;
import com.galtenex.am.core.esso.CurrentESSOUser;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOResource;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.workflow.WorkflowRequest;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class InstructionBeanProcessor {

	private static final Logger logger = Logger.getLogger(InstructionBeanProcessor.class);

	/**
	 * This is the object that every setter executor casts to BaseObject and changes. The create
	 * and modify executors replace it, so a parent bean such as modifyUser must run before its
	 * child setters act on the right target.
	 */
	private Object currentObject;
	/**
	 * Passed to every repository and update-service call that the executors make.
	 */
	private ISession session;
	/**
	 * Within this class only setSegment reads this context; createObject fetches its own from
	 * J2seServerContext.
	 */
	private IServerContext cx;
	/**
	 * Set by the at-end savers from what the repository returns, so callers read it through
	 * getWorkflowRequest after process returns. It stays null until a save has run.
	 */
	private WorkflowRequest workflowRequest;

	// ////////////////////////////////////////////////////
	//
	// Instance methods
	//
	// ////////////////////////////////////////////////////
	public WorkflowRequest getWorkflowRequest() {
		return workflowRequest;
	}

	public ISession getSession() {
		return session;
	}

	/**
	 * Replaces the session, context and params only. It does not reset currentObject,
	 * workflowRequest or the mementos, so a reused processor keeps the previous run's working
	 * object.
	 */
	public void init(IServerContext c, ISession s, Map<String, String> params) {
		this.cx = c;
		this.session = s;
		this.params = params;
	}

	/**
	 * Nesting level of the bean being processed. process raises it around each child call and
	 * lowers it again, so after a normal return it is back where it started.
	 */
	private int depth = 0;

	/**
	 * Logs only when params maps trace to exactly "stdout". It then writes one "~" log line per
	 * nesting level before the message, so a grandchild bean is preceded by two such lines.
	 */
	private void trace(String s) {
		if (params != null && "stdout".equals(params.get("trace"))) {
			for (int i = 0; i < depth; i++)
				logger.info("~");
			logger.info("<InstructionBeanProcessor>: " + s);
		}
	}

	public void setCurrentObject(Object o) {
		this.currentObject = o;
	}

	public Object getCurrentObject() {
		return this.currentObject;
	}

	/**
	 * Run options read by key: trace turns on logging, and simulation set to "true" skips every
	 * at-end executor. A null map means neither option is on.
	 */
	private Map<String, String> params;

	public Map<String, String> getParams() {
		return this.params;
	}

	/**
	 * A name starting with $ makes process return at once, so the bean and all of its children are
	 * skipped; a $note bean with three children runs nothing.
	 */
	public boolean isIgnorable(InstructionBean bean) {
		return bean.getName().startsWith("$");
	}

	/**
	 * Per-processor state keyed by executor instance, because the executors themselves are static
	 * singletons shared by every processor.
	 */
	private HashMap<Exec1, Object> execMementos = new HashMap<Exec1, Object>();

	/**
	 * Passing null removes the entry. Either way the previous value for that executor, or null, is
	 * returned, as HashMap.put and remove do.
	 */
	public Object setMemento(Exec1 e, Object mem) {
		if (mem == null) {
			return execMementos.remove(e);
		} else {
			return execMementos.put(e, mem);
		}
	}

	public Object getMemento(Exec1 e) {
		return execMementos.get(e);
	}

	/**
	 * Checks for ignorable names first, then fails for any name with no main executor, even when
	 * an at-end executor exists under that name.
	 */
	public void process(InstructionBean bean) throws BaseException {

		if (isIgnorable(bean)) {
			return;
		}

		// Only an executor that also implements Exec.Callback is told of the outcome. The lookup
		// is by exact, case-sensitive name, which is why createUser and CreateUser are both
		// registered below.
		InstructionBeanProcessor.Exec.Callback callback = null;
		InstructionBeanProcessor.Exec1 e1 = exec1Map.get(bean.getName());
		if (e1 instanceof InstructionBeanProcessor.Exec.Callback) {
			callback = (InstructionBeanProcessor.Exec.Callback) e1;
		}
		InstructionBeanProcessor.Exec1 e2 = exec1AtEndMap.get(bean.getName());

		if (e1 == null) {
			throw new SystemException.JavaRuntimeException.MethodNotSupported(
					"InstructionBean name=" + bean.getName() + " not supported; supported names are " + exec1Map.keySet());
		}
		trace("exec " + bean.getName() + " " + bean.toMap());
		Throwable throwable = null;
		// The order matters: the main executor sets up currentObject, the children change it, and
		// the at-end executor saves it. For createUser with children setName and setAttribute, the
		// user is created, named and given the attribute, and only then added to the store.
		try {
			e1.exec(this, bean);
			InstructionBean[] bb = bean.getInstructions();
			// Children share this processor, so they act on whatever currentObject the parent
			// left. A child that throws stops the remaining siblings and the parent's at-end step.
			for (int i = 0; bb != null && i < bb.length; i++) {
				++depth;
				process(bb[i]);
				--depth;
			}
			if (e2 != null) {
				trace("execAtEnd " + bean.getName() + " " + bean.toMap());
				// With simulation set to "true" the at-end step is traced but not run, so a
				// createUser or modifyUser tree changes the in-memory object and nothing is saved.
				if ((params != null) && "true".equals(params.get("simulation"))) {
					trace("simulated execAtEnd!");
				}
				else {
					e2.exec(this, bean);
				}
			}
		} catch (BaseException e) {
			// Domain exceptions pass through unchanged; the throwable is recorded so the finally
			// block can choose onFailure.
			throwable = e;
			throw e;
		} catch (BaseRuntimeException e) {
			throwable = e;
			throw e;
		} catch (Throwable e) {
			// Any other throwable is wrapped in a SystemException whose message names the
			// executor, for example a ClassCastException from an executor that expects a
			// BaseObject.
			throwable = e;
			throw new SystemException.JavaRuntimeException("Exec=" + e1, e);
		} finally {
			// Runs on success and on failure, after the children and the at-end step. It then
			// drops this executor's memento, so the next bean handled by the same executor starts
			// with none.
			if (callback != null) {
				if (throwable == null)
					callback.onSuccess(this, bean);
				else
					callback.onFailure(this, bean, throwable);
				setMemento(e1, null);
				callback = null;
			}
		}
	}

	// ////////////////////////////////////////////////////
	//
	// Class methods and data
	//
	// ////////////////////////////////////////////////////
	private static HashMap<String, Exec1> exec1Map = new HashMap<String, Exec1>();
	/**
	 * Both tables are static and are filled by the register calls in the static initializers
	 * below. Java runs static initializers in textual order, so these declarations must stay above
	 * the first register call, or that call would meet a null map. A later registration under the
	 * same name replaces the earlier one.
	 */
	private static HashMap<String, Exec1> exec1AtEndMap = new HashMap<String, Exec1>();

	/**
	 * Returns the executor so that each one can be kept in a static final field and called
	 * directly by the delegating executors, as setStringAttribute does with setAttribute.
	 */
	private static Exec1 register(String name, Exec1 e) {
		exec1Map.put(name, e);
		return e;
	}

    /**
     * Public overload for executors declared outside this class, which can only implement the
     * public Exec. The anonymous Exec1 instances here resolve to the private overload.
     */
    public static Exec register(String name, Exec e) {
        exec1Map.put(name, e);
        return e;
    }

	private static Exec1 registerAtEnd(String name, Exec1 e) {
		exec1AtEndMap.put(name, e);
		return e;
	}

    public static Exec registerAtEnd(String name, Exec e) {
        exec1AtEndMap.put(name, e);
        return e;
    }

    /**
     * Every executor acts on the processor's state using the bean's parameters. It does not handle
     * the children, because process walks them.
     */
    private interface Exec1 {
        void exec(InstructionBeanProcessor p, InstructionBean currentInstruction) throws BaseException;
    }

    /**
     * Callback lets an executor observe the outcome of the whole bean subtree, including the
     * at-end step, and keep per-run data through the processor's mementos.
     */
    public interface Exec extends Exec1 {
        interface Callback {
            void onSuccess(InstructionBeanProcessor p, InstructionBean currentInstruction);
            void onFailure(InstructionBeanProcessor p, InstructionBean currentInstruction, Throwable throwable);
        }
    }

	/**
	 * The simple setters below cast currentObject to BaseObject and copy the value parameter
	 * across. They need currentObject to be set, either by setCurrentObject or by a create or
	 * modify bean above them.
	 */
	private static final Exec1 setId = register("setId", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			bo.setId(currentInstruction.getStringParam("value"));
		}
	});

	private static final Exec1 setUUID = register("setUUID", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			bo.setUUID(currentInstruction.getStringParam("value"));
		}
	});

	private static final Exec1 setName = register("setName", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			bo.setName(currentInstruction.getStringParam("value"));
		}
	});

	private static final Exec1 setDesc = register("setDescription", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			bo.setDescription(currentInstruction.getStringParam("value"));
		}
	});

	private static final Exec1 setDN = register("setDN", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			bo.setDN(currentInstruction.getStringParam("value"));
		}
	});

	/**
	 * Takes no parameters; the bean name alone fixes the status.
	 */
	private static final Exec1 setStatusEnabled = register("setStatusEnabled", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			bo.setStatus(EnumConstant.ObjectStatus.Activated);
		}
	});

	private static final Exec1 setStatusDisabled = register("setStatusDisabled", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			bo.setStatus(EnumConstant.ObjectStatus.Disabled);
		}
	});

	/**
	 * Looks up the segment in the given store and links the object to it as its parent, by UUID
	 * and object class. An unknown segment fails before anything is changed.
	 */
	private static final Exec1 setSegment = register("setSegment", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			String storeId = currentInstruction.getStringParam("storeId");
			String segmentId = currentInstruction.getStringParam("segmentId");
			SegmentRepository repo = SegmentRepository.newInstance(p.cx);
			ISegment seg = repo.findSegmentById(p.session, storeId, segmentId, false, null);
			if (seg == null) {
				throw new UpdateException.ObjectNotFound("segmentId=" + segmentId + ", storeId=" + storeId);
			}
			bo.setParentUUID(seg.getUUID());
			bo.setParentObjectClass(seg.getObjectClass());
		}
	});

	private static final Exec1 setAttribute = register("setAttribute", new Exec1() {
		// The typed value is always read first and is then discarded when the bean marks value as
		// null. That is how an attribute is set to null rather than to a default such as false or
		// 0.
		Object checkNullValue(InstructionBean b, Object v) {
			if (b.isNullParam("value"))
				return null;
			else
				return v;
		}

		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			String anam = currentInstruction.getStringParam("name");
			String atype = currentInstruction.getStringParam("type");
			boolean aencr = currentInstruction.getBooleanParam("encrypted");
			EncryptionFlag ef = (aencr ? EncryptionFlag.YES : EncryptionFlag.NO);
			// The checks apply only when the object has a definition for the name: the type must
			// equal the data type's enum name, the encryption flag must match, and internal
			// attributes are refused. Without a definition, any name is accepted.
			IAttributeDefinition def = bo.getAttributeDefinition(anam);
			if (def != null) {
				if (!atype.equals(def.getDataType().name())) {
					throw new UpdateException.InvalidField("Attribute definition for " + anam
							+ " states data type should be " + def.getDataType().name() + " instead of " + atype);
				}
				if (aencr != def.isEncrypted()) {
					throw new UpdateException.InvalidField("Attribute definition for " + anam
							+ " states encryption should be " + def.isEncrypted() + " instead of " + aencr);
				}
				if (def.isInternalAttribute() || def.isInternalUseOnly()) {
					throw new UpdateException.InvalidField("Attribute definition for " + anam
							+ " states it is only for internal use");
				}
			}

			// Type names are compared with the enum names. Any other type, including a missing one
			// on an attribute with no definition, takes the STRING branch, so type FOO stores the
			// value as a string.
			if (DataType.BOOLEAN.name().equals(atype)) {
				bo.setAttribute(anam, checkNullValue(currentInstruction, Boolean.valueOf(currentInstruction.getBooleanParam("value"))),
						DataType.BOOLEAN, ef);
			} else if (DataType.TIMESTAMP.name().equals(atype)) {
				bo.setAttribute(anam, checkNullValue(currentInstruction, currentInstruction.getDateParam("value")),
						DataType.TIMESTAMP, ef);
			} else if (DataType.INTEGER.name().equals(atype)) {
				bo.setAttribute(anam, checkNullValue(currentInstruction, Integer.valueOf(currentInstruction.getIntParam("value"))),
						DataType.INTEGER, ef);
			} else if (DataType.MULTISTRING.name().equals(atype)) {
				bo.setAttribute(anam, checkNullValue(currentInstruction, currentInstruction.getStringArrayParam("value")),
						DataType.MULTISTRING, ef);
			} else { // DataType.STRING
				bo.setAttribute(anam, checkNullValue(currentInstruction, currentInstruction.getStringParam("value")),
						DataType.STRING, ef);
			}
		}
	});

	private static final Exec1 setStringAttribute = register("setStringAttribute", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			// Overwrites the type parameter on the bean itself before delegating, so afterwards
			// the bean carries STRING whatever it held before. The typed variants below follow the
			// same pattern.
			currentInstruction.setStringParam("type", DataType.STRING.name());
			setAttribute.exec(p, currentInstruction);
		}
	});

	private static final Exec1 setStringArrayAttribute = register("setStringArrayAttribute", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			currentInstruction.setStringParam("type", DataType.MULTISTRING.name());
			setAttribute.exec(p, currentInstruction);
		}
	});

	private static final Exec1 setIntAttribute = register("setIntAttribute", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			currentInstruction.setStringParam("type", DataType.INTEGER.name());
			setAttribute.exec(p, currentInstruction);
		}
	});

	private static final Exec1 setTimestampAttribute = register("setTimestampAttribute", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			currentInstruction.setStringParam("type", DataType.TIMESTAMP.name());
			setAttribute.exec(p, currentInstruction);
		}
	});

	private static final Exec1 setBooleanAttribute = register("setBooleanAttribute", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			currentInstruction.setStringParam("type", DataType.BOOLEAN.name());
			setAttribute.exec(p, currentInstruction);
		}
	});

	/**
	 * An internal attribute that has a definition is refused. Otherwise the attribute is removed,
	 * whether or not it has a definition.
	 */
	private static final Exec1 removeAttribute = register("removeAttribute", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			String name = currentInstruction.getStringParam("name");
			IAttributeDefinition def = bo.getAttributeDefinition(name);
			if (def != null) {
				if (def.isInternalUseOnly() || def.isInternalAttribute()) {
					throw new UpdateException.InvalidField("For internal user only; cannot remove attribute name=" + name);
				}
				bo.removeAttribute(name);
			}
			else {
				bo.removeAttribute(name);
			}
		}
	});

	/**
	 * Adds the group found from storeId, segmentId and groupId, or removes it when unassign is
	 * true. Only User objects are accepted; anything else fails.
	 */
	private static final Exec1 assignGroup = register("assignGroup", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			if (bo instanceof User) {
				User u = (User) bo;
				Group g = findGroup(p, currentInstruction);
				boolean isUnassign = currentInstruction.getBooleanParam("unassign");
				if (isUnassign) {
					u.removeGroup(g);
				} else {
					u.addGroup(g);
				}
			} else {
				throw new UpdateException.InvalidObject(
						"assignGroup not supported for " + bo.getObjectClass());
			}
		}
	});

	private static final Exec1 unassignGroup = register("unassignGroup", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
				throws BaseException {
			// Sets unassign on the bean and reuses assignGroup, so the same lookup and type checks
			// apply to removal.
			currentInstruction.setBooleanParam("unassign", true);
			assignGroup.exec(p, currentInstruction);
		}
	});

	/**
	 * Objects other than User are left alone without an error. The login module must exist; its
	 * account is then edited in place and set back on the user.
	 */
	private static final Exec1 modifyLoginAccount = register("modifyLoginAccount", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			if (bo instanceof User) {
				User u = (User) bo;
				String loginModuleId = currentInstruction.getStringParam("loginModuleId");
				ILoginModule loginModule = (ILoginModule) QueryUtil.getObject(loginModuleId,
						EnumConstant.ObjectClass.LoginModule, false);
				if (loginModule == null) {
					throw new UpdateException.ObjectNotFound("loginModule with id=" + loginModuleId);
				}
				LoginAccount acc = (LoginAccount) u.getLoginAccount(loginModuleId);
				String s = currentInstruction.getStringParam("status");
				// A status name must match an ObjectStatus constant. The change time is updated
				// only when the status actually changes, so resending Activated for an active
				// account leaves that time alone.
				if (s != null) {
					EnumConstant.ObjectStatus newstat = EnumConstant.ObjectStatus.valueOf(s);
					if (acc.getStatus() != newstat) {
						acc.setStatus(newstat);
						acc.setLastStatusChanged(new Date());
					}
				}
				String key = "startTime";
				// Each time field has three cases: marked null clears it, a date sets it, and
				// absent leaves the current value.
				boolean nul = currentInstruction.isNullParam(key);
				Date d = currentInstruction.getDateParam(key);
				if (nul)
					acc.setStartTime(null);
				else if (d != null)
					acc.setStartTime(d);
				key = "endTime";
				nul = currentInstruction.isNullParam(key);
				d = currentInstruction.getDateParam(key);
				if (nul)
					acc.setEndTime(null);
				else if (d != null)
					acc.setEndTime(d);
				// An absent badLoginCount keeps the account's current count, because that count is
				// passed as the default.
				acc.setBadLoginCount(currentInstruction.getIntParam("badLoginCount", acc.getBadLoginCount()));
				u.setLoginAccount(loginModule, acc);
			}
		}
	});

	/**
	 * Works like modifyLoginAccount but on realm accounts, and an account must already exist for
	 * the realm; assignRealm is the executor that creates one.
	 */
	private static final Exec1 modifyRealmAccount = register("modifyRealmAccount", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			if (bo instanceof User) {
				User u = (User) bo;
				String realmId = currentInstruction.getStringParam("realmId");
				IAuthnRealm r = (IAuthnRealm) QueryUtil.getObject(realmId,
						EnumConstant.ObjectClass.AuthnRealm, false);
				if (r == null) {
					throw new UpdateException.ObjectNotFound("realmId=" + realmId);
				}
				AuthnAccount acc = (AuthnAccount) u.getAuthnAccount(realmId);
				if (acc == null) {
					throw new UpdateException.ObjectNotFound("No realm account for realmId=" + realmId);
				}
				String s = currentInstruction.getStringParam("status");
				if (s != null) {
					EnumConstant.ObjectStatus newStat = EnumConstant.ObjectStatus.valueOf(s);
					if (acc.getStatus() != newStat) {
						acc.setStatus(newStat);
						acc.setLastStatusChanged(new Date());
					}
				}
				String key = "startTime";
				boolean nul = currentInstruction.isNullParam(key);
				Date d = currentInstruction.getDateParam(key);
				if (nul)
					acc.setStartTime(null);
				else if (d != null)
					acc.setStartTime(d);
				key = "endTime";
				nul = currentInstruction.isNullParam(key);
				d = currentInstruction.getDateParam(key);
				if (nul)
					acc.setEndTime(null);
				else if (d != null)
					acc.setEndTime(d);
				// Child setAttr beans are read here as custom attributes. A Long value is stored
				// as a long and any other value as its string form, so 42L stays numeric and
				// Boolean true becomes the text true.
				InstructionBean[] ins = currentInstruction.getInstructions();
				for (int i = 0; ins != null && i < ins.length; i++) {
					if (ins[i].getName().equals("setAttr")) {
						String n = ins[i].getStringParam("name");
						Object v = ins[i].getParam("value");
						if (v instanceof Long)
							acc.setCustomAttr(n, ((Long) v).longValue());
						else
							acc.setCustomAttr(n, v.toString());
					}
				}
				u.setAuthnAccount(realmId, acc);
			}
		}
	});

	/**
	 * Builds a new realm account that holds only realmId and the given start and end times. With
	 * unassign true, the user's account for the realm is set to null instead.
	 */
	private static final Exec1 assignRealm = register("assignRealm", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			if (bo instanceof User) {
				User u = (User) bo;
				String realmId = currentInstruction.getStringParam("realmId");
				IAuthnRealm r = (IAuthnRealm) QueryUtil.getObject(realmId,
						EnumConstant.ObjectClass.AuthnRealm, false);
				if (r == null) {
					throw new UpdateException.ObjectNotFound("realmId=" + realmId);
				}
				AuthnAccount acc = new AuthnAccount();
				acc.setRealmId(realmId);
				// Here a date takes precedence over a null mark, which is the reverse of the order
				// used by the modify executors.
				Date d = currentInstruction.getDateParam("startTime");
				if (d != null)
					acc.setStartTime(d);
				else if (currentInstruction.isNullParam("startTime")) {
					acc.setStartTime(null);
				}
				d = currentInstruction.getDateParam("endTime");
				if (d != null)
					acc.setEndTime(d);
				else if (currentInstruction.isNullParam("endTime")) {
					acc.setEndTime(null);
				}
				boolean isUnassign = currentInstruction.getBooleanParam("unassign");
				if (isUnassign) {
					u.setAuthnAccount(acc.getRealmId(), null);
				} else {
					acc.setRealmAssigned(true);
					u.setAuthnAccount(acc.getRealmId(), acc);
				}
			} else {
				throw new UpdateException.InvalidObject(
						"assignRealm not supported for " + bo.getObjectClass());
			}
		}
	});

	private static final Exec1 unassignRealm = register("unassignRealm", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
				throws BaseException {
			// Sets unassign on the bean and reuses assignRealm, so the realm must still exist for
			// a removal to succeed.
			currentInstruction.setBooleanParam("unassign", true);
			assignRealm.exec(p, currentInstruction);
		}
	});

	/**
	 * Works on any Principal, not only User. The entitlement uses the CurrentESSOUser and
	 * CurrentESSOApplication instances as its sharing principal and resource by default;
	 * userGroupId and appGroupId replace them with a named group or application group.
	 */
	private static final Exec1 assignESSOApplication = register("assignESSOApplication", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			BaseObject bo = (BaseObject) p.currentObject;
			if (bo instanceof Principal) {
				Principal u = (Principal) bo;
				String appId = currentInstruction.getStringParam("appId");
				ESSOApplication application = (ESSOApplication) QueryUtil.getObject(appId, EnumConstant.ObjectClass.ESSOApplication, false);
				if (application == null) {
					throw new QueryException.ObjectNotFound("appId=" + appId);
				}
				boolean isUnassign = currentInstruction.getBooleanParam("unassign");
				IPrincipal pwdSharingPrn = CurrentESSOUser.getInstance();
				IESSOResource pwdSharingRsc = CurrentESSOApplication.getInstance();
				String userGroupStoreId = currentInstruction.getStringParam("userGroupStoreId");
				String userGroupSegmentId = currentInstruction.getStringParam("userGroupSegmentId");
				String userGroupId = currentInstruction.getStringParam("userGroupId");
				String appGroupId = currentInstruction.getStringParam("appGroupId");
				// An empty userGroupId counts as absent. The group must be one of the principal's
				// own groups, compared by UUID.
				if (userGroupId != null && userGroupId.length() > 0) {
					pwdSharingPrn = (IPrincipal) QueryUtil.getObject(userGroupStoreId, SegmentCriterionFlag.newInstanceById(userGroupStoreId, userGroupSegmentId), userGroupId, ObjectClass.Group, false);
					if (pwdSharingPrn == null) {
						throw new QueryException.ObjectNotFound("userGroupId=" + userGroupId + " userGroupSegmentId=" + userGroupSegmentId + " userGroupStoreId=" + userGroupStoreId);
					} else {
						boolean f = false;
						for (Iterator<IGroup> iterator = u.getGroups().iterator(); iterator.hasNext();) {
							IGroup g = iterator.next();
							if (g.getUUID().equals(pwdSharingPrn.getUUID())) {
								f = true;
								break;
							}
						}
						if (f)
							;
						else
							throw new UpdateException.InvalidObject("user is not a member of group " + userGroupId);
					}
				}
				// The application group must be the application's own password sharing group,
				// compared by UUID. An application that has no such group fails this check.
				if (appGroupId != null && appGroupId.length() > 0) {
					pwdSharingRsc = (IESSOResource) QueryUtil.getObject(appGroupId, EnumConstant.ObjectClass.ESSOApplicationGroup, false);
					if (pwdSharingRsc == null) {
						throw new QueryException.ObjectNotFound("appGroupId=" + appGroupId);
					} else {
						if (application.getPasswordSharingGroup() == null || !application.getPasswordSharingGroup().getUUID().equals(pwdSharingRsc.getUUID())) {
							throw new UpdateException.InvalidObject("application " + appId + " is not a member of application group " + appGroupId);
						}
					}
				}
				// The lookups and membership checks above also run on unassign, so a failing group
				// check blocks a removal as well.
				if (isUnassign) {
					u.removeESSOEntitlement(application);
				} else {
					u.addESSOEntitlement(new ESSOResourceEntitlement(u, application, pwdSharingPrn, pwdSharingRsc));
				}
			} else {
				throw new UpdateException.InvalidObject(currentInstruction.getName() + " not supported for " + bo.getObjectClass());
			}
		}
	});

	private static final Exec1 unassignESSOApplication = register("unassignESSOApplication", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
				throws BaseException {
			// Reuses assignESSOApplication with unassign set, so the application lookup and group
			// checks also apply to removal.
			currentInstruction.setBooleanParam("unassign", true);
			assignESSOApplication.exec(p, currentInstruction);
		}
	});
    
    static {
        // Registers the same executor under a second name, so both names read the password sharing
        // parameters in the same way.
        register("assignESSOApplicationWithPasswordSharing", assignESSOApplication);
    }
    

	/**
	 * At-end saver for creation. It runs after the children have filled in the new object, adds
	 * that object as a one-element collection to the repository for storeId, and keeps the
	 * returned WorkflowRequest.
	 */
	private static final Exec1 saveCreatePrincipal = registerAtEnd("createUser", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			Collection<IPrincipal> prns = new ArrayList<IPrincipal>();
			prns.add((IPrincipal) p.currentObject);
			String storeId = currentInstruction.getStringParam("storeId");
			UserRepository repo = getUserRepository(storeId);
			p.workflowRequest = (WorkflowRequest) repo.addPrincipals(p.session, prns);
		}
	});

	static {
		// Group creation uses the same saver because it only needs an IPrincipal. The capitalised
		// names are aliases for the same executors.
		registerAtEnd("CreateUser", saveCreatePrincipal);
		registerAtEnd("createGroup", saveCreatePrincipal);
		registerAtEnd("CreateGroup", saveCreatePrincipal);
	}

	/**
	 * At-end saver for edits. It saves the editable copy made by modifyUser or modifyGroup, so the
	 * changes made by the children take effect only here.
	 */
	private static final Exec1 saveModifyPrincipal = registerAtEnd("modifyUser", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			String storeId = currentInstruction.getStringParam("storeId");
			UserRepository repo = getUserRepository(storeId);
			p.workflowRequest = (WorkflowRequest) repo.saveEditablePrincipal(p.session,
					(IPrincipal) p.currentObject);
		}
	});

	static {
		registerAtEnd("ModifyUser", saveModifyPrincipal);
		registerAtEnd("modifyGroup", saveModifyPrincipal);
		registerAtEnd("ModifyGroup", saveModifyPrincipal);
	}

	/**
	 * Creates an empty User through the update service and makes it the current object. Nothing is
	 * stored until the at-end saver registered under the same name runs.
	 */
	private static final Exec1 createUser = register("createUser", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			p.currentObject = createObject(p, EnumConstant.ObjectClass.User, null);
		}
	});

	static {
		register("CreateUser", createUser);
	}

	private static final Exec1 createGroup = register("createGroup", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			p.currentObject = createObject(p, EnumConstant.ObjectClass.Group, null);
		}
	});

	static {
		register("CreateGroup", createGroup);
	}

	/**
	 * Finds the user by store, segment criterion and id, and works on the copy returned by edit,
	 * which saveModifyPrincipal saves later.
	 */
	private static final Exec1 modifyUser = register("modifyUser", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			String storeId = currentInstruction.getStringParam("storeId");
			String segmentId = currentInstruction.getStringParam("segmentId");
			String userId = currentInstruction.getStringParam("userId");
			UserRepository repo = getUserRepository(storeId);
			SegmentCriterionFlag flag = getSegmentCriterionFlag(storeId, segmentId, userId);
			User user = (User) repo.findUserById(p.session, flag, userId, true);
			if (user == null) {
				throw new UpdateException.ObjectNotFound();
			}
			p.currentObject = user.edit();
		}
	});

	static {
		register("ModifyUser", modifyUser);
	}

	private static final Exec1 modifyGroup = register("modifyGroup", new Exec1() {
		@Override
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction)
                throws BaseException {
			Group group = findGroup(p, currentInstruction);
			p.currentObject = group.edit();
		}
	});

	static {
		register("ModifyGroup", modifyGroup);
		// Executors from InstructionBeanExecModule001. ModifyToken has both a main step and an
		// at-end step, like the user and group beans.
		register("WriteAuditInstruction", new InstructionBeanExecModule001.WriteAudit());
		register("ModifyToken", new InstructionBeanExecModule001.ModifyToken());
		registerAtEnd("ModifyToken", new InstructionBeanExecModule001.SaveToken());
        register("clearStatusHistory", InstructionBeanExecModule001.clearStatusHistory);
	}

	/**
	 * Uses the J2seServerContext singleton rather than the processor's context. Every caller in
	 * this class passes null params.
	 */
	private static BaseObject createObject(InstructionBeanProcessor p, ObjectClass oc, Map<String, String> params) {
		IServerContext cx = J2seServerContext.getInstance();
		return (BaseObject) cx.getUpdateService().create(p.session, oc, params);
	}

	/**
	 * Maps the segment id to a criterion: null means no segment filter, empty means objects in no
	 * segment, and any other value selects that segment in the store. For example, segmentId ""
	 * with groupId g1 finds g1 only when it is outside all segments.
	 */
	private static SegmentCriterionFlag getSegmentCriterionFlag(String storeId, String segmentId, String id) {
		if (segmentId == null)
			return IPersistenceProvider.SegmentCriterionFlag.NO_CRITERION;
		if (segmentId.length() == 0)
			return IPersistenceProvider.SegmentCriterionFlag.NOT_IN_ANY_SEGMENT;
		return new IPersistenceProvider.SegmentCriterionFlag.ById(storeId, segmentId);
	}

	/**
	 * Shared by assignGroup and modifyGroup. An unknown group fails with ObjectNotFound, and the
	 * message names all three ids.
	 */
	private static Group findGroup(InstructionBeanProcessor p, InstructionBean currentInstruction) {
		String storeId = currentInstruction.getStringParam("storeId");
		String segmentId = currentInstruction.getStringParam("segmentId");
		String groupId = currentInstruction.getStringParam("groupId");
		SegmentCriterionFlag flag = getSegmentCriterionFlag(storeId, segmentId, groupId);
		UserRepository repo = getUserRepository(storeId);
		p.trace("findGroup storeId=" + storeId + " segmentId=" + segmentId + " groupId=" + groupId);
		Group group = (Group) repo.findGroupById(p.session, storeId, flag, groupId, true);
		if (group == null) {
			throw new UpdateException.ObjectNotFound("groupId=" + groupId + ", segmentId=" + segmentId
					+ ", storeId=" + storeId);
		}
		return group;
	}

	/**
	 * A null, empty or blank store id such as "  " selects the system store; any other id selects
	 * the complete user store from RealmRepository. A new repository is built on every call.
	 */
	private static UserRepository getUserRepository(String userStoreId) {
		IUserStore userStore = UserStore.SYSTEM_STORE;
		if (userStoreId != null && userStoreId.trim().length() != 0) {
			userStore = RealmRepository.getInstance().getCompleteUserStore(userStoreId);
		}
		return new UserRepository(userStore);
	}
}
