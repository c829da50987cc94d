/*
 * Describes the TokenAssignment relation, which links a token (by UUID or as a loaded Token) to
 * the UUID of its holder.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IRelation;
import com.galtenex.am.core.RelationName;

/**
 * ITokenAssignment interface.
 */
public interface ITokenAssignment extends IRelation {

    public static final RelationName RELATION_NAME = RelationName.TokenAssignment;

    public String getTokenUUID();

    public String getHolderUUID();

    public Token getToken();

}
