/*
 * Declares the SQL text, column mappings and capability flags that a JDBC-backed object schema
 * exposes. It also holds a status object for validity checks that do not throw, and the checked
 * exception raised when a schema cannot be built.
 */
package com.galtenex.am.infra;

import com.galtenex.am.dto.bean.UserStoreTO.AttributesMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * JdbcSchema arrangement.
 */
public interface JdbcSchema
{
    /**
     * Filled by validity checks; an empty messages list means no problem was found.
     */
    class SchemaStatus
    {
        public List<String> messages = new ArrayList<>();
        public boolean isUpdateable = false;
    }
    
    class JdbcSchemaException extends Exception
    {
        private static final long serialVersionUID = 1L;
        
        public JdbcSchemaException(String message, Throwable cause) {
            super(message, cause);
        }

        public JdbcSchemaException(String message) {
            super(message);
        }

        public JdbcSchemaException(Throwable cause) {
            super(cause);
        }
    }
    
    public String getTableName();
    public String sqlInsert ();
    public String sqlFind ();
    public String sqlList ();
    public String sqlComplete ();
    public String [] sqlInsertParams ();
    public String sqlDelete ();
    public String sqlCheckExistence ();
    public boolean supportSoftDelete ();
    public String conditionAndNotSoftDeleted ();
    public boolean supportWorkflowLock ();
    public String sqlLockObject ();
    public String sqlUnlockObject ();
    
    public AttributesMapping getAttrsMap ();
    public AttributesMapping getNonBasicInfoAttrsMap ();
    
    /**
     * True when the query came from configuration rather than being generated.
     */
    public boolean isSqlFindOverridden ();
    public boolean isSqlListOverridden ();
}
