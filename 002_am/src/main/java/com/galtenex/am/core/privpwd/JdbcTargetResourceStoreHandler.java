/*
 * Reads password target resources from a database view through a JDBC user store and turns each
 * row into a PasswordTargetResource whose UUID is prefixed with this store's id. initialize must
 * run first: it resolves the configured JdbcUserStore handler and registers the criteria field map
 * with the translator. Each lookup goes through exec, which opens a connection, runs an Exec
 * callback with a positional argument array and closes the connection. Rows are read into RscView
 * in column order, and create builds the basic object from them. getCompleteObject later re-reads
 * the row and adds protocol-specific attributes through a mapper chosen by the row's target type.
 * Writes are not supported, and segment lookups are handed to the JDBC store only when a segment
 * column is configured.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IBasicQueryService;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleFeature.IHasAttributeDefinitions;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.IRelation;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentStoreHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.ITwoWayRelation;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.IdName;
import com.galtenex.am.dto.bean.UCMJdbcConnectorEnum;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.AbstractCriteriaTranslator.TranslatedCriteria;
import com.galtenex.am.infra.AbstractHasAttributes;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.JdbcUserStore;
import com.galtenex.am.infra.JdbcUserStore.ConnectionWrapper;
import com.galtenex.am.infra.PersistenceResult;
import com.galtenex.am.infra.SimpleJdbcCriteriaTranslator;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only handler: both isUpdateable overloads return false, create throws, and save and saveAll
 * return null without writing anything.
 */
