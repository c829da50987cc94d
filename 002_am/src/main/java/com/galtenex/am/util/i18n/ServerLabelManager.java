package com.galtenex.am.util.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ServerLabelManager
{
  // Get a static logger for this class.
  private final static Logger log = LogManager.getLogger(ServerLabelManager.class);

  // The base name of the set of files that contains the resources.
  public static String PROPERTIES_FILENAME = "wpe";
  public static String PROPERTIES_FILENAME_CUSTOM = "wpecustom";
  public static String PROPERTIES_FILENAME_UIM = "wpeuim";
  public static String PROPERTIES_FILENAME_AAAS = "wpeaaas"; 

  // Size of the cache for the string values of the admin console resources. This is the percentage
  // of strings that will be stored in the cache. 
  private static final float PERCENTAGE = 0.50f;
  
  // given a locale will return the corresponding map that stores the labels for that locale
  private static Map<String,Map<String, String>> resource_bundles_map = new HashMap<String, Map<String, String>>();
  
  // keys with their usage frequencies
  private static List<DictionaryEntry> key_frequency_list = new ArrayList<DictionaryEntry>();
  /**
   * Loading the default bundle at class load also fills key_frequency_list, which every later
   * getProperty lookup relies on.
   */
  static
  {
    Map<String, String> resource_bundle = populateResourceBundle(null);
    
    resource_bundles_map.put("default", resource_bundle);
  }


  // Private constructor to prevent instantiation.
  private ServerLabelManager()
  {
    super();
  }
  
  
  /**
   * Changing the base name drops every cached locale map, then rebuilds only the default one;
   * other locales are rebuilt on their next request.
   */
  public static void setPropertiesFilename(String properties_name)
  {
    PROPERTIES_FILENAME = properties_name;
    
    clearAllResourceBundles();
    
    Map<String,String> resource_bundle = populateResourceBundle(null);
    
    resource_bundles_map.put("default", resource_bundle);
  }

  
  public static void clearAllResourceBundles()
  {
    resource_bundles_map.clear();
  }


  /**
   * Empties the cached map but leaves it in the cache, so later lookups for this locale return
   * null labels rather than reloading.
   */
  public static void clearResourceBundle(String locale)
  {    
    Map<String,String> resource_bundle = resource_bundles_map.get(locale);
    
    if (resource_bundle != null)
    {
      resource_bundle.clear();
    }
  }


  private static boolean isDefaultLocale(String locale)
  {
    return (locale == null || locale.trim().length() == 0 ||locale.trim().equalsIgnoreCase("default"));
  }


  /**
   * Returned the DictionaryEntry object that contains the label for the given key
   * 
   * @param key
   * @return DictionaryEntry
   * @throws ArrayIndexOutOfBoundsException
   */
  private static DictionaryEntry getEntry(String key) throws ArrayIndexOutOfBoundsException
  {
    // Lookup relies on DictionaryEntry.equals comparing keys only; the frequency passed here is
    // irrelevant.
    int index = key_frequency_list.indexOf(new DictionaryEntry(0, key));
    
    if (index == -1)
    {
      // Used as a "key not found" signal that getProperty catches to fall back to returning the
      // key.
      throw new ArrayIndexOutOfBoundsException("Error when trying to retrieve " + key);
    }
    
    return key_frequency_list.get(index);
  }


  /**
   * Populates the map for the given locale with all labels that reside in all property files
   * 
   * @param locale
   * @return Map<String, String>
   */
  private static Map<String, String> populateResourceBundle(String locale)
  {
    Map<String, String> resource_bundle = new HashMap<String, String>();
    boolean default_locale = isDefaultLocale(locale);
    ResourceBundle bundle_custom = null;
    ResourceBundle bundle_uim = null;
    ResourceBundle bundle_aaas = null;
    ResourceBundle bundle;
    
    // A non-default locale string is split into language, country and variant, for example "en_US"
    // gives "en", "US", "".
    if (!default_locale)
    {
      LocaleEvaluator evaluator = new LocaleEvaluator(locale);
      
      if (log.isDebugEnabled())
      {
        log.debug("Getting resource bundle for locale=" + locale + ", language=" 
                  + evaluator.getLanguage() + ", country=" + evaluator.getCountry() + ", variant=" 
                  + evaluator.getVariant());
      }
      
      // The main bundle must exist; a MissingResourceException here propagates to the caller,
      // unlike the three optional bundles below.
      bundle = ResourceBundle.getBundle(PROPERTIES_FILENAME, new Locale(evaluator.getLanguage(),
                                                                        evaluator.getCountry(),
                                                                        evaluator.getVariant()));
      try
      {
        bundle_custom = ResourceBundle.getBundle(PROPERTIES_FILENAME_CUSTOM, new Locale(evaluator.getLanguage(),
                                                                          evaluator.getCountry(),
                                                                          evaluator.getVariant()));
      }
      catch (MissingResourceException ex)
      {
        ;//This file is not supposed to be present always.
      }
      try
      {
        bundle_uim = ResourceBundle.getBundle(PROPERTIES_FILENAME_UIM, new Locale(evaluator.getLanguage(),
                                                                          evaluator.getCountry(),
                                                                          evaluator.getVariant()));
      }
      catch (MissingResourceException ex)
      {
        ;//This file is not supposed to be present always.
      }
      
      try
      {
        bundle_aaas = ResourceBundle.getBundle(PROPERTIES_FILENAME_AAAS, new Locale(evaluator.getLanguage(),
                                                                          evaluator.getCountry(),
                                                                          evaluator.getVariant()));
      }
      catch (MissingResourceException ex)
      {
        ;//This file is not supposed to be present always.
      }
    }
    else
    {
      bundle = ResourceBundle.getBundle(PROPERTIES_FILENAME);
      try
      {
        bundle_custom = ResourceBundle.getBundle(PROPERTIES_FILENAME_CUSTOM);
      }
      catch (MissingResourceException ex)
      {
        ;//This file is not supposed to be present always.
      }
      try
      {
        bundle_uim = ResourceBundle.getBundle(PROPERTIES_FILENAME_UIM);
      }
      catch (MissingResourceException ex)
      {
        ;//This file is not supposed to be present always.
      }
      
      try
      {
        bundle_aaas = ResourceBundle.getBundle(PROPERTIES_FILENAME_AAAS);
      }
      catch (MissingResourceException ex)
      {
        ;//This file is not supposed to be present always.
      }
    }
    
    if (log.isDebugEnabled())
    {
      log.debug("Resource bundle for locale=" + locale + ", bundle=" + bundle + ", bundle.locale=" + bundle.getLocale());
    }
    
    // Main bundle keys are registered only for the default locale, but the uim, aaas and custom
    // keys are added on every call, so the frequency list can hold duplicates.
    if (default_locale)
    {
      Enumeration<String> enumeration = bundle.getKeys();
      
      while (enumeration.hasMoreElements())
      {
        String key = enumeration.nextElement();
        
        key_frequency_list.add(new DictionaryEntry(0, key));
      }
    }
 
    Enumeration<String> enumeration = bundle.getKeys();
    
    while (enumeration.hasMoreElements())
    {
      String key = enumeration.nextElement();
      String entry =  bundle.getString(key);
      
      resource_bundle.put(key, entry);
    }
    // The order of these blocks sets precedence: uim overrides the main bundle, aaas overrides
    // uim, and custom overrides all.
    if (bundle_uim != null)
    {
      enumeration = bundle_uim.getKeys();
      
      while (enumeration.hasMoreElements())
      {
        String key = enumeration.nextElement();
        String entry =  bundle_uim.getString(key);
        
        key_frequency_list.add(new DictionaryEntry(0, key));
        resource_bundle.put(key, entry);
      }
    }
    if (bundle_aaas != null)
    {
      enumeration = bundle_aaas.getKeys();
      
      while (enumeration.hasMoreElements())
      {
        String key = enumeration.nextElement();
        String entry =  bundle_aaas.getString(key);
        
        key_frequency_list.add(new DictionaryEntry(0, key));
        resource_bundle.put(key, entry);
      }
    }
    if (bundle_custom != null)
    {
      enumeration = bundle_custom.getKeys();
      
      while (enumeration.hasMoreElements())
      {
        String key = enumeration.nextElement();
        String entry =  bundle_custom.getString(key);
        
        key_frequency_list.add(new DictionaryEntry(0, key));
        resource_bundle.put(key, entry);
      }
    }
    // The returned wrapper is discarded, so the map handed back stays modifiable.
    Collections.unmodifiableMap(resource_bundle);
    
    return (resource_bundle);
  }


  public static Map<String, String> getResourceBundle(String locale)
  {
    // A null or blank locale is cached under its own key, separate from "default", though it loads
    // the same default bundles.
    if (!resource_bundles_map.containsKey(locale))
    {
      if (log.isDebugEnabled())
      {
        
        
        log.debug("resource_bundles_map size=" + resource_bundles_map.size() + ", containing=" + resource_bundles_map.containsKey(locale), null);
      }
      
      Map<String,String> resource_bundle = populateResourceBundle(locale);
      
      resource_bundles_map.put(locale, resource_bundle);
    }
    
    return (resource_bundles_map.get(locale));
  }

    public static String getProperty(String key)
    {
        return getProperty("default", key);
    }

    public static String getProperty(String locale, String key)
    {
        try
        {
            // Keys never registered in the frequency list return the key itself, even if the
            // locale bundle defines them.
            DictionaryEntry entry = getEntry(key); // throws an AIOOBE if not found
            entry.incrementFrequency();
            Map<String,String> resource_bundle = null; 
            
            // get the correct bundle for this locale
            if (! isDefaultLocale(locale))
            {
                resource_bundle = getResourceBundle(locale);
            }
            else
            {  // default locale
                resource_bundle = getResourceBundle("default");
            }
            
            assert resource_bundle != null;
            
            if (resource_bundle == null)
                 return key; // no bundle
            
            // Can still return null when the key is registered but absent from this locale's map.
            return (resource_bundle.get(key));
        }
        catch (ArrayIndexOutOfBoundsException exc)
        {
            return key; // just return the key in that case
        }
    }


    /**
     * Will get labels from keys passed in
     * 
     * @param locale
     * @param keys
     * @return Map<String, String> Returns hash map with keys mapping to label values found in bundle
     */
    public static Map<String, String> getProperty(String locale, List<String> keys)
    {
        // Each key is counted twice per call: once inside getProperty and once below.
        Map<String,String> resource_bundle = new HashMap<String, String>(keys.size());  // return hash
        
        for (String key : keys)
        {
            resource_bundle.put(key, getProperty(locale, key));
            try
            {
                DictionaryEntry entry = getEntry(key); // throws an AIOOBE if not found
                entry.incrementFrequency();
            }
            catch (ArrayIndexOutOfBoundsException exc)
            {
                ; // key not registered, its label is the key itself
            }
        }
        
        // re-sort the frequency list
        Collections.sort(key_frequency_list);
        
        return resource_bundle;
    }
    
    
    /**
     * Returns the label for the given key in the given locale, with each {n} placeholder
     * replaced by the default-locale label of the n-th argument
     * 
     * @param locale
     * @param key
     * @param args
     * @return String
     */
    public static String getPropertyWithArgs(String locale, String key, List<String> args)
    {
    	String message = getProperty(locale, key);  // get base message
    	
    	if ( args != null)
    	{
    		int size = args.size();
    		for ( int i = 0; i < size; i++)
    		{
    			if (args.get(i) != null)
    			{  // only substitute if supplied
    				String arg = getProperty(args.get(i));
    				// Arguments are looked up as labels in the default locale, and the replacement
    				// is escaped so '$' and '\' in the label are not read as group references.
    				message = message.replaceAll("\\{" + i + "\\}", ServerLabelManager.escapeRegexChars(arg));
    			}
    		}
    	}
    		
    	return message;
    }
    
    //this function escapes $ and \ characters
    static String escapeRegexChars(String arg)
    {
   	 	StringBuffer s = new StringBuffer();
	 	for (int i=0; i<arg.length(); i++)
	 	{
	 		char c = arg.charAt(i);
	 		if (c == '$' || c == '\\')
	 		{
	 			s.append('\\');
	 		}
	 		s.append(c);
	 	}
	 	return (s.toString());
    }

    
    /**
     * Returns the labels whose keys are in the most frequently used part of the key list
     * 
     * @param locale
     * @return Map<String, String>
     */
    public static Map<String, String> getFrequentLabels(String locale)
    {
        // Takes the leading half of the list, rounded; 7 entries give round(3.5) = 4 keys.
        int list_size = Math.round(key_frequency_list.size() * PERCENTAGE);
        // The bundle is copied because retainAll through keySet removes entries from the map it
        // backs.
        Map<String,String> resource_bundle =  new HashMap<String, String>(getResourceBundle(locale));
        List<DictionaryEntry> sub_list = key_frequency_list.subList(0, list_size);
        Set<String> keyset = resource_bundle.keySet();
        List<String> temp_list = new ArrayList<String>(sub_list.size());
        
        for (DictionaryEntry entry : sub_list)
        {
            temp_list.add(entry.getKey());
        }
        
        // Keys that are frequent but missing from this locale simply do not appear in the result.
        keyset.retainAll(temp_list);
        
        sub_list = null;
        temp_list = null;
        
        return (resource_bundle);
    }
    
    
    /**
     * Returns an array of key/value pairs of the labels whose keys are in the most frequently
     * used part of the key list
     * 
     * @param locale
     * @return String[]
     */
    public static String[] getFrequentLabelsArray(String locale)
    {
        // Sized for every frequent key, so if some are missing from the locale or duplicated in
        // the list, trailing slots stay null.
        int list_size = Math.round(key_frequency_list.size() * PERCENTAGE);
        String result[] = new String[list_size * 2];
        Map<String,String> resource_bundle =  new HashMap<String, String>(getResourceBundle(locale));
        List<DictionaryEntry> sub_list = key_frequency_list.subList(0, list_size);
        Set<String> keyset = resource_bundle.keySet();
        List<String> temp_list = new ArrayList<String>(sub_list.size());
        int i = 0;
        
        for (DictionaryEntry entry : sub_list)
        {
            temp_list.add(entry.getKey());
        }
        
        keyset.retainAll(temp_list);      
        // Pairs are laid out flat as key, label, key, label in map iteration order.
        for (String key : keyset)
        {
            result[i] = key;
            result[i + 1] = resource_bundle.get(key);
            i = i + 2;
        }
        
        temp_list = null;
        
        return (result);
    }


    /**
     * When a locale string such as "en" or "en_US" or "en_US_variant" is passed to this object, this class 
     * gets the different parts so that a Locale can be built for ResourceBundle.getBundle().
     *
     */
    public static class LocaleEvaluator
    {
        private String language;
        private String country;
        private String variant;

        /**
         * Expects a non-null string; "_US" gives an empty language and "en__v" gives an empty
         * country with variant "v".
         */
        public LocaleEvaluator(String locale)
        {
            int countryDelimiter = locale.indexOf('_');
            // Only the next underscore after the country delimiter is found, so the variant keeps
            // any further underscores.
            int variantDelimiter = (countryDelimiter >= 0 && (countryDelimiter + 1) < locale.length()) 
                                       ? locale.indexOf('_', countryDelimiter + 1)
                                       : -1;

            this.language = locale;

            if (countryDelimiter == 0)
            {
                this.language = "";
            }
            else if (countryDelimiter > 0)
            {
                this.language = locale.substring(0, countryDelimiter);
            }

            if (countryDelimiter < 0 || (countryDelimiter + 1) >= locale.length())
            {
                this.country = "";
            }
            else
            {
                if (variantDelimiter >= 0)
                {
                    if ((countryDelimiter + 1) == variantDelimiter)
                    {
                        this.country = "";
                    }
                    else
                    {
                        this.country = locale.substring(countryDelimiter + 1, variantDelimiter);
                    }
                }
                else
                {
                    this.country = locale.substring(countryDelimiter + 1);
                }
            }

            this.variant = variantDelimiter >= 0 && (variantDelimiter + 1) < locale.length() ? 
                    locale.substring(variantDelimiter + 1) : 
                    "";
        }


        public String getLanguage()
        {
            return this.language;
        }


        public String getCountry()
        {
            return this.country;
        }


        public String getVariant()
        {
            return this.variant;
        }
    }


    public static void main(String[] args)
    {
        List<String> list = new ArrayList<String>();
      
        list.add("Policy");
        list.add("Realm");
        list.add("WelcomePage");
        list.add("CreatePasswordQualityRule");
        list.add("BaseObject");
        list.add("UserStore");
        list.add("ChangePassword");
        list.add("Application");
        list.add("Logout");
        list.add("UserStore");
        list.add("CreatePasswordExpiryRule");
        list.add("ApplicationGroup");
        list.add("LookupModule");
        list.add("Realm");
        list.add("Group");
        list.add("ApplicationGroup");
        list.add("Group");
        list.add("BaseObject");
        list.add("AssignESSOEntitlement");
        list.add("LookupModule");
        list.add("LoginModule");
        list.add("CreateBasicAuthorizationRule");
        list.add("LoginModule");
        list.add("User");
        list.add("User");
        list.add("Policy");
        list.add("UserEntitlementTable");
        list.add("CreateLoginRule");
        list.add("GroupEntitlementTable");
        list.add("Application");
        
        ServerLabelManager.getProperty("default", list);
    }
}
