/*
 * Declares the read side of a group principal. It holds its two delivery channel attribute
 * definitions, the full definition list, a lookup map built from that list, the member users,
 * conversion to GroupTO, and edit() for the editable form. DefaultComparator orders groups first
 * by the user store id taken from each UUID, then by id.
 */
package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.GroupTO;
import com.galtenex.am.util.UUIDUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

public interface IGroup extends IPrincipal {


	public static final String OBJECT_ID_INITIAL_ADMIN_GROUP = "InitialAdminGroup";

	// ------------------------------------------------------------------------------------------
	// Attributes
	// ------------------------------------------------------------------------------------------

	public static final String _ATTR_channel1 = "_deliveryChannel1";
	public static final String _ATTR_channel2 = "_deliveryChannel2";

	/**
	 * Both channel definitions use the BASEOBJECT data type with no encryption, and they limit
	 * choices to the DeliveryChannel object class.
	 */
	public static final AttributeDefinition _DEF_channel1 = new AttributeDefinition(_ATTR_channel1,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false).
			setObjectClassChoiceList(EnumConstant.ObjectClass.DeliveryChannel);

	public static final AttributeDefinition _DEF_channel2 = new AttributeDefinition(_ATTR_channel2,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false).
			setObjectClassChoiceList(EnumConstant.ObjectClass.DeliveryChannel);

	/**
	 * The map below is built from this array when the interface is initialized, so a definition
	 * added here appears in both. The last four names come unqualified from a superinterface.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			_DEF_channel1,
			_DEF_channel2,
			_DEF_ESSOAttributeStorage,
			_DEF_Privileges,
			_DEF_AppRoles,
			_DEF_ESSOEntitlements
	};

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP =
			AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	// ------------------------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------------------------

	public Collection<IUser> getUsers();


	public GroupTO toGroupTO();


	public IEditableGroup edit();

	// ------------------------------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------------------------------

	/** (inherited) */
	@Override
	public abstract String getName();

	public abstract String getGroupId();

	@Override
	public abstract String getDescription();


	public abstract IDeliveryChannel getDeliveryChannel1();
	public abstract IDeliveryChannel getDeliveryChannel2();



	/**
	 * This is a raw Comparator. compare casts both arguments to IGroup, so any other element type
	 * throws ClassCastException.
	 */
	public class DefaultComparator implements Comparator {

		/**
		 * This instance can be shared because compare reads only its two arguments.
		 */
		public static final DefaultComparator instance = new DefaultComparator();

		@Override
		public int compare(Object o1, Object o2) {
			IGroup g1 = (IGroup) o1;
			IGroup g2 = (IGroup) o2;
			String userStore1 = UUIDUtil.getUserStoreId(g1.getUUID());
			String userStore2 = UUIDUtil.getUserStoreId(g2.getUUID());
			String id1 = g1.getId();
			String id2 = g2.getId();
			// Store id decides first. For example, groups in stores "A" and "B" sort "A" first
			// whatever their ids, and only groups in the same store fall back to comparing
			// getId().
			if (userStore1.compareTo(userStore2) != 0) return userStore1.compareTo(userStore2);
			else return (id1.compareTo(id2));
		}

	}

}
