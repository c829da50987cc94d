/*
 * Gives SOAP requests two ways to name an object and converts each to an
 * Identifiers.BaseObjectIdentifier. @XmlSeeAlso registers both nested subclasses, so JAXB can bind
 * either one where the abstract type appears. IdIdentifierBean carries id, segmentId and storeId
 * and delegates to byUserStoreIdSegmentId. UUIDIdentifierBean carries one uuid and delegates to
 * byUUID. Each toString lists only the fields that are not null.
 */
package com.galtenex.am.server.soap.dto;

import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.Property;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * JAXB/DOM bean as super class of object identifiers.
 */
@XmlSeeAlso({IdentifierBean.UUIDIdentifierBean.class, IdentifierBean.IdIdentifierBean.class})
public abstract class IdentifierBean
{
	/**
	 * Export to baseObjectIdentifier class.
	 * @return baseObjectIdentifier object
	 */
	public abstract Identifiers.BaseObjectIdentifier toBaseObjectIdentifier();

	/**
	 * JAXB/DOM bean for identifier.
	 */
	public static class IdIdentifierBean extends IdentifierBean
	{
		@Property
		@XmlAttribute
		public String id;

		@Property
		@XmlAttribute
		public String segmentId;

		@Property
		@XmlAttribute
		public String storeId;

		public IdIdentifierBean()
		{
		}

		@Override
		public Identifiers.BaseObjectIdentifier toBaseObjectIdentifier()
		{
			// The arguments go in the order store, segment, id, which is the reverse of the order
			// the fields are declared in.
			return Identifiers.BaseObjectIdentifier.byUserStoreIdSegmentId(storeId, segmentId, id);
		}

		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder();
		
			// For storeId s1, segmentId null and id u7, this yields (iden_id storeId=s1 id=u7),
			// because null fields are left out.
			s.append("(iden_id");
			if (storeId != null) s.append(" storeId=").append(storeId);
			if (segmentId != null) s.append(" segmentId=").append(segmentId);
			if (id != null) s.append(" id=").append(id);
			s.append(")");
		
			return s.toString();
		}
	}

	public static class UUIDIdentifierBean extends IdentifierBean
	{
		@Property
		@XmlAttribute
		public String uuid;

		public UUIDIdentifierBean()
		{
		}

		@Override
		public Identifiers.BaseObjectIdentifier toBaseObjectIdentifier()
		{
			return Identifiers.BaseObjectIdentifier.byUUID(uuid);
		}

		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder();
		
			s.append("(iden_uuid");
			if (uuid != null) s.append(" uuid=").append(uuid);
			s.append(")");
		
			return s.toString();
		}
	}
}
