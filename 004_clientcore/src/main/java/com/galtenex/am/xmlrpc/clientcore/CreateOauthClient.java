package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Instruction that creates a new OAuth client.
 */
public class CreateOauthClient extends AbstractInstruction {
    /**
     * Kept so getId can return the id set through setId; it stays null until setId is called.
     */
    private String id;
    
    /** creates a new instance of CreateOauthClient
     */
    public CreateOauthClient() {
        // The instruction name differs in case from the class name; the string sent is
        // "CreateOAuthClient".
        put("instructionName", "CreateOAuthClient");
    }

     /**
      * Sets the Id of this OAuth client.
      */
     public CreateOauthClient setId(String id) {
         Map map = new HashMap();
         this.id = id;
         put(map, "value", id);
         setInstruction("setId", map);
         return this;
     }
     
     /**
      * Sets the UUID of this OAuth client.
      */
     public CreateOauthClient setUUID(String uuid) {
         // Stored as a top-level entry rather than a sub-instruction, so a second call simply
         // overwrites the first.
         put("uuid", uuid);
         return this;
     }

     /**
      * Sets the name of this OAuth client.
      */
     public CreateOauthClient setName(String name) {
         Map map = new HashMap();
         put(map, "value", name); // value
         setInstruction("setName", map);

         return this;
     }

     /**
      * Sets the description of this OAuth client.
      */
     public CreateOauthClient setDescription(String desc) {
         Map map = new HashMap();
         put(map, "value", desc);
         setInstruction("setDescription", map);

         return this;
     }

     /**
      * Sets the token expiry in seconds of this OAuth client.
      */
     public CreateOauthClient setExpiryInSecs(int expiryInSecs) { 
         Map map = new HashMap();
         // A fixed attribute name, so this and setIntAttribute("ExpiryInSecs", ...) address the
         // same entry through the same "name" key.
         put(map, "name", "ExpiryInSecs");
         put(map, "value", expiryInSecs);
         // Always sent unencrypted; use setIntAttribute to choose the flag.
         put(map, "encrypted", false);
         setInstruction("setIntAttribute", map, new MapCmp(map, "name"));

         return this;
     }
     
     /**
      * Sets the redirect URIs of this OAuth client.
      */
     public CreateOauthClient setRedirectUris(String[] redirectUris) { 
         Map map = new HashMap();
         // A null or empty array is passed through as given; nothing here checks it.
         put(map, "name", "RedirectUris");
         put(map, "value", redirectUris);
         put(map, "encrypted", false);
         setInstruction("setStringArrayAttribute", map, new MapCmp(map, "name"));

         return this;
     }
     
     /**
      * Sets the allow all users access of this OAuth client.
      */
     public CreateOauthClient setAllowAllUsersAccess(boolean allowAllUsersAccess) {
         Map map = new HashMap();
         // Shares the name-keyed matching of setBooleanAttribute, so either call can replace this
         // value.
         put(map, "name", "AllowAllUsersAccess");
         put(map, "value", allowAllUsersAccess);
         put(map, "encrypted", false);
         setInstruction("setBooleanAttribute", map, new MapCmp(map, "name"));

         return this;
     }

     /**
      * Sets a String attribute for this OAuth client.
      */
     public CreateOauthClient setStringAttribute(String name, String value,
         boolean encrypted) {
         Map map = new HashMap();
         put(map, "name", name);
         put(map, "value", value);
         put(map, "encrypted", encrypted); //encrypted
         setInstruction("setStringAttribute", map, new MapCmp(map, "name")); 

         return this;
     }
     
     /**
      * Sets a string array attribute for this OAuth client.
      */
     public CreateOauthClient setStringArrayAttribute(String name,
         String[] value, boolean encrypted) {
         Map map = new HashMap();
         put(map, "name", name);
         put(map, "value", value);
         put(map, "encrypted", encrypted ); //encrypted
         setInstruction("setStringArrayAttribute", map, new MapCmp(map, "name")); 
 	      
         return this;
     }

     /**
      * Sets a int attribute for this OAuth client.
      */
     public CreateOauthClient setIntAttribute(String name, int value,
         boolean encrypted) {
         Map map = new HashMap();
         put(map, "name", name);
         put(map, "value", value);
         put(map, "encrypted", encrypted ); //encrypted
         setInstruction("setIntAttribute", map, new MapCmp(map, "name")); 

         return this;
     }

     /**
      * Sets a timestamp attribute for this OAuth client.
      */
     public CreateOauthClient setTimestampAttribute(String name, Date value,
         boolean encrypted) {
         Map map = new HashMap();
         put(map, "name", name);
         put(map, "value", value);
         put(map, "encrypted", encrypted ); //encrypted
         setInstruction("setTimestampAttribute", map, new MapCmp(map, "name")); 

         return this;
     }

     /**
      * Sets a boolean attribute for this OAuth client.
      */
     public CreateOauthClient setBooleanAttribute(String name, boolean value,
         boolean encrypted) {
         Map map = new HashMap();
         put(map, "name", name);
         put(map, "value", value);
         put(map, "encrypted", encrypted ); //encrypted
         setInstruction("setBooleanAttribute", map, new MapCmp(map, "name")); 

         return this;
     }

     /**
      * Sets a binary attribute for this OAuth client.
      */
     public CreateOauthClient setBinaryAttribute(String name, byte[] value,
         boolean encrypted) {
         Map map = new HashMap();
         put(map, "name", name);
         put(map, "value", value);
         put(map, "encrypted", encrypted ); //encrypted
         setInstruction("setBinaryAttribute", map, new MapCmp(map, "name")); 

         return this;
     }
    
     /**
      * Returns the Id of this OAuth client that is being created (previously set with setId).
     * @return String The Oauth Client Id
      */
     public String getId() {
         // Returns null until setId is called.
         return id;
     }
}
