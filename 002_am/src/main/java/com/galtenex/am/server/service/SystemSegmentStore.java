/*
 * Serves segment lookups and listings for the server by handing queries to the query service held
 * in the server context, and can fill partial results in as complete objects. The find methods run
 * under the server session, while isObjectUnderSegment and the list methods use the caller's
 * session. The list methods turn a Criterion into a where clause with a
 * HibernateCriteriaTranslator and pass scoping keys through the params map. initialize must run
 * before any query, because it is the only place that sets the context. Static helpers seed a
 * fixed segment tree, import segments from a text file and trim stored ids and names.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentStoreHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.infra.AbstractCriteriaTranslator.TranslatedCriteria;
import com.galtenex.am.infra.HibernateCriteriaTranslator;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.QueryUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SystemSegmentStore
implements ISegmentStoreHandler {
	
	/**
	 * Returns s unchanged unless makeComplete is set and s is a non-null, incomplete object, in
	 * which case QueryUtil's complete object replaces it; null stays null.
	 */
	static ISegment makeComplete(boolean makeComplete, ISegment s) {
		if(makeComplete && s != null && !s.isComplete()) {
			s = (ISegment) QueryUtil.getCompleteObject(s);
		}
		return s;
	}
	
	public ISegment findSegmentByUUID(ISession session, String uuid, boolean makeComplete,
			Map<String,String> params) {
		
		// The session argument is not used here; the lookup runs under cx's server session, so it
		// fails if initialize has not yet set cx.
		ISegment s = (ISegment) cx.getQueryService().findObjectByUUID(cx.getServerSession(), uuid, params);
		return makeComplete(makeComplete, s);
	}
	public ISegment findSegmentById(ISession session, String id, boolean makeComplete,
			Map<String,String> params) {
		ISegment s =(ISegment)
			cx.getQueryService().findObjectByIdClass(cx.getServerSession(), id, ObjectClass.Segment, params);
		return makeComplete(makeComplete, s);
	}
	public ISegment findSegmentByDN(ISession session, String dn, boolean makeComplete,
			Map<String,String> params) {
		ISegment s = 
		(ISegment) cx.getQueryService().findObjectByDN(cx.getServerSession(), dn, params);
		return makeComplete(makeComplete, s);
	}
	
	public boolean isObjectUnderSegment(ISession session,
				ISegment segment,  IBaseObject baseObject, Map<String,String> params)  {
		// An object with no parent, such as the root segment, counts as under no segment.
		if(baseObject.getParentUUID() == null) return false;
		// A direct child is found without a database query.
		if(baseObject.getParentUUID().equals(segment.getUUID())) return true;
		// Deeper nesting is found through Ancestry rows; the two positional parameters are bound
		// in list order, so for an object whose parent is P and a segment S the query asks for
		// descendant=P and ancestor=S.
		String sql ="from Ancestry where descendant=? and ancestor=?";
		ArrayList<String> qp = new ArrayList<String>();
		qp.add(baseObject.getParentUUID());
		qp.add(segment.getUUID());
		List l= cx.getQueryService().findByQuery(session, sql, qp, null);
		return l.size() > 0;
	}
	public ISegment getRootSegment(ISession session, boolean makeComplete) {
		// The root is found by the fixed UUID that createDefaultSegments gives it.
		return findSegmentByUUID(session, ROOT_SEGMENT_UUID, makeComplete, null);
	}
	
	public Collection<ISegment> listSegments(ISession session, Criterion criteria,
				boolean makeComplete, Map<String,String> params)  {
		
		TranslatedCriteria tc = translator.translate(ObjectClass.Segment, criteria);
		List l;
		// An empty translation lists every segment; otherwise the translated text follows "where"
		// and its parameters are bound to it.
		if(TranslatedCriteria.isEmpty(tc)) 
			l = cx.getQueryService().findByQuery(session, "from Segment", null, params);
		else 
			l = cx.getQueryService().findByQuery(session, 
				"from Segment where " + tc.getCriteria(), tc.getCriteriaParams(), params);
		ArrayList<ISegment> list = new ArrayList<ISegment>();
		for(Object b: l) {
			ISegment s = (ISegment) b;
			if(makeComplete && !s.isComplete()) s = (ISegment) QueryUtil.getCompleteObject(s);
			list.add(s);
		}	
		return list;
	}
	
	
	/**
	 * One translator serves every call on this instance.
	 */
	private HibernateCriteriaTranslator translator = new HibernateCriteriaTranslator();
	/**
	 * Stays null until initialize stores the context.
	 */
	private IServerContext cx;
	
	
	public Collection<ISegment> listChildren(ISession session, ISegment segment, 
				Criterion criteria, boolean makeComplete, Map<String,String> params) {
		// A caller's map is changed in place, so the keys added below remain in it after the call.
		if(params == null) params = new HashMap<String,String>();
		// A caller-supplied ancestorUUID is put back with the same value and no parentUUID is
		// added; without one, the segment's UUID is passed as persistence.parentUUID.
		if(params.containsKey("persistence.ancestorUUID")) {
			params.put("persistence.ancestorUUID", params.get("persistence.ancestorUUID"));
		}
		else {
			params.put("persistence.parentUUID", segment.getUUID());
		}
		
		// A null criterion becomes "UUID is not null", which any stored segment with a UUID
		// satisfies.
		if(criteria == null)	criteria = Restrictions.ne("UUID", null);
		
		TranslatedCriteria tc = translator.translate(ObjectClass.Segment, criteria);
	
		
		// This overwrites any ASC entry the caller passed, so results are always requested in id
		// order.
		params.put("ASC", "id");
		StringBuilder qs = new StringBuilder("from Segment ");
		// No where clause is added when the translated criterion is empty.
		if(!TranslatedCriteria.isEmpty(tc)) {
			qs.append("where "); 
			qs.append(tc.getCriteria());
		}
		logger.debug("listChildren " + qs + ", params=" + tc.getCriteriaParams());
		List bos = cx.getQueryService().findByQuery(session, qs.toString() , tc.getCriteriaParams(), params);
		ArrayList<ISegment> list = new ArrayList<ISegment>();
		for(Object b: bos) {
			ISegment s = (ISegment) b;
			if(makeComplete && !s.isComplete()) s = (ISegment) QueryUtil.getCompleteObject(s);
			list.add(s);
		}	
		return list;
		
	}

	
	public Collection<ISegment> listDecendants(ISession session, ISegment segment,
				Criterion criteria,	boolean makeComplete, Map<String,String> params) {
		return null;
		
	}

	public Collection<ISegment> listAncestors(ISession session, ISegment segment,
				Criterion criteria, boolean makeComplete, Map<String,String> params) {
		
		return null;
		
	}
	
	public Collection<IBaseObject> listObjectsInSegment(ISession session, ISegment segment,
			ObjectClass objectClass, Criterion criteria, boolean makeComplete,
			Map<String, String> params)  {
		
		if(params == null) params = new HashMap<String,String>();
		
		// Scoping works as in listChildren: parentUUID is set only when the caller gave no
		// ancestorUUID.
		String ancestorUUID = params.get("persistence.ancestorUUID");
		if(ancestorUUID == null) {
			params.put("persistence.parentUUID", segment.getUUID());
		}
		
		TranslatedCriteria tc = translator.translate(objectClass, criteria);
		// The entity name is taken from the enum constant, so ObjectClass.Segment gives "from
		// Segment".
		String qs = "from " + objectClass.name();
		if(!TranslatedCriteria.isEmpty(tc)) qs += " where " + tc.getCriteria();
		List bos = cx.getQueryService().findByQuery(session, qs, tc.getCriteriaParams(), params);
		ArrayList<IBaseObject> list = new ArrayList<IBaseObject>();
		for(Object b: bos) {
			IBaseObject s = (IBaseObject) b;
			if(makeComplete && !s.isComplete()) s = QueryUtil.getCompleteObject(s);
			list.add(s);
		}	
		return list;

	}

	public Result executeExtendedAction(String action, Map<String,?> arguments,
			Map<String,String> params) {
		
		return null;
	}

	

	public void testConnection(Map<String, String> params) {
		
		
	}


	
	public void stop() {
		
		
	}


	
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		// Must run before any other call, since every query reaches its services through cx.
		cx = ctx;
		
	}
	
	
	static Logger logger = Logger.getLogger(SystemSegmentStore.class);
	
	/**
	 * Used both as the root's UUID and as the parent UUID of the first-level sample segments.
	 */
	final static String ROOT_SEGMENT_UUID = "ROOT_SEGMENT_UUID";
	
	
	// 0:UUID 1:parentUUID 2:id
	public void createDefaultSegments() {
		// Each row holds UUID, parent UUID and id, with parents listed before their children.
		String[][] uuids = {
				{ROOT_SEGMENT_UUID, null, "RootSegment"},
				{"SEGMENT_ROOT_01", ROOT_SEGMENT_UUID, "SampleSegment1"},
				{"SEGMENT_ROOT_02", ROOT_SEGMENT_UUID, "SampleSegment2"},
				{"SEGMENT_ROOT_01_01", "SEGMENT_ROOT_01", "SampleSegment1.1"},
				{"SEGMENT_ROOT_01_02", "SEGMENT_ROOT_01", "SampleSegment1.2"},
				{"SEGMENT_ROOT_01_03", "SEGMENT_ROOT_01", "SampleSegment1.3"},
				{"SEGMENT_ROOT_01_04", "SEGMENT_ROOT_01", "SampleSegment1.4"},
				{"SEGMENT_ROOT_01_05", "SEGMENT_ROOT_01", "SampleSegment1.5"},
				{"SEGMENT_ROOT_01_06", "SEGMENT_ROOT_01", "SampleSegment1.6"},
				{"SEGMENT_ROOT_01_07", "SEGMENT_ROOT_01", "SampleSegment1.7"},
				{"SEGMENT_ROOT_02_01", "SEGMENT_ROOT_02", "SampleSegment2.1"},
				{"SEGMENT_ROOT_02_02", "SEGMENT_ROOT_02", "SampleSegment2.2"}
		
		};
		
		for(int i=0; i < uuids.length; i++) {
			String seguuid= uuids[i][0];
			String parentuuid = uuids[i][1];
			String id = uuids[i][2];
			// Rows whose UUID already exists are skipped, so calling this again creates nothing
			// new.
			Segment seg = (Segment) findSegmentByUUID(cx.getServerSession(), seguuid, false, null);
			if(seg == null) {
				seg = (Segment)
					cx.getUpdateService().create(cx.getServerSession(), ObjectClass.Segment, null);
				seg.setUUID(seguuid);
				seg.setParentObjectClass(ObjectClass.Segment);
				seg.setParentUUID(parentuuid);
				seg.setId(id);
				// Each new segment's name is set to its id.
				seg.setName(id);
				cx.getUpdateService().save(cx.getServerSession(), seg, null);
				logger.info("Created segment " + seg.getId() + ", uuid=" + seg.getUUID());
			}
		}
	}
	
	public static void createUobSgBr(IServerContext cx) {
		// Any failure, including a missing file, is caught below and only printed, so segments
		// saved before the failure stay saved.
		try {
			BufferedReader in = new BufferedReader(new FileReader("/home/devuser/projects/am-5.02/am-conf/branch-list.txt"));
			
			
			DecimalFormat df = new DecimalFormat("00");
			Segment uob = null;
			// Records are read in numbered order: pass i looks for a line starting with i as two
			// digits plus a space, so pass 3 wants "03 ".
			for(int i=1; i < 100; i++) {
				String sn = df.format(i);
				String id = null;
				
				// All passes read from one reader, so each pass continues where the last one
				// stopped.
				short state = 0; //0: looking for id, 1: addr, 2: opmhrs:
				String nam = null;
				String desc = null;
				String addr = "";
				String tel = "";
				String hrs = "";
				String l =null;
				
				while((l = in.readLine()) != null) {
					l = l.trim();
					
					pr(" -read state=" + state + ":" + l);
					
					// Opening-hours lines are joined with ", " until a blank line, which ends the
					// current record.
					if(state == 2)  {
						if(l.length() == 0) {
							state =0;
							break;
						}
						if(hrs.length() > 0) hrs += ", ";
						hrs += l;
						continue;
					}
					if(state==1) {
						// Address lines are joined with ", " until a "Tel." line, which is stored
						// whole.
						if(l.startsWith("Tel.")) {
							tel = l;
							state = 0;
						} else 
						{
							if(addr.length() > 0) addr += ", ";
							addr += l;
						}
						continue;
					}
					//state==0
					if(l.startsWith(sn + ' ')) {
						// Drops the two digits and the space, so "03 Main Street" gives id "Main
						// Street".
						id = l.substring(3);
						id = id.trim();
						nam = id;
						state = 1;
						continue;
					}
					// This line switches to hours mode even before an id has been found in this
					// pass.
					if(l.startsWith("Opening Hours:")) {
						state= 2;
					}
					
				}
				// A pass that finds no matching number before the end of the file stops the
				// import.
				if(id == null) break;
				pr(sn + " -> " + id + " ..." + l);
				pr("\t" + addr);
				pr("\t" + tel);
				pr("\t" + hrs);
				// With no context, records are only logged and nothing is saved.
				if(cx == null) continue;
				
				// The parent segment is looked up by its id once and reused for every record.
				if(uob == null) uob = (Segment)
					cx.getQueryService().findObjectByIdClass(cx.getServerSession(), "UOBSG", 
						ObjectClass.Segment, null);
				Segment seg = (Segment)
					cx.getUpdateService().create(cx.getServerSession(), ObjectClass.Segment, null);
				
				seg.setParentObjectClass(ObjectClass.Segment);
				seg.setParentUUID(uob.getUUID());
				seg.setDiscriminator2("S");
				
				seg.setId(id);
				seg.setName(nam);
				seg.setDescription(addr);
				seg.setAttribute("Tel", tel);
				seg.setAttribute("Address", addr);
				seg.setAttribute("OpeningHours", hrs);
				cx.getUpdateService().save(cx.getServerSession(), seg, null);
			}
			
			in.close();
		} catch(Exception e){e.printStackTrace();}
	}
	
	static void pr(String s) {
		logger.info(s);
	}
	
	public static void trimUobBrId(IServerContext cx) {
		Segment uob = (Segment) cx.getQueryService().findObjectByIdClass(
				cx.getServerSession(), "UOBSG",	ObjectClass.Segment, null);
		
		SegmentRepository sr = new SegmentRepository(cx);
		// Only direct children of that parent segment are checked.
		Collection<ISegment> segs = sr.listChildren(cx.getServerSession(), uob.getUUID(), null, null);
		for(ISegment seg: segs) {
			// Ids with no leading or trailing whitespace are left alone.
			if(seg.getId().equals(seg.getId().trim())) continue;
			// The segment is opened for editing through the update service before its id and name
			// are trimmed and saved.
			Segment s = (Segment) cx.getUpdateService().edit(cx.getServerSession(), seg, null);
			s.setId(s.getId().trim());
			s.setName(s.getName().trim());
			cx.getUpdateService().save(cx.getServerSession(), s, null);
			pr("trimmed seg id/name for " + s.getId());
		}
	}

	
}
