package com.galtenex.am.infra;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.SimpleExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 定义一个用于转义查询条件的抽象类
 */
public abstract class AbstractCriteriaTranslator {
	
	/**
	 * 将Disjunction（or）查询条件转换为具体查询语句对应的条件及参数。
	 * 
	 * 如果条件包含复杂查询条件，需要递归调用translate()方法转义
	 * 
	 * @param objectClass the ObjectClass of THIS object on which to apply this criteria
	 * @param criteria the criteria to be translated
	 * @param lastParamIndex the last parameter index so far
	 * @return the translated criteria
	 */
	protected abstract TranslatedCriteria translateDisjunction(EnumConstant.ObjectClass objectClass, Disjunction criteria, 
			int lastParamIndex);
	
	
	/**
	 * 将Conjunction（and）查询条件转换为具体查询语句对应的条件及参数。
	 * 
	 * 如果条件包含复杂查询条件，需要递归调用translate()方法转义
	 *
	 * @param objectClass the ObjectClass of THIS object on which to apply this criteria
	 * @param criteria the criteria to be translated
	 * @param lastParamIndex the last parameter index so far
	 * @return the translated criteria
	 */
	protected abstract  TranslatedCriteria translateConjunction(EnumConstant.ObjectClass objectClass, Conjunction criteria, 
			int lastParamIndex);
	
	/**
	 * <p>Represents a translated criteria together with its parameters
	 */
	public static class TranslatedCriteria {
		
		/**
		 * <p>Represents a translated criteria with no criteria or criteria params
		 */
		public final static TranslatedCriteria EMPTY = new TranslatedCriteria("", new ArrayList<Object>());;
		
		private String criteria;
		private List<Object> criteriaParams;
		
		/**
		 * Stays -1 when the constructor gets a null parameter list, the same value translate()
		 * passes when no parameter has been taken yet.
		 */
		private int lastParamIndex = -1;

		/**
		 * Creates a TranslatedCritera
		 * @param criteria the translated criteria
		 * @param criteriaParams the translated criteria parameters
		 */
		public TranslatedCriteria(String criteria,List<Object> criteriaParams) {
			this.criteria = criteria;
			this.criteriaParams = criteriaParams;
			if (criteriaParams != null) {
				// The last index taken is one less than the count, so a list of 3 parameters gives
				// 2 and an empty list gives -1.
				this.lastParamIndex = criteriaParams.size() - 1;
			}
		}
		
		/**
		 * Lets a subclass carry an index that belongs to the whole translation, which can differ
		 * from the size of this local parameter list.
		 */
		public TranslatedCriteria(String criteria, List<Object> criteriaParams, int lastParamIndex) {
			this.criteria = criteria;
			this.criteriaParams = criteriaParams;
			this.lastParamIndex = lastParamIndex;
		}
		
		public String getCriteria() {
			return criteria;
		}
		public List<Object> getCriteriaParams() {
			// Callers get a read-only view, but the constructor holds the caller's list directly,
			// so that list can still be changed through its original reference.
			return Collections.unmodifiableList(criteriaParams);
		}
		public int getLastParamIndex() {
			return lastParamIndex;
		}
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("criteria: ").append(this.criteria);
			sb.append(", criteriaParams: ").append(this.criteriaParams);
			return sb.toString();
		}
		
		public static boolean isEmpty(TranslatedCriteria translatedCriteria) {
			// This is an identity check on the shared EMPTY instance; a separately built result
			// with an empty string and no parameters does not count as empty.
			return translatedCriteria == null || translatedCriteria == EMPTY;
		}
		
	}
	
	public TranslatedCriteria translate(EnumConstant.ObjectClass objectClass,
			Criterion criteria) {
		// Starts at -1 so the first parameter index a subclass assigns can be 0.
		return translate(objectClass, criteria, -1);
	}
	
	/**
	 * Subclasses override the translateConjunction, translateDisjunction, translateLikeExpression
	 * and translateSimpleExpression methods instead of this one.
	 * 空的 or 和 and 条件直接返回 EMPTY。
	 * 
	 * @param objectClass the ObjectClass of THIS object on which to apply this criteria
	 * @param criteria the criteria to be translated
	 * @param lastParamIndex the last parameter index so far
	 * @return the translated criteria, or EMPTY if the criteria type is not supported
	 */
	public TranslatedCriteria translate(EnumConstant.ObjectClass objectClass,
			Criterion criteria, int lastParamIndex) {
		
		//初始化条件
		TranslatedCriteria translated = TranslatedCriteria.EMPTY;
		
		if (criteria instanceof Conjunction) {
			Conjunction conjunction = (Conjunction)criteria;
			// An and/or with no children returns EMPTY without calling the subclass, so subclasses
			// never see an empty group.
			if (conjunction.getCriteria().isEmpty()) {
				return TranslatedCriteria.EMPTY;
			} else {
				translated = translateConjunction(objectClass, conjunction, lastParamIndex);
			}
		} else if (criteria instanceof Disjunction) {
			Disjunction disjunction = (Disjunction)criteria;
			if (disjunction.getCriteria().isEmpty()) {
				return TranslatedCriteria.EMPTY;
			} else {
				translated = translateDisjunction(objectClass, disjunction, lastParamIndex);
			}
		} else if (criteria instanceof LikeExpression) {
			translated = translateLikeExpression(objectClass, (LikeExpression)criteria, lastParamIndex);
		} else if (criteria instanceof SimpleExpression) {
			translated = translateSimpleExpression(objectClass, (SimpleExpression)criteria, lastParamIndex);
		} 

		// Null or unrecognised criterion types fall through to EMPTY rather than failing.
		return translated;
	}
	
	protected abstract TranslatedCriteria translateLikeExpression(EnumConstant.ObjectClass objectClass, 
			LikeExpression criteria, int lastParamIndex);
	
	protected abstract TranslatedCriteria translateSimpleExpression(EnumConstant.ObjectClass oc, 
			SimpleExpression se, int lastParamIndex);
}
