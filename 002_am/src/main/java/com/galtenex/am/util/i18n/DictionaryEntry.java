/*
 * Pairs a label key with a usage count so that entries can be ranked. compareTo puts higher counts
 * first and breaks ties by key. equals matches by key alone, against another entry or a bare
 * String, so a list's indexOf can find an entry whatever its count.
 */
package com.galtenex.am.util.i18n;

import org.apache.log4j.Logger;

public class DictionaryEntry implements Comparable<DictionaryEntry>
{
    static Logger logger = Logger.getLogger(DictionaryEntry.class);
    private long frequency = 0;
    private String key;

    public DictionaryEntry(String key)
    {
        this.key = key;
    }

    public DictionaryEntry(long frequency, String key)
    {
        this.frequency = frequency;
        this.key = key;
    }

    public long getFrequency()
    {
        return this.frequency;
    }

    public synchronized void incrementFrequency()
    {
        this.frequency = this.frequency + 1;
    }

    public String getKey()
    {
        return this.key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }
    
    public int compareTo(DictionaryEntry object)
    {
        DictionaryEntry other_entry = object;
        
        // higher frequency sorts first; equal frequencies fall back to the key
        if (frequency != other_entry.getFrequency()) {
            // Subtracts this count from the other's: with counts 5 and 3, the entry holding 5 gets
            // 3 - 5 = -2 and so sorts before the other.
            return (int)(other_entry.getFrequency() - frequency);
        }
        return (key.compareTo(other_entry.getKey()));
    }

    public String toString()
    {
        return this.key + " : " + this.frequency;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof String) {
            String str = (String)obj;
            logger.debug(this.key + " " + str);
            return (this.key.equals(str));
        }
        if (obj instanceof DictionaryEntry) {
            DictionaryEntry entry = (DictionaryEntry)obj;
            return (entry.getKey().equals(this.key));
        }
        // Anything that is neither a String nor an entry falls back to identity comparison.
        return (super.equals(obj));
    }
}
