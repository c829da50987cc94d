/*
 * Builds messages from a template whose body is a list of text lines tied to x and y coordinates,
 * plus an optional summary. The two attribute definitions describe how these are stored, the texts
 * as a JSON object of three parallel arrays under "xs", "ys" and "texts". createNewMessage
 * evaluates the sender, recipients, texts, summary and subject through Velocity with a tracker
 * that records unresolved references, while resolveSummary evaluates only the summary. validate
 * rejects a template with no text lines.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IJsonableTOConverter;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.CoordinateBasedTexts;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.VelocityReferenceInsertionTracker;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.context.Context;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoordinateMessageFactory extends DefaultMessageFactory implements IMessageFactory.ISummaryProvider {

	public static final String ATTR_texts ="texts";
	public static final String ATTR_summary = "summary";
	
	private static final Logger log = Logger.getLogger(CoordinateMessageFactory.class);

/**
 * A list of pairs of coordinate-based texts.
 */
public static final AttributeDefinition DEF_texts = new AttributeDefinition(ATTR_texts, AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, true)
.setJsonableTOConverter(new IJsonableTOConverter<CoordinateBasedTexts>(){
	// Each list becomes its own JSON array, so entries pair up across "xs", "ys" and "texts" by
	// index alone.
	@Override
	public JSONObject convertToJson(CoordinateBasedTexts to)
	{
		JSONObject json = new JSONObject();
		JSONUtil.put(json, "xs", new JSONArray(to.getCoords_x()));
		JSONUtil.put(json, "ys", new JSONArray(to.getCoords_y()));
		JSONUtil.put(json, "texts", new JSONArray(to.getTexts()));
			return json;
		}
	// A missing "xs", "ys" or "texts" key raises a JSONException, rethrown wrapped in
	// SystemException's JSON exception.
	@Override
		public CoordinateBasedTexts convertToTransferObject(JSONObject json)
		{
			CoordinateBasedTexts to = new CoordinateBasedTexts();
			try {
				to.getCoords_x().addAll(JSONUtil.toStringList(json.getJSONArray("xs")));
				to.getCoords_y().addAll(JSONUtil.toStringList(json.getJSONArray("ys")));
				to.getTexts().addAll(JSONUtil.toStringList(json.getJSONArray("texts")));
				return to;
			} catch (JSONException e) {
				throw new SystemException.JavaRuntimeException.JSONException("Failed to convert to CoordinateBasedTexts, msg=" + e.getMessage() , e);
			}
		}
	}
);

/**
 * An optional summary. 
 */
public static final AttributeDefinition DEF_summary = new AttributeDefinition(ATTR_summary, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);

public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
	DEF_texts,
	DEF_summary
	};
/**
 * Keyed by attribute name and built from the array, so both always hold the same two definitions.
 */
public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

@Override
public IMessage createNewMessage(IMessageContext context) {

	IMessage msg = new Message();

	String mSender = template.getSender();
	String[] mRecepientsTo = template.getRecipientsTo();
	String[] mRecepientsCc = template.getRecipientsCc();
	String[] mRecepientsBcc = template.getRecipientsBcc();
	String mSubject = template.getSubject();
	CoordinateBasedTexts mTexts = getCoordinateBasedTexts();
	String mSummary = getSummary();
	
	VelocityContext ctx = prepareVelocityContext(context);
 
	// The tracker records references Velocity could not resolve; the cartridge must be attached
	// before the handler can be registered on it.
	VelocityReferenceInsertionTracker nullTracker = new VelocityReferenceInsertionTracker(null); 

	ctx.attachEventCartridge(new EventCartridge());
	ctx.getEventCartridge().addEventHandler(nullTracker);
	
	mSender = evaluate(ctx, nullTracker, mSender);
	
	mRecepientsTo = evaluateArray(ctx, nullTracker, mRecepientsTo); //String array.
	
	mRecepientsCc = evaluateArray(ctx, nullTracker, mRecepientsCc); //String array.
	
	mRecepientsBcc = evaluateArray(ctx, nullTracker, mRecepientsBcc); //String array.
	
	// Coordinates are copied as they are, while each text line is evaluated separately.
	mTexts = evaluteCoordinateBasedTexts(ctx, nullTracker, mTexts); //coordinates are copied, texts are evaluated
	
	// Passing null texts means the line-joining branch of evaluteSummary is never taken here, so
	// even an empty summary goes through Velocity.
	mSummary = evaluteSummary(ctx, mSummary, null);
	
	mSubject = evaluateRaw(ctx, mSubject); //raw velocity.
	
	msg.setSender(mSender);
	msg.setRecepientsTo(mRecepientsTo);
	msg.setRecepientsCc(mRecepientsCc);
	msg.setRecepientsBcc(mRecepientsBcc);
	msg.setSubject(mSubject);
	msg.setCoordinateBasedTexts(mTexts);
	msg.setSummary(mSummary);
	
	return msg;
}

