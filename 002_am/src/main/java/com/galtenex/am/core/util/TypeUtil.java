/*
 * Static helpers for common conversions: packing ints, longs and dates into little-endian byte
 * arrays, formatting and parsing dates, splitting and joining strings, casting arrays and
 * collections, and collecting UUIDs or ids from IBaseObject collections. The class keeps no
 * mutable state; its only field is a precompiled pattern that gmtStringToDate uses to validate
 * input before parsing. Several overloads funnel into one worker, so the array form of stringJoin
 * and the Date form of dateToString hold the real logic. stringToLocale builds on the
 * delimiter-based stringSplit.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.EncodingUtil;

import java.lang.reflect.Array;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

public class TypeUtil
{
    /**
     * Accepts three shapes: a bare date "yyyy-MM-dd", a date-time ending in Z or z, and the same
     * date-time with no zone letter. Matching it first lets gmtStringToDate split on "T", "-" and
     * ":" without checking the pieces again.
     */
    private static final Pattern GMT_STRING_PATTERN = Pattern.compile("^((\\d{4})\\-([0]\\d|[1][0-2])\\-([0-2]\\d|[3][0-1]))$|^((\\d{4})\\-([0]\\d|[1][0-2])\\-([0-2]\\d|[3][0-1])T([0-1]\\d|[2][0-3])\\:[0-5]\\d\\:[0-6]\\d)[Zz]$|^((\\d{4})\\-([0]\\d|[1][0-2])\\-([0-2]\\d|[3][0-1])T([0-1]\\d|[2][0-3])\\:[0-5]\\d\\:[0-6]\\d)$");

    /**
     * Private so the class is used only through its static members.
     */
    private TypeUtil()
    {
        // noop
    }

    /**
     * Delegates both the byte encoding and the conversion to String to EncodingUtil.
     */
    public static String encodeBin(final byte b[])
    {
        return EncodingUtil.toString(EncodingUtil.hexBinEncode(b));
    }


    public static int parseInt(final String s, final int defaultValue)
    {
        try
        {
            // Null and malformed text both give defaultValue; Integer.parseInt does not trim, so "
            // 5" also falls back to the default.
            if (s == null)
            {
                return defaultValue;
            }

            return Integer.parseInt(s);
        }
        catch (final NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Casts both arguments to String, so comparing any other type throws ClassCastException; it
     * holds no state, so equals treats every instance as equal.
     */
    @SuppressWarnings("serial")
    public static class StringComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            return ((String) o1).compareTo((String) o2);
        }

        @Override
        public boolean equals(final Object obj)
        {
            return obj instanceof StringComparator;
        }
    }

    /**
     * Gives the same result as b.clone(): a new array of equal length, with null passed through.
     */
    public static byte[] byteCopy(byte b[])
    {
        if (b == null)
        {
            return null;
        }

        final byte b2[] = new byte[b.length];
        for (int i = 0; i < b2.length; i++)
        {
            b2[i] = b[i];
        }
        return b2;
    }

    /**
     * Writes the least significant byte first (little-endian); 0x01020304 becomes {0x04, 0x03,
     * 0x02, 0x01}.
     */
    public static byte[] intToByteArray(int intValue)
    {
        final byte b[] = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            b[i] = (byte) (intValue & 0xff);
            // An arithmetic shift, but only four bytes are taken, so sign fill never reaches the
            // output.
            intValue = intValue >> 8;
        }

        return b;
    }

    /**
     * Inverse of intToByteArray: it reads from index 3 down to 0, so b needs at least four bytes.
     * The & 0xff stops a negative byte from sign-extending over the bits already built.
     */
    public static int byteArrayToInt(final byte b[])
    {
        int intValue = 0;
        for (int i = 3; i >= 0; i--)
        {
            intValue = (intValue << 8) | (b[i] & 0xff);
        }

        return intValue;
    }

    /**
     * Same little-endian layout as intToByteArray, but over eight bytes; the (byte) cast keeps
     * only the low eight bits of each step.
     */
    public static byte[] longToByteArray(long longValue)
    {
        final byte b[] = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            b[i] = (byte) longValue;
            longValue = longValue >> 8;
        }

        return b;
    }

    /**
     * Inverse of longToByteArray; it needs at least eight bytes and masks each one for the same
     * sign-extension reason.
     */
    public static long byteArrayToLong(final byte b[])
    {
        long longValue = 0;
        for (int i = 7; i >= 0; i--)
        {
            longValue = (longValue << 8) | (b[i] & 0xff);
        }

        return longValue;
    }

    /**
     * Stores the epoch milliseconds, so the result reads back with byteArrayToLong followed by new
     * Date(long).
     */
    public static byte[] dateToByteArray(final Date d)
    {
        return longToByteArray(d.getTime());
    }

    public static byte stringToByte(final String s)
    {
        // Only the first character is kept, narrowed to its low eight bits; null or "" gives 0.
        return s == null || s.length() == 0 ? 0 : (byte) s.charAt(0);
    }

    public static String byteToString(final byte b)
    {
        return String.valueOf((char) b);
    }

    public static String dateToString(final Date d)
    {
        // Epoch zero counts as "no date" here, just like null, and yields null.
        if (d == null || d.getTime() == 0)
        {
            return null;
        }

        // Formats in the JVM default time zone; making a new formatter on each call means no
        // SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(d);
    }

    public static String dateToGMTString(final Date d)
    {
        if (d == null || d.getTime() == 0)
        {
            return null;
        }
        // getTimezoneOffset is in minutes and negative east of UTC. In UTC+2 it is -120, so the
        // instant moves back two hours, and formatting it in local time prints the UTC wall clock
        // that the literal 'Z' claims.
        Date d2 = new Date(d.getTime() + d.getTimezoneOffset() * 60 * 1000);
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(d2);
    }

    public static String dateToGWTDisplayString(final Date d)
    {
        if (d == null || d.getTime() == 0)
        {
            return null;
        }

        // Day and month names come from the default locale, and the value is in local time with no
        // zone marker.
        return new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss").format(d);
    }

    public static String dateToString(final long dateAsLong)
    {
        // Checks for zero here too, so both overloads return null for the epoch.
        if (dateAsLong == 0)
        {
            return null;
        }
        return dateToString(new Date(dateAsLong));
    }

    public static Date gmtStringToDate(final String gmtDateString)
    {
        if (gmtDateString == null || gmtDateString.length() == 0)
        {
            return null;
        }

        // Starts from the current time and then overwrites the calendar fields.
        Date dt = new Date();

        Matcher m = GMT_STRING_PATTERN.matcher(gmtDateString);
        if (m.matches())
        {
            final String[] splited = gmtDateString.split("T");
            final String[] dateSplited = splited[0].split("-");

            // Setting the day to 1 first stops a rollover: if today is the 31st and the target
            // month has 30 days, setMonth would otherwise jump into the following month.
            dt.setDate(1);
            // The deprecated Date setters count years from 1900 and months from 0.
            dt.setYear(Integer.parseInt(dateSplited[0]) - 1900);
            dt.setMonth(Integer.parseInt(dateSplited[1]) - 1);
            dt.setDate(Integer.parseInt(dateSplited[2]));

            // A bare date parses as midnight UTC.
            if (splited.length == 1)
            {
                dt.setHours(0);
                // Subtracting the offset turns the UTC field into local time, and Date normalizes
                // minutes that go out of range. In UTC+2, minutes become 0 + 120, which reads as
                // 02:00 local, i.e. 00:00 UTC.
                dt.setMinutes(0 - dt.getTimezoneOffset());
                dt.setSeconds(0);
            }
            else
            {
                final String[] timeSplited = splited[1].split(":");
                dt.setHours(Integer.parseInt(timeSplited[0]));
                // Same shift as the date-only branch: "12:30" in UTC+2 becomes minutes 150,
                // normalized to 14:30 local.
                dt.setMinutes(Integer.parseInt(timeSplited[1]) - dt.getTimezoneOffset());
                // After splitting on ":", the seconds piece still carries any zone letter, so it
                // is stripped before parsing. Input with no letter is also read as UTC.
                if (timeSplited[2].indexOf("Z") >= 0)
                {
                    dt.setSeconds(Integer.parseInt(timeSplited[2].replaceAll("Z", "")));
                }
                else if (timeSplited[2].indexOf("z") >= 0)
                {
                    dt.setSeconds(Integer.parseInt(timeSplited[2].replaceAll("z", "")));
                }
                else
                {
                    dt.setSeconds(Integer.parseInt(timeSplited[2].trim()));
                }
            }
        }
        else
        {
            // Anything the pattern rejects fails here, rather than giving a partly set date.
            throw new SystemException.JavaRuntimeException("Invalid gmtDateString pattern, gmtDateString=" + gmtDateString);
        }

        return dt;
    }


    /**
     * Returns TRUE if the REAL positive value of the difference of the dates are smaller or equal to diff, in milliseconds. Otherwise returns FALSE.
     * <br/>
     * If date1 or date2 is NULL, will return TRUE if both are NULL. Otherwise return FALSE
     */
    public static boolean dateEqual(final Date date1, final Date date2, final long diff)
    {
        if (date1 == date2) // both are NULL or the same object
        {
            return true;
        }

        if (date1 == null || date2 == null)
        {
            return false;
        }

        final long t1 = date1.getTime();
        final long t2 = date2.getTime();

        // Inclusive bound. With diff 1000, dates 999 or 1000 ms apart count as equal, while 1001
        // ms apart do not.
        if (Math.abs(t2 - t1) <= diff)
        {
            return true;
        }

        return false;
    }

    public static boolean byteArrayEqual(final byte[] src, final int srcPos, final byte[] dest, final int destPos, final int length)
    {
        // A null array and an empty one count as equal even if length is positive, because no
        // bytes are ever read.
        if ((src == null || src.length == 0) && (dest == null || dest.length == 0))
            return true;

        if (src == null || dest == null)
            return false;

        // The caller must keep srcPos + length and destPos + length inside each array;
        // out-of-range indices throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++)
        {
            if (src[srcPos + i] != dest[destPos + i])
                return false;
        }

        return true;
    }

    public static boolean stringEmpty(final String s, final boolean trim)
    {
        if (s == null)
        {
            return true;
        }

        return trim ? s.trim().length() == 0 : s.length() == 0;
    }

    public static String stringTrim(final String s)
    {
        if (s == null)
        {
            return null;
        }

        return s.trim();
    }

    public static boolean stringEqual(final String s1, final String s2)
    {
        if (s1 == null && s2 == null)
        {
            return true;
        }

        // When only s1 is null, s2.equals(null) gives false, so one null and one non-null never
        // match.
        return s1 != null ? s1.equals(s2) : s2.equals(s1);
    }

    /**
     * Turns blank or whitespace-only text into null but returns non-blank text untrimmed.
     */
    public static String stringSet(final String s1)
    {
        if (s1 == null || s1.trim().length() == 0)
        {
            return null;
        }
        return s1;
    }

    public static Locale stringToLocale(final String localeAsString)
    {
        Locale locale = Locale.getDefault();

        if (localeAsString != null && localeAsString.length() > 0)
        {
            // Splits on either ',' or '_', so "de_DE" and "de,DE" both give two parts.
            final Object list[] = stringSplit(localeAsString, ",_").toArray();
            switch (list.length)
            {
                case 1:
                    // A language alone is paired with country "US", so "fr" becomes fr_US and not
                    // a country-less locale.
                    locale = new Locale((String) list[0], "US");
                    break;

                case 2:
                    locale = new Locale((String) list[0], (String) list[1]);
                    break;

                case 3:
                    locale = new Locale((String) list[0], (String) list[1], (String) list[2]);
                    break;

                // Four or more parts leave the JVM default locale in place, the same as null or ""
                // input.
                default:
                    break;
            }
        }

        return locale;
    }

    public static <T> List<T> listAdd(final List<T> list, final Object[] oa)
    {
        for (int i = 0; oa != null && i < oa.length; i++)
        {
            // An unchecked cast: elements are not checked against T here. A null oa adds nothing,
            // and the same list instance is returned.
            list.add((T) oa[i]);
        }

        return list;
    }

    /**
     * Converts a List of objects to a List of Lists, each containing maximum maxSize count elements
     *
     */
    public static <E> List<List<E>> listSplitOnSize(final Collection<E> list, final int maxSize)
    {
        final List<List<E>> result = new ArrayList<List<E>>();

        List<E> part = null;
        for (final E i : list)
        {
            // Opens a new chunk when the current one is full. Five elements with maxSize 2 give
            // [[a,b],[c,d],[e]]; an empty input gives an empty outer list.
            if (part == null || part.size() >= maxSize)
            {
                part = new ArrayList<E>(maxSize);
                result.add(part);
            }

            part.add(i);
        }

        return result;
    }

    public static String stringJoin(final Object[] oa)
    {
        return stringJoin(oa, ',', (char) 0);
    }

    public static String stringJoin(final Collection<?> oc)
    {
        return stringJoin(oc, ',', (char) 0);
    }

    public static String stringJoin(final Collection<?> oc, final char delimiterChar, final char elementQuoteChar)
    {
        final Object[] oa = oc.toArray();

        return stringJoin(oa, delimiterChar, elementQuoteChar);
    }

    /**
     * The value (char) 0 means "none" for both the delimiter and the quote. ["a", null, "b"] with
     * ',' and '"' gives "a","","b", since a null element prints as nothing.
     */
    public static String stringJoin(final Object[] oa, final char delimiterChar, final char elementQuoteChar)
    {
        if (oa == null || oa.length == 0)
        {
            return "";
        }

        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < oa.length; i++)
        {
            final Object o = oa[i];

            if (elementQuoteChar != (char) 0)
            {
                sb.append(elementQuoteChar);
            }

            if (o != null)
            {
                sb.append(o.toString());
            }

            if (elementQuoteChar != (char) 0)
            {
                sb.append(elementQuoteChar);
            }

            // The delimiter goes only between elements, never after the last one.
            if (delimiterChar != (char) 0 && i < oa.length - 1)
            {
                sb.append(delimiterChar);
            }
        }

        return sb.toString();
    }

    public static List<String> stringSplit(String s)
    {
        return stringSplit(s, ",");
    }

    public static List<String> stringSplit(String s, String delimiterChars)
    {
        ArrayList<String> list = new ArrayList<String>();
        // StringTokenizer treats each character of delimiterChars as a separate delimiter and
        // drops empty tokens, so "a,,b" gives [a, b].
        StringTokenizer strTkn = new StringTokenizer(s, delimiterChars);

        for (; strTkn.hasMoreTokens();)
        {
            String token = strTkn.nextToken();
            list.add(token);
        }

        return list;
    }

    /**
     * A delimiter inside quotes does not split. Empty fields are dropped, and spaces are kept.
     * ",'abc,def', ghi," with removal gives [abc,def,  ghi].
     */
    public static List<String> stringSplit(final String s, final char delimiter, final char quote, final boolean removeQuoteFromResult)
    {
        if (delimiter == quote)
        {
            throw new IllegalArgumentException("Delimiter should not be the same as the quote, delimiter=" + delimiter + ", quote=" + quote);
        }

        final List<String> result = new ArrayList<String>();
        int start = 0;
        boolean inQuote = false;
        char ch;
        for (int i = 0; i < s.length(); i++)
        {
            ch = s.charAt(i);
            if (ch == quote)
            {
                // Each quote flips the state, so an unbalanced quote keeps every later delimiter
                // inside the current field.
                inQuote = !inQuote;
            }
            else if (!inQuote && ch == delimiter)
            {
                // Adjacent or leading delimiters would give empty substrings here; they are
                // skipped.
                if (start != i)
                {
                    String sub = s.substring(start, i);
                    if (removeQuoteFromResult)
                    {
                        // Removes every quote character in the field, not only the surrounding
                        // pair.
                        sub = sub.replace(String.valueOf(quote), "");
                    }
                    result.add(sub);
                }
                start = i + 1;
            }
        }

        // Adds the text after the last delimiter, which has no delimiter to trigger it inside the
        // loop.
        if (start < s.length())
        {
            String sub = s.substring(start);
            if (removeQuoteFromResult)
            {
                sub = sub.replace(String.valueOf(quote), "");
            }
            result.add(sub);
        }

        return result;
    }

    public static List<String> toStringList(final List<?> list)
    {
        final List<String> result = new ArrayList<String>();

        if (list == null)
        {
            return result;
        }

        for (final Object o : list)
        {
            // Null elements stay null and are not turned into "null"; a null list gives an empty
            // list.
            result.add(o != null ? o.toString() : null);
        }

        return result;
    }


    /** breaks a String into parts each part has a length up to the paramter length
     * @param length max length for each part
     * @return a list of strings each locate at one index in the list
     */
    public static List<String> breakToParts(final String string, final int length)
    {
        List<String> result = new ArrayList<String>();

        // Null or "" gives null and not an empty list, unlike cut, which gives an empty list for
        // "".
        if (stringEmpty(string, false))
            return null;

        for (int index = 0; index < string.length();)
        {
            // The last part is clipped to the string end: "abcdefg" with length 3 gives [abc, def,
            // g].
            int lastIndex = index + length;
            if (lastIndex > string.length())
            {
                lastIndex = string.length();
            }
            result.add(string.substring(index, lastIndex));
            index = lastIndex;
        }

        return result;
    }

    public static byte[] padByteArray(final byte[] b, final int len)
    {
        // The same array is returned when the length already matches; in every other case the
        // caller gets a new array.
        if (b.length == len)
        {
            return b;
        }

        // Truncates when len is shorter and zero-fills when it is longer.
        final byte[] newb = new byte[len];
        for (int i = 0; i < b.length && i < len; i++)
        {
            newb[i] = b[i];
        }

        return newb;
    }

    public static <E> List<E> listSingleValue(final E obj)
    {
        final List<E> list = new ArrayList<E>(1);
        list.add(obj);
        return list;
    }

    public static <T extends IBaseObject> String[] collectUUIDArray(final Collection<T> oo)
    {
        if (oo == null)
        {
            return null;
        }

        // Sized from size(), then filled in the collection's iteration order.
        final String[] uuids = new String[oo.size()];

        final Iterator<T> ii = oo.iterator();
        for (int i = 0; i < uuids.length; i++)
        {
            uuids[i] = ii.next().getUUID();
        }

        return uuids;
    }

    public static <T extends IBaseObject> Set<String> collectUUIDSet(final Collection<T> oo)
    {
        if (oo == null)
        {
            return null;
        }

        // Duplicate UUIDs collapse to one entry.
        final HashSet<String> uuids = new HashSet<String>();

        for (final IBaseObject o : oo)
        {
            uuids.add(o.getUUID());
        }

        return uuids;
    }

    public static <T extends IBaseObject> Map<String, T> collectUUIDMap(final Collection<T> oo)
    {
        if (oo == null)
        {
            return null;
        }

        final HashMap<String, T> uuids = new HashMap<String, T>();

        for (final T o : oo)
        {
            // When two objects share a UUID, the one iterated later replaces the earlier one.
            uuids.put(o.getUUID(), o);
        }

        return uuids;
    }

    public static <T extends IBaseObject> Set<String> collectIdSet(final Collection<T> oo)
    {
        if (oo == null)
        {
            return null;
        }

        final HashSet<String> ids = new HashSet<String>();

        for (final IBaseObject o : oo)
        {
            ids.add(o.getId());
        }

        return ids;
    }


    public static <E extends IBaseObject> List<E> castBaseObjects(final Collection<? extends IBaseObject> baseObjects, final Class<E> clazz, final boolean makeResultUnmodifiable)
    {
        if (baseObjects == null)
        {
            return null;
        }

        final List<E> result = new ArrayList<E>(baseObjects.size());

        for (final IBaseObject i : baseObjects)
        {
            // Generics are erased at run time, so this cast checks nothing. An element of the
            // wrong type only fails with ClassCastException when the caller reads it as E.
            result.add((E) i);
        }

        return makeResultUnmodifiable ? Collections.unmodifiableList(result) : result;
    }

    public static boolean arrayHasEmptyElement(final Object[] array, final boolean emptyStringMeansEmpty)
    {
        // A null or empty array counts as having an empty element.
        if (array == null || array.length == 0)
        {
            return true;
        }

        for (final Object i : array)
        {
            if (i == null)
            {
                return true;
            }

            if (emptyStringMeansEmpty && i instanceof String && ((String) i).length() == 0)
            {
                return true;
            }
        }

        return false;
    }

    public static boolean arrayAllAreEmpty(final Object[] array, final boolean emptyStringMeansEmpty)
    {
        if (array == null || array.length == 0)
        {
            return true;
        }

        for (final Object i : array)
        {
            // An element counts as non-empty when it is non-null and, if strings are being
            // checked, is not "". One such element is enough to return false.
            if (i != null && (!emptyStringMeansEmpty || !(i instanceof String) || ((String) i).length() != 0))
            {
                return false;
            }
        }

        return true;
    }

    public static <E> E[] castArray(final Object[] array, final Class<E> clazz, final boolean exceptionIfCastFailed)
    {
        if (array == null)
        {
            return null;
        }

        if (clazz == null)
        {
            throw new IllegalArgumentException("clazz should not be NULL");
        }

        // Array.newInstance gives an array whose run-time type really is E[], so it can be stored
        // or cast as that type.
        final E[] result = (E[]) Array.newInstance(clazz, array.length);

        for (int i = 0; i < array.length; i++)
        {
            final Object o = array[i];

            if (o == null)
            {
                result[i] = null;
            }
            else if (clazz.isAssignableFrom(o.getClass()))
            {
                result[i] = (E) o;
            }
            else if (exceptionIfCastFailed)
            {
                throw new ClassCastException("Failed to cast " + o.getClass() + " to " + clazz.getName());
            }
            else
            {
                // When exceptions are off, a failed cast keeps its position as null, so the result
                // keeps the input's indices.
                result[i] = null;
            }
        }

        return result;
    }

    public static <E> Collection<E> castCollection(final Collection<?> collection, Collection<E> target, final Class<E> clazz, final boolean exceptionIfCastFailed)
    {
        if (collection == null)
        {
            return null;
        }

        if (target == null)
        {
            // Results are appended to the caller's target when one is given, and that same target
            // is returned.
            target = new ArrayList<E>(collection.size());
        }

        if (clazz == null)
        {
            throw new IllegalArgumentException("clazz should not be NULL");
        }

        for (final Object o : collection)
        {
            if (o == null)
            {
                target.add(null);
                continue;
            }

            // Unlike castArray, an element that fails the cast is skipped here and not stored as
            // null, so positions can shift.
            if (clazz.isAssignableFrom(o.getClass()))
            {
                target.add((E) o);
            }
            else if (exceptionIfCastFailed)
            {
                throw new ClassCastException("Failed to cast " + o.getClass() + " to " + clazz.getName());
            }
        }

        return target;
    }

    public static List<String> cut(final String s, final int partLength)
    {
        if (s == null)
        {
            return null;
        }

        final List<String> list = new ArrayList<String>();

        // Same chunking as breakToParts: "abcdefg" with 3 gives [abc, def, g]. Here "" gives an
        // empty list.
        for (int i = 0; i < s.length(); i += partLength)
        {
            if (i + partLength < s.length())
            {
                list.add(s.substring(i, i + partLength));
            }
            else
            {
                list.add(s.substring(i));
            }
        }

        return list;
    }

    public static <T extends Enum<T>> boolean isEnumEqual(final Class<T> enumType, final Object x, final Object y)
    {
        if (x == null && y == null)
        {
            return true;
        }

        if (x != null && y != null && x.equals(y))
        {
            return true;
        }

        if ((x != null && y == null) ||
                (x == null && y != null))
        {
            return false;
        }

        try
        {
            // Lets names and constants be mixed: "RED" and the RED constant compare equal. An
            // unknown name makes valueOf throw, and the catch turns that into false.
            final T xr = x instanceof String ? Enum.valueOf(enumType, (String) x) : (T) x;
            final T yr = y instanceof String ? Enum.valueOf(enumType, (String) y) : (T) y;

            return xr.equals(yr);
        }
        catch (final Throwable t)
        {
            return false;
        }
    }

    public static String[][] getArrays(final Object list[], final int num)
    {
        if (list == null)
        {
            return (String[][]) null;
        }

        final String ss[][] = new String[list.length][num];

        for (int i = 0; i < ss.length; i++)
        {
            // Each element must itself be an Object[]. The inner array takes that row's own
            // length, and a null cell throws NullPointerException from toString.
            final Object row[] = (Object[]) list[i];
            ss[i] = new String[row.length];

            for (int j = 0; j < ss[i].length; j++)
            {
                ss[i][j] = row[j].toString();
            }
        }

        return ss;
    }

    public static byte[][] stringArrayToByteArrayArray(final String[] in)
    {
        if (in == null || in.length == 0)
        {
            return (byte[][]) null;
        }

        byte[][] out = new byte[in.length][];
        for (int i = 0; i < out.length; i++)
        {
            // Each string is Base64-decoded on its own, so the outer index matches the input
            // index.
            out[i] = Base64.decodeBase64(in[i]);
        }

        return out;
    }

    public static String[] getStringArray(final Object[] in)
    {
        // Only the first element is type-checked; a later element that is not a String throws
        // ClassCastException in the loop.
        if (in == null || in.length == 0 || !(in[0] instanceof String))
        {
            return null;
        }

        final String[] out = new String[in.length];
        for (int i = 0; i < out.length; i++)
        {
            out[i] = (String) in[i];
        }
        return out;
    }

    /**
     * Builds JDBC-style placeholders: 3 gives "(?,?,?)", and 0 gives "()".
     */
    public static String buildInQuery(final int count)
    {
        final StringBuilder sb = new StringBuilder().append('(');

        boolean isFirst = true;
        for (int i = 0; i < count; i++)
        {
            if (!isFirst)
            {
                sb.append(',');
            }
            else
            {
                isFirst = false;
            }

            sb.append('?');
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Prints sample results of the quoted split and of dateEqual with a 1000 ms tolerance. The
     * four date pairs print true, true, true and false, the last because 1001 ms is over the
     * limit.
     */
    public static void main(String args[])
    {
        System.out.println(stringSplit("'abc',def,'ghi,'", ',', '\'', true));
        System.out.println(stringSplit(",'abc,def', ghi,", ',', '\'', true));
        System.out.println(stringSplit("'abc',def", ',', '\'', true));
        System.out.println(stringSplit("'abc',def", ',', '\'', false));
        System.out.println(stringSplit("'abc def'  ghi", ' ', '\'', false));

        Date t1 = new Date();
        Date t2 = new Date();

        System.out.println(dateEqual(t1, t2, 1000) + " ==> " + t1 + ", " + t2);

        t1 = new Date();
        t2 = new Date(t1.getTime() + 999);
        System.out.println(dateEqual(t1, t2, 1000) + " ==> " + t1 + ", " + t2);

        t1 = new Date();
        t2 = new Date(t1.getTime() - 1000);
        System.out.println(dateEqual(t1, t2, 1000) + " ==> " + t1 + ", " + t2);

        t1 = new Date();
        t2 = new Date(t1.getTime() + 1001);
        System.out.println(dateEqual(t1, t2, 1000) + " ==> " + t1 + ", " + t2);
    }


    /**
     * Replaces every literal, non-overlapping match from left to right with no regex, so
     * characters such as '.' or '$' need no escaping.
     */
    public static String replaceString(String aInput, String aOldPattern, String aNewPattern)
    {
        StringBuffer result = new StringBuffer();
        int startIdx = 0;
        int idxOld = 0;
        while ((idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0)
        {
            result.append(aInput.substring(startIdx, idxOld));
            result.append(aNewPattern);

            startIdx = idxOld + aOldPattern.length();
        }
        result.append(aInput.substring(startIdx));
        return result.toString();
    }

    public static long calcDayDiff(long time1, long time2)
    {
        long diff = time1 - time2;
        // Divides by 86,400,000 ms, which fits in an int. Integer division truncates toward zero,
        // so +36 h gives 1 and -36 h gives -1.
        return diff / (1000 * 60 * 60 * 24);
    }

    /**
     * Each position is a digit from 0 to 9 drawn from SecureRandom, so leading zeros can occur. A
     * length of 0 or less returns "".
     */
    public static String geenrateRandomNumberForLength(int lenth)
    {
        String numberString = "";

        Random randomGenerator = new SecureRandom();

        for (int j = 0; j < lenth; j++)
        {
            int pick = randomGenerator.nextInt(10);
            numberString += String.valueOf(pick);
        }

        return numberString;
    }
}
