/*
 * Resolves the user behind a client X509 certificate into that user's UUID, as a lookup handler
 * configured by a single "certificateFilter" attribute of the form
 * "storeAttribute=certificateAttribute". initialize must run first, since it stores the server
 * context, the owning lookup module and that module's user store id. lookup takes the certificate
 * from the credential and reads the value named on the right of the filter, by reflection on a
 * Certificate wrapper or from its subject or issuer DN components. With the default filter
 * "DN=Subject" the value is looked up as a directory DN; any other filter becomes an equality
 * criterion on the store attribute named on the left, which must match exactly one user. The
 * static attribute definitions describe that one setting to the module framework.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CertificateDNLookup implements ILookupHandler,IModuleFeature.IHasAttributeDefinitions {

    /**
     * These three fields are set by initialize and read by lookup; they stay null until initialize
     * has run.
     */
    IServerContext cx;
    ILookupModule module;
    String userStoreId;

    static Logger logger = Logger.getLogger(CertificateDNLookup.class);


    public static String ATTR_certificateFilter = "certificateFilter";
    public static String ATTR_certificateFilter_DefaultValue = "DN=Subject";
    /**
     * Declares certificateFilter as an unencrypted string defaulting to "DN=Subject", which
     * getCertificateFilter falls back to when the module has no value.
     */
    public static AttributeDefinition DEF_certificateFilter = new AttributeDefinition(ATTR_certificateFilter, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(ATTR_certificateFilter_DefaultValue);

    /**
     * The module must be an ILookupModule with a user store, or the cast and
     * getUserStore().getId() fail here.
     */
    public void initialize( IServerContext serverContext, IBaseObject module )
    {
        this.cx = serverContext;
        this.module = (ILookupModule) module;
        this.userStoreId = this.module.getUserStore().getId();
    }

    /**
     * Lookup a User in cetificate DN
     */
    public String lookup( String userId, ICredential cred, Map<String, String> params ) throws AuthenticationException
    {

        // The params argument is replaced with a fresh map, so any caller entries are dropped; the
        // only entry is the module's user store id under "persistence.store.id", passed to the
        // query service.
        params = new HashMap<String, String>();

        params.put("persistence.store.id", userStoreId);

        X509Certificate cert = null;
        try
        {
            // A missing certificate and a credential-side AuthenticationException both end up
            // logged below and rethrown to the caller.
            cert = cred.getX509Certificate();
            if ( cert == null)
            {
                throw new AuthenticationException.CertificateNotFound();
            }
        } catch ( AuthenticationException e )
        {
            logger.error( "Failed to get certificate for user ["+userId+"] ", e);
            throw e;
        }

        String certificateValue = null;
        String certificateFilter = null;
        IUser user = null;
        IUser[] users = null;

        // The attribute value is read twice from the certificate when it is non-null; any failure
        // inside becomes CertificateValueNotFound.
        certificateValue = getCertificateAttributeValue(cert,userId)!=null ? (String) getCertificateAttributeValue(cert,userId) : null;

        certificateFilter = this.getCertificateFilter();
        logger.info("user="+userId+", certificate filter="+certificateFilter+", certificate value ="+certificateValue+", user store id="+userStoreId);

        // Only the exact default string "DN=Subject" takes the DN path; any other spelling, even
        // with added spaces, goes through the criterion search.
        if(certificateFilter!=null && certificateFilter.equals(ATTR_certificateFilter_DefaultValue))
        {
            if(certificateValue==null)
            {
                logger.warn("certificate value of User ["+userId+"] with filter [ "+certificateFilter+"] not found!");
                throw new AuthenticationException.CertificateValueNotFound();
            }
            // The certificate value itself is used as the DN, and findObjectByDN's result is cast
            // to IUser; a null result is handled by the check below.
            user = ( IUser ) cx.getQueryService().findObjectByDN(cx.getServerSession(), certificateValue, params);

        }else
        {
            Criterion criteria = new Criterion();

            if(certificateValue==null)
            {
                logger.warn("certificate value of User ["+userId+"] with filter [ "+certificateFilter+"] not found!");
                throw new AuthenticationException.CertificateValueNotFound();
            }
            // Returns null when the left side of the filter is empty, which leads to the warning
            // below and then UserNotFound.
            criteria = getFilterCriterion(certificateValue);

            if ( criteria != null )
            {
                users = cx.getQueryService().listUsers(cx.getServerSession(), criteria, params );
                // Exactly one match is required: none gives UserNotFound and two or more give
                // TooManyUsersFound.
                if ( users == null || users.length <= 0 )
                {
                     logger.warn( "User [" + userId + "]  with Certificate value of filter [ " + certificateFilter + "] not found!" );
                    throw new AuthenticationException.UserNotFound();
                }
                if ( users.length != 1 )
                {
                    logger.warn( "Multiple users with Certificate value of filter [ " + certificateFilter + "] found!" );
                    throw new AuthenticationException.TooManyUsersFound();
                }
                user = users[0];
            }
            else
                logger.warn( "Invalid Userstore attribute [" + getUserStoreAttribute() + "] for User [" + userId + "]!" );

        }

        if ( user == null)
        {
            logger.warn( "User [" + userId + "] with user store attribute |" + getUserStoreAttribute()+ "| not found!" );
            throw new AuthenticationException.UserNotFound();
        }
        return user.getUUID();

    }
/**
     * Return the certificateFilter attribute of the lookup module,
     * e.g. DN=Subject.
     *
     * @return certificateFilter
     */
    public String getCertificateFilter() {
        // Falls back to the default declared in DEF_certificateFilter when the module has no
        // value.
        return module.getAttributeStringValueWithDefault(ATTR_certificateFilter);
    }


    /**
     * Builds a one-term conjunction equating the store attribute with the certificate value, or
     * returns null if either is empty. A predefined search field or a name containing "attrraw_"
     * is used as written; any other name gets an "attr_" prefix, so a left side of "mail" that is
     * not predefined becomes "attr_mail".
     */
    private Criterion getFilterCriterion( String certificateAttributeValue )
    {
        Criterion criteria = null;
        Conjunction junction = null;
        String userStoreAttr = getUserStoreAttribute();

        if(userStoreAttr!=null && userStoreAttr.length()>0 && certificateAttributeValue!=null && certificateAttributeValue.length()>0)
        {
            junction = Restrictions.conjunction();
            if(Criterion.Predefined_Search_Fields.contains(userStoreAttr))
                junction.add(Restrictions.eq(userStoreAttr,certificateAttributeValue));
            else
                if (userStoreAttr.indexOf("attrraw_") != -1)
                    junction.add(Restrictions.eq(userStoreAttr, certificateAttributeValue));
                 else
                    junction.add(Restrictions.eq("attr_"+userStoreAttr, certificateAttributeValue));
            criteria = junction;
        }

        return criteria;

    }


    /**
     * Takes the trimmed text before the first "="; the filter is expected to contain "=", and for
     * "DN=Subject" the index is 2 and the result is "DN".
     */
    private String getUserStoreAttribute()
    {
        int index = this.getCertificateFilter().indexOf("=");
        String userStoreAttr = this.getCertificateFilter().substring(0,index);

        return userStoreAttr.trim();

    }

    /**
     * Takes the trimmed text after the first "="; for "DN=Subject" this is "Subject".
     */
    private String getCertificateAttribute()
    {
        int index = this.getCertificateFilter().indexOf("=");
        String certAttr = this.getCertificateFilter().substring(index+1,this.getCertificateFilter().length());

        return certAttr.trim();

    }

    /**
     * Returns null without a certificate; otherwise wraps it in Certificate, built via the class's
     * first public constructor with the certificate as argument, and reads the configured
     * attribute.
     */
    @SuppressWarnings("unchecked")
    private Object getCertificateAttributeValue(X509Certificate cert,String userId) throws AuthenticationException
    {
        Object retobj = null;
        if(cert != null)
        {
            try{


                Class cls =Class.forName("com.galtenex.am.core.auth.Certificate");
                Constructor[] constructors = cls.getConstructors();
                Object obj = constructors[0].newInstance(cert);
                String certAttr = this.getCertificateAttribute();

                // indexOf finds a DN component marker anywhere in the attribute; the subject
                // marker wins when both occur.
                int subjectDNComponent = certAttr.indexOf(Certificate.COMPONENT_OF_SUBJECT_DN);
                int issuerDNComponent = certAttr.indexOf(Certificate.COMPONENT_OF_ISSUER_DN);


                //If there is neither a subject DN nor an issuer DN component,
                // the value is read through the matching getter of the Certificate class
                if(subjectDNComponent == -1 && issuerDNComponent == -1)
                {
                    // With no DN marker, the value comes from a no-argument getter named "get"
                    // plus the attribute, so "Subject" calls getSubject; a missing getter throws
                    // and ends in the catch below.
                    Method meth = cls.getMethod("get"+certAttr,null);
                    retobj = meth.invoke(obj, null);
                }
                else{
                    String dnType = "";
                    if(subjectDNComponent != -1)
                    {
                        dnType = Certificate.COMPONENT_OF_SUBJECT_DN;
                    }else{
                        dnType= Certificate.COMPONENT_OF_ISSUER_DN;
                    }
                    Certificate c = (Certificate) obj;
                    // The text after the marker, trimmed and lower-cased, is the component key
                    // looked up in the map for that DN type.
                    String component = certAttr.substring(dnType.length(), certAttr.length()).trim().toLowerCase();
                    if(component != null)
                    {
                        if(c.getDNKeyPairMap()!=null)
                        {
                            // getDNKeyPairMap maps each DN type to its component-to-value map, and
                            // the value for the component becomes the result, which is null if the
                            // component is absent.
                            Map<String, String> map = c.getDNKeyPairMap().get(dnType);
                            retobj = map.get(component);
                        }else
                        {
                            logger.warn("certificate.DNKeyPairMap is null for userId="+userId);
                        }
                    }else
                    {
                      logger.warn("component of DN ["+component+"] not found!");
                      return null;

                    }
                }
            }catch(Throwable e)
            {
                // Every failure, including reflection errors, becomes CertificateValueNotFound
                // carrying the cause's message.
                logger.debug("getCertificateAttributeValue="+e.getMessage());
                throw new AuthenticationException.CertificateValueNotFound(e.getMessage());
            }


        }
        return retobj;

    }
/**
 * DEF_certificateFilter is declared earlier in the file, so static initialization sets it before
 * this array is built.
 */
public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]
    {
        DEF_certificateFilter
    };

    /**
     * Built from the array above, so it must stay declared after it.
     */
    public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);


    /* (non-Javadoc)
     * @see com.galtenex.am.core.IModuleFeature.IHasAttributeDefinitions#getAttributeDefinitionMap()
     */
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;

    }

    /* (non-Javadoc)
     * @see com.galtenex.am.core.IModuleFeature.IHasAttributeDefinitions#getAttributeDefinitions()
     */
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
}
