/*
 * Exposes token administration as named REST methods: find a token, list a user's assigned tokens,
 * resync, verify an OTP, a challenge response or a digital signature, change status, and assign or
 * unassign a token. Each operation is an AbstractMethod built in a field initializer and
 * registered through add. add keeps a list in declaration order for getMethods and a name map for
 * getMethod. At call time each exec reads the request parameters and delegates to a TokenService
 * created in init. It then writes either a JSON result or, for a BaseRuntimeException, a fault.
 * init must run before any exec, since svc stays null until then.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.SearchParams;
import com.galtenex.am.dto.bean.TokenInfoBean;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.rest.RestServlet.IMethod;
import com.galtenex.am.server.rest.RestServlet.IRequest;
import com.galtenex.am.server.rest.RestServlet.IResponse;
import com.galtenex.am.server.rest.RestServlet.IService;
import com.galtenex.am.server.service.TokenService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONArray;

public class TokenSvc implements IService {
    /**
     * Holds every registered method in declaration order. It must be declared and initialised
     * before the first add call: field initialisers run top to bottom, and add would otherwise hit
     * a null list.
     */
    private ArrayList<IMethod> methods = new ArrayList<IMethod>();

    /**
     * Name lookup for getMethod. A second method with the same name would replace the first here,
     * while both would stay in the list.
     */
    private HashMap<String, IMethod> map = new HashMap<String, IMethod>();

    /**
     * Registers the method in both collections and returns it unchanged, so a field initialiser
     * can chain addInputParam calls on the result.
     */
    private AbstractMethod add(AbstractMethod method) {
        methods.add(method);
        map.put(method.getName(), method);
        return method;
    }

    /**
     * exec reads each parameter by its own literal name, so a name declared in the addInputParam
     * chain and the one read in exec must be changed together.
     */
    private final IMethod findToken = add(new AbstractMethod("findToken", "Find a token by UUID or serialNum",
            "GET,POST") {
        @Override
        public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
            // All request parameters go into this map, which is passed as-is to the service call
            // below.
            HashMap<String, String> params = RestUtil.readParams(req);

            String sessionToken = req.getParameter("sessionToken");
            String vendor = req.getParameter("vendor");
            String storeId = req.getParameter("storeId");
            String serialNum = req.getParameter("serialNum");
            String uuid = req.getParameter("uuid");
            String template = req.getParameter("template");

            try {
                // The empty strings mark the fields fetched by default (uuid, serialNum, model,
                // vendor, per the template parameter's description). A supplied JSON template is
                // then applied to this same bean.
                TokenInfoBean templateBean = new TokenInfoBean();
                templateBean.serialNum = "";
                templateBean.model = "";
                templateBean.vendor = "";
                templateBean.uuid = "";
                if (template != null) {
                    new JsonTokenInfoBean(templateBean).set(JSONUtil.toJSONObject(template));
                }

                TokenInfoBean found = null;
                // uuid takes precedence: when it is non-empty, vendor and serialNum are ignored
                // even if sent. For example, uuid=X with vendor=V searches only by X.
                if (!TypeUtil.stringEmpty(uuid, true)) {
                    Token tok = svc.findTokenByUUID(sessionToken, uuid, true, params);
                    if (tok != null) {
                        found = new TokenInfoBean();
                        // The template is passed here so the same field selection applies as in
                        // the vendor/serialNum branch, where findTokens also receives it.
                        tok.setTokenInfo(found, templateBean);
                    }
                } else {
                    // Without a uuid, both vendor and serialNum are required. If either is missing
                    // or empty, the method stops here before any search.
                    if (TypeUtil.stringEmpty(vendor, true) || TypeUtil.stringEmpty(serialNum, true)) {
                        throw new DataValidationException.IncompleteData(
                                "Either uuid or both vendor and serialNum must be specified");
                    }

                    // Builds a search with equality filters on vendor and serialNum only; storeId
                    // is passed separately to findTokens.
                    SearchParams.TokenSearchParams tokenSearchParams = new SearchParams.TokenSearchParams();
                    tokenSearchParams.vendor_eq = vendor;
                    tokenSearchParams.serialNum_eq = serialNum;

                    List<TokenInfoBean> tokens = svc.findTokens(sessionToken, storeId, tokenSearchParams, templateBean,
                            params);
                    // Only the first match is used. An empty list leaves found null and leads to
                    // the not-found error below.
                    if (tokens.size() > 0)
                        found = tokens.get(0);
                }

                // Both lookup paths meet here. The message carries all three identifiers, with
                // null shown for any that were not sent, e.g. "uuid=null vendor=V serialNum=S".
                if (found == null) {
                    throw new QueryException.ObjectNotFound("uuid=" + uuid + " vendor=" + vendor + " serialNum="
                            + serialNum);
                }

                resp.write(RestUtil.toResult(new JsonTokenInfoBean(found)));
            } catch (BaseRuntimeException e) {
                resp.write(RestUtil.toFault(e));
            }
        }
    }).addInputParam("sessionToken", true, "Logged in session ID with sufficient admin rights to view token")
            .addInputParam("vendor", false, "Optional; token vendor")
            .addInputParam("serialNum", false, "Optional; token serialNum")
            .addInputParam("uuid", false, "Optional; token UUID to find")
            .addInputParam("storeId", false, "Optional; token store ID, defaults to SystemTokenStore")
            .addInputParam("template", false,
                    "TokenInfo JSON template to specify which token fields to retrieve; optional, " +
                            "defaults to uuid,serialNum,model,vendor");

    /**
     * Lists the tokens assigned to one user. No parameter is checked here, so userId is required
     * only by its description, and any checking is left to the service.
     */
    private final IMethod getAssignedTokens = add(new AbstractMethod("getAssignedTokens",
            "Get tokens assigned to a user", "GET,POST") {
        @Override
        public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
            HashMap<String, String> params = RestUtil.readParams(req);

            String sessionToken = req.getParameter("sessionToken");
            String vendor = req.getParameter("vendor");
            String model = req.getParameter("model");
            String userStoreId = req.getParameter("userStoreId");
            String userId = req.getParameter("userId");
            String segmentId = req.getParameter("segmentId");
            String template = req.getParameter("template");

            try {
                // Uses the same default field set and template handling as findToken.
                TokenInfoBean templateBean = new TokenInfoBean();
                templateBean.serialNum = "";
                templateBean.model = "";
                templateBean.vendor = "";
                templateBean.uuid = "";
                if (template != null) {
                    new JsonTokenInfoBean(templateBean).set(JSONUtil.toJSONObject(template));
                }

                // Filters that were not sent arrive at the service as null.
                List<TokenInfoBean> tokens = svc.getAssignedTokensBySegmentAndUserAndTokenModel(sessionToken, vendor,
                        model, userStoreId, segmentId, userId, templateBean, params);

                // Each bean is serialised with JsonTokenInfoBean.get into the array. An empty list
                // yields an empty JSON array rather than a fault.
                JSONArray array = new JSONArray();
                for (TokenInfoBean tokenInfo : tokens) {
                    array.put(new JsonTokenInfoBean(tokenInfo).get());
                }

                resp.write(RestUtil.toResult(array));
            } catch (BaseRuntimeException e) {
                resp.write(RestUtil.toFault(e));
            }
        }
    }).addInputParam("sessionToken", true, "Logged in session ID with sufficient admin rights to view token")
            .addInputParam("vendor", false, "Optional; token vendor to filter for")
            .addInputParam("model", false, "Optional; token model to filter for")
            .addInputParam("userId", true, "User ID")
            .addInputParam("userStoreId", false, "User Store ID; optional, defaults to SystemStore")
            .addInputParam("segmentId", false, "User's segment ID; optional")
            .addInputParam("template", false,
                    "TokenInfo JSON template to specify which token fields to retrieve; optional, " +
                            "defaults to uuid,serialNum,model,vendor");

    /**
     * Created in init, not at construction. Every exec dereferences it, so calling a method before
     * init raises a NullPointerException, which the catch blocks do not handle.
     */
    private TokenService svc;

    public void init(ServletConfig cfg) {
        svc = new TokenService();
    }

    /**
     * Returns null for an unknown function name.
     */
    public IMethod getMethod(String function) {
        return map.get(function);
    }

    /**
     * Copies into a new array in registration order, which follows the field declarations:
     * findToken, getAssignedTokens, resyncToken, verifyOTP, verifyResponse,
     * verifyDigitalSignature, changeTokenStatus, assignToken, unassignToken.
     */
    public IMethod[] getMethods() {
        return methods.toArray(new IMethod[methods.size()]);
    }

    /**
     * This initializer sits after init and getMethods but still runs during construction, so the
     * method is registered like the ones above.
     */
    private final IMethod resyncToken = add(new AbstractMethod("resyncToken", "Resync token", "GET,POST") {
        @Override
        public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
            HashMap<String, String> params = RestUtil.readParams(req);

            String sessionToken = req.getParameter("sessionToken");
            String vendor = req.getParameter("vendor");
            String serialNum = req.getParameter("serialNum");
            String storeId = req.getParameter("storeId");

            try {
                ResultTO rs = svc.resyncTokenBySerialNum(sessionToken, storeId, vendor, serialNum, params);
                // A null service result becomes an empty ResultTO, so the response always carries
                // a result object instead of null.
                if (rs == null)
                    rs = new ResultTO();

                JsonResult jc = new JsonResult(rs);
                resp.write(RestUtil.toResult(jc));
            } catch (BaseRuntimeException e) {
                resp.write(RestUtil.toFault(e));
            }
        }
    }).addInputParam("sessionToken", true, "Logged in session ID with sufficient admin rights to view token")
            .addInputParam("vendor", true, "Token vendor")
            .addInputParam("serialNum", true, "Token serial number")
            .addInputParam("storeId", false, "Token store ID; optional, defaults to SystemTokenStore")
            .addInputParam("param.authMode", false, "AuthMode of token blob to use; at least one " +
                    "of param.authMode or param.appId must be specified")
            .addInputParam("param.appId", false, "App ID of token blob to use; at least one " +
                    "of param.authMode or param.appId must be specified");

    /**
     * Passes the OTP text to the service exactly as received; nothing here checks its presence or
     * format.
     */
    private final IMethod verifyOTP = add(new AbstractMethod("verifyOTP", "Verify OTP", "GET,POST") {
        @Override
        public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
            HashMap<String, String> params = RestUtil.readParams(req);

            String sessionToken = req.getParameter("sessionToken");
            String vendor = req.getParameter("vendor");
            String serialNum = req.getParameter("serialNum");
            String storeId = req.getParameter("storeId");
            String otp = req.getParameter("otp");

            try {
                ChallengeTO ch = svc.verifyOTPBySerialNum(sessionToken, storeId, vendor, serialNum, otp, params);
                // Same null-to-empty substitution as resyncToken, here with an empty ChallengeTO.
                if (ch == null)
                    ch = new ChallengeTO();

                JsonChallenge jc = new JsonChallenge(ch);
                resp.write(RestUtil.toResult(jc));
            } catch (BaseRuntimeException e) {
                resp.write(RestUtil.toFault(e));
            }
        }
    }).addInputParam("sessionToken", true, "Logged in session ID with sufficient admin rights to view token")
            .addInputParam("vendor", true, "Token vendor")
            .addInputParam("serialNum", true, "Token serial number")
            .addInputParam("storeId", false, "Token store ID; optional, defaults to SystemTokenStore")
            .addInputParam("otp", true, "OTP to verify")
            .addInputParam("param.appId", false, "App ID of token blob to use; optional");

    /**
     * challenge and response are forwarded exactly as received, with no presence check here
     * despite being described as required.
     */
    private final IMethod verifyResponse = add(new AbstractMethod("verifyResponse", "Verify Challenge Response", "GET,POST") {
        @Override
        public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
            HashMap<String, String> params = RestUtil.readParams(req);

            String sessionToken = req.getParameter("sessionToken");
            String vendor = req.getParameter("vendor");
            String serialNum = req.getParameter("serialNum");
            String storeId = req.getParameter("storeId");
            String challenge = req.getParameter("challenge");
            String response = req.getParameter("response");

            try {
                ChallengeTO ch = svc.verifyResponseBySerialNum(sessionToken, storeId, vendor, serialNum, challenge, response, params);
                if (ch == null)
                    ch = new ChallengeTO();

                JsonChallenge jc = new JsonChallenge(ch);
                resp.write(RestUtil.toResult(jc));
            } catch (BaseRuntimeException e) {
                resp.write(RestUtil.toFault(e));
            }
        }
    }).addInputParam("sessionToken", true, "Logged in session ID with sufficient admin rights to view token")
            .addInputParam("vendor", true, "Token vendor")
            .addInputParam("serialNum", true, "Token serial number")
            .addInputParam("storeId", false, "Token store ID; optional, defaults to SystemTokenStore")
            .addInputParam("challenge", true, "Challenge for the response")
            .addInputParam("response", true, "Response to verify")
            .addInputParam("param.appId", false, "App ID of token blob to use; optional");

    private final IMethod verifyDigitalSignature = add(new AbstractMethod("verifyDigitalSignature", "Verify Digital Signature", "GET,POST") {
        @Override
        public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
            HashMap<String, String> params = RestUtil.readParams(req);

            String sessionToken = req.getParameter("sessionToken");
            String vendor = req.getParameter("vendor");
            String serialNum = req.getParameter("serialNum");
            String storeId = req.getParameter("storeId");
            // data may repeat, so all values are collected and null or whitespace-only entries
            // dropped. For example, data=abc, data=" ", data=def gives [abc, def]. With no data
            // parameter at all, an empty array, not null, reaches the service.
            String[] data1 = req.getParameterValues("data");
            ArrayList<String> data = new ArrayList<String>();
            if (data1 != null) {
                for (String s : data1) {
                    if (s != null && s.trim().length() > 0)
                        data.add(s);
                }
            }

            String signature = req.getParameter("signature");

            try {
                ChallengeTO ch = svc.verifyDigitalSignatureBySerialNum(sessionToken, storeId, vendor, serialNum,
                        data.toArray(new String[data.size()]),
                        signature, params);
                if (ch == null)
                    ch = new ChallengeTO();

                JsonChallenge jc = new JsonChallenge(ch);
                resp.write(RestUtil.toResult(jc));
            } catch (BaseRuntimeException e) {
                resp.write(RestUtil.toFault(e));
            }
        }
    }).addInputParam("sessionToken", true, "Logged in session ID with sufficient admin rights to view token")
            .addInputParam("vendor", true, "Token vendor")
            .addInputParam("serialNum", true, "Token serial number")
            .addInputParam("storeId", false, "Token store ID; optional, defaults to SystemTokenStore")
            .addInputParam("data", true, "Data that was signed; can be multiple valued (multiple form name-value pairs)")
            .addInputParam("signature", true, "Signature to verify")
            .addInputParam("param.appId", false, "App ID of token blob to use; optional");

    /**
     * The status text is forwarded unchanged; the values listed in its description are not checked
     * here.
     */
    private final IMethod changeTokenStatus = add(new AbstractMethod("changeTokenStatus", "Change token status",
            "GET,POST") {
        @Override
        public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
            HashMap<String, String> params = RestUtil.readParams(req);

            String sessionToken = req.getParameter("sessionToken");
            String vendor = req.getParameter("vendor");
            String serialNum = req.getParameter("serialNum");
            String storeId = req.getParameter("storeId");
            String status = req.getParameter("status");

            try {
                ResultTO ch = svc.changeTokenStatusBySerialNum(sessionToken, storeId, vendor, serialNum,
                        status, params);
                if (ch == null)
                    ch = new ResultTO();

                JsonResult jc = new JsonResult(ch);
                resp.write(RestUtil.toResult(jc));
            } catch (BaseRuntimeException e) {
                resp.write(RestUtil.toFault(e));
            }
        }
    }).addInputParam("sessionToken", true, "Logged in session ID with sufficient admin rights to view token")
            .addInputParam("vendor", true, "Token vendor")
            .addInputParam("serialNum", true, "Token serial number")
            .addInputParam("storeId", false, "Token store ID; optional, defaults to SystemTokenStore")
            .addInputParam("status", true, "New token status: Activated, Frozen, ...");

    /**
     * Shared implementation behind assignToken and unassignToken, where mode decides which of two
     * arrays carries the token. As an inner class it reads the enclosing instance's svc.
     */
    class TokenAssgMethod extends AbstractMethod {
        static final int ASSIGN = 1;
        static final int UNASSIGN = 2;

        /**
         * Either ASSIGN or UNASSIGN. Any value other than UNASSIGN is handled as an assignment.
         */
        private int mode;

        public TokenAssgMethod(String name, String desc, String verbs, int mode) {
            super(name, desc, verbs);
            this.mode = mode;

            // Registers the parameters common to both modes. Mode-specific ones are appended after
            // construction, as the assignToken and unassignToken fields do.
            addInputParam("sessionToken", true, "Logged in session ID with sufficient admin rights to view token")
                    .addInputParam("vendor", true, "Token vendor")
                    .addInputParam("serialNum", true, "Token serial number")
                    .addInputParam("tokenStoreId", false, "Token store ID; optional, defaults to SystemTokenStore")
                    .addInputParam("userId", true, "User ID")
                    .addInputParam("userSegmentId", false,
                            "User's segment ID; needed if same user ID exists in different segments")
                    .addInputParam("userStoreId", false, "User's store ID; optional, defaults to SystemStore");
        }

        @Override
        public void exec(IRequest req, IResponse resp) throws ServletException, IOException {
            HashMap<String, String> params = RestUtil.readParams(req);

            String sessionToken = req.getParameter("sessionToken");
            String vendor = req.getParameter("vendor");
            String serialNum = req.getParameter("serialNum");
            String tokenStoreId = req.getParameter("tokenStoreId");
            String userId = req.getParameter("userId");
            String userSegmentId = req.getParameter("userSegmentId");
            String userStoreId = req.getParameter("userStoreId");
            String status = req.getParameter("status");
            // The service takes the user's segment from params, and uses it only to find the user.
            if (userSegmentId != null)
                params.put("segmentId", userSegmentId);

            try {
                String[][] tokensVendorSerialNumToAssign;
                String[][] tokensVendorSerialNumToUnassign;

                // Exactly one array is non-null, and it holds a single {vendor, serialNum} row.
                // For example, unassigning V/S sends null for assignment and [[V, S]] for
                // unassignment.
                if (mode == UNASSIGN) {
                    tokensVendorSerialNumToAssign = null;
                    tokensVendorSerialNumToUnassign = new String[][] {
                            { vendor, serialNum }
                    };
                } else {
                    tokensVendorSerialNumToAssign = new String[][] {
                            { vendor, serialNum }
                    };
                    tokensVendorSerialNumToUnassign = null;
                }

                // Both modes use one service call. The user is identified by userStoreId and
                // userId, with the segment, if sent, carried in params.
                ResultTO ch = svc.assignTokenBySerialNumId(sessionToken, tokenStoreId,
                        tokensVendorSerialNumToAssign, tokensVendorSerialNumToUnassign,
                        userStoreId, userId, params);

                if (ch == null)
                    ch = new ResultTO();

                JsonResult jc = new JsonResult(ch);
                resp.write(RestUtil.toResult(jc));
            } catch (BaseRuntimeException e) {
                resp.write(RestUtil.toFault(e));
            }
        }
    }

    /**
     * The extra descriptive parameter is appended to the constructor's list before add registers
     * the method.
     */
    private final IMethod assignToken = add(new TokenAssgMethod("assignToken", "Assign token to user", "GET,POST",
            TokenAssgMethod.ASSIGN)
            .addInputParam("param.tokenStatusAfterAssignment", false,
                    "Token status to set after assignment; optional"));

    /**
     * Registered in UNASSIGN mode, so the service receives a null assignment array and this token
     * in the unassignment array.
     */
    private final IMethod unassignToken = add(new TokenAssgMethod("unassignToken", "Unassign token to user", "GET,POST",
            TokenAssgMethod.UNASSIGN)
            .addInputParam("param.tokenStatusAfterUnassignment", false,
                    "Token status to set after unassignment; optional"));
}
