/*
 * Wraps the arguments of a token OTP verification call around a clientcore TokenVerifyOtpArgs held
 * in the inherited $to field. convertTokenVerifyOtpArgs builds that object on first use and caches
 * it. setOtp and assertTokenIsAssignedToUser both write through it and return this, so calls can
 * be chained. The static helpers translate whole arrays in either direction.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class TokenVerifyOtpArgs extends AbstractTransferObject {

	public TokenVerifyOtpArgs() {}

	public TokenVerifyOtpArgs(com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs to) {
		setFrom(to);
	}

	public com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs convertTokenVerifyOtpArgs() {
		// Only when $to is not yet a clientcore instance is the current toMap() snapshot copied
		// into a new one. Later calls return the cached object, so chained setters all change the
		// same instance.
		if(!($to instanceof com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs)) {
			Map m = toMap();
			$to = new com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs(null,null,null);
			$to.setFrom(m);
		}
		return (com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs)$to;
	}

	/**
	 * A null array gives null and an empty array gives an empty one. Elements must be non-null,
	 * because each one is dereferenced.
	 */
	public static com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs[] convertTokenVerifyOtpArgss(TokenVerifyOtpArgs[] values) {
		if(values == null) return null;
		com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs[] oo = new com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = values[i].convertTokenVerifyOtpArgs();
		return oo;
	}

	public static TokenVerifyOtpArgs[] readTokenVerifyOtpArgss(com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs[] values) {
		if(values == null) return null;
		TokenVerifyOtpArgs[] oo = new TokenVerifyOtpArgs[values.length];
		for(int i=0; i<oo.length; i++) oo[i] = new TokenVerifyOtpArgs(values[i]);
		return oo;
	}

	/**
	 * 构造一个令牌验证请求的参数对象
	 * @param storeId       用户仓库id
	 * @param vendor        令牌厂商
	 * @param serialNumber  令牌序列号
	 */
	public TokenVerifyOtpArgs(String storeId, String vendor, String serialNumber) {
		// Builds the clientcore object from the three values first, then hands it to the wrapping
		// constructor, which passes it to setFrom.
		this(new com.galtenex.am.xmlrpc.clientcore.TokenVerifyOtpArgs(storeId,vendor,serialNumber));
	}

	/**
	 * 设置待验证OTP密码 
	 */
	public TokenVerifyOtpArgs setOtp(String otp) {
		// Forces conversion, so the OTP is stored on the clientcore object rather than under a key
		// of this bean.
		convertTokenVerifyOtpArgs().setOtp(otp);
		return this;
	}

	/**
	 * 设置存在令牌的用户登录信息 用于判断当前验证的令牌是否属于该用户          
	 * @param userStoreId  用户仓库id          
	 * @param segmentId    用户分域id          
	 * @param userId       用户帐号          
	 */
	public TokenVerifyOtpArgs assertTokenIsAssignedToUser(String userStoreId, String segmentId, String userId) {
		convertTokenVerifyOtpArgs().assertTokenIsAssignedToUser(userStoreId,segmentId,userId);
		return this;
	}
}
