/*
 * Builds SQL statement text in StringBuilders from table and column names, which are appended
 * verbatim. Insert and lock statements use '?' parameters. Delete and user-store select leave a
 * "%1$s" format slot for the caller to fill with a WHERE condition. A null table name throws
 * JavaRuntimeException.
 */
package com.galtenex.am.dto.util;

import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;

/**
 * 
 * A SQL utility class for dynamically generating SQL statements.
 *
 */
public class SQLUtil {
	
	/**
	 * ("T", {"a","b"}) gives "INSERT INTO T (a,b) VALUES (?,?)"; a null columns array throws when
	 * iterated.
	 */
	public static StringBuilder generateInsert(String tableName, String[] columns) {
		
		if (tableName == null) throw new JavaRuntimeException("Table name must be specified");
		
		StringBuilder sb = new StringBuilder("INSERT INTO ");
		sb.append(tableName).append(" (");
		boolean isFirst = true;
		for (String i: columns) {
			if (isFirst) {
				isFirst = false;
			} else sb.append(',');
			sb.append(i);
		}
		sb.append(") VALUES ");
		sb.append(buildParameterizedInExpr(columns.length));
		return sb;
	}
	
	public static StringBuilder generateDelete(String tableName, String deletedFlagColumn, String deletedFlagValue) {
		if (tableName == null) throw new JavaRuntimeException("Table name must be specified");
		
		// With both flag arguments given, this is a soft delete: "UPDATE T SET del='Y' WHERE
		// %1$s". If either is null, it falls back to a real DELETE.
		if (deletedFlagColumn == null || deletedFlagValue == null)
			return generateDelete(tableName);
		else {
			StringBuilder sb = new StringBuilder("UPDATE ");
			sb.append(tableName);
			sb.append(" SET ").append(deletedFlagColumn).append("='").append(deletedFlagValue).append("'");
			sb.append(" WHERE %1$s");
			return sb;
		}
	}
	
	public static StringBuilder generateDelete(String tableName) {
		if (tableName == null) throw new JavaRuntimeException("Table name must be specified");
		
		StringBuilder sb = new StringBuilder("DELETE FROM ");
		sb.append(tableName).append(" WHERE %1$s");
		return sb;
	}
	
	public static StringBuilder generateNotSoftDeletedCondition(String deletedFlagColumn) {
		StringBuilder sb = new StringBuilder();
		// Starts with " AND" so it can be appended after an existing condition: " AND (del IS NULL
		// OR del='')".
		sb.append(" AND (");
		sb.append(deletedFlagColumn).append(" IS NULL");
		sb.append(" OR ");
		sb.append(deletedFlagColumn).append("=''");
		sb.append(")");
		return sb;
	}
	
	public static StringBuilder generateSelectForJdbcUserStore(String tableName, String[] columns,
			ObjectClass objectClass) {
		if (tableName == null) throw new JavaRuntimeException("Table name must be specified");
		
		StringBuilder sb = new StringBuilder("SELECT ");
		boolean isFirst = true;
		for(String i: columns) {
			if (isFirst) {
				isFirst = false;
			} else sb.append(", ");
			sb.append(i);
		}
		// Adds a constant column holding the object class name, aliased object_class, so every row
		// carries its class.
		if (objectClass != null) sb.append(", ").append('\'').append(objectClass.name()).append('\'').append(" AS object_class");
	
		sb.append(" FROM ").append(tableName);
		// The caller's condition is wrapped in parentheses so that conditions appended after it do
		// not bind to part of it.
		sb.append(" WHERE (%1$s)");
		return sb;
	}
	
