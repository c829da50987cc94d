/*
 * Builds HQL filter clauses piece by piece into a caller's StringBuffer, collects the matching
 * positional values in a caller's list, and then binds them to a Hibernate query. Each append
 * method first calls prepareFilter. That call skips the whole condition on a null value or an
 * empty list, and otherwise writes the joining " where " or " and ". The condition and its ?
 * markers follow, and any values go into qparms in the same order. setHibernateQuery binds qparms
 * to the markers by index, so both buffers must be built by the same sequence of calls. The class
 * also hands out and closes session wrappers, reports the database type and shifts dates to UTC.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.db.DbType;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.Query;

public class UCMRepositoryHelper {
	
	/**
	 * Casts the context's persistence manager to PersistenceManager, so a context with any other
	 * implementation fails with ClassCastException; readOnly, txnId and params are passed through
	 * unchanged.
	 */
	public static HibernatePersistenceProvider.SessionWrapper getSessionWrapper(IServerContext context,
			boolean readOnly, String txnId, Map<String, String> params) {
		return ((PersistenceManager) context.getPersistenceManager()).getSessionWrapper(readOnly, txnId, params);
	}
	
	/**
	 * Accepts null, so it can be called from a finally block before a wrapper was obtained.
	 */
	public static void closeSessionWrapper(HibernatePersistenceProvider.SessionWrapper sw) {
		if (sw != null) {
			sw.close();
		}
	}
	
	/**
	 * Adds the joining keyword only: " where " when no parameter exists yet and sql has no
	 * "where", " and " once a parameter or an earlier condition exists.
	 */
	public static boolean prepareFilter(Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		// A null value adds nothing and returns false, so the caller writes no condition.
		if(fieldvalue != null) {
			// With no parameters but an existing "where" in sql, " and " is appended unless sql
			// already ends with "where" or "and".
			if(qparms.size() == 0 && sql.indexOf("where") == -1) {
				sql.append(" where ");
			} else if(qparms.size() > 0 || !endsWithConnector(sql)) {
				sql.append(" and ");
			}
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Trims and lowercases first, so a trailing "WHERE " or " AND" also counts. " and" needs its
	 * leading space, so a word merely ending in "and" is not taken for a connector.
	 */
	static boolean endsWithConnector(StringBuffer sql) {
		String s = sql.toString().trim().toLowerCase();
		return s.endsWith("where") || s.endsWith(" and");
	}
	
	/**
	 * Like the single-value form, this adds " where " only when qparms is empty and sql has no
	 * "where"; otherwise it adds " and " as needed.
	 */
	public static boolean prepareFilter(List<String> fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		// A null or empty list adds nothing and returns false.
		if(fieldvalue != null && fieldvalue.size() > 0) {
			if(qparms.size() == 0 && sql.indexOf("where") == -1) {
				sql.append(" where ");
			} else if(qparms.size() > 0 || !endsWithConnector(sql)) {
				sql.append(" and ");
			}
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Delegates with isUseWildCard false, so like values only have each * turned into %.
	 */
	public static boolean appendSqlFilter(String expression, String fieldname, List<String> fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter(expression, fieldname, fieldvalue, qparms, false, sql);
	}
	
	/**
	 * Renders a list either as one "field expr (?,?,...)" clause or as a parenthesised OR of
	 * "field expr ?" terms, adding one value per marker. Example: "in" with field f and [a, b]
	 * gives "f in (?,?)" with a and b added, while "=" with [a, b] gives " (f = ? or f = ?)".
	 */
	public static boolean appendSqlFilter(String expression, 
			String fieldname, List<String> fieldvalue, ArrayList<Serializable> qparms, boolean isUseWildCard, StringBuffer sql) {
		boolean bRes = false;
		if(prepareFilter(fieldvalue, qparms, sql)) {
			// This is a substring match, so "not in" also takes the list branch, as does any
			// expression containing "in".
			boolean isInOpr = expression.matches(".*in.*");
			if(isInOpr){
				sql.append(fieldname).append(" " + expression + " (");
				for(int nI=0;nI<fieldvalue.size();nI++){
					sql.append("?");
					if(nI<fieldvalue.size()-1){
	                    sql.append(",");
	                }
					qparms.add(fieldvalue.get(nI));
				}
				sql.append(")");
			} else {
				sql.append(" (");
				for(int nI=0;nI<fieldvalue.size();nI++) {					
			        sql.append(fieldname).append(" " + expression + " ?");
				    // Only a plain "like" rewrites values; "not like" adds them unchanged.
				    if(expression.equalsIgnoreCase("like".trim())){
				    	// With the wildcard flag every * is dropped and the value is wrapped, so
				    	// "ab*" becomes "%ab%"; without it each * becomes %, so "*ab" becomes
				    	// "%ab".
				    	if(isUseWildCard){
				    		String tmp = "%"+fieldvalue.get(nI).replace("*", "")+"%";
				    		qparms.add(tmp);
				    	}else{
				    		qparms.add(fieldvalue.get(nI).replace("*", "%"));
				    	}
				    } else {
				    	qparms.add(fieldvalue.get(nI));
				    }
				    if(nI<fieldvalue.size()-1){
	                    sql.append(" or " );
	                }
				}
				sql.append(")");
			}
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Handles one value, but a value whose string form contains a comma is split into several.
	 * Example: "=" with "a,b" gives " (f = ? or f = ?)" and adds a and b as strings, "in" with
	 * "a,b" gives "f in (?,?)", and "=" with 5 gives "f = ?" and adds 5 unchanged.
	 */
	public static boolean appendSqlFilter(String expression, String fieldname, Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		if(prepareFilter(fieldvalue, qparms, sql)) {
			// Here only the exact word "in", in any case, selects the list branch.
			boolean isInOpr = expression.equalsIgnoreCase("in".trim());
			boolean isMultiValue = fieldvalue.toString().contains(",");
			if(isMultiValue && !isInOpr) {
				String []arrFieldValue = (fieldvalue+"").split(",");
				sql.append(" (");
				for(int nI=0;nI<arrFieldValue.length;nI++) {					
					sql.append(fieldname).append(" " + expression + " ?");
					if(expression.equalsIgnoreCase("like".trim())){
						qparms.add(arrFieldValue[nI].replace("*", "%"));
				    } else {
				    	qparms.add(arrFieldValue[nI]);
				    }
					if(nI<arrFieldValue.length-1){
						sql.append(" or " );
					}
				}
				sql.append(")");
			} else if(isInOpr) {
				String[] arr = fieldvalue.toString().split(",");
				sql.append(fieldname).append(" " + expression + " (");
				for(int nI=0;nI<arr.length;nI++){
					sql.append("?");
					if(nI<arr.length-1){
	                    sql.append(",");
	                }
					qparms.add(arr[nI]);
				}
				sql.append(")");
			} else {
				sql.append(fieldname).append(" " + expression + " ?");
				if(expression.equalsIgnoreCase("like".trim())){
					String value = fieldvalue+"";
					qparms.add(value.replace("*", "%"));
			    } else {
			    	// Values outside the like, in and split cases keep their own type, so numbers
			    	// and dates bind as such; all the other cases add strings.
			    	qparms.add(fieldvalue);
			    }
			}
			bRes = true;
		}
		return bRes;
	}
	
	public static boolean appendSqlGreaterThanFilter(String fieldname, 
			Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter(">", fieldname, fieldvalue, qparms, sql);
	}
	
	public static boolean appendSqlGreaterEqualFilter(String fieldname, 
			Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter(">=", fieldname, fieldvalue, qparms, sql);
	}
	
	public static boolean appendSqlLessThanFilter(String fieldname, 
			Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("<", fieldname, fieldvalue, qparms, sql);
	}
	
	public static boolean appendSqlLessEqualFilter(String fieldname, 
			Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("<=", fieldname, fieldvalue, qparms, sql);
	}
	
	public static boolean appendSqlEqualFilter(String fieldname, 
			Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("=", fieldname, fieldvalue, qparms, sql);
	}
	
	public static boolean appendSqlLikeFilter(String fieldname, 
			String fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("like", fieldname, fieldvalue, qparms, sql);
	}
	
	public static boolean appendSqlLikeFilter(String fieldname, List<String> fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql,
			boolean isUseWildCard) {
		return appendSqlFilter("like", fieldname, fieldvalue, qparms, isUseWildCard, sql);
	}
	
	public static boolean appendSqlNotLikeFilter(String fieldname, 
			String fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("not like", fieldname, fieldvalue, qparms, sql);
	}
	
	public static boolean appendSqlInFilter(String fieldname, 
			String fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("in", fieldname, fieldvalue, qparms, sql);
	}
	
	public static boolean appendSqlInFilter(String fieldname, 
			List<String> fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("in", fieldname, fieldvalue, qparms, sql);
	}
	
	public static boolean appendSqlNotInFilter(String fieldname,
			List<String> fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("not in", fieldname, fieldvalue, qparms, sql);
	}
	
	/**
	 * Compares two fields: field2 is written into the HQL as it is and no value is added, so it
	 * serves only as the null check and as the right-hand side.
	 */
	public static boolean appendSqlFieldEqualFilter(String field1, 
			String field2, ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		if(prepareFilter(field2, qparms, sql)) {
			sql.append(field1).append(" = ").append(field2);
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Lowercases both sides in the query and turns each * into %, so "Ab*" matches values starting
	 * with "ab" in any case.
	 */
	public static boolean appendSqlLikeIgnoreCaseFilter(String field1, String field2,
			ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		if(prepareFilter(field2, qparms, sql)) {
			sql.append("lower(").append(field1).append(") like lower(").append("?").append(")");
			String value = field2.replace("*", "%");
			qparms.add(value);
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Binds the i-th entry of qparams to the i-th ? counting from 0, so qparams must hold exactly
	 * the values appended along with sql, in that order.
	 */
	public static Query setHibernateQuery(HibernatePersistenceProvider.SessionWrapper sw, StringBuffer sql, ArrayList<Serializable> qparams) {
		Query query = sw.getSession().createQuery(sql.toString());
		for(int i=0; i < qparams.size(); i++) {
			query.setParameter(i, qparams.get(i));
		}
		return query;
	}
	
	
	/**
	 * Always reads the J2SE server context singleton, not a context passed in by a caller.
	 */
	public static DbType getDbType() {
		IDbConnectionProvider provider = J2seServerContext.getInstance().getDbConnectionProvider();
		return provider.getDbType();
	}
	
	// Shifts the date back by the default time zone's offset at that date (daylight saving included).
	public static Date genUTCDate(Date date) {
		TimeZone tz = TimeZone.getDefault();
		// Example: with the default zone at UTC+2 the offset is 7,200,000 ms, so the result is two
		// hours earlier; a zone west of UTC has a negative offset, which moves the date later.
		return new Date(date.getTime() - tz.getOffset(date.getTime()));
	}
}
