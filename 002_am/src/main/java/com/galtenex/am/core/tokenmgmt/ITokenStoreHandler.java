/*
 * Declares the persistence operations for tokens. These cover lookup by serial number and vendor,
 * by UUID or by search criteria, saving and deleting tokens, issuing new UUIDs, and reading and
 * writing holder-to-token assignments. A nested repository interface loads, saves and deletes
 * per-token authentication state records.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;

import java.util.List;
import java.util.Map;

public interface ITokenStoreHandler extends IModuleHandler
{
    /**
     * The same full flag recurs on findTokenByUUID, findTokens and findUnassignedTokens, so any
     * change to its meaning affects all four finders.
     */
    Token findTokenBySerialNum ( ISession session, String serialNum, String vendorName, boolean full )
                                    throws QueryException;

    Token findTokenByUUID ( ISession session, String tokenUUID, boolean full )
                                    throws QueryException;

    List<Token> findTokens ( ISession session, Map<TokenConsts.TokenSearchKeys,String> criteria,
            boolean full, Map<String,String> params ) throws QueryException;

    void deleteToken ( ISession session, String tokenUUID ) throws UpdateException;

    /**
     * A single save method covers both new and existing tokens, and the create flag tells the two
     * cases apart.
     */
    void saveToken ( ISession session, Token token, boolean create ) throws UpdateException;

    String nextTokenUUID ( ISession session, Map<String,String> params ) throws UpdateException;

    List<TokenAssignment> findTokenAssignmentsByHolder ( ISession session,
            String holderId, Map<String,String> params ) throws QueryException;

    List<TokenAssignment> findTokenAssignmentByToken ( ISession session,
            String tokenUUID, Map<String,String> params ) throws QueryException;

    TokenAssignment findTokenAssignment ( ISession session,
            String holderId, String tokenUUID, Map<String,String> params ) throws QueryException;

    /**
     * Takes the assignments to add and those to remove in one call, so an implementation can apply
     * both lists together.
     */
    void saveTokenAssignments ( ISession session, List<TokenAssignment> newAssignments,
            List<TokenAssignment> delAssignments, Map<String,String> params ) throws UpdateException;

    List<Token> findUnassignedTokens ( ISession session, String startTokenUUID,
        boolean full, Map<String,String> params ) throws QueryException;

    public void shutdown();

    /**
     * Returns rows as string arrays for a serial-number range and vendor, and declares no checked
     * exception.
     */
    List<String[]> findTokenUUIDsBySerialNumberRange ( ISession session, String serNumFrom,
            String serNumTo, String vendorName, Map<String,String> params );

    /**
     * Nested repository for authentication state records, which are read by token UUID, type and
     * store, saved against a token and deleted as a list. Every method declares BaseException.
     */
    public interface ITokenAuthStateRepository extends IModuleHandler
    {
        List<TokenAuthState> getTokenAuthStates ( String tokenUUID, String type, String store )
                                    throws BaseException;

        void save ( IToken token, List<TokenAuthState> toSaveList )
                                    throws BaseException;

        void delete ( List<TokenAuthState> toDelList )
                                    throws BaseException;
    }
}
