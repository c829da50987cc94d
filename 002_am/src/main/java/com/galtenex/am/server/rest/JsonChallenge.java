/*
 * Converts a login challenge to JSON and back: get writes the token, codes, message and choice
 * lists and flattens the challenge params, while set rebuilds the challenge from its token alone.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.ChallengeTO;

import java.util.Map;

import org.json.JSONObject;

public class JsonChallenge implements IJsonObject {
	private ChallengeTO ch;

	public JsonChallenge(ChallengeTO c) {
		this.ch = c;
	}

	public JSONObject get() {
		JSONObject json = new JSONObject();
		JSONUtil.put(json, "challengeToken", ch.getChallengeToken());
		JSONUtil.put(json, "code", ch.getCode());
		JSONUtil.put(json, "message", ch.getMessage());
		JSONUtil.put(json, "authenticationCode", ch.getAuthenticationCode());
		JSONUtil.put(json, "choiceTexts", ch.getChoiceTexts());
		JSONUtil.put(json, "choiceValues", ch.getChoiceValues());
		JSONUtil.put(json, "choiceLabelPrefixes", ch.getChoiceLabelPrefixes());
		Map<String, BasicType> params = ch.getParams();
		// The params map must be non-null; entries with null values are skipped and the rest are
		// written as param.<key> with their raw value.
		for (String key : params.keySet()) {
			BasicType b = params.get(key);
			if (b != null)
				JSONUtil.put(json, "param." + key, b.getValue());
		}
		return json;
	}

	public void set(JSONObject jo) {
		// Replaces the wrapped challenge; JSON fields other than challengeToken are not read, and
		// a missing token gives an empty string.
		ch = new ChallengeTO(jo.optString("challengeToken"));
	}	
}
