/*
 * Defines unchecked exceptions for failed updates. Each reports a numeric code in the 40000s or
 * 47000s and a dotted class-name string that goes into a SOAP fault bean. toSoapExtraFieldBean
 * builds a SoapExceptionBean.UpdateFault from getClassName plus five detail slots. StaleObject
 * fills the modification time and modifier, ObjectIsBeingUsed fills the referer UUIDs, ids and
 * classes, and the rest leave them null. Subclasses override getClassName, and the base
 * toSoapExtraFieldBean picks up that name through dynamic dispatch. StaleObject and
 * ObjectIsBeingUsed carry extra state and compose an extended message when constructed.
 */
package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.SoapExceptionBean;

import java.util.Date;

public class UpdateException extends BaseRuntimeException {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so each nested class declares its own className that hides this one. The SOAP bean
	 * reads getClassName, not this field, and the base getClassName returns the same literal
	 * rather than this field.
	 */
	public static final String className = "com.galtenex.am.core.UpdateException";

	@Override
	public int getCode() {
		return 40000;
	}

	public UpdateException() {
		super();
	}

	public UpdateException(String message) {
		super(message);
	}

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Overrides getClassName but not toSoapExtraFieldBean, as do InvalidObject, ConstraintViolated
	 * and InvalidField. The inherited bean still carries this class's name because the base method
	 * calls getClassName.
	 */
	public static class ObjectNotFound extends UpdateException {
		private static final long serialVersionUID = 1L;
		public static final String className = "com.galtenex.am.core.UpdateException.ObjectNotFound";

		public ObjectNotFound() {
			super();
		}

		public ObjectNotFound(String message) {
			super(message);
		}

		public ObjectNotFound(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public int getCode() {
			return 40001;
		}

		@Override
		public String getClassName() {
			return className;
		}
	}

	public static class InvalidObject extends UpdateException {
		private static final long serialVersionUID = 1L;
		public static final String className = "com.galtenex.am.core.UpdateException.InvalidObject";

		public InvalidObject() {
			super();
		}

		public InvalidObject(String message) {
			super(message);
		}

		public InvalidObject(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public int getCode() {
			return 40010;
		}

		@Override
		public String getClassName() {
			return className;
		}
	}

	public static class ConstraintViolated extends UpdateException {
		private static final long serialVersionUID = 1L;
		public static final String className = "com.galtenex.am.core.UpdateException.ConstraintViolated";

		public ConstraintViolated() {
			super();
		}

		public ConstraintViolated(String message) {
			super(message);
		}

		public ConstraintViolated(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public int getCode() {
			return 40020;
		}

		@Override
		public String getClassName() {
			return className;
		}
	}

	public static class InvalidField extends UpdateException {
		private static final long serialVersionUID = 1L;
		public static final String className = "com.galtenex.am.core.UpdateException.InvalidField";

		public InvalidField() {
			super();
		}

		public InvalidField(String message) {
			super(message);
		}

		public InvalidField(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public int getCode() {
			return 40030;
		}

		@Override
		public String getClassName() {
			return className;
		}
	}

	public static class StaleObject extends UpdateException {
		private static final long serialVersionUID = 1L;
		/**
		 * This field and lastAdminModifier are set only by the three-argument constructor. With
		 * any other constructor, the getters and the SOAP bean see null.
		 */
		private Date lastAdminModifiedTime;
		private String lastAdminModifier;
		public static final String className = "com.galtenex.am.core.UpdateException.StaleObject";

		public StaleObject() {
			super();
		}

		public StaleObject(String message, Date lastAdminModifiedTime,
				String lastAdminModifier) {
			// this(message) must be the first statement, so the message constructor runs first.
			// The fields are assigned before setExtendedMessage reads them. The date is printed in
			// Date.toString form, and a null date or modifier prints as "null".
			this(message);
			this.lastAdminModifiedTime = lastAdminModifiedTime;
			this.lastAdminModifier = lastAdminModifier;
			setExtendedMessage("The data has been modified on "
					+ this.lastAdminModifiedTime + " by "
					+ this.lastAdminModifier);
		}

