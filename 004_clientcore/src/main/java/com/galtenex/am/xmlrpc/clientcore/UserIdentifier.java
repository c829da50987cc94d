/*
 * Static factories that each build an empty UserIdentifier and set only the fields they take. The
 * remaining identifying fields stay unset, so the combination passed decides how the user is
 * looked up.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
* Identifies a user by UUID, id, segment id or user store id.
*
*/
public class UserIdentifier extends BaseObjectIdentifier {

    public static UserIdentifier byUserUUID( String userUUID ) {
        UserIdentifier bdi = new UserIdentifier();
        bdi.setUUID( userUUID );
        return bdi;
    }

    public static UserIdentifier byUserId( String loginName ) {
        UserIdentifier bdi = new UserIdentifier();
        bdi.setId( loginName );
        return bdi;
    }

    /**
     * The user id is set together with a segment id; no store id is set.
     * byUserStoreIdSegmentIdUserId below sets all three.
     */
    public static UserIdentifier bySegmentIdUserId( String segmentId, String userId ) {
        UserIdentifier bdi = new UserIdentifier();
        bdi.setId( userId );
        bdi.setSegmentId( segmentId );
        return bdi;
    }

    public static UserIdentifier byUserStoreIdUserId( String userStoreId, String userId ) {
        UserIdentifier bdi = new UserIdentifier();
        bdi.setId( userId );
        bdi.setStoreId( userStoreId );
        return bdi;
    }

    public static UserIdentifier byUserStoreIdSegmentIdUserId( String userStoreId, String segmentId, String userId ) {
        UserIdentifier bdi = new UserIdentifier();
        bdi.setId( userId );
        bdi.setSegmentId( segmentId );
        bdi.setStoreId( userStoreId );
        return bdi;
    }
}
