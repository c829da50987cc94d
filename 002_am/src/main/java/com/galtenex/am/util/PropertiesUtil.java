package com.galtenex.am.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

//////////////////////////////////////////////////////////////////////////////////////////////////////////
/** Utilities for working with properties objects. <br>
 ********************************************************************************************************/
public class PropertiesUtil
{
  private PropertiesUtil()
  {
  }

  /**
   * A specialized properties class that is used to wrap a map of parameters for which the 
   * keys use a common prefix. 
   */
  static class PropertiesWrapper extends java.util.Properties
  {
     private Map originalProperties;
     private boolean ignorePropertyNameCase;
     private String originalPrefix;
     private Properties originalCaseMapper;

     PropertiesWrapper(Map originalProperties, String originalPrefix,
         boolean ignorePropertyNameCase)
     {
        this.originalProperties = originalProperties;
        this.originalPrefix = originalPrefix;
        this.ignorePropertyNameCase = ignorePropertyNameCase;
        originalCaseMapper = new java.util.Properties();
     }

     boolean propagateChangesToOriginalProperties;

     public Object setProperty(String key, String value)
     {
        // The mapper records the prefixed original key, built from the unprefixed key as first
        // given, under that key lowercased when case is ignored. Writes to the original map then keep the first-seen case, e.g.
        // prefix "db." and key "User" give "db.User".
        String mapperKey = ignorePropertyNameCase ? key.toLowerCase() : key;
        String originalKey = originalCaseMapper.getProperty(mapperKey);
        if (originalKey == null)
        {
           originalKey = originalPrefix + key;
           originalCaseMapper.setProperty(mapperKey, originalKey);
        }


        // With case ignored every key is stored lowercased, so lookups through getProperty and
        // containsKey must lowercase too.
        if (ignorePropertyNameCase) key = key.toLowerCase();

        // The flag is still false while wrap copies the initial entries, so populating the wrapper
        // never writes back into the source map.
        if (originalProperties != null
              && propagateChangesToOriginalProperties)
           originalProperties.put(originalKey, value);

        return super.setProperty(key, value);
     }

     public String getProperty(String key)
     {
        if (ignorePropertyNameCase) key = key.toLowerCase();
        return super.getProperty(key);
     }

     public boolean containsKey(Object key)
     {
        if (ignorePropertyNameCase) key = key.toString().toLowerCase();
        return super.containsKey(key);
     }
  }

  public static Properties wrap(Map properties, String prefix,
        boolean ignorePropertyNameCase, boolean propagateChangesToOriginalProperties)
  {
     PropertiesWrapper newprop = new PropertiesWrapper(properties, prefix == null ? "" : prefix, ignorePropertyNameCase);

     if (properties != null)
     {
        Iterator en = properties.keySet().iterator();
        if (prefix == null) prefix = "";
        int offset = prefix.length();
        String prefixLower = prefix.toLowerCase();
        while (en.hasNext())
        {
           String key = en.next().toString();
           String keyLower = key.toLowerCase();
           // With case ignored, "DB.user" matches prefix "db."; offset is the prefix length, so
           // the stripped key is "user" either way.
           boolean matchesPrefix = key.startsWith(prefix) || (ignorePropertyNameCase && keyLower.startsWith(prefixLower));
           if (matchesPrefix)
              newprop.setProperty(key.substring(offset), properties.get(key).toString());
        }
     }

     newprop.propagateChangesToOriginalProperties = propagateChangesToOriginalProperties;
     return newprop;
  }


  public static String getProperty(Properties properties, String propertyName, String defaultValue)
  {
     String value = properties == null ? null : properties.getProperty(propertyName);
     // A value that is only whitespace counts as missing and gives the default, but a non-blank
     // value is returned untrimmed.
     if (value == null || value.trim().length() == 0) value = defaultValue;
     return value;
  }

  public static String getMandatoryProperty(Properties properties, String propertyName)
        throws MandatoryPropertyNotDefinedOrInvalid
  {
     String value = getProperty(properties, propertyName, null);
     if (value == null) throw new MandatoryPropertyNotDefinedOrInvalid(propertyName);
     return value;
  }


