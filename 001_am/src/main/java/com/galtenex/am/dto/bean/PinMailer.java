/*
 * Represents one PIN mailer record. It holds maker, checker, creator and modifier names with their
 * times, content, template and delivery-channel references, numbered attr, flag and number slots,
 * and a list of history entries. Every accessor goes through convertPinMailer, which builds a
 * clientcore PinMailer from toMap the first time it is needed. It caches that object in the
 * inherited $to field, so later reads and writes reach that one instance. Static helpers convert
 * whole arrays in both directions, and the FIELD_ constants give the string names of many of the
 * fields.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

@ClassDoc(name="PinMailer", chineseName="信封领取PIN码记录")
public final class PinMailer extends DataTransferObject {

	/**
	 * The body is empty; the RealObjectClass annotation points at the clientcore PinMailer class,
	 * the same type that convertPinMailer returns.
	 */
	@RealObjectClass(com.galtenex.am.xmlrpc.clientcore.PinMailer.class)
	public PinMailer() {
	}
	
	/**
	 * Creates a data transfer object holding the values of the provided TO object.
	 * @param to		the corresponding data object
	 */
	public PinMailer(com.galtenex.am.xmlrpc.clientcore.PinMailer to) {
		// Values arrive through setFrom. Later accessors still go through convertPinMailer, which
		// rebuilds from toMap only if $to is not yet a clientcore PinMailer.
		super.setFrom(to);
	}
	
	/**
	 * @return The converted TO object.
	 */
	public com.galtenex.am.xmlrpc.clientcore.PinMailer convertPinMailer() {
		// The instanceof check is false for a null $to, so the first call on an empty bean builds
		// the clientcore object from toMap. Each later call returns that cached object.
		if (!(super.$to instanceof com.galtenex.am.xmlrpc.clientcore.PinMailer)) {
			Map m = super.toMap();
			super.$to = new com.galtenex.am.xmlrpc.clientcore.PinMailer();
			// The new object is stored in $to before it is filled, so the cached reference and the
			// returned one are the same object.
			super.$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.PinMailer) super.$to;
	}

	/**
	 * Convert a PinMailer object array to it's corresponding data transfer object.
	 * @param values		the PinMailer object array to convert
	 * @return				the converted data transfer object array.com.isprint.am.xmlrpc.clientcore.PinMailer[]
	 * @see #readPinMailers(com.galtenex.am.xmlrpc.clientcore.PinMailer[]) 
	 */
	public static com.galtenex.am.xmlrpc.clientcore.PinMailer[] convertPinMailers(PinMailer[] values) {
		// A null array gives null, and an empty array gives an empty array.
		if (values == null) {
			return null;
		}
		com.galtenex.am.xmlrpc.clientcore.PinMailer[] oo = new com.galtenex.am.xmlrpc.clientcore.PinMailer[values.length];
		// Length and order follow the input. With two beans, oo[0] and oo[1] are the objects that
		// convertPinMailer caches for values[0] and values[1]. A null element throws
		// NullPointerException.
		for (int i = 0; i < oo.length; i++) {
			oo[i] = values[i].convertPinMailer();
		}
		return oo;
	}
	
	/**
	 * Convert the provided TO object array to it's corresponding data transfer object.
	 * @param values		com.galtenex.am.xmlrpc.clientcore.PinMailer[]		the data array to convert
	 * @return array.PinMailer[],The converted the data transfer object array.
	 * @see #convertPinMailers(PinMailer[]) 
	 */
	public static PinMailer[] readPinMailers(com.galtenex.am.xmlrpc.clientcore.PinMailer[] values) {
		if (values == null) {
			return null;
		}
		PinMailer[] oo = new PinMailer[values.length];
		for (int i = 0; i < oo.length; i++) {
			// Builds one new bean per element, and the result keeps the input's length and order.
			oo[i] = new PinMailer(values[i]);
		}
		return oo;
	}
	
	/**
	 * Each constant's value is the text after FIELD_; for example, FIELD_moduleId is "moduleId".
	 * Casing and suffixes do not always match the accessors. FIELD_UUID is "UUID" while the
	 * accessor is getUuid, and the attr constants carry suffixes such as Char16 that getAttr1 to
	 * getAttr8 do not. The time stamps, flags, numbers and histories have no constant.
	 */
	public static final String FIELD_UUID = "UUID";

	public static final String FIELD_id = "id";

	public static final String FIELD_entryUId = "entryUId";
	
	public static final String FIELD_workflowType = "workflowType";

	public static final String FIELD_moduleId = "moduleId";

	public static final String FIELD_contentType = "contentType";

	public static final String FIELD_contentAction = "contentAction";

	public static final String FIELD_status = "status";

	public static final String FIELD_contentUUID = "contentUUID";

	public static final String FIELD_contentSummary = "contentSummary";

	public static final String FIELD_templateUUID = "templateUUID";
	
	public static final String FIELD_deliveryChannelUUID = "deliveryChannelUUID";

	public static final String FIELD_deliverySummary = "deliverySummary";

	public static final String FIELD_maker = "maker";

	public static final String FIELD_checker = "checker";

	public static final String FIELD_creator = "creator";

	public static final String FIELD_modifier = "modifier";
	
	public static final String FIELD_attr1Char16 = "attr1Char16";

	public static final String FIELD_attr2Char16 = "attr2Char16";

	public static final String FIELD_attr3Char32 = "attr3Char32";

	public static final String FIELD_attr4Char32 = "attr4Char32";

	public static final String FIELD_attr5Char64 = "attr5Char64";

	public static final String FIELD_attr6Char64 = "attr6Char64";

	public static final String FIELD_attr7Char128 = "attr7Char128";

	public static final String FIELD_attr8Char256 = "attr8Char256";

	@FieldDoc(name="uuid", chineseName="主键", defaultValue="", notNull="是")
	public String getUuid() {
		// Like every accessor here, this routes through convertPinMailer. A first read on an empty
		// bean therefore creates the clientcore object.
		return convertPinMailer().getUuid();
	}
	
	public void setUuid(String value) {
		// The setter first obtains the clientcore object, building it if needed, and then stores
		// the value on it. A setter called before any getter is therefore not lost.
		convertPinMailer().setUuid(value);
	}

	@FieldDoc(name="id", chineseName="", defaultValue="", notNull="是")
	public String getId() {
		return convertPinMailer().getId();
	}

	public void setId(String value) {
		convertPinMailer().setId(value);
	}

	@FieldDoc(name="entryUId", chineseName="入口主键", defaultValue="", notNull="是")
	public String getEntryUId() {
		return convertPinMailer().getEntryUId();
	}

	public void setEntryUId(String value) {
		convertPinMailer().setEntryUId(value);
	}
	
	@FieldDoc(name="workflowType", chineseName="工作流类型", defaultValue="", notNull="是")
	public String getWorkflowType() {
		return convertPinMailer().getWorkflowType();
	}

	public void setWorkflowType(String value) {
		convertPinMailer().setWorkflowType(value);
	}

	@FieldDoc(name="contentType", chineseName="内容类型", defaultValue="", notNull="是")
	public String getContentType() {
		return convertPinMailer().getContentType();
	}

	public void setContentType(String value) {
		convertPinMailer().setContentType(value);
	}

	@FieldDoc(name="contentAction", chineseName="内容这种", defaultValue="", notNull="是")
	public String getContentAction() {
		return convertPinMailer().getContentAction();
	}

	public void setContentAction(String value) {
		convertPinMailer().setContentAction(value);
	}

	@FieldDoc(name="contentUUID", chineseName="内容主键", defaultValue="", notNull="是")
	public String getContentUUID() {
		return convertPinMailer().getContentUUID();
	}

	public void setContentUUID(String value) {
		convertPinMailer().setContentUUID(value);
	}

	@FieldDoc(name="status", chineseName="状态", defaultValue="", notNull="是")
	public String getStatus() {
		return convertPinMailer().getStatus();
	}

	public void setStatus(String value) {
		convertPinMailer().setStatus(value);
	}
	
	/**
	 * The maker, checker, creator and modifier each have a separate Date property for their time.
	 * None of the four time properties has a FIELD_ constant.
	 */
	@FieldDoc(name="maker", chineseName="建造者", defaultValue="", notNull="")
	public String getMaker() {
		return convertPinMailer().getMaker();
	}

	public void setMaker(String value) {
		convertPinMailer().setMaker(value);
	}

	@FieldDoc(name="madeTime", chineseName="建造时间", defaultValue="", notNull="")
	public Date getMadeTime() {
		return convertPinMailer().getMadeTime();
	}

	public void setMadeTime(Date value) {
		convertPinMailer().setMadeTime(value);
	}

	@FieldDoc(name="checker", chineseName="检查者", defaultValue="", notNull="是")
	public String getChecker() {
		return convertPinMailer().getChecker();
	}

	public void setChecker(String value) {
		convertPinMailer().setChecker(value);
	}

	@FieldDoc(name="checkedTime", chineseName="检查时间", defaultValue="", notNull="是")
	public Date getCheckedTime() {
		return convertPinMailer().getCheckedTime();
	}

	public void setCheckedTime(Date value) {
		convertPinMailer().setCheckedTime(value);
	}

	@FieldDoc(name="creator", chineseName="开启者", defaultValue="", notNull="")
	public String getCreator() {
		return convertPinMailer().getCreator();
	}

	public void setCreator(String value) {
		convertPinMailer().setCreator(value);
	}

	@FieldDoc(name="createdTime", chineseName="创建时间", defaultValue="", notNull="")
	public Date getCreatedTime() {
		return convertPinMailer().getCreatedTime();
	}

	public void setCreatedTime(Date value) {
		convertPinMailer().setCreatedTime(value);
	}

	@FieldDoc(name="modifier", chineseName="修改者", defaultValue="", notNull="")
	public String getModifier() {
		return convertPinMailer().getModifier();
	}
	
	public void setModifier(String value) {
		convertPinMailer().setModifier(value);
	}

	@FieldDoc(name="modifiedTime", chineseName="修改时间", defaultValue="", notNull="")
	public Date getModifiedTime() {
		return convertPinMailer().getModifiedTime();
	}

	public void setModifiedTime(Date value) {
		convertPinMailer().setModifiedTime(value);
	}

	@FieldDoc(name="moduleId", chineseName="模块ID", defaultValue="", notNull="")
	public String getModuleId() {
		return convertPinMailer().getModuleId();
	}

	public void setModuleId(String value) {
		convertPinMailer().setModuleId(value);
	}
	
	@FieldDoc(name="contentSummary", chineseName="", defaultValue="", notNull="是")
	public String getContentSummary() {
		return convertPinMailer().getContentSummary();
	}

	public void setContentSummary(String value) {
		convertPinMailer().setContentSummary(value);
	}

	@FieldDoc(name="deliverySummary", chineseName="", defaultValue="", notNull="是")
	public String getDeliverySummary() {
		return convertPinMailer().getDeliverySummary();
	}

	public void setDeliverySummary(String value) {
		convertPinMailer().setDeliverySummary(value);
	}

	@FieldDoc(name="templateUUID", chineseName="模板主键", defaultValue="", notNull="是")
	public String getTemplateUUID() {
		return convertPinMailer().getTemplateUUID();
	}

	public void setTemplateUUID(String value) {
		convertPinMailer().setTemplateUUID(value);
	}

	@FieldDoc(name="deliveryChannelUUID", chineseName="发布渠道UUID", defaultValue="", notNull="是")
	public String getDeliveryChannelUUID() {
		return convertPinMailer().getDeliveryChannelUUID();
	}

	public void setDeliveryChannelUUID(String value) {
		convertPinMailer().setDeliveryChannelUUID(value);
	}

	/**
	 * attr1 to attr8, flag1, flag2, number1 and number2 have getters only. They can be changed
	 * only through the clientcore object that convertPinMailer returns.
	 */
	@FieldDoc(name="attr1", chineseName="属性1", defaultValue="", notNull="")
	public String getAttr1() {
		return convertPinMailer().getAttr1();
	}

	@FieldDoc(name="attr2", chineseName="属性2", defaultValue="", notNull="")
	public String getAttr2() {
		return convertPinMailer().getAttr2();
	}

	@FieldDoc(name="attr3", chineseName="属性3", defaultValue="", notNull="")
	public String getAttr3() {
		return convertPinMailer().getAttr3();
	}

	@FieldDoc(name="attr4", chineseName="属性4", defaultValue="", notNull="")
	public String getAttr4() {
		return convertPinMailer().getAttr4();
	}

	@FieldDoc(name="attr5", chineseName="属性5", defaultValue="", notNull="")
	public String getAttr5() {
		return convertPinMailer().getAttr5();
	}

	@FieldDoc(name="attr6", chineseName="属性6", defaultValue="", notNull="")
	public String getAttr6() {
		return convertPinMailer().getAttr6();
	}

	@FieldDoc(name="attr7", chineseName="属性7", defaultValue="", notNull="")
	public String getAttr7() {
		return convertPinMailer().getAttr7();
	}

	@FieldDoc(name="attr8", chineseName="属性8", defaultValue="", notNull="")
	public String getAttr8() {
		return convertPinMailer().getAttr8();
	}

	@FieldDoc(name="flag1", chineseName="标志1", defaultValue="", notNull="")
	public boolean getFlag1() {
		// The return types are primitive boolean here and primitive long for the number slots, so
		// these accessors never return null.
		return convertPinMailer().getFlag1();
	}

	@FieldDoc(name="flag2", chineseName="标志2", defaultValue="", notNull="")
	public boolean getFlag2() {
		return convertPinMailer().getFlag2();
	}

	@FieldDoc(name="number1", chineseName="数字1", defaultValue="", notNull="")
	public long getNumber1() {
		return convertPinMailer().getNumber1();
	}

	@FieldDoc(name="number2", chineseName="数字2", defaultValue="", notNull="")
	public long getNumber2() {
		return convertPinMailer().getNumber2();
	}
	
	/**
	 * Looks up an attribute by name on the clientcore object. Which names it accepts is decided
	 * there, not in this class.
	 */
	public Object getAttribute(String name) {
		return convertPinMailer().getAttribute(name);
	}
	
	/**
	 * Returns the histories entries.
	 * @return			the array of the histories entries
	 */
	@FieldDoc(name="histories", chineseName="", defaultValue="", notNull="")
	public HistoryEntryTO[] getHistories() {
		// The clientcore histories are turned into HistoryEntryTO beans on every call rather than
		// cached, so keep the result if it is needed more than once. To store different entries,
		// pass a whole array to setHistories.
		return com.galtenex.am.dto.bean.HistoryEntryTO.readHistoryEntryTOs(convertPinMailer().getHistories());
	}

	/**
	 * Sets the histories entries.
	 * @param value		the array of the histories entries.
	 */
	public void setHistories(HistoryEntryTO[] value) {
		// The array is converted as a whole with HistoryEntryTO.convertHistoryEntryTOs and passed
		// in one call to setHistories on the cached clientcore object.
		convertPinMailer().setHistories(com.galtenex.am.dto.bean.HistoryEntryTO.convertHistoryEntryTOs(value));
	}	
	
}
