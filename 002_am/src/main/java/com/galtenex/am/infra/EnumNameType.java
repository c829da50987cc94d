package com.galtenex.am.infra;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type of the enum properties of the mappings (e.g. ObjectClass, RelationNameTO): the
 * column holds the enum's name. Query parameters are bound from the enum or from its name, since
 * the queries pass either (e.g. RelationNameTO.MemberOf or RelationNameTO.MemberOf.name()).
 * <p>Mapping parameter: enumClass, the enum's class name.</p>
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class EnumNameType implements UserType, ParameterizedType {

	/** the enum class of the property. */
	private Class<? extends Enum> enumClass;

	public void setParameterValues(Properties parameters) {
		final String enumClassName = parameters != null ? parameters.getProperty("enumClass") : null;
		try {
			// Loads the class without initializing it (false). A class name that cannot be found
			// fails the mapping with HibernateException.
			enumClass = (Class<? extends Enum>) Class.forName(enumClassName, false, EnumNameType.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new HibernateException("Enum class not found: " + enumClassName, e);
		}
	}

	public int[] sqlTypes() {
		return new int[] { Types.VARCHAR };
	}

	public Class returnedClass() {
		return enumClass;
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		final String name = rs.getString(names[0]);
		// The name is trimmed first, so a blank-padded value such as "MemberOf  " still maps. A
		// name that matches no constant makes Enum.valueOf throw IllegalArgumentException.
		return rs.wasNull() || name == null ? null : Enum.valueOf(enumClass, name.trim());
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.VARCHAR);
		} else {
			// Any other value, such as a String name, is bound by its toString, with no check that
			// it names a constant.
			st.setString(index, value instanceof Enum ? ((Enum) value).name() : value.toString());
		}
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		// x == y also covers the case where both are null.
		return x == y || (x != null && x.equals(y));
	}

	public int hashCode(Object x) throws HibernateException {
		return x.hashCode();
	}

	// Enum constants are immutable singletons, so the value itself serves as the copy, the cache
	// form and the replacement.
	public Object deepCopy(Object value) throws HibernateException {
		return value;
	}

	public boolean isMutable() {
		return false;
	}

	public Serializable disassemble(Object value) throws HibernateException {
		return (Serializable) value;
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached;
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return original;
	}
}