  /** Used to expose a property that is a comma delimited string value that
   * resolves to a array list of values. If the property does not exist or it's empty
   * or doesn't resolve to any values the result will be null.
   */
  public static ArrayList getPropertyAsStringList(Properties properties,
        String propertyName)
  {
     String value = properties == null ? null : properties.getProperty(propertyName);
     if (value == null || value.trim().length() == 0) return null;
     ArrayList stringList = new ArrayList();
     // Empty fields between commas produce no tokens, so "a,,b" gives [a, b]. A field of spaces
     // becomes an empty string, and a value of only commas yields null.
     StringTokenizer st = new StringTokenizer(value, ",");
     while (st.hasMoreTokens())
     {
        String s = st.nextToken();
        if (s != null)
        {
           s = s.trim();
           stringList.add(s);
        }
     }
     if (stringList.size() == 0) return null;
     return stringList;
  }


  public static boolean getPropertyAsBoolean(Properties properties, String propertyName, boolean defaultValue)
  {
     String value = properties == null ? null : properties.getProperty(propertyName);
     // Matching is case-insensitive after trimming; any other value, including null, gives the
     // default.
     if (value != null) value = value.trim().toLowerCase();
     if ("true".equals(value) || "yes".equals(value) || "on".equals(value) || "1".equals(value))
        return true;
     else if ("false".equals(value) || "no".equals(value) || "off".equals(value) || "0".equals(value))
        return false;
     else
        return defaultValue;
  }    

  public static long getPropertyAsLong(Properties properties, String propertyName, long defaultValue)
  {
     String value = properties == null ? null : properties.getProperty(propertyName);
     try
     {
        // A missing value throws NullPointerException on trim, which the catch turns into the
        // default, as it does for non-numeric text.
        return Long.valueOf(value.trim()).longValue();
     }
     catch (Exception e)
     {
        return defaultValue;
     }
  }  

  public static int getPropertyAsInt(Properties properties, String propertyName, int defaultValue)
  {
     String value = properties == null ? null : properties.getProperty(propertyName);
     try
     {
        return Integer.valueOf(value.trim()).intValue();
     }
     catch (Exception e)
     {
        return defaultValue;
     }
  }

  public static int getMandatoryPropertyAsInt(Properties properties, String propertyName)
        throws MandatoryPropertyNotDefinedOrInvalid
  {
     // Integer.MIN_VALUE marks missing or invalid, so a property genuinely set to -2147483648 is
     // also rejected.
     int value = getPropertyAsInt(
           properties, propertyName, Integer.MIN_VALUE);
     if (value == Integer.MIN_VALUE)
        throw new MandatoryPropertyNotDefinedOrInvalid(
              propertyName);
     return value;
  }

  /** Used to expose a property that is expected to be a file path value. Returns the value
   * after resolving to the relative path to a file path if required.
   * Relative file paths are resolved against "parentPath". If no "parentPath" is given,
   * the property "properties.thisFilePath" in the parameter "properties" is looked up and,
   * if set, a relative location above the location it points to is used.
   */
  public static String getPropertyAsFilePath(Properties properties, String propertyName, String defaultValue, String parentPath)
  {
     String value = properties == null ? null : properties.getProperty(propertyName);
     if (value == null || value.trim().length() == 0) value = defaultValue;
     if (value == null || value.trim().length() == 0) return value;
     // Treats "C:..." drive paths and paths starting with "/" or "\" as absolute. A one-character
     // value is always handled as relative.
     boolean isAbsolutePath = value != null && value.length() > 1 && (value.charAt(1) == ':' || value.charAt(0) == '/' || value.charAt(0) == '\\');
     if (!isAbsolutePath)
     {
        if (parentPath == null || parentPath.length() == 0)
        {
           // This lookup is on properties itself; when properties is null and value came from
           // defaultValue, this throws NullPointerException.
           String thisFilePath = properties.getProperty("properties.thisFilePath");
           if (thisFilePath != null && thisFilePath.length() > 0)
              parentPath = thisFilePath + "/../";
        }
        if (parentPath != null && parentPath.length() > 0)
        {
           value = FileUtil.translateRelativeFilePathToCanonicalPath(parentPath, value, defaultValue);
        }
     }
     return value;
  }

  public static Date rollToNextTimeOfDay(Date date)
  {
     GregorianCalendar now = new GregorianCalendar();
     GregorianCalendar c = new GregorianCalendar();
     c.setTime(date);
     // Keeps the time of day from date but moves it onto today's date; the result is always now or
     // later, never more than one day ahead.
     c.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now
           .get(Calendar.DATE));

     // If the time in the future of the current day return it,
     // otherwise roll to the next day and return that date/time
     if (c.before(now)) c.add(Calendar.DATE, 1);