		public StaleObject(String message) {
			super(message);
		}

		public StaleObject(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public int getCode() {
			return 40040;
		}

		public Date getLastAdminModifiedTime() {
			return lastAdminModifiedTime;
		}

		public String getLastAdminModifier() {
			return lastAdminModifier;
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public Object toSoapExtraFieldBean() {
			// Fills the second and third UpdateFault slots with the modification details. The last
			// three slots, which ObjectIsBeingUsed uses for referers, stay null.
			return new SoapExceptionBean.UpdateFault(
					getClassName(), getLastAdminModifiedTime(),
					getLastAdminModifier(), null, null, null);
		}
	}

	public static class OtherReasons extends UpdateException {
		private static final long serialVersionUID = 1L;
		public static final String className = "com.galtenex.am.core.UpdateException.OtherReasons";

		public OtherReasons() {
			super();
		}

		public OtherReasons(String message) {
			super(message);
		}

		public OtherReasons(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public int getCode() {
			// Code 49999 sits at the top of the 40000 block, apart from the specific codes 40001
			// to 40055.
			return 49999;
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public Object toSoapExtraFieldBean() {
			// Yields the same bean as the base method, since getClassName already dispatches to
			// this class. The same holds for ReadOnly and ObjectIsLocked.
			return new SoapExceptionBean.UpdateFault(
					getClassName(), null, null, null, null, null);
		}

	}

	public static class ReadOnly extends UpdateException {
		private static final long serialVersionUID = 1L;
		public static final String className = "com.galtenex.am.core.UpdateException.ReadOnly";

		public ReadOnly() {
			super();
		}

		public ReadOnly(String message) {
			super(message);
		}

		public ReadOnly(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public int getCode() {
			return 40005;
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public Object toSoapExtraFieldBean() {
			return new SoapExceptionBean.UpdateFault(
					getClassName(), null, null, null, null, null);
		}
	}

	public static class ObjectIsLocked extends UpdateException {
		private static final long serialVersionUID = 1L;
		public static final String className = "com.galtenex.am.core.UpdateException.ObjectIsLocked";

		public ObjectIsLocked() {
			super();

		}

		public ObjectIsLocked(String message) {
			super(message);
		}

		public ObjectIsLocked(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public int getCode() {
			return 40050;
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public Object toSoapExtraFieldBean() {
			return new SoapExceptionBean.UpdateFault(
					getClassName(), null, null, null, null, null);
		}

	}

	public static class ObjectIsBeingUsed extends UpdateException {
		private static final long serialVersionUID = 1L;
		/**
		 * The arrays start empty rather than null, so the getters and the SOAP bean see
		 * zero-length arrays unless the four-argument constructor sets them.
		 */
		private String[] refererUUIDs = new String[0];
		private String[] refererIds = new String[0];
		private EnumConstant.ObjectClass[] refererClasses = new EnumConstant.ObjectClass[0];
		/**
		 * -1 means no explicit count was given. getRefererCount then derives the count from the
		 * arrays.
		 */
		private int refererCount = -1;
		public static final String className = "com.galtenex.am.core.UpdateException.ObjectIsBeingUsed";

		public ObjectIsBeingUsed() {
			super();
		}

		public ObjectIsBeingUsed(String message) {
			super(message);
		}

		public ObjectIsBeingUsed(String message, int refererCount) {
			super(message);
			// Sets only the count, and the arrays stay empty. getRefererCount returns this number,
			// while the SOAP bean lists no referers.
			this.refererCount = refererCount;
		}

		public ObjectIsBeingUsed(String message, String[] refererUUIDs,
				String[] refererIds, EnumConstant.ObjectClass[] refererClasses) {
			super(message);
			this.refererUUIDs = refererUUIDs;
			this.refererIds = refererIds;
			this.refererClasses = refererClasses;
			// Lists at most ten referers as class:id pairs, indexing all three arrays by position
			// in refererUUIDs. If refererIds or refererClasses is shorter, or any array is null,
			// the runtime exception is caught and its message replaces the listing. Example: 12
			// UUIDs give ten pairs, each followed by ", ", then " and 2 more...".
			try {
				StringBuffer sb = new StringBuffer();
				sb.append("Object is being referred by: ");
				for (int i = 0; i < refererUUIDs.length && i < 10; i++) {
					sb.append(refererClasses[i]).append(':')
							.append(refererIds[i]).append(", ");
				}
				if (refererUUIDs.length > 10) {
					sb.append(" and " + (refererUUIDs.length - 10)
							+ " more...");
				}
				setExtendedMessage(sb.toString());
			} catch (Exception ex) {
				setExtendedMessage("Exception when composing extended message, msg="
						+ ex.getMessage());
			}
		}

		public ObjectIsBeingUsed(String message, Throwable cause) {
			super(message, cause);
		}

		@Override
		public int getCode() {
			return 40055;
		}

		public String[] getRefererUUIDs() {
			return refererUUIDs;
		}

		public String[] getRefererIds() {
			return refererIds;
		}

		public EnumConstant.ObjectClass[] getRefererClasses() {
			return refererClasses;
		}

		public int getRefererCount() {
			// Any count of 0 or more given to the constructor wins. Otherwise the count is the
			// length of the longest non-null array. Example: 3 UUIDs, 3 ids and 2 classes give 3,
			// and the no-argument constructor gives 0 because all arrays start empty.
			if (refererCount > -1) {
				return refererCount;
			} else {
				int k = 0;
				// An EnumConstant.ObjectClass[] fits into the Object[][] through Java array
				// covariance, so one loop measures all three arrays.
				for (Object[] list : new Object[][] { refererUUIDs, refererIds,
						refererClasses }) {
					if (list != null && k < list.length)
						k = list.length; // take the longest of the lists
				}
				return k;
			}
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public Object toSoapExtraFieldBean() {
			// Puts the referer arrays in the last three slots and leaves the time and modifier
			// slots null.
			return new SoapExceptionBean.UpdateFault(
					getClassName(), null, null, getRefererUUIDs(),
					getRefererIds(), getRefererClasses());
		}

	}

	// CSV Reference Provisioning exceptions ---- start
	public static class InvalidCsvProvisioningRow extends UpdateException {
		private static final long serialVersionUID = 1L;
		/**
		 * The code is a public constant, so callers can compare against CODE without an instance.
		 * The three CSV classes override neither getClassName nor toSoapExtraFieldBean, so their
		 * SOAP bean carries the base name.
		 */
		public static final int CODE = 47001;

		public InvalidCsvProvisioningRow(String msg) {
			super(msg);
		}

		@Override
		public int getCode() {
			return CODE;
		}
	}

	public static class InvalidCsvProvisioningColumn extends UpdateException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 47002;

		public InvalidCsvProvisioningColumn(String msg) {
			super(msg);
		}

		@Override
		public int getCode() {
			return CODE;
		}
	}

	public static class FatalCsvProvisioningError extends UpdateException {
		private static final long serialVersionUID = 1L;
		/**
		 * The fatal case takes 47000, the base of the 47000 block; row and column errors use 47001
		 * and 47002.
		 */
		public static final int CODE = 47000;

		public FatalCsvProvisioningError(String msg) {
			super(msg);
		}

		@Override
		public int getCode() {
			return CODE;
		}
	}

	// CSV Reference Provisioning exceptions ---- end

	public String getClassName() {
		// Declared here, not inherited. Subclasses that do not override it, such as the CSV
		// provisioning classes, report this base name.
		return "com.galtenex.am.core.UpdateException";
	}

	@Override
	public Object toSoapExtraFieldBean() {
		// Every slot after the class name is null. The name comes from getClassName, so a subclass
		// that overrides only getClassName still gets its own name here.
		return new SoapExceptionBean.UpdateFault(
				getClassName(), null, null, null, null, null);
	}
}
