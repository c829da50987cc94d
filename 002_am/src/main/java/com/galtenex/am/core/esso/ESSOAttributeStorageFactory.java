/*
 * Eagerly creates one instance behind a private constructor; getInstance returns it, and it offers
 * no other methods.
 */
package com.galtenex.am.core.esso;

public class ESSOAttributeStorageFactory {
    
    private static final ESSOAttributeStorageFactory factory = new ESSOAttributeStorageFactory();
    
    private ESSOAttributeStorageFactory() {}
    
    public static ESSOAttributeStorageFactory getInstance() {
        return factory;
    }
    

}
