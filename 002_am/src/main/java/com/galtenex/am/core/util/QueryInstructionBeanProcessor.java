/*
 * Runs a tree of query instructions and builds tabular result sets from them. execQuery hands each
 * instruction to exec1_Query, which chooses its columns with getColumnHandlers, looks up an
 * ObjectSource by the instruction's name, fetches the objects and fills one row per object and one
 * cell per column handler. It then recurses into the sub-instructions not marked "skip". Column
 * handlers and object sources live in static maps filled while the class initializes. Compound
 * columns (ObjectColumn) run a nested query for each row and pass the row object to the nested
 * source under "$currentObject" in the shared params map. The resultset field is replaced on every
 * executed instruction, so execQuery returns the table of the last instruction run.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenAssignment;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.StatusHistoryTO;
import com.galtenex.am.dto.bean.TabularResultsetBean;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryInstructionBeanProcessor {

	/**
	 * Produces the row objects for an instruction. When called for a compound column, params holds
	 * the enclosing row under "$currentObject".
	 */
	interface ObjectSource {
		public List<? extends Object> findObjects(ISession session, InstructionBean ib, Map params)
			throws BaseException;
	}
	/**
	 * Computes one cell from a row object. paramValue is the column's own value parameter from the
	 * instruction, and is an InstructionBean for ObjectColumn. Handlers in this class return ""
	 * for object types they do not handle.
	 */
	interface Column {
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException;
	}
	/**
	 * Reads one named custom attribute. It passes setBaseObjectInfo a template that lists only
	 * this name, then takes that name from the filled info; a missing value or a non-BaseObject
	 * gives "".
	 */
	private static class Column_attribute implements Column {
		private String name;
		Column_attribute(String name) {
			this.name = name;
		}
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof BaseObject) {
				BaseObjectInfoBean info = new BaseObjectInfoBean();
				BaseObjectInfoBean tem = new BaseObjectInfoBean();
				tem.attributes = new HashMap<>();
				tem.attributes.put(name, Boolean.TRUE);
				((BaseObject)object).setBaseObjectInfo(info, tem);
				Serializable value = info.attributes.get(name);
				if(value != null) {
					return value;
				}
			}
			return "";
		}
	}

	/**
	 * Replaced by each exec1_Query run and never cleared between execQuery calls.
	 */
	private TabularResultsetBean resultset;

	// ---------- //
	interface Exec1 {
		public void exec(QueryInstructionBeanProcessor processor, ISession session,
				InstructionBean instruction, Map params)
			throws BaseException;
	}
	/**
	 * Every instruction maps to exec1_Query whatever its name; the null check covers that static
	 * field not being set yet.
	 */
	private Exec1 getExec1(InstructionBean ib) {
		Exec1 ex1 = exec1_Query;
		if(ex1 == null) {
			throw new SystemException.JavaRuntimeException.MethodNotSupported("No handler for instruction bean name=" + ib.getName());
		}
		return ex1;
	}
	// ---------- //
	public void setResultset(TabularResultsetBean r) {
		resultset = r;
	}
	public TabularResultsetBean getResultset() {
		return resultset;
	}

	/**
	 * Example: a QueryTokenInstruction with a sub-instruction named "statusHistory" gets that
	 * sub-instruction marked skip by getColumnHandlers, so it becomes a nested column rather than
	 * a separate query. A sub-instruction with a non-column name is run on its own and replaces
	 * resultset.
	 */
	public TabularResultsetBean execQuery(ISession session, InstructionBean queryBean, Map params) throws BaseException {

		// recursive descent
		Exec1 exec1 = getExec1(queryBean);
		exec1.exec(this, session, queryBean, params);

		InstructionBean[] instructions = queryBean.getInstructions();
		for(int i=0;i<instructions.length;i++) {
			// check skip parameter
			if(instructions[i].getBooleanParam("skip") == false) {
				execQuery(session, instructions[i], params);
			}
		}
		return resultset;
	}

	// --- column handlers --- //
	private static HashMap<String,Column> columnMap = new HashMap<String,Column>();
	private static Column register(String name, Column c) {
		columnMap.put(name, c);
		return c;
	}
	/**
	 * StatusHistoryTO is handled separately because it is not an IBaseObject.
	 */
	private static Column col_uuid = register("uuid", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof IBaseObject) {
				return ((IBaseObject)object).getUUID();
			}
			if(object instanceof StatusHistoryTO) {
				return ((StatusHistoryTO)object).getUuid();
			}
			return "";
		}
	});
	private static Column col_id = register("id", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof IBaseObject) {
				return ((IBaseObject)object).getId();
			}
			return "";
		}
	});
	private static Column col_name = register("name", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof IBaseObject) {
				return ((IBaseObject)object).getName();
			}
			return "";
		}
	});
	private static Column col_serialNumber = register("serialNumber", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof Token) {
				return ((Token)object).getSerialNum();
			}
			return "";
		}
	});
	private static Column col_status = register("status", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof Token) {
				return ((Token)object).getStatus().name();
			}
			if(object instanceof StatusHistoryTO) {
				return ((StatusHistoryTO)object).getStatus().name();
			}
			return "";
		}
	});
	private static Column col_vendor = register("vendor", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof Token) {
				return ((Token)object).getVendor();
			}
			// A token group's vendor is read from its first discriminator; null gives "".
			if(object instanceof TokenGroup) {
				String vendor = ((TokenGroup)object).getDiscriminator1();
				if(vendor != null) {
					return vendor;
				}
			}
			return "";
		}
	});
	private static Column col_model = register("model", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof Token) {
				return ((Token)object).getModel();
			}
			return "";
		}
	});
	/**
	 * The segment UUID is the object's parent UUID.
	 */
	private static Column col_segmentUUID = register("segmentUUID", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof BaseObject) {
				String uuid = ((BaseObject)object).getParentUUID();
				if(uuid != null) {
					return uuid;
				}
			}
			return "";
		}
	});
	/**
	 * Resolves the parent through the cached object repository. It gives "" when there is no
	 * parent or the parent is not cached.
	 */
	private static Column col_segmentId = register("segmentId", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof BaseObject) {
				String uuid = ((BaseObject)object).getParentUUID();
				if(uuid != null) {
					IBaseObject seg = J2seServerContext.getInstance().
							getCachedObjectRepository().getObjectByUUID(uuid);
					if(seg != null) {
						return seg.getId();
					}
				}
			}
			return "";
		}
	});
	/**
	 * Returns a nested two-column name/value table with one row per attribute of the object.
	 */
	private static Column col_attributes = register("attributes", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof BaseObject) {
				BaseObjectInfoBean info = new BaseObjectInfoBean();
				BaseObjectInfoBean tem = new BaseObjectInfoBean();
				tem.attributes = new HashMap<>();
				BaseObject bo = (BaseObject)object;
				// NOTE: here we use this method for convenience,
				// the node information will NOT be processed because of blank tem.
				// we're really only interested in the attributes
				bo.setBaseObjectInfo(info, tem);
				TabularResultsetBean b = new TabularResultsetBean(new String[]{"name","value"});
				for(String key : info.attributes.keySet()) {
					b.addRow();
					b.setNextColumn(key);
					b.setNextColumn(info.attributes.get(key));
				}
				return b;
			}
			return "";
		}
	});
	/**
	 * Finds the assignments for this one token UUID in the user store derived from that UUID. It
	 * returns a nested table with one row per assignment, holding the holder's UUID, id and name.
	 */
	private static Column col_assignedUsers = register("assignedUsers", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof Token) {
				TokenRepository ts = new TokenRepository();
				Token tok = (Token)object;
				ArrayList<String> tokuuids = new ArrayList<String>();
				tokuuids.add(tok.getUUID());
				List<TokenAssignment> ass =
					ts.findTokenAssignmentsByHolderOrTokenUUIDs(
						null,
						UUIDUtil.getUserStoreId(tok.getUUID()),
						null,
						tokuuids,
						null);
				TabularResultsetBean b = new TabularResultsetBean(new String[]{"uuid","id","name"});
				for(TokenAssignment a : ass) {
					b.addRow();
					b.setNextColumn(a.getHolderUUID());
					IUser u = a.getHolder();
					b.setNextColumn(u.getId());
					b.setNextColumn(u.getName());
				}
				return b;
			}
			return "";
		}
	});
	// statusHistory: previousStatus, status, remark, time
	private static Column col_previousStatus = register("previousStatus", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof StatusHistoryTO) {
				return ((StatusHistoryTO)object).getPreviousStatus().name();
			}
			return "";
		}
	});
	private static Column col_remark = register("remark", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof StatusHistoryTO) {
				return ((StatusHistoryTO)object).getRemark();
			}
			return "";
		}
	});
	private static Column col_time = register("time", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof StatusHistoryTO) {
				return ((StatusHistoryTO)object).getTime();
			}
			return "";
		}
	});

	/**
	 * Each map in the token's property list is one set, numbered by its list index. For example,
	 * [{a=1,b=2},{a=3}] gives rows (0,a,1), (0,b,2) and (1,a,3); the order within a set follows
	 * map iteration.
	 */
	private static Column col_properties = register("properties", new Column() {
		@Override
		public Object getColumn(ISession session, Object object, Object paramValue, Map params)
			throws BaseException {
			if(object instanceof Token) {
				List<Map<String,String>> pp = ((Token)object).getProperties();
				TabularResultsetBean b = new TabularResultsetBean(new String[]{"setNumber", "name", "value"});
				for(int i=0;i<pp.size();i++) {
					Map<String,String> p = pp.get(i);
					for(String key : p.keySet()) {
						b.addRow();
						b.setNextColumn(i);
						b.setNextColumn(key);
						b.setNextColumn(p.get(key));
					}
				}
				return b;
			}
			return "";
		}
	});
	// --- class ColumnExtractor --- //
	private static class ColumnExtractor {
		/**
		 * Matches "column." or "column_" followed by a name with no "_" or ".".
		 * "column.serialNumber" yields "serialNumber". "column_serial_number" and
		 * "column.assignedUsers.value" do not match, so value keys are never read as column order
		 * keys.
		 */
		private static final Pattern pattern = Pattern.compile("^column[\\_\\.]([^\\_\\.]+)$");
		static String extractColumnNameFromKey(String key) {
			Matcher mat = pattern.matcher(key);
			if(mat.matches()) {
				return mat.group(1);
			}
			return null;
		}
		// e.g. colname=assignedUsers
		// looks for keys: name=column.assignedUsers.value
		//                 name=column_assignedUsers_value
		//
		static InstructionBean extractCompoundColumnParamValue(InstructionBean current, String colname) {
			// The value parameter of a compound column must be a Map; MapSerializer turns it into
			// the InstructionBean for the nested query. If there is no value parameter the result
			// is null.
			Map m = (Map)extractColumnParamValue(current, colname);
			if(m == null) {
				return null;
			}
			return MapSerializer.toInstructionBean(m);
		}
		static Object extractColumnParamValue(InstructionBean current, String colname) {
			if(current == null) {
				return null;
			}
			// The dotted key wins when both spellings are present.
			Object m = current.getParam("column." + colname + ".value");
			if(m == null) {
				m = current.getParam("column_" + colname + "_value");
			}
			return m;
		}
	}
	// ---------- //

	static Column getNonStaticColumnHandler(String colname) {
		// The column name minus its six-character prefix is the attribute name; for example
		// "CFX001color" reads attribute "color". Other names return null, so the static map is
		// consulted next.
		if(colname.startsWith("CFX001")) {
			// it's a custom attribute
			return new Column_attribute(colname.substring(6));
		}
		return null;
	}
	/**
	 * Appends to names and handlers in parallel and returns the column count. Sub-instruction
	 * columns come first, in instruction order, followed by parameter columns. Example:
	 * column.name=2 and column_uuid=1 give uuid then name. Two parameters with the same order
	 * value keep only the one seen last in map iteration. Unknown sub-instruction names are left
	 * to run as queries, while an unknown parameter column throws.
	 */
	static int getColumnHandlers(InstructionBean b, ArrayList<String> names, ArrayList<Column> handlers) {
		// NOTE: now get the column handlers
		// sub-instructions named after a column become columns and are marked to skip;
		// then parameters column_<name> or column.<name> with an integer value >= 1
		// add columns, ordered by that value
		InstructionBean[] bb = b.getInstructions();
		for(int i=0;i<bb.length;i++) {
			Column c = getNonStaticColumnHandler(bb[i].getName());
			if(c == null) {
				c = columnMap.get(bb[i].getName());
			}
			if(c != null) {
				names.add(bb[i].getName());
				handlers.add(c);
				// Keeps execQuery from running this sub-instruction again as a standalone query.
				bb[i].setBooleanParam("skip", true);
			}
		}
		Map params = b.toMap();
		TreeMap<Integer,String> sortedCols = new TreeMap<Integer,String>();
		for(Object key : params.keySet()) {
			String k = (String)key;
			String cnam = ColumnExtractor.extractColumnNameFromKey(k);
			if(cnam != null) {
				// Order values must be Integers for this cast; values below 1 switch a column off.
				Integer v = (Integer)params.get(key);
				if(v < 1) {
					continue;
				}
				sortedCols.put(v, cnam);
			}
		}
		for(String cnam : sortedCols.values()) {
			// sorted by values
			Column c = getNonStaticColumnHandler(cnam);
			if(c == null) {
				c = columnMap.get(cnam);
			}
			if(c != null) {
				names.add(cnam);
				handlers.add(c);
			} else {
				// column handler not found
				throw new SystemException.JavaRuntimeException.MethodNotSupported("No column handler for name=" + cnam);
			}
		}
		return names.size();
	}
	// --- helper classes --- //

	static class ObjectColumn implements Column {
		private ObjectSource src;
		ObjectColumn(ObjectSource os) {
			src = os;
		}
		@Override
		public Object getColumn(ISession session, Object object, Object value, Map params)
			throws BaseException {
			// value is an instruction
			// build the resultset from the instruction
			InstructionBean paramValue = (InstructionBean)value;
			ArrayList<String> colnames = new ArrayList<String>();
			ArrayList<Column> colhandlers = new ArrayList<Column>();
			QueryInstructionBeanProcessor.getColumnHandlers(paramValue, colnames, colhandlers);
			TabularResultsetBean resultset = new TabularResultsetBean(
				colnames.toArray(new String[colnames.size()]));

			// NOTE: some compound columns need to cast down to Token or TokenGroup, so put the current object
			// in the params here.
			params.put("$currentObject", object);
			List<? extends Object> objects = this.src.findObjects(session, paramValue, params);
			for(Object o1 : objects) {
				resultset.addRow();
				for(int i=0;i<colhandlers.size();i++) {
					Column c = colhandlers.get(i);
					// Nested compound columns get their value parameter converted to an
					// InstructionBean, and simple columns get the raw value.
					Object v = c.getColumn(session, o1,
						c instanceof ObjectColumn
							? ColumnExtractor.extractCompoundColumnParamValue(paramValue, colnames.get(i))
							: ColumnExtractor.extractColumnParamValue(paramValue, colnames.get(i)),
						params);
					resultset.setNextColumn(v);
				}
			}
			// Removed after the rows are built so that later lookups through the same params map
			// do not see this row's object.
			params.remove("$currentObject");
			return resultset;
		}
	}
	/**
	 * Must stay declared above the register calls that follow, because static initializers run in
	 * textual order and the map would otherwise still be null.
	 */
	static HashMap<String,ObjectSource> objectSrcMap = new HashMap<String,ObjectSource>();
	private static ObjectSource register(String name, ObjectSource s) {
		objectSrcMap.put(name, s);
		return s;
	}
	/**
	 * Maps instruction parameter names to token search keys; the token source reads every one of
	 * these parameters.
	 */
	static HashMap<String, TokenConsts.TokenSearchKeys> tokenSearchKeyMap =
			new HashMap<String, TokenConsts.TokenSearchKeys>();
	static {
		// token query parameters
		tokenSearchKeyMap.put("serialNumber_eq", TokenConsts.TokenSearchKeys.SERIALNUM_EQUALS);
		tokenSearchKeyMap.put("serialNumber_ge", TokenConsts.TokenSearchKeys.SERIALNUM_GE);
		tokenSearchKeyMap.put("serialNumber_le", TokenConsts.TokenSearchKeys.SERIALNUM_LE);
		tokenSearchKeyMap.put("vendor_eq", TokenConsts.TokenSearchKeys.VENDOR_EQUALS);
		tokenSearchKeyMap.put("groupUUID_eq", TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS);
		tokenSearchKeyMap.put("groupId_eq", TokenConsts.TokenSearchKeys.GROUP_ID_EQUALS);
		tokenSearchKeyMap.put("batchUUID_eq", TokenConsts.TokenSearchKeys.BATCH_UUID_EQUALS);
		tokenSearchKeyMap.put("batchId_eq", TokenConsts.TokenSearchKeys.BATCH_ID_EQUALS);
		tokenSearchKeyMap.put("groupSegmentId_eq", TokenConsts.TokenSearchKeys.GROUP_SEGMENT_ID_EQUALS);
		tokenSearchKeyMap.put("groupSegmentStoreId_eq", TokenConsts.TokenSearchKeys.GROUP_SEGMENT_STORE_ID_EQUALS);
	}

	private static ObjectSource objsrc_QueryTokenBatch = register("QueryTokenBatchInstruction", new ObjectSource() {
		@Override
		public List<? extends Object> findObjects(ISession session, InstructionBean ib, Map params)
			throws BaseException {
			List<ITokenBatch> list = new ArrayList<ITokenBatch>();
			// Nested under a token it gives that token's batch, else all token batches.
			if(params.get("$currentObject") instanceof Token) {
				list.add(((Token)params.get("$currentObject")).getBatch());
				return list; // singleton
			}
			// With no enclosing token, every batch is fetched with null criteria.
			list.addAll(new TokenRepository().findTokenBatchByCriteria(session, null, true, params));
			return list;
		}
	});
	static {
		// Runs after objsrc_QueryTokenBatch is assigned, because static initializers execute top
		// to bottom; placed above it, this would register a null source.
		register("batch", new ObjectColumn(objsrc_QueryTokenBatch));
	}
	private static ObjectSource objsrc_QueryTokenGroup = register("QueryTokenGroupInstruction", new ObjectSource() {
		@Override
		public List<? extends Object> findObjects(ISession session, InstructionBean ib, Map params)
			throws BaseException {
			List<TokenGroup> list = new ArrayList<TokenGroup>();
			// Nested under a token it returns that token's groups. Otherwise it builds an optional
			// criterion from "UUID_eq", which takes priority over "id_eq", and null criteria
			// fetches without that filter.
			if(params.get("$currentObject") instanceof Token) {
				list.addAll(((Token)params.get("$currentObject")).getTokenGroups());
			} else {
				J2seServerContext ctx = J2seServerContext.getInstance();
				TokenRepository ts = new TokenRepository();
				Criterion criteria = null;
				String s;
				if((s = ib.getStringParam("UUID_eq")) != null) {
					criteria = Restrictions.eq("UUID", s);
				} else if((s = ib.getStringParam("id_eq")) != null) {
					criteria = Restrictions.eq("id", s);
				}
				list.addAll(ts.findTokenGroupByCriteria(session, criteria, true, params));
				return list;
			}
			return list;
		}
	});
	static {
		register("tokenGroups", new ObjectColumn(objsrc_QueryTokenGroup));
	}
	private static ObjectSource objsrc_QueryToken = register("QueryTokenInstruction", new ObjectSource() {
		@Override
		public List<? extends Object> findObjects(ISession session, InstructionBean ib, Map params)
				throws BaseException {
			String storeId = ib.getStringParam("storeId");
			J2seServerContext ctx = J2seServerContext.getInstance();
			TokenRepository ts = new TokenRepository();
			Map<TokenConsts.TokenSearchKeys,String> searchCriteria =
				new HashMap<TokenConsts.TokenSearchKeys,String>();

			// collect the search criteria
			for(String key : QueryInstructionBeanProcessor.tokenSearchKeyMap.keySet()) {
				String v = ib.getStringParam(key);
				if(v != null) {
					searchCriteria.put(QueryInstructionBeanProcessor.tokenSearchKeyMap.get(key), v);
				}
			}
			// At least two criteria are required. For example, only serialNumber_eq gives one
			// criterion and throws, while serialNumber_ge together with serialNumber_le passes.
			if(searchCriteria.size() < 2) {
				throw new QueryException.TooManyObjectsFound("Too few criteria: " + searchCriteria +
						"\nib: " + ib.toMap());
			}
			List<Token> toks = ts.findTokens(session, storeId, searchCriteria, true, params);
			return toks;
		}
	});

	private static final ObjectSource objsrc_QueryTokenStatusHistory =
		register("QueryTokenStatusHistoryInstruction", new ObjectSource(){
			@Override
			public List<? extends Object> findObjects(ISession session, InstructionBean ib, Map params)
				throws BaseException {
				// take the current token; without one, query the tokens from this instruction
				Token curr = (Token)params.get("$currentObject");
				List<Token> tokens = null;
				if(curr == null) {
				    tokens = (List<Token>)objsrc_QueryToken.findObjects(session, ib, params);
				}


				List<StatusHistoryTO> hists = new ArrayList<StatusHistoryTO>();
				if(curr != null) {
					List<StatusHistoryTO> hh = curr.getStatusHistories();
					hists.addAll(hh);
				} else {
					for(Token t : tokens) {
						List<StatusHistoryTO> hh = t.getStatusHistories();
						hists.addAll(hh);
					}
				}
				return hists;
			}
		});
	static {
		register("statusHistory", new ObjectColumn(objsrc_QueryTokenStatusHistory));
	}

	// --- initialize exec1 processors --- //

	private static Exec1 exec1_Query = new Exec1() {
		@Override
		public void exec(QueryInstructionBeanProcessor processor,
				ISession session, InstructionBean current, Map params)
				throws BaseException {
			// get the column lists
			ArrayList<String> colnames = new ArrayList<String>();
			ArrayList<Column> colhandlers = new ArrayList<Column>();
			QueryInstructionBeanProcessor.getColumnHandlers(current, colnames, colhandlers);
			TabularResultsetBean resultset = new TabularResultsetBean(
				colnames.toArray(new String[colnames.size()]));
			// Set before any row is added; the rows are then filled into this same table.
			processor.setResultset(resultset);

			// get the object source
			ObjectSource src = QueryInstructionBeanProcessor.objectSrcMap.get(current.getName());
			if(src == null) {
				// object source handler not found
				throw new SystemException.JavaRuntimeException.MethodNotSupported("No query processor for instruction=" + current.getName());
			}
			List<? extends Object> objects = src.findObjects(session, current, params);

			// Prints each executed instruction to standard error.
			System.err.println("current instruction: " + current.toMap());

			for(Object o : objects) {
				resultset.addRow();
				for(int i=0;i<colhandlers.size();i++) {
					Column c = colhandlers.get(i);
					Object v;
					// Compound columns receive their nested instruction built from the value
					// parameter map, and simple columns receive the raw parameter value.
					if(c instanceof ObjectColumn) {
						InstructionBean b1 = ColumnExtractor.extractCompoundColumnParamValue(current, colnames.get(i));
						v = ((ObjectColumn)c).getColumn(session, o, b1, params);
					} else {
						v = c.getColumn(session, o,
							ColumnExtractor.extractColumnParamValue(current, colnames.get(i)),
							params);
					}
					resultset.setNextColumn(v);
				}
			}
		}
	};
}