public class JdbcTargetResourceStoreHandler implements IModuleHandler,
		IPersistenceProvider, IHasAttributeDefinitions, ISegmentStoreHandler,
		IBasicQueryService {

	/**
	 * Configuration object passed to initialize. Its id prefixes every UUID and parent UUID built
	 * in create, and its SegmentUUID attribute decides whether a segment column is queried.
	 */
	private TargetResourceStore store;
	/**
	 * Handler resolved from DEF_JdbcUserStore in initialize. It supplies every connection and
	 * answers listObjects for other object classes as well as the segment lookups.
	 */
	private JdbcUserStore jdbcStore;
	private IServerContext cx;
	/**
	 * Turns a Criterion into an SQL condition plus bound parameters. It relies on fieldMap being
	 * registered for PasswordTargetResource in initialize before listObjects runs.
	 */
	private SimpleJdbcCriteriaTranslator translator = new SimpleJdbcCriteriaTranslator();

	/**
	 * store must be assigned before its attribute is read. The attribute value is a base object
	 * whose object class and id identify the module handler to fetch, and that handler is cast to
	 * JdbcUserStore.
	 */
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.cx = ctx;
		this.store = (TargetResourceStore) baseObj;

		IUserStore us = (IUserStore) store
				.getAttributeBaseObjectValue(DEF_JdbcUserStore.getName());
		jdbcStore = (JdbcUserStore) ctx.getModuleHandler(
				us.getObjectClass(), us.getId());
		
		this.translator.putFieldMap(
				EnumConstant.ObjectClass.PasswordTargetResource, fieldMap);
	}

	/**
	 * Base-object attribute naming the user store that owns the view. Its choices are limited to
	 * UserStore objects with a JdbcUserStore handler, which matches the cast made in initialize.
	 */
	public static final IAttributeDefinition DEF_JdbcUserStore = new AttributeDefinition(
			"JdbcUserStore", DataType.BASEOBJECT, EncryptionFlag.NO, true)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.UserStore)
			.setHandlerClassChoiceList(
					new Class[] { JdbcUserStore.class });

	/**
	 * Holds the name of an extra view column that carries each row's segment UUID, not a UUID
	 * itself. The default is null, so segment filtering and segment lookups stay off unless it is
	 * set.
	 */
	public static final IAttributeDefinition DEF_SegmentUUID = new AttributeDefinition(
			"SegmentUUID", DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue(null).setNameLabel(
					"Lbl_MappingSegmentUUID");

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_JdbcUserStore, DEF_SegmentUUID };

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Built from ATTRIBUTE_DEFINITIONS during static initialization, so it must stay declared
	 * after that array; an earlier position would be an illegal forward reference.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Eight columns in exactly the order the RscView constructor reads them by index. Changing the
	 * order or count here requires the same change there. A configured segment column is appended
	 * as a ninth column.
	 */
	final static String VIEW_COLS_BASIC = "uuid, id, name, description, target_type, target_subtype, host, port";

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	private String viewName = "vw_target_resource";

	/**
	 * Maps criterion field names to view columns for the translator. For example, a criterion on
	 * "handlerClass" becomes a condition on target_type. The map is static and shared, and each
	 * initialize registers the same map again.
	 */
	static HashMap<String, String> fieldMap = new HashMap<String, String>();
	static {
		fieldMap.put("id", "id");
		fieldMap.put("UUID", "uuid");
		fieldMap.put("name", "name");
		fieldMap.put("handlerClass", "target_type");
		
	}

	/**
	 * Callback run by exec on an open connection. Its argument array has no fixed layout: the id
	 * lookup reads id at 1 and params at 3, the UUID lookups read uuid at 1 and params at 2, and
	 * the list query reads criteria at 2 and params at 3. Callers must build matching arrays.
	 */
	private interface Exec {
		public Object exec(ConnectionWrapper cw, Object[] args)
				throws SQLException;
	}

	/**
	 * Copies type-specific view columns onto a resource as external attributes. getCompleteObject
	 * selects one by the row's target type.
	 */
	interface AttributeMapper {
		public void setAttributes(PasswordTargetResource r, RscView v);
	}

	/**
	 * One row of the view. It is a non-static inner class because its constructor asks the
	 * enclosing handler whether a segment column was selected.
	 */
	class RscView {
		String uuid;
		String id;
		String name;
		String description;
		String targetType;
		String targetSubtype;
		String host;
		int port;

		String segmentUUID;

		/**
		 * JDBC columns are numbered from 1, and the fields are read in VIEW_COLS_BASIC order. port
		 * is read with getInt, so an SQL NULL port becomes 0.
		 */
		RscView(ResultSet rs) throws SQLException {
			int i = 1;
			uuid = rs.getString(i++);
			id = rs.getString(i++);
			name = rs.getString(i++);
			description = rs.getString(i++);
			targetType = rs.getString(i++);
			targetSubtype = rs.getString(i++);
			host = rs.getString(i++);
			port = rs.getInt(i++);

			// The ninth column exists only when getColumns appended it. Both read the same store
			// attribute, so they agree as long as it does not change between building the SQL and
			// reading the row.
			if (getSegmentUUIDColumn() != null) {
				segmentUUID = rs.getString(i++);
			}
		}
	}

	/**
	 * A null value adds no attribute, so an absent column leaves the resource without that key.
	 * The attribute takes its owner UUID and class from r, so r must already have its UUID. It is
	 * marked as not held in the system store.
	 */
	static void setExternalAttribute(PasswordTargetResource r, String name,
			String value) {
		if (value != null) {
			AttributeImpl attr = new AttributeImpl(r.getUUID(),
					r.getObjectClass(), name, DataType.STRING,
					EncryptionFlag.NO);

			attr.setStringValue(value);
			attr.setInSystemStore(false);
			r.addAttributes(new IAttribute[] { attr });
		}
	}

	/**
	 * Unlike the String overload, this one always adds the attribute, so a NULL port column yields
	 * a port attribute of 0.
	 */
	static void setExternalAttribute(PasswordTargetResource r, String name,
			int value) {
		AttributeImpl attr = new AttributeImpl(r.getUUID(), r.getObjectClass(),
				name, DataType.INTEGER, EncryptionFlag.NO);

		attr.setIntegerValue(value);
		attr.setInSystemStore(false);
		r.addAttributes(new IAttribute[] { attr });
	}

	/**
	 * Opens a new connection per call with the caller's params and runs the callback. The finally
	 * block closes the connection whether the callback returns or throws. SQLException is rethrown
	 * as DatabaseException, and other runtime exceptions pass through unchanged. Callers cast the
	 * returned Object to the expected type.
	 */
	private Object exec(Exec ex, Object[] args, Map<String, String> params) {
		ConnectionWrapper cw = null;
		try {
			cw = jdbcStore.createConnection(params);
			return ex.exec(cw, args);
		} catch (SQLException e) {
			throw new SystemException.DatabaseException(e.getMessage(), e);
		} finally {
			if (cw != null)
				cw.close();
		}
	}

	/**
	 * The view's uuid is combined with the store id through UUIDUtil, and the lookups reverse this
	 * with getExternalUUID. The parent UUID is the store id, a colon, then the segment value, so
	 * store "s1" and segment "abc" give "s1:abc". Protocol attributes are added later by
	 * getCompleteObject, not here.
	 */
	private PasswordTargetResource create(RscView v) throws SQLException {
		PasswordTargetResource p = new PasswordTargetResource();
		p.setUUID(UUIDUtil.getUUIDForExternalStore(store.getId(), v.uuid));
		p.setId(v.id);
		p.setName(v.name);
		p.setDescription(v.description);
		p.setHandlerClass(v.targetType);

		p.setInSystemStore(false);

		if (v.segmentUUID != null) {
			p.setParentUUID(store.getId() + ':' + v.segmentUUID);
		}
		return p;
	}

	@Override
	public void stop() {
	}

	/**
	 * DN lookups are not supported by this view and always return null.
	 */
	@Override
	public IBaseObject findObjectByDN(ISession session, String dn,
			Map<String, String> params) {
		return null;
	}

	/**
	 * The attribute is read again on every call rather than cached, so a changed store attribute
	 * affects the next query immediately.
	 */
	private String getSegmentUUIDColumn() {
		return store.getAttributeStringValue(DEF_SegmentUUID.getName());
	}

	/**
	 * For a configured column "seg_id" the result is VIEW_COLS_BASIC followed by ",seg_id".
	 * Without one, the eight basic columns are returned.
	 */
	private String getColumns() {
		String segcol = getSegmentUUIDColumn();
		if (segcol != null) {
			return VIEW_COLS_BASIC + "," + segcol;
		}

		return VIEW_COLS_BASIC;
	}

	/**
	 * Looks a row up by its plain id column. Only the first matching row is used, and null is
	 * returned when none match.
	 */
	private final Exec view_findObjectByIdClass = new Exec() {
		@Override
		public Object exec(ConnectionWrapper cw, Object[] args)
				throws SQLException {
			String id = (String) args[1];
			@SuppressWarnings("unchecked")
			Map<String, String> params = (Map<String, String>) args[3];
			PasswordTargetResource p = null;
			// The column list and view name are concatenated into the SQL, and only the id is
			// bound as a parameter.
			ResultSet rs = cw.executePreparedStatement("select " + getColumns()
					+ " from " + viewName + " where id=?",
					new Object[] { id }, params);

			if (rs.next()) {
				p = create(new RscView(rs));
				rs.close();
			}

			return p;
		}
	};

	/**
	 * Converts the prefixed UUID that create produced back to the view's own uuid before binding
	 * it. It returns the raw RscView, or null when there is no row, and is shared by the UUID
	 * lookup and getCompleteObject.
	 */
	private final Exec get_RscViewByUUID = new Exec() {
		@Override
		public Object exec(ConnectionWrapper cw, Object[] args)
				throws SQLException {
			String uuid = (String) args[1];
			uuid = UUIDUtil.getExternalUUID(uuid);
			@SuppressWarnings("unchecked")
			Map<String, String> params = (Map<String, String>) args[2];
			ResultSet rs = cw.executePreparedStatement("select " + getColumns()
					+ " from " + viewName + " where uuid=?",
					new Object[] { uuid }, params);
			RscView v = null;
			if (rs.next()) {
				v = new RscView(rs);
			}

			rs.close();

			return v;
		}
	};

	private final Exec view_findObjectByUUID = new Exec() {
		@Override
		public Object exec(ConnectionWrapper cw, Object[] args)
				throws SQLException {
			String uuid = (String) args[1];
			uuid = UUIDUtil.getExternalUUID(uuid);
			PasswordTargetResource p = null;
			// args is passed on unchanged, so it must follow get_RscViewByUUID's layout: uuid at 1
			// and params at 2. Both queries share the same open connection.
			RscView v = (RscView) get_RscViewByUUID.exec(cw, args);
			if (v != null) {
				p = create(v);
			}
			return p;
		}
	};

	/**
	 * Builds the WHERE clause in three parts: the translated criteria, then an optional segment
	 * filter, then an optional host filter. Parameters are appended in the same order as their
	 * placeholders.
	 */
	private final Exec view_listObjects = new Exec() {
		@Override
		public Object exec(ConnectionWrapper cw, Object[] args)
				throws SQLException {
			Criterion criteria = (Criterion) args[2];
			@SuppressWarnings("unchecked")
			Map<String, String> params = (Map<String, String>) args[3];
			List<Object> criteriaParams0;
			TranslatedCriteria translated = translator.translate(
					EnumConstant.ObjectClass.PasswordTargetResource,
					criteria);
			criteriaParams0 = translated.getCriteriaParams();
			// The translator's parameters are copied into a new list so that the segment and host
			// values are appended to this copy, not to the list the translator returned.
			List<Object> criteriaParams = new ArrayList<Object>();
			criteriaParams.addAll(criteriaParams0);

			ArrayList<IBaseObject> bo = new ArrayList<IBaseObject>();
			// "(1 = 1)" keeps the clause valid when the criteria are empty, and it lets later
			// parts always start with " and ".
			String whereClause = TranslatedCriteria.isEmpty(translated) ? "(1 = 1)"
					: translated.getCriteria();
			String segCol = getSegmentUUIDColumn();
			if (params != null) {
				// Filters by segment only when the caller passes persistence.parentUUID and a
				// segment column is configured. The parent UUID is stripped back to external form,
				// the reverse of the prefix added in create.
				if (params.get("persistence.parentUUID") != null && segCol != null) {
					whereClause += " and " + segCol + "=?";
					criteriaParams.add(UUIDUtil.getExternalUUID(params
							.get("persistence.parentUUID")));
				}
				// The host parameter is a comma-separated list of substrings. For example,
				// "db1,db2" adds " and (host like ? or host like ?)" with the parameters "%db1%"
				// and "%db2%".
				String prmHost = params.get("host");
				if (prmHost != null && prmHost.length() > 0) {
					String[] hosts = prmHost.split(",");
					whereClause += " and (";
					String prm = "";
					for (int nI = 0; nI < hosts.length; nI++) {
						// " or " follows every element except the last, so a single host yields
						// just "host like ?".
						prm += "host like ?" + (nI < hosts.length - 1 ? " or " : "");
						criteriaParams.add("%" + hosts[nI] + "%");
					}
					whereClause += prm + ")";
				}
			}
			String sql = "select " + getColumns() + " from " + viewName
					+ " where " + whereClause;
			// Every row goes through create, so listed objects carry only the basic fields.
			// Type-specific attributes need a later getCompleteObject.
			ResultSet rs = cw.executePreparedStatement(sql,
					criteriaParams.toArray(), params);
			while (rs.next()) {
				PasswordTargetResource p = create(new RscView(rs));
				bo.add(p);
			}
			rs.close();

			// No matching rows give a zero-length array, not null.
			return bo.toArray(new IBaseObject[bo.size()]);
		}
	};

	/**
	 * Static mappers shared by all handler instances, each assigned exactly once in the static
	 * block below.
	 */
	private static final AttributeMapper jdbcTargetMapper;
	private static final AttributeMapper unixTargetMapper;
	private static final AttributeMapper winTargetMapper;
	private static final AttributeMapper telnetCiscoMapper;
	private static final AttributeMapper rdpTargetMapper;
	private static final AttributeMapper as400TargetMapper;
	private static final AttributeMapper topsecTargetMapper;
	private static final AttributeMapper huaweiFirewallTargetMapper;
	private static final AttributeMapper huaweiSwitchTargetMapper;
	private static final AttributeMapper genericTargetMapper;
	private static final AttributeMapper ESXiTargetMapper;
	private static final AttributeMapper ftpTargetMapper;
	private static final AttributeMapper ldapTargetMapper;
	private static final AttributeMapper TN3270TargetMapper;
	private static final AttributeMapper HttpTargetMapper;
	private static final AttributeMapper NetworkDeviceTargetMapper;
	
	private static final AttributeMapper ConnectorIbmSystemMapper;
	private static final AttributeMapper ConnectorWeblogicMapper;
	private static final AttributeMapper ConnectorWebsphereMapper;
	private static final AttributeMapper ConnectorSAPMapper;
	static {
		// For database targets the host column holds the JDBC URL, and the subtype column supplies
		// both the type name and the driver lookup.
		jdbcTargetMapper = new AttributeMapper() {
			// Returns t unchanged when it equals some constant's db type or, upper-cased, equals a
			// constant's name. Otherwise it returns an empty string, so a subtype whose upper-case
			// form is a constant name keeps its original case.
			String getType(String t) {
				String dbNam = t.toUpperCase();
				for (UCMJdbcConnectorEnum u : UCMJdbcConnectorEnum.values()) {
					if (t.equals(u.getDbType()) || u.name().equals(dbNam)) {
						return t;
					}
				}
				return "";
			}
			
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "JdbcUrl", v.host);
				// An empty string from getType is not null, so a JdbcType attribute is still added
				// for an unknown subtype.
				setExternalAttribute(r, "JdbcType", getType(v.targetSubtype));
				setExternalAttribute(r, "JdbcDriver",
						UCMJdbcConnectorEnum.getDbDriverByDbType(v.targetSubtype));
			}
		};

		// host, port and subtype under "type". It is registered for both the UNIX and the Telnet
		// UNIX target types.
		unixTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};

		// Windows targets store the host under "serverName" and have no port attribute.
		winTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "serverName", v.host);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};

		// Uses the attribute names taken from TelnetCiscoTargetResource's definitions. It is
		// registered for both the Telnet and the SSH Cisco types.
		telnetCiscoMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, TelnetCiscoTargetResource.DEF_HOST.getName(), v.host);
				setExternalAttribute(r, TelnetCiscoTargetResource.DEF_PORT.getName(), v.port);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};

		rdpTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "serverName", v.host);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};

		as400TargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};

		topsecTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};

		huaweiFirewallTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};

		huaweiSwitchTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};

		genericTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};

		// ESXi targets receive only the host.
		ESXiTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
			}
		};
		
		ftpTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
				setExternalAttribute(r, "type", v.targetSubtype);
			}
		};
		
		ldapTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
			}
		};
		
		TN3270TargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
			}
		};
		
		// The host column carries the whole URL for HTTP targets.
		HttpTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "HttpURL", v.host);
			}
		};
		
		// Same as the generic mapper except that the subtype is stored under "device" instead of
		// "type".
		NetworkDeviceTargetMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
				setExternalAttribute(r, "device", v.targetSubtype);
			}
		};
		
		// The four connector mappers that follow add only host and port.
		ConnectorIbmSystemMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
			}
		};
		
		ConnectorWeblogicMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
			}
		};
		
		ConnectorWebsphereMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
			}
		};
		
		ConnectorSAPMapper = new AttributeMapper() {
			@Override
			public void setAttributes(PasswordTargetResource r, RscView v) {
				setExternalAttribute(r, "host", v.host);
				setExternalAttribute(r, "port", v.port);
			}
		};
		
		
	}
	
	/**
	 * Keyed by each target resource constant's short handler class, the same string
	 * getCompleteObject reads from the target_type column. Several keys share one mapper, and an
	 * unlisted type gets no extra attributes. This block must run after the one that assigns the
	 * mappers.
	 */
	private static final HashMap<String, AttributeMapper> attrMappers;
	static {
		attrMappers = new HashMap<String, AttributeMapper>();
		attrMappers.put(
				IUCMConstant.TargetResource.JDBC_TARGET_RESOURCE
						.getShortHandlerClass(), jdbcTargetMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE
						.getShortHandlerClass(), unixTargetMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.TELNET_UNIX_TARGET_RESOURCE
						.getShortHandlerClass(), unixTargetMapper);

		attrMappers.put(
				IUCMConstant.TargetResource.WINDOWS_TARGET_RESOURCE
						.getShortHandlerClass(), winTargetMapper);

		attrMappers.put(
				IUCMConstant.TargetResource.TELNET_CISCO_TARGET_RESOURCE
						.getShortHandlerClass(), telnetCiscoMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE
						.getShortHandlerClass(), telnetCiscoMapper);

		attrMappers.put(
				IUCMConstant.TargetResource.RDP_TARGET_RESOURCE
						.getShortHandlerClass(), rdpTargetMapper);

		attrMappers.put(
				IUCMConstant.TargetResource.AS400_TARGET_RESOURCE
						.getShortHandlerClass(), as400TargetMapper);

		attrMappers.put(
				IUCMConstant.TargetResource.SSH_TOPSEC_TARGET_RESOURCE
						.getShortHandlerClass(), topsecTargetMapper);

		attrMappers
				.put(
						IUCMConstant.TargetResource.SSH_HUAWEI_FIREWALL_TARGET_RESOURCE
								.getShortHandlerClass(),
						huaweiFirewallTargetMapper);
		attrMappers
				.put(
						IUCMConstant.TargetResource.TELNET_HUAWEI_FIREWALL_TARGET_RESOURCE
								.getShortHandlerClass(),
						huaweiFirewallTargetMapper);

		attrMappers
				.put(
						IUCMConstant.TargetResource.SSH_HUAWEI_SWITCH_TARGET_RESOURCE
								.getShortHandlerClass(), huaweiSwitchTargetMapper);
		attrMappers
				.put(
						IUCMConstant.TargetResource.TELNET_HUAWEI_SWITCH_TARGET_RESOURCE
								.getShortHandlerClass(), huaweiSwitchTargetMapper);

		attrMappers
				.put(
						IUCMConstant.TargetResource.GENERIC_SSH_TARGET_RESOURCE
								.getShortHandlerClass(), genericTargetMapper);

		attrMappers
				.put(
						IUCMConstant.TargetResource.GENERIC_TELNET_TARGET_RESOURCE
								.getShortHandlerClass(), genericTargetMapper);

		attrMappers.put(
				IUCMConstant.TargetResource.ESXi_TARGET_RESOURCE
						.getShortHandlerClass(), ESXiTargetMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.FTP_TARGET_RESOURCE
						.getShortHandlerClass(), ftpTargetMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.LDAP_TARGET_RESOURCE
						.getShortHandlerClass(), ldapTargetMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.TN3270_TARGET_RESOURCE
						.getShortHandlerClass(), TN3270TargetMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.HTTP_TARGET_RESOURCE
						.getShortHandlerClass(), HttpTargetMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE
						.getShortHandlerClass(), NetworkDeviceTargetMapper);
		
		attrMappers.put(
				IUCMConstant.TargetResource.CONNECTOR_IBM_SYSTEM
						.getShortHandlerClass(), ConnectorIbmSystemMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.CONNECTOR_WEBLOGIC
						.getShortHandlerClass(), ConnectorWeblogicMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.CONNECTOR_WEBSPHERE
						.getShortHandlerClass(), ConnectorWebsphereMapper);
		attrMappers.put(
				IUCMConstant.TargetResource.CONNECTOR_SAP
						.getShortHandlerClass(), ConnectorSAPMapper);
	}

	/**
	 * Only PasswordTargetResource is looked up. Any other class returns null without opening a
	 * connection.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public IBaseObject findObjectByIdClass(ISession session, String id,
			ObjectClass objectClass, Map<String, String> params) {
		if (objectClass == ObjectClass.PasswordTargetResource) {
			return (IBaseObject) exec(view_findObjectByIdClass, new Object[] {
					session, id, objectClass, params }, params);
		}
		return null;
	}

	/**
	 * A null uuid returns null without touching the database.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public IBaseObject findObjectByUUID(ISession session, String uuid,
			Map<String, String> params) {
		if (uuid != null)
			return (IBaseObject) exec(view_findObjectByUUID, new Object[] {
					session, uuid, params }, params);
		return null;
	}

	/**
	 * The relation, user and group lookups below are not backed by the view and return null or
	 * false.
	 */
	public IRelation findRelationByNameUUID(ISession session,
			RelationName relationName, String uuid1, String uuid2,
			String uuid3, Map<String, String> params) {
		return null;
	}

	public ITwoWayRelation findRelationByNameUUID(ISession session,
			RelationName relationName, String uuid1, String uuid2,
			Map<String, String> params) {
		return null;
	}

	public IUser findUserById(ISession session, String userId,
			Map<String, String> params) {
		return null;
	}

	@SuppressWarnings("rawtypes")
	public AbstractHasAttributes getCompleteHasAttributesObject(
			ISession session, AbstractHasAttributes object,
			String[] iHasMoreInterfaceNames, Map<String, String> params) {
		return null;
	}

	/**
	 * Re-reads the row on a separate connection using the object's UUID, then applies the mapper
	 * for its target type. It mutates and returns the same object instead of a copy. object must
	 * be a PasswordTargetResource whose UUID came from create.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public IBaseObject getCompleteObject(ISession session,
			IBaseObject object, String[] iHasMoreInterfaceNames,
			Map<String, String> params) {
		RscView v = (RscView) exec(get_RscViewByUUID,
				new Object[] { session, object.getUUID(), params }, params);

		PasswordTargetResource p = (PasswordTargetResource) object;

		AttributeMapper am = attrMappers.get(v.targetType);
		if (am != null) {
			am.setAttributes(p, v);
		}

		return object;
	}

	public IUser getCompleteUser(ISession session, IUser u,
			String[] iHasMoreInterfaceNames, Map<String, String> params) {
		return null;
	}

	public IGroup[] getGroups(ISession session, IBaseObject member,
			Map<String, String> params) {
		return null;
	}

	public IBaseObject[] getMembers(ISession session, IGroup group,
			Map<String, String> params) {
		return null;
	}

	/**
	 * Same as findObjectByUUID but throws ObjectNotFound instead of returning null, and that
	 * includes a null uuid.
	 */
	public IBaseObject getObjectByUUID(ISession session, String uuid,
			Map<String, String> params) {
		IBaseObject bo = findObjectByUUID(session, uuid, params);
		if (bo == null) {
			throw new QueryException.ObjectNotFound(
					"User or Group cannot be found for uuid=" + uuid);
		}

		return bo;
	}

	public IRelation getRelationByUUID(ISession session, String uuid,
			Map<String, String> params) {
		return null;
	}

	public IUser getUserByUUID(ISession session, String uuid,
			Map<String, String> params) {
		return null;
	}

	public boolean isHavingRelation(ISession session,
			RelationName relationName, String uuid1, String uuid2,
			String uuid3, Map<String, String> params) {
		return false;
	}

	public IGroup[] listGroups(ISession session, Criterion criteria,
			Map<String, String> params) {
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public IBaseObject[] listObjects(ISession session,
			ObjectClass objectClass, Criterion criteria,
			Map<String, String> params) {
		// Other object classes are delegated to the JDBC user store with the same arguments.
		if (objectClass == ObjectClass.PasswordTargetResource) {
			return (IBaseObject[]) exec(view_listObjects,
					new Object[] { session, objectClass, criteria, params },
					params);
		}

		return jdbcStore.listObjects(session, objectClass, criteria, params);
	}

	public IUser[] listUsers(ISession session, Criterion criteria,
			Map<String, String> params) {
		return null;
	}

	public Map<String, String> retrieveObjectIdByUUID(ISession session,
			Collection<String> uuids, Map<String, String> params) {
		return null;
	}

	public Map<String, IdName> retrieveObjectIdNameByUUID(ISession session,
			Collection<String> uuids, Map<String, String> params) {
		return null;
	}

	/**
	 * Creating resources through this handler always throws MethodNotSupported.
	 */
	public ISaveable create(ISession session, ObjectClass objectClass,
			Map<String, String> params) {
		throw new SystemException.JavaRuntimeException.MethodNotSupported(
				"Method is not supported");
	}

	/**
	 * Sets the editable flag in place on BaseObject instances and returns the same object cast to
	 * IEditable.
	 */
	public IEditable edit(ISession session, IReadOnly object,
			Map<String, String> params) {
		if (object instanceof BaseObject) {
			((BaseObject) object).setEditable(true);
		}
		return (IEditable) object;
	}

	/**
	 * Nothing is persisted. save and saveAll both return null.
	 */
	public PersistenceResult save(ISession session, ISaveable object,
			Map<String, String> params) {
		return null;
	}

	public List<PersistenceResult> saveAll(ISession session,
			ISaveable[] objects, Map<String, String> params) {
		return null;
	}

	/**
	 * Both overloads report the store as read-only, which matches create and save.
	 */
	@Override
	public boolean isUpdateable() {
		return false;
	}

	@Override
	public boolean isUpdateable(ObjectClass objectClass) {
		return false;
	}

	/**
	 * Segment lookups are delegated only when a segment column is configured. Without one, objects
	 * never carry a parent UUID, so null is returned.
	 */
	@Override
	public ISegment findSegmentByUUID(ISession session, String uuid,
			boolean makeComplete, Map<String, String> params) {
		if (getSegmentUUIDColumn() == null) {
			return null;
		}

		return jdbcStore.findSegmentByUUID(session, uuid, makeComplete, params);
	}

	@Override
	public ISegment findSegmentById(ISession session, String id,
			boolean makeComplete, Map<String, String> params) {
		if (getSegmentUUIDColumn() == null) {
			return null;
		}

		return jdbcStore.findSegmentById(session, id, makeComplete, params);
	}

	/**
	 * The remaining segment operations are not supported and return null or false.
	 */
	@Override
	public ISegment findSegmentByDN(ISession session, String dn,
			boolean makeComplete, Map<String, String> params) {
		return null;
	}

	@Override
	public boolean isObjectUnderSegment(ISession session, ISegment segment,
			IBaseObject baseObject, Map<String, String> params) {
		return false;
	}

	@Override
	public ISegment getRootSegment(ISession session, boolean makeComplete) {
		return null;
	}

	@Override
	public Collection<ISegment> listSegments(ISession session,
			Criterion criteria, boolean makeComplete,
			Map<String, String> params) {
		return null;
	}

	@Override
	public Collection<ISegment> listChildren(ISession session,
			ISegment segment, Criterion criteria, boolean makeComplete,
			Map<String, String> params) {
		return null;
	}

	@Override
	public Collection<ISegment> listDecendants(ISession session,
			ISegment segment, Criterion criteria, boolean makeComplete,
			Map<String, String> params) {
		return null;
	}

	@Override
	public Collection<ISegment> listAncestors(ISession session,
			ISegment segment, Criterion criteria, boolean makeComplete,
			Map<String, String> params) {
		return null;
	}

	@Override
	public Collection<IBaseObject> listObjectsInSegment(ISession session,
			ISegment segment, ObjectClass objectClass, Criterion criteria,
			boolean makeComplete, Map<String, String> params) {
		return null;
	}

	/**
	 * Extended actions return null, and testConnection does nothing.
	 */
	@Override
	public Result executeExtendedAction(String action, Map<String, ?> arguments,
			Map<String, String> params) {
		return null;
	}

	@Override
	public void testConnection(Map<String, String> params) {

	}

}
