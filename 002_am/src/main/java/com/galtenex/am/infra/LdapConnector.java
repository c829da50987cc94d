/*
 * Runs LDAP reads for a user store through JNDI. findByFilter pages through a filtered search and
 * getAttributes reads one entry by DN. On a cache miss both open a context with
 * getInitialDirContext, turn the raw attributes into LdapEntry objects held in an LdapResult, and
 * close the context in a finally block. Connection settings, caches and server URLs come from an
 * LdapInfo implementation, which also records the active URL so later connections start from the
 * last server that answered. Two optional Ehcache caches sit in front of the server: a query cache
 * of whole result lists keyed by QueryKey, and an entry cache of single-entry lists keyed by DN,
 * which query results also fill.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.CaseInsensitiveHashMap;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.SequenceUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;
import javax.naming.ldap.SortKey;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.directory.shared.ldap.name.LdapDN;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * LDAP connector. This class contains utility methods for LDAP operations, such as connect and pulling data from LDAP
 * server.
 */
public class LdapConnector {

    /**
     * Shared by every static method and nested class here; the nested LdapResult logs through it
     * as LdapConnector.log.
     */
    private final static Logger log = LogManager.getLogger(LdapConnector.class);

    // ldap query benchmark
    private static final String SYSPARAM_BENCHMARK = "am.ldapconnector.benchmark";

    /**
     * Key in the params map of findByFilter; its value is parsed as an int and passed to
     * SearchControls.setSearchScope, with 2 (subtree) used when absent.
     */
    public static final String PARAM_SEARCH_SCOPE = "ldapconnector.search.scope";
    /**
     * Scope values are kept as strings because params is a Map of String to String; callers put
     * these constants into it directly.
     */
    public static final String SEARCH_SCOPE_ONE_LEVEL = String.valueOf(SearchControls.ONELEVEL_SCOPE);
    public static final String SEARCH_SCOPE_SUBTREE = String.valueOf(SearchControls.SUBTREE_SCOPE);

    /**
     * When present in params this replaces info.getLdapSearchContext() as the base of the search,
     * and it becomes part of the query cache key.
     */
    public static final String PARAM_SEARCH_BASE_OVERRIDE = "ldapconnector.search.base_override";

    /**
     * Override attributes deliminated by comma, eg, uid,d,ou
     */
    public static final String PARAM_RETURN_ATTRIBUTES = "ldapconnector.return-attributes";

    /**
     * Defaults to true; any caller that also sets PARAM_RETURN_ATTRIBUTES gets no caching, because
     * cached entries were read with the store's default attribute list.
     */
    public static final String PARAM_CACHE_USE = "ldapconnector.cache.use";

    public static final String AUTH_MECHANISM_SIMPLE = "simple";

    /**
     * Read once when the class loads, so changing the system property later has no effect; timing
     * lines are also logged only when debug logging is on.
     */
    private static final boolean isBenchmarkActivated = MapUtil.getPropertyAsBoolean(System.getProperties(),
            SYSPARAM_BENCHMARK, false);

