// Stand-in for the NAF RTAP web service client (com.naf.ws.RTAPServiceInterface): the operations of
// the NAF authentication operator's RTAP SOAP service (namespace http://ws.naf.com/, service
// RTAPService, port RTAPServicePort). RTAPServiceStandIn answers them on a local endpoint.
package com.naf.ws;

import javax.jws.WebService;

@WebService(targetNamespace = "http://ws.naf.com/")
public interface RTAPServiceInterface {

	AuthenticationResponse authenticationRequest(String deviceId, String deviceType, String aoId, String spId,
			String twoFAData, String e2eeFlag, String twoFADataEncoding, String validityWindows, String challenge);

	ChallengeResponse challengeRequest(String deviceId, String deviceType, String aoId, String spId, String requestType);

	TransactionSigningVerificationResponse transactionSigningVerificationRequest(String deviceId, String deviceType,
			String aoId, String spId, String twoFAData, String e2eeFlag, String twoFADataEncoding, String hashedTransactionInfo,
			String validityWindows);

	DeviceRegistrationResponse deviceRegistrationRequest(String userIdentifierFlag, String userIdentifier, String aoId,
			String spId);

	LinkResponse linkRequest(String nafUserName, String deviceId, String deviceType, String aoId, String spId,
			String twoFAData, String e2eeFlag, String twoFADataEncoding, String validityWindows, String challenge);

	UnlinkingResponse unlinkingRequest(String deviceId, String deviceType, String aoId, String spId, String reasonCode,
			String remark);

	VerificationResponse verificationRequest(String nafUserName, String userIdentifier, String userIdentifierFlag,
			String aoId, String spId);
}
