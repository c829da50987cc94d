/*
 * Keeps the token policy settings that the token handler pushes into a token's native DCSH data,
 * plus the table of fields used to list that data. initialize stores the policy object.
 * applyPolicy later reads the next-tokencode threshold from that policy and writes it through the
 * native API onto whatever data string the caller has already placed in dcsh.pDataStr. Each
 * Propety subclass pulls one field out of a parsed DCSHPDATA, and the Propetys array fixes which
 * fields are listed and in what order. ATTRIBUTE_DEFINITIONS declares the single configurable
 * attribute with its bounds.
 */
package com.galtenex.am.core.tokenmgmt;

import com.dc.core.ConverEngineCode;
import com.dc.core.DCSHCoreAPI;
import com.dc.core.DCSHPDATA;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class ShanghaiDonglianDCPolicy implements ITokenPolicyHandler {
	/**
	 * Set only by initialize and dereferenced by applyPolicy, so initialize must run first.
	 */
	private TokenPolicy policy;

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		policy = (TokenPolicy) baseObj;
	}

	/**
	 * The value is looked up on the policy by the definition's name. Callers must put the token
	 * data into dcsh.pDataStr beforehand, because the setter is handed that field. A nonzero
	 * library return becomes a TokenException.
	 */
	public void applyPolicy(DCSHCoreAPI dcsh) throws TokenException {
		new INextTokencodeModeThreshold().set(dcsh, policy.getAttributeIntegerValueWithDefault(DEF_INextTokencodeModeThreshold.getName()));
	}

	/**
	 * Unlike the token handler's checkErr, any nonzero code fails here, including 1. The message
	 * joins the call name, the numeric code and the library's text for that code.
	 */
	static void checkErr(String cap, int iret) throws TokenException {
		if (iret != 0) {
			throw new TokenException(iret, cap + " " + iret + " " + ConverEngineCode.converEngineCode(iret));
		}
	}

	/**
	 * One readable field of a token's native data; get returns the raw value or null, and callers
	 * turn it into a string.
	 */
	public abstract static class Propety {
		public String getLabel() {
			// Derived from the runtime class: for example, an INextTokencodeModeThreshold instance
			// yields "Lbl_INextTokencodeModeThreshold", so renaming a subclass changes its label.
			return "Lbl_" + this.getClass().getSimpleName();
		}

		public abstract Object get(DCSHCoreAPI dcsh, DCSHPDATA pData);
	}

	/**
	 * Marks the fields that can also be written; only INextTokencodeModeThreshold and
	 * IPinMaxErrors implement it.
	 */
	interface PropetySettable {
		abstract void set(DCSHCoreAPI dcsh, Object value) throws TokenException;
	}

	/**
	 * The field classes are inner, non-static classes, so instances exist only through an
	 * enclosing policy object. That is why the token handler constructs one to reach Propetys.
	 */
	class INextTokencodeModeThreshold extends Propety implements PropetySettable {
		public void set(DCSHCoreAPI dcsh, Object value) throws TokenException {
			// The cast unboxes an Integer; any other boxed type throws ClassCastException.
			int ret = dcsh.DCSHSASetNextTokencodeModeThreshold(dcsh.pDataStr, (int) value);
			checkErr("DCSHSASetNextTokencodeModeThreshold", ret);
		}

		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getINextTokencodeModeThreshold();
		}
	}

	class IPinMaxErrors extends Propety implements PropetySettable {
		public void set(DCSHCoreAPI dcsh, Object value) throws TokenException {
			int ret = dcsh.DCSHSASetPinMaxErrors(dcsh.pDataStr, (int) value);
			checkErr("DCSHSASetPinMaxErrors", ret);
		}

		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getIMaxBadPins();
		}
	}

	class IMaxBadNextTokencodes extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getIMaxBadNextTokencodes();
		}
	}

	class IMaxRepeateds extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getIMaxRepeateds();
		}
	}

	class IState extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getIState();
		}
	}

	class ILargeWindowSeconds extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getILargeWindowSeconds();
		}
	}

	class IMediumWindowSeconds extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getIMediumWindowSeconds();
		}
	}

	class ISmallWindowSeconds extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getISmallWindowSeconds();
		}
	}

	class UcTokenTypeString extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUcTokenTypeString();
		}
	}

	class CTokenType extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			// Widened to int so that the boxed value prints as a number when the caller calls
			// toString.
			return (int) pData.getCTokenType();
		}
	}

	class CEnabled extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return (int) pData.getCEnabled();
		}
	}

	class CNextPRNMode extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return (int) pData.getCNextPRNMode();
		}
	}

	class CPINDisabled extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return (int) pData.getCPINDisabled();
		}
	}

	class CAlgorithmToken extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return (int) pData.getCAlgorithmToken();
		}
	}

	class CAlgorithmSData extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return (int) pData.getCAlgorithmSData();
		}
	}

	class UcUserLoginID extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUcUserLoginID();
		}
	}

	class UcSerialNumber extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUcSerialNumber();
		}
	}

	class UcUserFirstName extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUcUserFirstName();
		}
	}

	class UcUserLastName extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUcUserLastName();
		}
	}

	class UcLastActivationCode extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			// Ignores pData and queries the library through dcsh.pDataStr instead, so the caller
			// must set that field first. On success the code is read from dcsh.cActiveCode;
			// otherwise null is returned.
			int r = dcsh.DCSHSAGetBCMActiveCode(dcsh.pDataStr, null);
			if (r == 0)
				return dcsh.cActiveCode;
			return null;
		}
	}

	class UlBirth extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUlBirth();
		}
	}

	class UlDeath extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUlDeath();
		}
	}

	class UlInterval extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUlInterval();
		}
	}

	class UlLastLogin extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUlLastlogin();
		}
	}

	class UlPRNLen extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUlPRNLen();
		}
	}

	class UlSerialNumber extends Propety {
		public Object get(DCSHCoreAPI dcsh, DCSHPDATA pData) {
			return pData.getUlSerialNumber();
		}
	}

	/**
	 * Fields are read and listed in this order; a subclass that is not added here is never shown.
	 */
	public Propety[] Propetys = { new UcTokenTypeString(), new UcUserLoginID(), new UcUserFirstName(), new UcUserLastName(),
			new UcLastActivationCode(), new IMaxBadNextTokencodes(), new IMaxRepeateds(), new INextTokencodeModeThreshold(),
			new IPinMaxErrors(), new IState(), new ILargeWindowSeconds(), new IMediumWindowSeconds(), new ISmallWindowSeconds(),
			new CPINDisabled(), new CEnabled(), new CNextPRNMode(), new CTokenType(), new CAlgorithmSData(), new CAlgorithmToken(),
			new UlBirth(), new UlDeath(), new UlInterval(), new UlLastLogin(), new UlPRNLen(), new UlSerialNumber()

	};

	/**
	 * Integer attribute accepted between 2 and 5 with default 3; the same 3 is hard-coded as the
	 * threshold given to tokens read from a seed file.
	 */
	public final static IAttributeDefinition DEF_INextTokencodeModeThreshold = new AttributeDefinition("INextTokencodeModeThreshold", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setFloor(2).setCeiling(5).setDefaultValue(3)
			.setNameLabel("Lbl_TokenProperty.INextTokencodeModeThreshold");

	public final static IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_INextTokencodeModeThreshold };

	/**
	 * Built from the array above, so a new definition must be added to ATTRIBUTE_DEFINITIONS to
	 * appear in this map.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
}
