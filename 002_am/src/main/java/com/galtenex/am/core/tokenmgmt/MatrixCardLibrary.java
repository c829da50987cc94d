/*
 * Builds matrix cards by asking the token service for a challenge per serial number and copying
 * its attributes into a grid of rows and columns. The bulk method searches tokens by criteria and
 * builds one card per match, skipping failures. Card size, sequence number and security level come
 * from the params map.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.MatrixCard;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides some static methods for creating MatrixCard.
 */
public class MatrixCardLibrary {
    /** Wraps single-serial-number call with multiple serial numbers. */
    public static List<MatrixCard> generateMatrixCard(ISession session, String storeId,
            Map<TokenConsts.TokenSearchKeys,String> criteria, Map<String,String> params) {
        // A new repository is created on each call, and tokens are loaded with full set to false;
        // only their serial numbers are read below.
        TokenRepository repo = new TokenRepository();
        List<Token> tokens = repo.findTokens(session, storeId, criteria, false, params);
        ArrayList<MatrixCard> cards = new ArrayList<MatrixCard>();
        MatrixCard card;
        for (int i=0; i<tokens.size(); i++) {
            // A failed card is logged and left out, so the returned list can be shorter than the
            // token list, and it is empty when no card succeeds.
            try {
                card = generateMatrixCard(session, storeId, tokens.get(i).getSerialNum(), params);
                cards.add(card);
            } catch (Exception e) {
                // just skip it.
                logger.warn("Failed to generate card for serialNum="+tokens.get(i).getSerialNum(), e);
            }
        }
        return cards;
    }

    /**
     * Generates a MatrixCard and returns it.
     */
    public static MatrixCard generateMatrixCard(ISession session, String storeId, String serialNum,
            Map<String,String> params) {
        // A null params map is replaced here so that the lookups below and the service call
        // receive a map.
        if (params == null) params = new HashMap<String, String>();
        // Each setting is read with 0 as the fallback given to TypeUtil.parseInt; with 0 rows or
        // columns, no cell values are filled in.
        int rowCount = TypeUtil.parseInt(params.get("mxCardRows"), 0);
        int columnCount = TypeUtil.parseInt(params.get("mxCardColumns"), 0);
        int seqNumber = TypeUtil.parseInt(params.get("mxCardSequenceNumber"), 0);
        int secLevel = TypeUtil.parseInt(params.get("mxCardSecurityLevel"), 0);
        try {
            IResponse response = service.generateOTPBySerialNum(session, storeId, "VASCO", serialNum, "", new String[0], params);
            // The response must be a Challenge. Any other type, like any service failure, ends in
            // the catch below and is rethrown as a SystemException.
            ChallengeTO challenge = ((Challenge) response).toChallengeTO();
            return toMatrixCard(serialNum, rowCount, columnCount, seqNumber, secLevel, challenge);
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    public static MatrixCard toMatrixCard(String serialNum, int rowNo, int colNo, int seqNumber, int secLevel, ChallengeTO challenge) {
        MatrixCard card = new MatrixCard(serialNum, rowNo, colNo, seqNumber, secLevel);
        // With a null challenge, the card is returned with only its size, sequence number and
        // security level set.
        if (challenge != null) {
            for (int iRow=1; iRow<=rowNo; iRow++) {
                for (int iCols=1; iCols<=colNo; iCols++) {
                    // The key is the 1-based row number followed by a column letter computed as 64
                    // plus the column index. For example, row 2, column 3 gives "2C", and its
                    // value lands in zero-based cell (1, 2).
                    String key = iRow+""+((char) (64+iCols));
                    card.setValue(iRow-1, iCols-1, challenge.getAttribute(key));
                }
            }
        }
        return card;
    }

    private static Logger logger = Logger.getLogger(MatrixCardLibrary.class);

    /**
     * Resolved once when the class loads, so the server context must already provide a token
     * service by then.
     */
    private static ITokenService service;
    static {
        J2seServerContext ctx = J2seServerContext.getInstance();
        service = ctx.getTokenService();
    }
}