     return c.getTime();
  }

  public static Date getPropertyAsDate(Properties properties, String propertyName, Date defaultValue)
  {
     // Unlike the other getters, a null properties argument throws NullPointerException here.
     String value = properties.getProperty(propertyName);
     if (value == null)
     {
        return defaultValue;
     }
     if (value.trim().equalsIgnoreCase("now"))
     {
        return new Date();
     }

     // Formats are created on each call because SimpleDateFormat is not thread-safe. Lenient
     // parsing accepts a prefix, so trailing text after a match is ignored.
     DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
     DateFormat time1Format = new SimpleDateFormat("HH:mm:ss");
     DateFormat time2Format = new SimpleDateFormat("HH:mm");

     // Try to parse as both date and time
     try
     {
        return dateFormat.parse(value);
     }
     catch (ParseException e1)
     {
        // Try to parse as time with seconds
        try
        {
           // A time-only value parses as that time on 1 January 1970; callers may pass it through
           // rollToNextTimeOfDay to get a future instant.
           return time1Format.parse(value);
        }
        catch (ParseException e2)
        {
           // Try to parse as time without seconds
           try
           {
              return time2Format.parse(value);
           }
           catch (ParseException e3)
           {
              return defaultValue;
           }
        }
     }
  }

  /**
   * Macro expands all of {} expressions in the properties
   * with those defined in the form properties.
   * @param expanded Properties with macro definitions to be expanded.
   * @param optionals Optional property lists for macro expansion.
   */
  public static void macroExpand(Properties expanded, Properties[] optionals)
  {
     if(null == optionals)
        optionals = new Properties[0];

     Enumeration list = expanded.propertyNames();

     while(list.hasMoreElements())
     {
        String key   = (String)list.nextElement();
        String macro = expanded.getProperty(key);
        String resolved = internalExpand(macro,expanded,optionals);

        // Keep expanding until the result no longer changes
        if(!resolved.equals(macro))
        {
           // Repeats until a pass changes nothing. Because expanded.put happens only after the
           // whole loop, later keys see earlier keys already fully expanded, but earlier keys saw
           // later ones unexpanded.
           while(!resolved.equals(macro))
           {
              macro    = resolved;
              resolved = internalExpand(macro,expanded,optionals);
           }

           expanded.put(key,resolved);
        }
     }
  }
     
  /**
   * Performs macro expansion on given string.
   * 
   * @param macro Macro definition to be expanded.
   * @param main Main properties list to be referenced first.
   * @param optionals Optional property lists for macro expansion.
   * @return Expanded string for given macro.
   */
  public static String macroExpand(String  macro, 
                                   Properties                main, 
                                   Properties[]           optionals)
  {
     return internalExpand(macro,main,optionals);
  }

  /* 
   * Internal macro expansion function. This function operates iteratively
   * to fully resolve macro definitions.
   */
  private static String internalExpand(String            macro, 
                                       Properties                 expanded,
                                       Properties[]            optionals)
  {
     int fromIndex = 0;

     // Each substitution restarts the scan from the top of the rebuilt string, so a resolved value
     // that itself holds ${...} is expanded again in the same call. A value that refers to itself
     // is left unexpanded.
     while(fromIndex < macro.length())
     {
        // Look for macro definition start ($)
        boolean bQuiet = false;
        int n1 = macro.indexOf("$",fromIndex);

        if(n1 < 0)
           break; // No other substitutions possible

        // Retain any preceeding text
        String head = macro.substring(0,n1);

        // Look for !
        if(((n1+1) < macro.length()) && macro.charAt(n1+1) == '!')
        {
           n1++;
           bQuiet = true;
        }

        // Next character after ($) must be {, if not continue parsing
        if(((n1+1) < macro.length()) && macro.charAt(n1+1) != '{')
        {
           fromIndex = n1 + 1;
           continue;
        }

        // Now look for } for the the end of macro definition
        int m  = macro.indexOf("}",n1+2);
        if(m < 0)
           break; // No other substitutios possible

        String symbol = macro.substring(n1+2,m);
        String tail   = macro.substring(m+1);

        if(expanded.containsKey(symbol))
        {
           String value = expanded.getProperty(symbol);
           if(value != null && (value.contains("${" + symbol + "}") || value.contains("$!{" + symbol + "}")))
           {
              fromIndex = m;
              continue;
           }
           String resolved = head + value + tail;

           macro = resolved;
           continue; // Try again
        }
        else
        {
           // Look in optional property lists

           boolean bResolved = false;

           // Optional lists are searched in array order and the first one holding the symbol wins;
           // the main properties always take precedence over all of them.
           for(int ii=0; !bResolved && ii < optionals.length; ++ii)
           {
              if(optionals[ii].containsKey(symbol))
              {
                 String value = optionals[ii].getProperty(symbol);
                 String resolved = head + value + tail;

                 macro = resolved;
                 bResolved = true; // Property successfully expanded
              }
           }

           if(bResolved)
              continue;

           if(bQuiet)
           {
              // Quiet mode means drop undefined symbol
              String resolved = head + tail;
              macro = resolved;
              continue;
           }
        }

        // Continue searching after current definition
        fromIndex = m;
     } // end while
     
     return macro;
  }

  public static void addSystemProperties(Properties properties, String prefix)
  {
     // Reads the numbered entries prefix1 through prefix999 and does not stop at gaps. Entries
     // without "=", or with "=" first, are skipped; the value may itself contain "=".
     for (int i=1; i<1000; i++)
     {
        String prop = properties.getProperty(prefix+i);
        if (prop != null && prop.length()>0)
        {
           int pos = prop.indexOf('=');
           if (pos > 0)
           {
              String name = prop.substring(0,pos);
              String value = prop.substring(pos+1);
              System.setProperty(name, value);
           }
        }
     }
  }


 public static String listAsString(Properties properties)
 {
    StringWriter sw = new StringWriter();
   
    properties.list(new PrintWriter(sw));

    return sw.toString();
 }
 
 
 //////////////////////////////////////////////////////////////////////////////////////////////////
 /** Exception: MandatoryPropertyNotDefinedOrInvalid <br>   
  ************************************************************************************************/
 public static class MandatoryPropertyNotDefinedOrInvalid extends Exception
 {
    private String propertyName = null;

    public MandatoryPropertyNotDefinedOrInvalid(String propertyName)
    {
       super("Mandatory property not defined or invalid, propertyName=" + propertyName);
       this.propertyName = propertyName;
    }
 }
 
 /**
  * Used to support dynamic filter functions. When a filter is created it can
  * use the property names to indicate what change to apply to properties
  * in another set of properties.  The properties are named according
  * to the following convention
  * 
  * addwords(propertyname-to-add-to)=new words,added,to,values
  * 
  * This will cause the "new words" item to be appended to the comma separated
  * value of "propertyname-to-add-to".
  * 
  * 
  * Suported specializations:
  * 
  * addwords(...) - Adds new words to the existing set of words indicated.
  * removewords(...) - remove the list of words from the property.
  */
 public static class Filter
 {
    private Properties filter;
    
    public Filter(Properties filter)
    {
       this.filter = filter;
    }
    
    @SuppressWarnings("unchecked")
    public void apply(Properties target)
    {
       Iterator kk = filter.keySet().iterator();
       while ( kk.hasNext())
       {
          String k = (String) kk.next();
          // "addwords(x)" splits into ["addwords", "x"]; keys without parentheses are copied
          // across unchanged. A key with parentheses but any other word before them is ignored.
          String[] ss = k.split("[\\(\\)]");
          if ( ss.length> 1 )
          {
             String targkey = ss[1];
             if ( ss[0].equals("addwords"))
             {
                String[] vals = splittrim(filter.getProperty(k));
                // A missing target property starts from an empty value;
                // addwords appends without checking for duplicates.
                StringBuffer vals2 = new StringBuffer(target.getProperty(targkey, ""));
                
                for ( int i=0; i<vals.length; i++ )
                {
                   if ( vals2.length()>0 )
                      vals2.append(',');
                   vals2.append(vals[i]);
                }
                
                target.setProperty(targkey, vals2.toString());
             }
             else if ( ss[0].equals("removewords"))
             {
                String[] vals = splittrim(filter.getProperty(k));
                HashSet<String> words = new HashSet<String>();
                for ( int i=0; i<vals.length; i++ )
                   words.add(vals[i]);

                // A missing target property gives null from splittrim, and the entry is then
                // skipped.
                String[] targvals = splittrim(target.getProperty(targkey));
                if ( targvals == null )
                   continue;
                StringBuffer vals2 = new StringBuffer();
                for ( int i=0; i<targvals.length; i++ )
                {
                   if ( !words.contains(targvals[i]) )
                   {
                      if ( vals2.length()>0 )
                         vals2.append(',');
                      vals2.append(targvals[i]);
                   }
                }

                target.setProperty(targkey, vals2.toString());
             }
          }
          else
             target.setProperty(k, filter.getProperty(k));
       }
    }
    
    public String[] splittrim ( String s )
    {
       if ( s==null)
          return null;
       
       // Whitespace around each comma is dropped but leading and trailing whitespace of the whole
       // string is kept, and an empty string gives one empty element.
       return s.split("\\s*,\\s*");
    }
 }
}
