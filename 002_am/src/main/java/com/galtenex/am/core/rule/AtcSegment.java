/*
 * Rule antecedent that tests whether the rule context's user lies under one chosen segment. When
 * the segment is ANY_SEGMENT ("*"), it matches every user. Choices are picked through a segment
 * dialog widget, and getValueLabelMap turns stored UUIDs back into labels. evaluate delegates the
 * membership test to the segment service.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.bean.AntecedentTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.server.IServerContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Antecedent that is true iff the user belongs to the segment
 */
public class AtcSegment implements IAntecedent, IParamChoiceFactory {

	private RuleBasedPolicyTO.ParamSpec                segment;
	private RuleBasedPolicyTO.AntecedentSpec           spec;

	public RuleBasedPolicyTO.AntecedentSpec getSpec() {
		return spec;
	}

	public AtcSegment() {
		spec = new RuleBasedPolicyTO.AntecedentSpec(NAME);
		segment = new RuleBasedPolicyTO.ParamSpec("seg", AttributeTO.DataType.STRING);
		segment.setLabel("Lbl_Segment");
		segment.setChoiceFactory(NAME);
		segment.setAdminConsoleWidget(RuleBasedPolicyTO.AdminConsoleWidgetName.DlgBoxSelectSegments);
		spec.addParamSpec(segment);
		spec.setLabel("Lbl_Ant."+NAME);
	}

	/**
	 * The key "seg" must match the parameter name set in the constructor; pass ANY_SEGMENT to
	 * match any user.
	 */
	public static AntecedentTO toAntecedentTO(String segmentUUID) {
		AntecedentTO antecedent = new AntecedentTO(NAME);
		antecedent.put("seg", segmentUUID);
		return antecedent;
	}

	/**
	 * No paged choice list is built here; callers receive null.
	 */
	public String[][] getChoiceValuesAndLabels(IServerContext cx, Serializable lastOnCurrentPage, int limit, Map<String, String> params) {
		return null;
	}

	/**
	 * ANY_SEGMENT maps to the label key "Lbl_Any", and UUIDs not found are omitted. Other UUIDs
	 * are labelled with the object's id, prefixed by "store:" when the UUID carries a non-empty
	 * user store id, for example "s1:vip".
	 */
	public Map<String, String> getValueLabelMap(IServerContext cx, String[] values, Map<String, String> params) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String uuid: values) {
			if (ANY_SEGMENT.equals(uuid)) {
				map.put(uuid, "Lbl_Any");
			} else {
				IBaseObject seg = cx.getCachedObjectRepository().getObjectByUUID(uuid);
				if (seg != null) {
					String lbl;
					String storeId = UUIDUtil.getUserStoreId(seg.getUUID());
					if (storeId != null && storeId.length() > 0) {
						lbl = storeId + ':' + seg.getId();
					} else {
						lbl = seg.getId();
					}
					map.put(uuid, lbl);
				}
			}
		}
		return map;
	}

	/**
	 * A null user always gives false. A null or "*" segment gives true for any user, and a UUID
	 * not found in the repository gives false. The found object is cast to ISegment, so the UUID
	 * must name a segment.
	 */
	public boolean evaluate(IServerContext cx, RuleContext rcx, AntecedentTO antecedent) {
		IUser user = rcx.getUser();
		if (user != null) {
			String uuid = (String) antecedent.getField(segment.getName());
			if (uuid != null && ! ANY_SEGMENT.equals(uuid)) {
				ISegment seg = (ISegment) cx.getCachedObjectRepository().getObjectByUUID(uuid);
				if (seg != null) {
					return cx.getSegmentService().isObjectUnderSegment(cx.getServerSession(), seg, user, null);
				}
			} else {
				return true;
			}
		}
		return false;
	}

	/**************************************************************************************/
	// Constants

	public static final String NAME            = "Segment";
	public static final String ANY_SEGMENT     = "*";
}