	/**
	 * Generates the select SQL statement.
	 * @param tableName the name of the table being selected
	 * @param columns columns to be retrieved
	 * @return a SQL statement without the WHERE clause
	 */
	public static StringBuilder generateSelect(String tableName, String[] columns) {
		if (tableName == null) throw new JavaRuntimeException("Table name must be specified");
	
		StringBuilder sb = new StringBuilder("SELECT ");
		boolean isFirst = true;
		for(String i: columns) {
			if (isFirst) {
				isFirst = false;
			} else sb.append(", ");
			sb.append(i);
		}
		sb.append(" FROM ").append(tableName);
	
		return sb;
	}
	
	/**
	 * 3 gives "(?,?,?)"; 0 gives "()".
	 */
	public static String buildParameterizedInExpr(int count) {
		StringBuilder sb = new StringBuilder("(");
		for(int i = 0; i < count; i++) {
			if (i > 0) sb.append(',');
			sb.append('?');
		}
		sb.append(')');
		return sb.toString();
	}

	public static String[] columnsAddAlias(String alias, String[] columns) {
		if (alias == null)
			throw new IllegalArgumentException("alias must be specified");
		
		if (columns == null || columns.length == 0) 
			throw new IllegalArgumentException("columns must be specified");
		String[] result = new String[columns.length];
		for(int i = 0; i < columns.length; i++) {
			// ("u", {"id","name"}) gives {"u.id","u.name"}.
			result[i] = alias + "." + columns[i];
		}
		return result;
	}

	public static StringBuilder generateWorfklowLockUpdateForJdbcUserStore(
			String tableName, String lockByColumn, String lockFlagColumn,
			String uuidColumn) {
		
		if (tableName == null) 
			throw new JavaRuntimeException("Table name must be specified");
		if (lockByColumn == null) 
			throw new JavaRuntimeException("lockBy column must be specified");
		if (lockFlagColumn == null) 
			throw new JavaRuntimeException("lockFlag column must be specified");
		if (uuidColumn == null)
			throw new JavaRuntimeException("UUID column must be specified");
		
		StringBuilder sb = new StringBuilder();
		// Parameters are bound in order: first the lock holder, then the uuid. Lock flag values
		// are stored as the text "true".
		sb.append("UPDATE ").append(tableName).append(" SET ");
		sb.append(lockByColumn).append("=?").append(",");
		sb.append(lockFlagColumn).append("='").append(Boolean.TRUE.toString()).append("'");
		
		sb.append(" WHERE ");
		sb.append(uuidColumn).append("=?").append(" AND ");
		
		// The row is updated only while it is unlocked, meaning the holder is null or empty and
		// the flag is not "true"; an already locked row is left as it is.
		sb.append("(");
		sb.append(lockByColumn).append(" IS NULL");
		sb.append(" OR ");
		sb.append(lockByColumn).append("=''");
		sb.append(")");
		
		sb.append(" AND ");
		
		sb.append("(");
		sb.append(lockFlagColumn).append(" IS NULL");
		sb.append(" OR ");
		sb.append(lockFlagColumn).append(" <> '").append(Boolean.TRUE.toString()).append("'");
		sb.append(")");
		return sb;
	}

	public static StringBuilder generateWorfklowUnlockUpdateForJdbcUserStore(
			String tableName, String lockByColumn, String lockFlagColumn,
			String uuidColumn) {
		
		if (tableName == null) 
			throw new JavaRuntimeException("Table name must be specified");
		if (lockByColumn == null) 
			throw new JavaRuntimeException("lockBy column must be specified");
		if (lockFlagColumn == null) 
			throw new JavaRuntimeException("lockFlag column must be specified");
		if (uuidColumn == null)
			throw new JavaRuntimeException("UUID column must be specified");
		
		// Clears both lock columns only when the uuid and the current holder both match.
		// Parameters are bound in order: uuid, then holder.
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(tableName).append(" SET ");
		sb.append(lockByColumn).append("=NULL").append(",");
		sb.append(lockFlagColumn).append("=NULL");
		sb.append(" WHERE ");
		sb.append(uuidColumn).append("=?").append(" AND ");
		sb.append(lockByColumn).append("=?");
		
		return sb;
	}

}