    /**
     * Escape UUID which is in hex-bin type.
     * 
     * @param hexbin hex-bin string
     */
    public static String escapeHexbin(String hexbin) {
        // Puts a backslash before each pair of characters, the LDAP filter form for a byte value.
        // For example "0a1b" becomes "\0a\1b". Because the loop needs i + 1 to be in range, a
        // trailing unpaired character is not copied.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i + 1 < hexbin.length(); i = i + 2) {
            b.append('\\');
            b.append(hexbin.charAt(i));
            b.append(hexbin.charAt(i + 1));
        }
        return b.toString();
    }

    /**
     * Null is accepted so that finally blocks can call this even when the context was never
     * opened; a failing close is logged and swallowed so it cannot hide an earlier exception.
     */
    public static void close(DirContext dc) {
        try {
            if (dc != null) {
                dc.close();
            }
        } catch (NamingException e) {
            log.warn("Failed to close DirContext dc=" + dc + ", msg=" + e.getMessage(), e);
        }
    }

    /**
     * Returns null for a miss, a missing cache, a cache error or a cached list fetched with a
     * smaller limit. In every one of these cases findByFilter goes on to query the server.
     */
    private static List<LdapEntry> getFromQueryCache(Cache queryCache, String searchFilter, Object[] searchArgs,
            String searchContext, int searchScope, long queryLimit) {
        if (queryCache == null) {
            return null;
        }
        // QueryKey.equals ignores queryLimit, so this key finds a stored element whatever limit it
        // was stored with. The stored key's limit is then checked below.
        final QueryKey key = new QueryKey(searchFilter, searchArgs, searchContext, searchScope, queryLimit);
        Element el = null;
        try {
            el = queryCache.get(key);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when retrieving from query cache, msg=" + e.getMessage(), e);
            } else {
                log.info("Exception when retrieving from query cache (set log to debug to see stack trace), msg="
                        + e.getMessage());
            }
        }
        if (el != null) {
            QueryKey keyInCache = (QueryKey) el.getKey();
            // For example, a list stored with limit 100 serves a request for 20, which the
            // LdapResult constructor trims to the first 20. A list stored with limit 20 cannot
            // serve a request for 100 or for -1 (unlimited).
            if (keyInCache.hasGreaterOrEqualLimitThan(key)) {
                if (log.isTraceEnabled()) {
                    log.trace("Cache hit on query cache for key=" + key);
                }
                // The stored list is unmodifiable, so the caller copies it into a new LdapResult
                // rather than handing it out directly.
                return (List<LdapEntry>) el.getValue();
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("Almost cache hit on query cache for key=" + key
                            + ". It was a hit, but query limit size in the cache is smaller");
                }
                // query limit size is smaller. Do not get from cache, do a query and put new cache element
            }
        }
        return null; // no cache
    }

    /**
     * Called only after a server query. Because QueryKey ignores the limit, this put replaces any
     * element stored for the same query under a different limit.
     */
    private static void addToQueryCache(Cache queryCache, Cache entryCache, String searchFilter, Object[] searchArgs,
            String searchContext, int searchScope, long queryLimit, List<LdapEntry> result) {
        if (queryCache == null) {
            return;
        }
        final QueryKey key = new QueryKey(searchFilter, searchArgs, searchContext, searchScope, queryLimit);
        try {
            // An unmodifiable copy is stored so that later trimming of result.getEntries() in
            // findByFilter cannot change what the cache holds.
            queryCache.put(new Element(key, Collections.unmodifiableList(new ArrayList<LdapEntry>(result))));
            if (log.isTraceEnabled()) {
                log.trace("New element is put into query cache, key=" + key);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when putting into query cache, msg=" + e.getMessage(), e);
            } else {
                log.info("Exception when putting into query cache (set log to debug to see stack trace), msg="
                        + e.getMessage());
            }
            // If the query list cannot be stored, its entries are not added to the entry cache
            // either.
            return;
        }
        // Each entry is cached under the DN the server returned, so a later getAttributes with the
        // same DN string can be served without a connection.
        for (LdapEntry i : result) {
            addToEntryCache(entryCache, i.getDN(), i);
        }
    }

    /**
     * Each element of the entry cache holds a list, normally of one entry, so the value can be
     * wrapped in an LdapResult unchanged.
     */
    private static List<LdapEntry> getFromEntryCache(Cache entryCache, String dn) {
        if (entryCache == null) {
            return null;
        }
        Element el = null;
        try {
            el = entryCache.get(dn);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when retrieving from entry cache, msg=" + e.getMessage(), e);
            } else {
                log.info("Exception when retrieving from entry cache (set log to debug to see stack trace), msg="
                        + e.getMessage());
            }
        }
        if (el != null) {
            if (log.isDebugEnabled()) {
                log.debug("Cache hit on entry cache for dn=" + dn);
            }
            return (List<LdapEntry>) el.getValue();
        }
        return null; // no cache
    }

    /**
     * An entry already cached for this DN is kept, so a query result never overwrites what
     * getAttributes or an earlier query stored.
     */
    private static void addToEntryCache(Cache entryCache, String dn, LdapEntry result) {
        if (entryCache == null) {
            return;
        }
        List<LdapEntry> list = new ArrayList<LdapEntry>(1);
        list.add(result);
        try {
            // getQuiet checks presence without counting as a cache access.
            if (entryCache.getQuiet(dn) == null) {
                entryCache.put(new Element(dn, list));
                if (log.isTraceEnabled()) {
                    log.trace("New element is put into entry cache, dn=" + dn);
                }
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when putting into entry cache, msg=" + e.getMessage(), e);
            } else {
                log.info("Exception when putting into entry cache (set log to debug to see stack trace), msg="
                        + e.getMessage());
            }
        }
    }

    /**
     * Unlike the single-entry overload, this one replaces any existing element and lets cache
     * exceptions reach the caller. getAttributes calls it with the result of a direct read.
     */
    private static void addToEntryCache(Cache entryCache, String dn, List<LdapEntry> result) {
        if (entryCache == null) {
            return;
        }
        entryCache.put(new Element(dn, Collections.unmodifiableList(new ArrayList<LdapEntry>(result))));
    }

    /**
     * Parameters are read from params: base override, scope, return attributes,
     * "persistence.query.limit" (-1 meaning no limit) and "persistence.query.order_by". The query
     * cache is consulted first. On a miss, pages are fetched until the server sends no cookie or
     * the limit is reached. The list is then trimmed to the limit, stored in the caches and
     * returned. Connection failure becomes ConnectionException and other naming errors become
     * JavaRuntimeException.
     */
    public static LdapResult findByFilter(LdapInfo info, String searchFilter, Object[] searchArgs,
            Map<String, String> params) {
        LdapContext dc = null;
        long startOuterTime = 0L;
        try {
            // A null params map is replaced by an empty one, so every lookup below falls back to
            // its default.
            if (params == null) {
                params = new HashMap<String, String>();
            }
            if (LdapConnector.isBenchmarkActivated) {
                if (LdapConnector.log.isDebugEnabled()) {
                    startOuterTime = System.currentTimeMillis();
                }
            }
            String searchContext = MapUtil.getProperty(params, PARAM_SEARCH_BASE_OVERRIDE,
                    info.getLdapSearchContext());
            int scope = MapUtil.getPropertyAsInt(params, PARAM_SEARCH_SCOPE, 2);
            String returningAttributesParam = MapUtil.getProperty(params, PARAM_RETURN_ATTRIBUTES, null);
            // Blank override means the store's own attribute list; "uid,cn" becomes the array
            // {"uid","cn"}.
            String[] returningAttributes = TypeUtil.stringEmpty(returningAttributesParam, true) ? new String[0]
                    : returningAttributesParam.split(",");
            if (returningAttributes.length == 0) {
                returningAttributes = info.getReturningLdapAttributes();
            }
            final long queryLimit = MapUtil.getPropertyAsLong(params,
                    "persistence.query.limit", -1);
            // Only default-attribute queries are cached, because the cache key does not include
            // the attribute list.
            final boolean useCache = MapUtil.getPropertyAsBoolean(params, PARAM_CACHE_USE, true)
                    && TypeUtil.stringEmpty(returningAttributesParam, true);
            final Cache queryCache = info.getQueryCache();
            final Cache entryCache = info.getEntryCache();
            if (useCache) {
                List<LdapEntry> entries = getFromQueryCache(queryCache, searchFilter, searchArgs, searchContext, scope,
                        queryLimit);
                if (entries != null) {
                    return new LdapResult(entries, queryLimit);
                }
            }
            LdapResult result = new LdapResult();
            try {
                dc = getInitialDirContext(info);
            } catch (NamingException e) {
                throw new SystemException.ConnectionException("Exception occured when initializing LDAP connection, storeId="
                        + info.getStoreId() + ", msg=" + e.getMessage(), e);
            }
            // The sort control is set here; when paging is enabled the paging call inside the
            // loop sends it again together with the paging control.
            SortControl sortControl = prepareSortControl(params.get("persistence.query.order_by"));
            // The sort control is attached here. When paging is enabled, the loop below replaces
            // the request controls on every page and resends the sort control with the paging
            // control.
            if (sortControl != null) {
                try {
                    dc.setRequestControls(new Control[] {sortControl});
                } catch (NamingException e) {
                    throw new SystemException.JavaRuntimeException("Failed to set sort control, msg=" + e.getMessage(), e);
                }
            }

            SearchControls searchControl = new SearchControls();
            searchControl.setSearchScope(scope);
            // A negative limit leaves the SearchControls count limit at its default.
            if (queryLimit >= 0) {
                searchControl.setCountLimit(queryLimit);
            }
            if (null != returningAttributes && returningAttributes.length > 0) {
                searchControl.setReturningAttributes(returningAttributes);
            }
            if (LdapConnector.log.isDebugEnabled()) {
                LdapConnector.log.debug("findByFilter: " + searchFilter + ", context=" + searchContext + ", scope="
                        + scope + ", args=" + TypeUtil.stringJoin(searchArgs));
            }
            NamingEnumeration<SearchResult> searchResults;
            int iterations = 0;
            byte[] cookie = null;
            do {
                try {
                    // The page size is 5000 without a limit, or the number of entries still
                    // wanted. For example, with limit 12000 and 5000 entries already held, the
                    // next page asks for 7000.
                    int pageSize = 5000;
                    if (queryLimit >= 0) {
                        pageSize = (int) (queryLimit - result.getEntries().size());
                    }
                    // Without paging the request controls are not touched, so at most the sort
                    // control is sent; the server then returns no cookie and the loop runs once.
                    if (info.useLdapPaging()) {
                        // The first page has no cookie. Later pages send back the cookie from the
                        // previous response so the server continues where it stopped.
                        Control pagedControl = cookie == null ? new PagedResultsControl(pageSize, true)
                                : new PagedResultsControl(pageSize, cookie, true);
                        dc.setRequestControls(sortControl == null ? new Control[] {pagedControl}
                                : new Control[] {sortControl, pagedControl});
                    }
                } catch (Exception e) {
                    throw new SystemException.JavaRuntimeException("Exception when setting paged result request", e);
                }
                long startTime = 0L;
                startTime = System.currentTimeMillis();
                try {
                    // A system property chooses how the base DN is escaped: as a one-component
                    // CompositeName, or as the quoted string built by escapeDN.
                    if (useJndiEscaper()) {
                        searchResults = dc
                                .search(escapeDN_Jndi(searchContext), searchFilter, searchArgs, searchControl);
                    } else {
                        searchResults = dc.search(escapeDN(searchContext), searchFilter, searchArgs, searchControl);
                    }
                } catch (NamingException e) {
                    throw new SystemException.JavaRuntimeException("Exception occured when querying LDAP, storeId="
                            + info.getStoreId() + ", msg=" + e.getMessage(), e);
                }
                // Counts server round trips for the debug line logged after the loop.
                iterations++;

                if (LdapConnector.log.isTraceEnabled()) {
                    LdapConnector.log
                            .trace("Query elapsed time=" + (System.currentTimeMillis() - startTime) + " ms");
                }
                if (LdapConnector.isBenchmarkActivated) {
                    startTime = System.currentTimeMillis();
                }

                // Results are appended to the same LdapResult, so entries accumulate across pages
                // and the page size above shrinks as they grow.
                result.handle(info, searchResults);
                if (LdapConnector.isBenchmarkActivated && LdapConnector.log.isDebugEnabled()) {
                    LdapConnector.log.debug("Ldap entries elapsed time=" + (System.currentTimeMillis() - startTime)
                            + " ms");
                }

                // Examine the paged results control response
                cookie = getPagedResultsCookie(dc);
            } while (cookie != null && (queryLimit < 0 || result.getEntries().size() < queryLimit)); // if query limit
                                                                                                    // is ignored, we
                                                                                                    // can pull again
                                                                                                    // and again ...

            if (queryLimit >= 0 && result.getEntries().size() > queryLimit) {
                // A page can bring more entries than wanted, so extra ones are removed from the
                // end. For example, with limit 10 and 12 collected, the last two are dropped.
                while (result.getEntries().size() > queryLimit) {
                    result.getEntries().removeLast();
                }
            }
            // The result is cached only after trimming, so the cached list never holds more than
            // its key's limit.
            if (useCache) {
                addToQueryCache(queryCache, entryCache, searchFilter, searchArgs, searchContext, scope, queryLimit,
                        result.getEntries());
            }
            if (LdapConnector.log.isDebugEnabled()) {
                LdapConnector.log.debug("findByFilter: returns " + result.getEntries().size() + " records over "
                        + iterations + " iterations");
            }

            if (LdapConnector.log.isTraceEnabled()) {
                LdapConnector.log.trace("findByFilter: " + result.toString());
            }
            return result;
        } finally {
            // The context is closed on every exit path, including the early return on a query
            // cache hit, where it is still null.
            close(dc);
            if (LdapConnector.isBenchmarkActivated) {
                if (LdapConnector.log.isDebugEnabled()) {
                    LdapConnector.log.debug("findByFilter elapsed time="
                            + (System.currentTimeMillis() - startOuterTime) + " ms");
                }
            }
        }
    }

    /**
     * Get the paged results cookie from the response controls, or null if there is none
     */
    private static byte[] getPagedResultsCookie(LdapContext dc) {
        Control[] resControls;
        try {
            resControls = dc.getResponseControls();
        } catch (NamingException e) {
            throw new SystemException.JavaRuntimeException("Exception occured when getting ldap cookie", e);
        }
        // A null control array or no paged-results response control both mean there are no more
        // pages.
        if (resControls == null) {
            return null;
        }
        for (int i = 0; i < resControls.length; i++) {
            if (resControls[i] instanceof PagedResultsResponseControl) {
                PagedResultsResponseControl prrc = (PagedResultsResponseControl) resControls[i];
                // The first paged-results response control found decides. Its cookie can itself be
                // null or empty depending on the server.
                return prrc.getCookie();
            }
        }

        return null;
    }

    /**
     * Read on every call, so the system property can be switched at runtime, unlike the benchmark
     * flag.
     */
    private static boolean useJndiEscaper() {
        return Boolean.parseBoolean(System.getProperty("am.ldapconnector.use_jndi_escaper",
                Boolean.FALSE.toString()));
    }

    /**
     * Passing the DN as one CompositeName component makes JNDI treat it as a single name rather
     * than splitting it at '/'.
     */
    private static Name escapeDN_Jndi(String dn) throws InvalidNameException {
        return new CompositeName().add(dn);
    }

    /**
     * Escape DN by putting each attribute value in double quotes and escaping '/' characters
     * 
     * @param dn
     * @return
     */
    public static String escapeDN(String dn) {
        // Works as a small state machine. State 0 skips leading spaces, s_name copies an attribute
        // name, and s_value copies a value inside added double quotes. Each '/' in a value gets a
        // backslash, and existing quote characters toggle quoted and are dropped. For example,
        // cn=a/b,ou=x becomes cn="a\/b",ou="x". A comma inside quotes stays part of the value, and
        // after each value state goes to s_name, so a space after a comma is kept.
        StringBuffer s = new StringBuffer();
        short state = 0;
        final short s_name = 1;
        final short s_value = 2;
        boolean quoted = false;
        for (int i = 0; i < dn.length(); i = i + 1) {
            final char ch = dn.charAt(i);
            if (state == s_name) {
                if (ch == '=') {
                    state = s_value;
                    s.append("=\"");
                } else {
                    s.append(ch);
                }
            } else if (state == s_value) {
                if (ch == ',' && !quoted) {
                    s.append('"');
                    state = s_name;
                    s.append(ch);
                } else if (ch == '/') {
                    s.append('\\');
                    s.append(ch);
                } else if (ch == '"') {
                    quoted = !quoted;
                } else {
                    s.append(ch);
                }
            } else {
                if (Character.isSpaceChar(ch)) {
                    state = 0;
                } else {
                    state = s_name;
                    s.append(ch);
                }
            }
        }
        // Closes the quote of the last value, which has no comma after it.
        if (state == s_value) {
            s.append('"');
        }
        return s.toString();
    }

    /**
     * Reads the entry at dn with the given or default attribute list and returns it as a one-entry
     * LdapResult, or an empty one if the server returns no attributes. With caching on, an entry
     * cache hit for the same DN string skips the connection. A fresh read is stored under dn as
     * passed, replacing any cached element.
     */
    public static LdapResult getAttributes(LdapInfo info, String dn, Map<String, String> params) {
        LdapContext dc = null;
        long startOuterTime = 0L;
        try {
            if (LdapConnector.isBenchmarkActivated) {
                if (LdapConnector.log.isDebugEnabled()) {
                    startOuterTime = System.currentTimeMillis();
                }
            }
            // As in findByFilter, an explicit return-attribute list turns caching off, because the
            // entry cache holds entries read with the default list.
            final boolean useCache = MapUtil.getPropertyAsBoolean(params, PARAM_CACHE_USE, true)
                    && TypeUtil.stringEmpty(MapUtil.getProperty(params, PARAM_RETURN_ATTRIBUTES, null), true);
            final Cache entryCache = info.getEntryCache();
            if (useCache) {
                List<LdapEntry> entries = getFromEntryCache(entryCache, dn);
                if (entries != null) {
                    return new LdapResult(entries);
                }
            }
            LdapResult result = new LdapResult();
            try {
                dc = getInitialDirContext(info);
            } catch (NamingException e) {
                throw new SystemException.ConnectionException("Exception occured when initializing LDAP connection, storeId="
                        + info.getStoreId() + ", msg=" + e.getMessage(), e);
            }
            SearchControls searchControl = new SearchControls();
            searchControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
            final String returningAttributesParam = MapUtil.getProperty(params, PARAM_RETURN_ATTRIBUTES, null);
            String[] returningAttributes = TypeUtil.stringEmpty(returningAttributesParam, true) ? new String[0]
                    : returningAttributesParam.split(",");
            if (returningAttributes.length == 0) {
                returningAttributes = info.getReturningLdapAttributes();
            }
            if (null != returningAttributes && returningAttributes.length > 0) {
                searchControl.setReturningAttributes(returningAttributes);
            }

            if (LdapConnector.log.isDebugEnabled()) {
                LdapConnector.log.debug("getAttributes: " + dn);
            }

            long startTime = 0L;
            if (LdapConnector.isBenchmarkActivated) {
                if (LdapConnector.log.isDebugEnabled()) {
                    startTime = System.currentTimeMillis();
                }
            }
            Attributes attributes = null;
            try {
                if (useJndiEscaper()) {
                    Name dn2 = escapeDN_Jndi(dn);
                    if (null != returningAttributes && returningAttributes.length > 0) {
                        attributes = dc.getAttributes(dn2, returningAttributes);
                    } else {
                        attributes = dc.getAttributes(dn2);
                    }
                } else {
                    String dn2 = escapeDN(dn);
                    if (null != returningAttributes && returningAttributes.length > 0) {
                        attributes = dc.getAttributes(dn2, returningAttributes);
                    } else {
                        attributes = dc.getAttributes(dn2);
                    }
                }
            } catch (NamingException e) {
                throw new SystemException.JavaRuntimeException("Exception occured when querying LDAP, storeId="
                        + info.getStoreId() + ", msg=" + e.getMessage(), e);
            }

            if (LdapConnector.isBenchmarkActivated) {
                if (LdapConnector.log.isDebugEnabled()) {
                    LdapConnector.log
                            .debug("GetAttributes elapsed time=" + (System.currentTimeMillis() - startTime) + " ms");
                }
            }

            if (LdapConnector.isBenchmarkActivated) {
                startTime = System.currentTimeMillis();
            }

            // The DN stored in the entry is dn as passed by the caller, not a name returned by the
            // server.
            result.handle(info, dn, attributes);
            if (LdapConnector.isBenchmarkActivated) {
                if (LdapConnector.log.isDebugEnabled()) {
                    LdapConnector.log
                            .debug("Ldap entries elapsed time=" + (System.currentTimeMillis() - startTime) + " ms");
                }
            }

            if (useCache) {
                addToEntryCache(entryCache, dn, result.getEntries());
            }
            if (LdapConnector.log.isDebugEnabled()) {
                LdapConnector.log.debug("getAttributes: returns " + result.getEntries().size() + " records");
            }
            if (LdapConnector.log.isTraceEnabled()) {
                LdapConnector.log.trace("getAttributes: " + result.toString());
            }
            return result;
        } finally {
            close(dc);
            if (LdapConnector.isBenchmarkActivated) {
                if (LdapConnector.log.isDebugEnabled()) {
                    LdapConnector.log.debug("getAttributes elapsed time="
                            + (System.currentTimeMillis() - startOuterTime) + " ms");
                }
            }
        }
    }

    /**
     * Uses only the stored credentials and mechanism and allows pooling when the store enables it.
     */
    public static LdapContext getInitialDirContext(LdapInfo info) throws NamingException {
        return getInitialDirContext(info, null, null, null, false, false);
    }

    /**
     * Passes the caller's credentials and always turns pooling off, so a bind with a user's own
     * credentials gets its own connection.
     */
    public static LdapContext getInitialDirContext(LdapUserStore store, String authMechanism, String loginUser,
            String loginPassword, boolean forceUseLoginParameters) throws NamingException {
        return LdapConnector.getInitialDirContext(store.getLdapInfo(), authMechanism, loginUser, loginPassword,
                forceUseLoginParameters, true);
    }

    /**
     * Get initial LdapContext for LDAP operations
     * 
     * @param info LDAP connection information
     * @param authMechanism authentication mechanism.
     * @param loginUser login user id for LDAP connection, it is usually the DN
     * @param loginPassword login password
     * @param forceUseLoginParameters whether to force using parameters passed-in
     * @param forceNotToUseConnectionPool whether not to use connection pool.
     * @return LDAP context connected to the first reachable LDAP server
     * @throws NamingException
     */
    public static LdapContext getInitialDirContext(LdapInfo info, String authMechanism, String loginUser,
            String loginPassword, boolean forceUseLoginParameters, boolean forceNotToUseConnectionPool)
                    throws NamingException {
        // Builds the JNDI environment from info and the arguments, then tries the URLs in turn
        // starting at the active index. Only CommunicationException moves on to the next URL; any
        // other NamingException reaches the caller. The returned context is owned by the caller,
        // who must close it.
        final Hashtable<String, String> env = new Hashtable<String, String>(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // get url from props
        final String[] urls = info.getLdapUrls();
        if (TypeUtil.arrayAllAreEmpty(urls, true)) {
            throw new SystemException.JavaRuntimeException("Failed to connect to LDAP because URL is not set");
        }
        // With forceUseLoginParameters the arguments are used exactly as given, even null.
        // Otherwise each null argument falls back to the store's value, and the mechanism finally
        // defaults to "simple".
        if (!forceUseLoginParameters) {
            if (loginUser == null) {
                loginUser = info.getLdapUser();
            }
            if (loginPassword == null) {
                loginPassword = info.getLdapPassword();
            }
            if (authMechanism == null) {
                authMechanism = info.getLdapAuthMechanism();
            }
            if (authMechanism == null) {
                authMechanism = AUTH_MECHANISM_SIMPLE;
            }
        }
        // Simple authentication needs both a user and a password that are not blank; other
        // mechanisms pass through without this check.
        if (AUTH_MECHANISM_SIMPLE.equalsIgnoreCase(authMechanism)
                && (loginUser == null || loginUser.trim().length() == 0 || loginPassword == null
                        || loginPassword.trim().length() == 0)) {
            throw new SystemException.JavaRuntimeException("Failed to connect to LDAP because loginId or password is not set");
        }
        env.put(Context.SECURITY_AUTHENTICATION, authMechanism);
        if (loginUser != null) {
            env.put(Context.SECURITY_PRINCIPAL, loginUser);
        }
        if (loginPassword != null) {
            env.put(Context.SECURITY_CREDENTIALS, loginPassword);
        }
        // SSL uses the socket factory class named here in place of the JNDI default.
        if (info.useSSL()) {
            env.put("java.naming.ldap.factory.socket", "com.galtenex.am.util.CustomSSLSocketFactory");
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // JNDI reads this property as a space-separated list of attributes to return as byte
        // arrays, which handleAttributes then hex-encodes.
        env.put("java.naming.ldap.attributes.binary", info.getJoinedLdapBinaryAttributes());

        if (log.isTraceEnabled()) {
            log.trace("LDAP dirContext, urls=" + Arrays.toString(urls) //
                    + ", loginId=" + loginUser //
                    + ", password=" + (loginPassword != null ? "****" : null) //
                    + ", ssl=" + info.useSSL() //
            );
        }
        Control[] connCtls = null;
        if (info.isFastBindingSupported()) {
            if (LdapConnector.log.isTraceEnabled()) {
                LdapConnector.log.trace("AD Fast binding enabled ...");
            }
            // The same control array is sent with every connection attempt below.
            connCtls = new Control[] {new FastBindConnectionControl()};
        }
        final String referral = info.getReferral();
        if (!TypeUtil.stringEmpty(referral, true)) {
            env.put(Context.REFERRAL, referral);
        }
        // Timeout in millis
        if (info.getConnectionTimeoutInSecs() > 0) {
            // Configured in seconds but JNDI expects milliseconds; for example, 30 becomes
            // "30000". Zero or negative leaves the property unset.
            env.put("com.sun.jndi.ldap.connect.timeout",
                    String.valueOf(info.getConnectionTimeoutInSecs() * 1000));
        }
        if (info.getReadTimeoutInSecs() > 0) {
            env.put("com.sun.jndi.ldap.read.timeout",
                    String.valueOf(info.getReadTimeoutInSecs() * 1000));
        }

        // forceNotToUseConnectionPool overrides the store setting; without it, pooling is on only
        // if the store enables it.
        if (!forceNotToUseConnectionPool) {
            if (info.useConnectionPool()) {
                env.put("com.sun.jndi.ldap.connect.pool", "true");
            }
        }

        LdapContext context = null;
        // Try the servers in turn, starting from the active one
        SequenceUtil.IntegerSequence urlIndex = new SequenceUtil.IntegerSequence(info.getActiveLdapUrlIndex(), 0,
                urls.length - 1);
        // i holds the URL index being tried and is updated from urlIndex after each communication
        // failure.
        int i = urlIndex.get();
        while (!urlIndex.hasRecurred()) {
            env.put(Context.PROVIDER_URL, urls[i]);
            try {
                if (log.isDebugEnabled() && i != urlIndex.getInitialValue()) {
                    log.debug("Trying to connect to LDAP server #" + i + ": " + urls[i]);
                }
                // The break leaves the loop on the first server that accepts the connection.
                context = new InitialLdapContext(env, connCtls);
                break;
            } catch (CommunicationException ex) {
                log.info("Failed to connect to LDAP server " + urls[i], ex);
                i = urlIndex.incrementAndGet();
            }
        }
        // Reached when every URL failed with a communication error.
        if (context == null) {
            throw new SystemException.ConnectionException("Failed to connect to LDAP servers. Please check server log");
        }
        // Setting new active server
        if (urlIndex.getInitialValue() != urlIndex.get()) {
            // The store decides the new active index from the old and the working one. The log
            // line below appears only when it adopted the index that just worked.
            log.info("Failover from LDAP server #" + urlIndex.getInitialValue() + " ("
                    + urls[urlIndex.getInitialValue()] + ") to #" + urlIndex.get() + " (" + urls[urlIndex.get()] + ")");
            final int newActive = info.setActiveLdapUrlIndex(urlIndex.getInitialValue(), urlIndex.get());
            if (urlIndex.get() == newActive) {
                log.info("Setting new active LDAP server to #" + newActive + " (" + urls[newActive] + ")");
            }
        }

        return context;
    }

    /**
     * Only for stores whose handler class is "ADLdapUserStore"; any other store gets
     * AuthenticationException.NotImplemented. The caller supplies and closes dc.
     */
    public static void resetPassword(DirContext dc, IUserStore userStore, IUser user, Password newPassword)
            throws NamingException, AuthenticationException {
        Preconditions.ensureParametersNotNull(dc, userStore, user, newPassword);
        if (userStore.getHandlerClass().equals("ADLdapUserStore")) {
            Attributes attrs = new BasicAttributes(true);
            // Active Directory's unicodePwd attribute takes the new password enclosed in double
            // quotes and encoded as UTF-16LE bytes.
            String password = "\"" + newPassword.getClearValue() + "\"";
            try {
                byte[] bytes = password.getBytes("UTF-16LE");
                BasicAttribute attribute = new BasicAttribute("UnicodePwd");
                attribute.add(bytes);
                attrs.put(attribute);
                // modify attributes
                ModificationItem[] mods = new ModificationItem[1];
                // The write itself goes through modifyAttributes with REPLACE_ATTRIBUTE and the
                // attrs set, on the DN from the user object.
                mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute);
                // change the self_password
                dc.modifyAttributes(user.getDN(), DirContext.REPLACE_ATTRIBUTE, attrs);
            } catch (UnsupportedEncodingException e) {
                throw new NamingException(e.getClass() + ": " + e.getMessage());
            }
        } else {
            throw new AuthenticationException.NotImplemented(
                    "Active Directory does not support reset password");
        }

    }

    /**
     * Turns an order-by string into an LDAP sort request. Items are separated by commas, and each
     * item is split on spaces. For example, "given_name, family_name DESC" gives given_name
     * ascending and family_name descending. A blank string or no usable item gives null, meaning
     * no sort.
     */
    private static SortControl prepareSortControl(String sortString) {
        if (TypeUtil.stringEmpty(sortString, true)) {
            return null;
        }
        final List<SortKey> keys = new ArrayList<SortKey>();
        for (String i : TypeUtil.stringSplit(sortString, ",")) {
            // given_name, family_name DESC
            List<String> pair = TypeUtil.stringSplit(i, ' ', '\'', true);
            // A second token equal to DESC in any case means descending; any other second token
            // means ascending, and tokens after the second are ignored.
            if (pair.size() >= 2) {
                boolean isDescending = "DESC".equalsIgnoreCase(pair.get(1).trim());
                keys.add(new SortKey(pair.get(0), !isDescending, null));
            } else if (pair.size() == 1) {
                keys.add(new SortKey(pair.get(0)));
            }
        }
        try {
            if (keys.size() <= 0) {
                return null;
            }
            // Non-critical, so a server that cannot sort may return the results unsorted instead
            // of failing the search. An encoding failure is logged and also gives null.
            return new SortControl(keys.toArray(new SortKey[keys.size()]), Control.NONCRITICAL);
        } catch (IOException e) {
            log.error("Failed to build sort control; continue without sorting, msg=" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * One directory entry. Attribute names match case-insensitively, and each value is either a
     * single object or a String array when the attribute had several values.
     */
    public static class LdapEntry {
        /**
         * Keys are the attribute IDs as returned by the server.
         */
        private CaseInsensitiveHashMap<Object> attributes = new CaseInsensitiveHashMap<Object>();
        /**
         * UUID attribute value, as it will be needed often. Note that it is in hexadecimal string
         */
        private String uuid;
        /**
         * DN of entry, as returned by the LDAP server
         */
        private String dn;

        public LdapEntry(String dn) {
            this.dn = dn;
        }

        public String getUUID() {
            return uuid;
        }

        public void setUUID(String uuid) {
            this.uuid = uuid;
        }

        public String getDN() {
            return dn;
        }

        public void setDN(String dn) {
            this.dn = dn;
        }

        /**
         * Package-private, so only result handling in this file fills the attributes.
         */
        void addAttribute(String key, Object value) {
            attributes.put(key, value);
        }

        /**
         * Retrieve attribute value as a single string. Note that if there are multiple values of
         * same type, only the first element is returned.
         * 
         * @param key attribute key
         * @return attribute value as a string
         */
        public String getAttributeStringValue(String key) {
            // Returns the first value for a multi-valued attribute and null when the key is
            // absent. A value stored as null gives a one-element array holding null, which makes
            // toString throw.
            Object[] value = this.getAttributeValueAsArray(key);
            if (value != null && value.length > 0) {
                return value[0].toString();
            } else {
                return null;
            }
        }

        /**
         * Retrieve attribute values as an array of strings. Note that it converts Objects in LDAP attribute using
         * toString().<br>
         * Binary values are already converted to hex strings when the search results are handled
         */
        public String[] getAttributeMultiStringValues(String key) {
            // Returns null when the key is absent; a single value becomes a one-element array.
            Object[] array = this.getAttributeValueAsArray(key);
            if (array == null) {
                return null;
            }

            String[] result = new String[array.length];
            for (int i = 0; i < array.length; i++) {
                result[i] = array[i].toString();
            }

            return result;
        }

        /**
         * Get attribute value. Note that if multivalued, the whole array of values is returned
         * 
         * @param key attribute key
         * @return attribute value
         */
        public Object getAttributeValue(String key) {
            return internalGetAttributeValue(key);
        }

        /**
         * Retrieve attribute as an array of objects. If the value is an array, then simply cast to Object[], otherwise,
         * single value array is returned
         * 
         * @param key
         * @return
         */
        public Object[] getAttributeValueAsArray(String key) {
            Object object = this.internalGetAttributeValue(key);
            if (object == null) {
                return null;
            }

            // Multi-valued attributes are stored as String[], which this test matches.
            if (object instanceof Object[]) {
                return (Object[]) object;
            } else {
                return new Object[] {object};
            }

        }

        /**
         * The key must be present and idx in range; a single value counts as index 0.
         */
        public Object getAttributeValue(int idx, String key) {
            Object[] array = this.getAttributeValueAsArray(key);
            return array[idx];
        }

        private Object internalGetAttributeValue(String key) {
            return attributes.get(key);
        }

        @Override
        public String toString() {
            // Values that are arrays are printed in braces, each value quoted, so multi-valued
            // attributes are easy to read in trace logs.
            StringBuffer sb = new StringBuffer(super.toString() + ": ");
            sb.append(this.uuid);
            sb.append("(" + dn + ")");
            sb.append(" has " + attributes.size() + " attributes");
            for (String key : attributes.keySet()) {
                Object object = attributes.get(key);
                String value = String.valueOf(object);
                if (object instanceof Object[]) {
                    value = "{" + TypeUtil.stringJoin((Object[]) object, ',', '\'') + "}";
                }
                sb.append("\n" + key + "=" + value);
            }
            return sb.toString();
        }
    }

    /**
     * Collects LdapEntry objects from search or read results; findByFilter and getAttributes
     * return it and the caches store its entry lists.
     */
    public static class LdapResult {
        /**
         * Entries. It uses java.util.LinkedList to make it easy to follow up query limit
         */
        private final LinkedList<LdapEntry> entries = new LinkedList<LdapEntry>();

        public LdapResult() {
        }

        /**
         * Used on an entry cache hit; the cached list is copied, so the result can be changed
         * without touching the cache.
         */
        private LdapResult(List<LdapEntry> entries) {
            this.entries.addAll(entries);
        }

        /**
         * Use LinkedList internally, but constructor takes in another type trying to put up with effect of immutability
         * of containers in Ehcache, although we cannot avoid that in other methods
         * 
         * @param entries
         */
        private LdapResult(List<LdapEntry> entries, long queryLimit) {
            // For example, a cached list of 100 entries read with queryLimit 20 yields the first
            // 20; a negative limit copies all of them.
            for (LdapEntry i : entries) {
                if (queryLimit >= 0 && this.entries.size() >= queryLimit) {
                    break;
                }
                this.entries.add(i);
            }
        }

        public LinkedList<LdapEntry> getEntries() {
            return entries;
        }

        /**
         * Turns each search result into an entry using the full name in the directory namespace as
         * the DN, and appends it to entries.
         */
        public void handle(LdapInfo info, NamingEnumeration<SearchResult> results) {
            if (results == null) {
                return;
            }
            while (results.hasMoreElements()) {
                SearchResult result = results.nextElement();
                LdapEntry entry = handleAttributes(info, result.getNameInNamespace(), result.getAttributes());
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }

        public void handle(LdapInfo info, String name, Attributes results) {
            if (results == null) {
                return;
            }
            LdapEntry entry = handleAttributes(info, name, results);
            if (entry != null) {
                entries.add(entry);
            }
        }

        /**
         * Returns null only for null attributes; a NamingException while reading values becomes
         * JavaRuntimeException naming the DN.
         */
        private LdapEntry handleAttributes(LdapInfo info, String name, Attributes results) {
            if (results == null) {
                return null;
            }
            String dn = name;
            try {
                LdapEntry entry = new LdapEntry(dn);
                NamingEnumeration<? extends javax.naming.directory.Attribute> i = results.getAll();
                while (i.hasMoreElements()) {
                    javax.naming.directory.Attribute attr = i.nextElement();
                    String key = attr.getID();
                    final boolean isBinary = info.isBinaryLdapAttribute(key);
                    Object value = null;
                    // Attributes with no values are left out, so a lookup for them returns null as
                    // if absent.
                    if (attr.size() == 0) {
                        // skip attributes without values
                        continue;
                    } else if (attr.size() > 1) {
                        // Several values are stored as a String array. Binary values are
                        // hex-encoded, and other values use toString, with null kept as null.
                        String[] values = new String[attr.size()];
                        for (int k = 0; k < attr.size(); k++) {
                            Object o = attr.get(k);
                            if (isBinary) {
                                byte[] bv = (byte[]) o;
                                values[k] = EncodingUtil.hexBinEncodeAsString(bv);
                            } else {
                                values[k] = (o != null ? o.toString() : null);
                            }
                        }
                        value = values;
                    } else {
                        // A single value keeps its JNDI type unless the attribute is binary, in
                        // which case it becomes a hex string.
                        try {
                            if (isBinary) {
                                byte[] bv = (byte[]) attr.get();
                                value = EncodingUtil.hexBinEncodeAsString(bv);
                            } else {
                                value = attr.get();
                            }
                        } catch (NoSuchElementException e) {
                            LdapConnector.log.info(
                                    "NoSuchElementException occured. This should not happen, but it is not critical, skip this attribute, msg="
                                            + e.getMessage());
                            continue;
                        }
                    }
                    entry.addAttribute(key, value);
                }
                // The UUID is the first value of the store's UUID attribute, as a hex string when
                // that attribute is binary, or null if the entry lacks it.
                String uuid = entry.getAttributeStringValue(info.getAttributeForUUID());
                entry.setUUID(uuid);
                return entry;
            } catch (NamingException e) {
                throw new SystemException.JavaRuntimeException(
                        "Exception occured when getting LDAP attribute, dn=" + dn + ", msg=" + e.getMessage(), e);
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer("Got " + entries.size() + " entries");
            for (LdapEntry entry : entries) {
                sb.append("\n=== entry - " + entry);
            }
            return sb.toString();
        }
    }

    /**
     * LDAP information to be used to make LDAP operations. Implementing classes MUST be thread safe.
     */
    public static abstract class LdapInfo {

        /**
         * Used in error messages to name the store that failed.
         */
        public abstract String getStoreId();

        /**
         * AD = objectGUID eDirectory = guid
         */
        public abstract String getAttributeForUUID();

        public abstract String getLdapSearchContext();

        /**
         * The search context is in LdapDN format, as used by Apache LDAP SDK
         */
        public abstract LdapDN getLdapSearchContextDN();

        public abstract String[] getLdapUrls();

        /**
         * Joins the URLs with a space between them.
         */
        public String getJoinedLdapUrls() {
            return TypeUtil.stringJoin(this.getLdapUrls(), ' ', (char) 0);
        }

        public boolean isFastBindingSupported() {
            return false;
        }

        public abstract boolean useConnectionPool();

        public abstract boolean useSSL();

        public abstract boolean useLdapPaging();

        public abstract String getLdapUser();

        public abstract String getLdapPassword();

        public abstract String getLdapAuthMechanism();

        /**
         * Ldap attributes that are assumed binary, and should be interpreted so when receiving query results
         */
        public abstract Set<String> getLdapBinaryAttributes();

        /**
         * Supplies the space-separated value for the JNDI binary-attribute property set in
         * getInitialDirContext.
         */
        public String getJoinedLdapBinaryAttributes() {
            return TypeUtil.stringJoin(this.getLdapBinaryAttributes(), ' ', (char) 0);
        }

        /**
         * Ldap attibutes that will be returned. An implementation can return an empty list to have all
         * LDAP attributes returned (which has impact on query performance)
         */
        public abstract String[] getReturningLdapAttributes();

        /**
         * A null set means no attribute is treated as binary; the match uses the set's own
         * contains.
         */
        public boolean isBinaryLdapAttribute(String attributeName) {
            Set<String> binaryAttrs = this.getLdapBinaryAttributes();
            if (binaryAttrs != null) {
                return binaryAttrs.contains(attributeName);
            }
            return false;
        }

        /**
         * Referral policy. Sometimes use 'ignore'
         */
        public abstract String getReferral();

        /**
         * Either cache may be null, which turns that cache off; every cache helper checks for null
         * first.
         */
        public abstract Cache getQueryCache();

        public abstract Cache getEntryCache();

        /**
         * getInitialDirContext starts its URL loop at this index.
         */
        public abstract int getActiveLdapUrlIndex();

        /**
         * Receives the index failover started from and the one that worked; the returned index is
         * the one the store now holds as active.
         */
        public abstract int setActiveLdapUrlIndex(int initialIndex, int currentIndex);

        /**
         * Connection timeout in seconds. 0 or negative values means no connection timeout
         */
        public abstract int getConnectionTimeoutInSecs();

        /**
         * Read timeout in seconds. 0 or negative values means no read timeout
         */
        public abstract int getReadTimeoutInSecs();
    }

    /**
     * Cache key for findByFilter. equals and hashCode cover the filter, arguments, base and scope
     * but not queryLimit, so results of one query with different limits share a key. queryLimit is
     * kept for hasGreaterOrEqualLimitThan.
     */
    private static class QueryKey implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String searchFilter;
        private final String searchContext;
        private final int searchScope;
        /**
         * A copy of the caller's array, so changes to the caller's array after the call do not
         * alter the key.
         */
        private final Object[] queryParams;
        private final long queryLimit;

        /**
         * Builds a key with no limit (-1).
         */
        private QueryKey(String searchFilter, Object[] queryParams, String searchContext, int searchScope) {
            this(searchFilter, queryParams, searchContext, searchScope, -1);
        }

        private QueryKey(String searchFilter, Object[] queryParams, String searchContext, int searchScope,
                long queryLimit) {
            this.searchFilter = searchFilter;
            this.searchContext = searchContext;
            this.searchScope = searchScope;
            if (queryParams == null) {
                this.queryParams = null;
            } else {
                this.queryParams = new Object[queryParams.length];
                if (queryParams.length > 0) {
                    System.arraycopy(queryParams, 0, this.queryParams, 0, queryParams.length);
                }
            }
            this.queryLimit = queryLimit;
        }

        /*
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (!(obj instanceof QueryKey)) {
                return false;
            }

            // Comparing hash codes first rejects most unequal keys before the field checks.
            if (this.hashCode() != obj.hashCode()) {
                return false;
            }

            QueryKey o = (QueryKey) obj;
            if (searchFilter == null) {
                if (o.searchFilter != null) {
                    return false;
                }
            } else if (!searchFilter.equals(o.searchFilter)) {
                return false;
            }
            if (queryParams == null) {
                if (o.queryParams != null) {
                    return false;
                }
            } else if (!Arrays.equals(queryParams, o.queryParams)) {
                return false;
            }

            if (searchContext == null) {
                if (o.searchContext != null) {
                    return false;
                }
            } else if (!searchContext.equals(o.searchContext)) {
                return false;
            }

            // --scope
            if (searchScope != o.searchScope) {
                return false;
            }

            return true;
        }

        /*
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int PRIME = 31;
            int result = 1;
            result = PRIME * result + (searchFilter == null ? 0 : searchFilter.hashCode());
            result = PRIME * result + (queryParams == null ? 0 : Arrays.hashCode(queryParams));
            result = PRIME * result + (searchContext == null ? 0 : searchContext.hashCode());
            // The scope is the last term of the hash, after filter, arguments and base.
            result = PRIME * result + Integer.valueOf(searchScope).hashCode();
            return result;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer().append(searchFilter);
            if (queryParams != null) {
                sb.append(" args=").append(Arrays.asList(queryParams));
            }
            sb.append(" searchContext=" + searchContext).append(" searchScope=" + searchScope);
            return sb.toString();
        }

        /**
         * Returns true when results stored under this key are enough for key2. -1 counts as
         * infinite. For example, stored 50 versus wanted 30 is true, stored 30 versus wanted 50 is
         * false, and stored 30 versus wanted -1 is false.
         */
        public boolean hasGreaterOrEqualLimitThan(QueryKey key2) {
            if (queryLimit < 0) { // -1 means infinite
                return true;
            } else if (key2.queryLimit < 0) {
                return false;
            } else {
                return queryLimit >= key2.queryLimit;
            }
        }
    }

    /**
     * Quick LDAP BindControl implementation
     */
    static class FastBindConnectionControl implements Control {
        /**
         * Added to connection requests by getInitialDirContext when the store reports fast binding
         * is supported.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public byte[] getEncodedValue() {
            // The control carries no value, only its identifier.
            return null;
        }

        @Override
        public String getID() {
            return "1.2.840.113556.1.4.1781";
        }

        /**
         * Critical, so a server that does not recognise the control must reject the request rather
         * than ignore it.
         */
        @Override
        public boolean isCritical() {
            return true;
        }
    }
}