@Override
public IMessage resolveSummary(IMessageContext context) {

	IMessage msg = new Message();
	
	String mSummary = getSummary();
	
	VelocityContext ctx = prepareVelocityContext(context);

	// A fresh cartridge is attached without the tracker, so unresolved references in the summary
	// are not recorded.
	ctx.attachEventCartridge(new EventCartridge());
	
	mSummary = evaluteSummary(ctx, mSummary, null);

	msg.setSummary(mSummary);
	
	return msg;
}

/**
 * A null input yields an empty result rather than null.
 */
private CoordinateBasedTexts evaluteCoordinateBasedTexts(Context ctx, VelocityReferenceInsertionTracker nullTracker, CoordinateBasedTexts texts) {
	
	CoordinateBasedTexts result = new CoordinateBasedTexts(); 
	
	if (texts != null) {
		result.getCoords_x().addAll(texts.getCoords_x());
		result.getCoords_y().addAll(texts.getCoords_y());
		
		// Evaluate the texts. Unresolved references are replaced with a single space " " (not "")
		for(String i : texts.getTexts()){
			// Clearing per line keeps unresolved references from one line from being blanked in
			// the next.
			nullTracker.clear();
			String evaluatedStr = evaluateAndEmptyUnresolvedVelocity(ctx, nullTracker, i);
			result.getTexts().add(evaluatedStr);
		}
	}
	return result;
}

private String evaluateAndEmptyUnresolvedVelocity(Context ctx, VelocityReferenceInsertionTracker nullTracker, String input)
{
	String evaluated = null; 
	// Input that TypeUtil.stringEmpty reports as empty returns null; otherwise the trimmed text is
	// evaluated.
	if ( !TypeUtil.stringEmpty(input, true)) {
		nullTracker.clear();
		evaluated = evaluateRaw(ctx, input.trim());
		if (!nullTracker.getReferences().isEmpty()) {
			// We weren't able to resolve the references. Replace them with a single space (" ")
			Set<String> unresolvedVelocity = nullTracker.getReferences();
			log.debug("Failed to resolve the following references: " + nullTracker.getReferences());
			// Every recorded reference string is replaced with one space in the output, so a line
			// with one unresolved reference keeps a space where it stood.
			for (String unresolvedStr : unresolvedVelocity) {
				evaluated = TypeUtil.replaceString(evaluated, unresolvedStr, " ");
			}
		}
	}
	return evaluated;
}

/**
 * Evaluate the summary attribute. If the summary is empty and texts are given, the texts are
 * joined line by line; otherwise the summary is evaluated as velocity.
 * 
 * @param summary
 */
private String evaluteSummary(Context ctx, String summary, CoordinateBasedTexts texts) {
	
	String evaluated;

	// With an empty summary and given texts, lines are joined with newlines; for example ["a",
	// "b"] gives "a\nb".
	if (TypeUtil.stringEmpty(summary, true) && texts != null) {
		StringBuilder sb = new StringBuilder();
		for(String i : texts.getTexts()) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(i);
		} 
		evaluated = sb.toString();
	} 
	else {
		evaluated = evaluateRaw(ctx, summary);
	}
	
	return evaluated;
}

private CoordinateBasedTexts getCoordinateBasedTexts() {
	JSONObject json = template.getAttributeJSONValue(ATTR_texts);
	// Reads the template's "texts" JSON and converts it with the same converter used for storage.
	return (CoordinateBasedTexts) DEF_texts.getJsonableTOConverter().convertToTransferObject(json);
}

private String getSummary() {
	return template.getAttributeStringValueWithDefault(ATTR_summary);
}

public IAttributeDefinition[] getAttributeDefinitions() {
	return ATTRIBUTE_DEFINITIONS;
}

public static Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
	return ATTRIBUTE_DEFINITIONS_MAP;
}

@Override
public void validate(IServerContext serverContext, IMessageTemplate modifiedBaseObject, Map<String, String> params) {
	// Only the number of text lines is checked; coordinates and the summary are not validated
	// here.
	JSONObject json = modifiedBaseObject.getAttributeJSONValue(ATTR_texts);
	CoordinateBasedTexts texts = (CoordinateBasedTexts) DEF_texts.getJsonableTOConverter().convertToTransferObject(json);
	if (texts.getTexts().isEmpty()) {
		throw new DataValidationException("At least a line of text must be specified");
	}
}

}
