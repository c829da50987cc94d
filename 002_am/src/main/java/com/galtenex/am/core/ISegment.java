/*
 * Defines the segment object type and two shared constants: the unmodifiable set of object classes
 * that may fall under a segment, and a marker UUID that stands for the current user's segment.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 委托管理
 */
public interface ISegment extends IBaseObject {

	/**
	 * The set is an unmodifiable view, so add or remove throws UnsupportedOperationException. It
	 * holds eleven classes, Segment among them.
	 */
	public static final Set<EnumConstant.ObjectClass> objectClassesApplicableToSegment = Collections
			.unmodifiableSet(new HashSet<EnumConstant.ObjectClass>(Arrays.asList(
					EnumConstant.ObjectClass.User, EnumConstant.ObjectClass.Group, EnumConstant.ObjectClass.TokenGroup,
					EnumConstant.ObjectClass.UserApplication, EnumConstant.ObjectClass.ESSOApplication,
					EnumConstant.ObjectClass.Token, EnumConstant.ObjectClass.Segment,
					EnumConstant.ObjectClass.PasswordTargetResource,
					EnumConstant.ObjectClass.PasswordSafe, EnumConstant.ObjectClass.EntitlementPolicy,
					EnumConstant.ObjectClass.RoleConflictPolicy)));

	/**
	 * 表示当前用户所属委托管理的特殊UUID。
	 */
	public final static String CURRENT_USER_SEGMENT_UUID = "$_CURRENT_USER_SEGMENT_$";
}
