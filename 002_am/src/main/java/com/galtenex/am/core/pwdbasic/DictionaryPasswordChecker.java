package com.galtenex.am.core.pwdbasic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Keeps a classpath word list in memory and reports whether a password, its reverse or,
 * optionally, a concatenation of listed words is in it.
 */
public class DictionaryPasswordChecker {
	/**
	 * Entries are stored trimmed but in their original case. Case-insensitive checks lowercase
	 * only the input, so an entry containing capitals matches only in case-sensitive checks.
	 */
	private Collection<String> dictionary = new HashSet<String>();
	private int size = 0;
	private boolean populated = false, multi_dict = false;

	private static final int MEGABYTE = 1024 * 1024;
	private static final int MULTI_DICT_SIZE = 27;
	private static final int LAST_INDEX = 26;
	/**
	 * Both bounds are exclusive: only characters from 65 to 90 are lowercased before bucketing.
	 */
	private static final int LOWER_INDEX = 64, UPPER_INDEX = 91;
	private Logger log = Logger.getLogger(DictionaryPasswordChecker.class);

	private HashSet<String>[] dictionaries = new HashSet[MULTI_DICT_SIZE];

	/**
	 * INSTANCE is set lazily under the lock of getInstance. The path and flag of the first
	 * successful call are used for the life of the class; later arguments are ignored.
	 */
	private static class PasswordCheckerHolder {
		private static DictionaryPasswordChecker INSTANCE;
	}

	/**
	 * Get dictionary word checker instance.
	 * 
	 * @param dictionary_path
	 *            the dictionary relative path in the classpath
	 * @param case_sensitive
	 *            case sensitivity flag (not used)
	 * @return the dictionary word checker instance
	 */
	public synchronized static DictionaryPasswordChecker getInstance(
			String dictionary_path, boolean case_sensitive)
			throws FileNotFoundException {
		if (PasswordCheckerHolder.INSTANCE == null) {
			PasswordCheckerHolder.INSTANCE = new DictionaryPasswordChecker(
					dictionary_path, case_sensitive);
		}
		return PasswordCheckerHolder.INSTANCE;
	}

	/**
	 * Initializes the password checker with a given dictionary path and the
	 * case sensitivity
	 * 
	 * @param dictionary_path
	 *            classpath location of the dictionary to be loaded into memory
	 * @param case_sensitive
	 *            case sensitivity flag (not used)
	 * @throws FileNotFoundException
	 *             Throws exception when the dictionary resource is not found
	 *             in the classpath
	 */
	protected DictionaryPasswordChecker(String dictionary_path,
			boolean case_sensitive) throws FileNotFoundException {
		InputStream inputStream = null;
		BufferedReader buffer_reader = null;
		try {

			// Loaded through the class loader, so the path is relative to the classpath root and
			// has no leading slash.
			inputStream = DictionaryPasswordChecker.class.getClassLoader()
					.getResourceAsStream(dictionary_path);
			
			if (inputStream == null) {
				throw new FileNotFoundException(
						"The resource for dictionary file: " + dictionary_path
								+ " is not found");
			}
			// No charset is given, so the platform default encoding decides how the word list is
			// read.
			buffer_reader = new BufferedReader(new InputStreamReader(
					inputStream));
			String read = null;
			while ((read = buffer_reader.readLine()) != null) {
				read = read.trim();
				if (read.length() != 0) {
					// Lines are trimmed, blank lines are skipped, and duplicates collapse into one
					// set entry.
					dictionary.add(read.intern());
				}
			}
			// populated becomes true only after the whole file has been read. A read failure
			// throws from the constructor, so no instance exists.
			populated = true;
			size = dictionary.size();
		} catch (IOException exc) {
			throw new RuntimeException(
					"Exception while reading dictionary file. Msg="
							+ exc.getMessage());
		} finally {
			try {
				if (buffer_reader != null) {
					buffer_reader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a flag indicating if the dictionary is in multiple dictionary
	 * arrangement.
	 * 
	 * @return a flag indicating if the dictionary is in multiple dictionary
	 *         arrangement.
	 */
	private boolean isMultiDictionary() {
		return multi_dict;
	}

	/**
	 * Utility method to get the multi-dictionary index based on the given word.
	 * 
	 * @param word
	 *            the input word
	 * @return the index corresponding to one of the 26 dictionary arrays, else
	 *         the last index
	 */
	private final int getMultiDictionaryIndex(String word) {
		// The word must be non-empty, because charAt(0) throws on "".
		char first_char = word.charAt(0);
		if ((first_char < UPPER_INDEX) && (first_char > LOWER_INDEX)) {
			first_char = Character.toLowerCase(first_char);
		}
		// 'C' becomes 'c' and gives index 2. Characters below 'a' give negative values and fall
		// into LAST_INDEX, which also serves as the catch-all bucket.
		int index = first_char - 'a';
		if (index >= 0 && index <= LAST_INDEX) {
			return index;
		} else {
			return LAST_INDEX;
		}
	}

	/**
	 * Utility method to check if a given word exists in the dictionary
	 * 
	 * @param word
	 *            the word to check in the multiple dictionaries
	 * @return true if word exists in one of the dictionaries
	 */
	private final boolean contains(String word) {
		// Must map each word to the same bucket that getMultiDictionaryIndex gives, or lookups
		// miss.
		char first_char = word.charAt(0);
		if ((first_char < UPPER_INDEX) && (first_char > LOWER_INDEX)) {
			first_char = Character.toLowerCase(first_char);
			int index = first_char - 'a';
			if (index >= 0 && index <= LAST_INDEX) {
				return dictionaries[index].contains(word);
			} else {
				return dictionaries[LAST_INDEX].contains(word);
			}
		} else {
			int index = first_char - 'a';
			if (index >= 0 && index <= LAST_INDEX) {
				return dictionaries[index].contains(word);
			} else {
				return dictionaries[LAST_INDEX].contains(word);
			}
		}
	}

	/**
	 * Checks the word against dictionary using forward match and backward match.
	 * Optionally checks if the given word is a combination of dictionary
	 * words. <br>
	 * 1) Forward and backward checking will be done to account for people
	 * attempting to spell password in reverse. <br>
	 * 2) Dictionary word combination will also accommodate long passwords
	 * expression of joining two or more
	 * 
	 * @param word
	 *            word to check if dictionary term
	 * @param check_combination
	 *            a flag indicating if dictionary word combination is to be
	 *            checked
	 * @param isCaseSensitive
	 *            if the word is to be checked dict case sensitively or not
	 * @return true if word exist in dict or is a combination of dict words
	 */
	public boolean isDictionaryWord(String word, boolean check_combination,
			boolean isCaseSensitive) {
		if (check_combination) {
			return isDictionaryWordCombination(word, isCaseSensitive);
		} else {
			return isDictionaryWord(word, isCaseSensitive);
		}

	}

	/**
	 * Checks the word against dictionary using forward match and backward match.
	 * 
	 * @param word
	 *            word to check if dictionary term
	 * @param isCaseSensitive
	 *            if the word is to be checked dict case sensitively or not
	 * @return true if word or its reverse exists in dict
	 */
	public boolean isDictionaryWord(String word, boolean isCaseSensitive) {
		if (!populated) {
			throw new RuntimeException("Dictionary not populated");
		}
		if (multi_dict) {
			return isMultiDictionaryWord(word, isCaseSensitive);
		} else {
			return isSingleDictionaryWord(word, isCaseSensitive);
		}

	}

	/**
	 * Method to search the single dictionary and check if the given word is
	 * part of the dictionary. Checks for case sensitivity and backward spelling
	 * of word.
	 * 
	 * @param word
	 *            word to check if dictionary term
	 * @param isCaseSensitive
	 *            if the word is to be checked dict case sensitively or not
	 * @return flag indicating if word is entire word in the single dictionary
	 */
	private boolean isSingleDictionaryWord(String word, boolean isCaseSensitive) {
		// Only the input is lowercased, not the stored entries.
		if (!isCaseSensitive) {
			word = word.toLowerCase();
		}
		if (dictionary.contains(word)) {
			return true;
		}
		// A reversed spelling also counts, so "drowssap" matches "password".
		String reverse = new StringBuilder(word).reverse().toString();
		return dictionary.contains(reverse);
	}

	/**
	 * Method to search the multiple dictionaries and check if the given word is
	 * part of the dictionaries. Checks for case sensitive and backward spelling
	 * of word.
	 * 
	 * @param word
	 *            word to check if dictionary term
	 * @param isCaseSensitive
	 *            if the word is to be checked dict case sensitively or not
	 * @return flag indicating if word is entire word in the multi- dictionaries
	 */
	private boolean isMultiDictionaryWord(String word, boolean isCaseSensitive) {
		if (!isCaseSensitive) {
			word = word.toLowerCase();
		}
		if (contains(word)) {
			return true;
		}
		String reverse = new StringBuilder(word).reverse().toString();
		return contains(reverse);
	}

	/**
	 * Checks the word against dictionaries using forward match and backward
	 * match. Also accommodates dictionary word combinations. For instance,
	 * catdog will be a valid combination of cat and dog
	 * 
	 * @param word
	 *            word to check if dictionary term or combinations of dictionary
	 *            terms
	 * @param isCaseSensitive
	 *            if the word is to be checked dict case sensitively or not
	 * @return a flag indicating whether the word exists in the dictionary or is
	 *         a word combination
	 */
	private boolean isDictionaryWordCombination(String word,
			boolean isCaseSensitive) {
		if (!populated) {
			throw new RuntimeException("Dictionary not populated");
		}
		if (multi_dict) {
			return isMultiDictionaryWordCombination(word, isCaseSensitive);
		} else {
			return isSingleDictionaryWordCombination(word, isCaseSensitive);
		}

	}

	/**
	 * Checks the word against multiple dictionaries using forward match and
	 * backward match. Also accommodates dictionary word combinations. For
	 * instance, catdog will be a valid combination of cat and dog.
	 * 
	 * @param word
	 *            word to check if dictionary term or combinations of dictionary
	 *            terms
	 * @param isCaseSensitive
	 *            if the word is to be checked dict case sensitively or not
	 * @return a flag indicating whether the word exists in the dictionary or is
	 *         a word combination
	 */
	private boolean isMultiDictionaryWordCombination(String word,
			boolean isCaseSensitive) {
		if (!isCaseSensitive) {
			word = word.toLowerCase();
		}
		if (contains(word)) {
			return true;
		}
		String reversed = new StringBuilder(word).reverse().toString();
		if (contains(reversed)) {
			return true;
		}
		// Splitting is tried on both the word and its reverse.
		if (multiSub(word)) {
			return true;
		}
		return multiSub(reversed);
	}

	/**
	 * Checks the word against single dictionary using forward match and
	 * backward match. Also accommodates dictionary word combinations. For
	 * instance, catdog will be a valid combination of cat and dog.
	 * 
	 * @param word
	 *            word to check if dictionary term or combinations of dictionary
	 *            terms
	 * @param isCaseSensitive
	 *            if the word is to be checked dict case sensitively or not
	 * @return a flag indicating whether the word exists in the dictionary or is
	 *         a word combination
	 */
	private boolean isSingleDictionaryWordCombination(String word,
			boolean isCaseSensitive) {
		if (!isCaseSensitive) {
			word = word.toLowerCase();
		}
		if (dictionary.contains(word))
			return true;
		String reversed = new StringBuilder(word).reverse().toString();
		if (dictionary.contains(reversed))
			return true;
		if (sub(word))
			return true;
		return sub(reversed);
	}

	/**
	 * Returns the number of words in the dictionary.
	 * 
	 * @return the number of words in the dictionary
	 */
	protected int getDictionarySize() {
		return this.size;
	}

	@Override
	protected void finalize() throws Throwable {
		this.dictionary.clear();
		if (multi_dict) {
			for (int i = 0; i < MULTI_DICT_SIZE; i++) {
				dictionaries[i].clear();
			}
		}
		super.finalize();
	}

	/**
	 * Searches for dictionary words concatenated together in a string. Returns
	 * true if it is a complete match (i.e. can be split into dictionary words
	 * where each character of the word belongs to a dictionary word)
	 * 
	 * @param text
	 *            word to break down
	 * @return flag indicating if word matches the entire search term by passing
	 *         in the word in parts
	 */
	private final boolean sub(String text) {
		// Tries each suffix, shortest first. When a suffix is a listed word, the remaining prefix
		// must be a word or split again. "catdog" succeeds at "dog" + "cat". Strings shorter than
		// two characters return false, so single words rely on the caller's direct lookup. Without
		// memoisation, long inputs with many word suffixes can recurse many times.
		int size = text.length() - 1;
		for (int i = size; i > 0; i--) {
			String second = text.substring(i);
			if (this.dictionary.contains(second)) {
				String first = text.substring(0, i);
				if (this.dictionary.contains(first)) {
					return true;
				} else if (sub(first)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Searches for dictionary words concatenated together in a string. Returns
	 * true if it is a complete match (i.e. can be split into dictionary words
	 * where each character of the word belongs to a dictionary word)
	 * 
	 * @param text
	 *            word to break down
	 * @return flag indicating if word matches the entire search term by passing
	 *         in the word in parts
	 */
	private final boolean multiSub(String text) {
		// Same splitting as sub, but every piece is looked up through the bucketed contains.
		int size = text.length() - 1;
		for (int i = size; i > 0; i--) {
			String second = text.substring(i);
			if (contains(second)) {
				String first = text.substring(0, i);
				if (contains(first)) {
					return true;
				} else if (multiSub(first)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Test function
	 * 
	 * @param args
	 *            arguments
	 */
	public static void main(String[] args) {
		// Reads the list from a file path, while the constructor treats the same string as a
		// classpath resource, so the two loads can differ.
		try {
			String dictionary_path = "C:/dictionary.txt";
			HashSet<String> dict = new HashSet<String>();
			File file = new File(dictionary_path);
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader buffer_reader = new BufferedReader(isr);
			String read = null;
			while ((read = buffer_reader.readLine()) != null) {
				read = read.trim();
				if (read.length() != 0) {
					dict.add(read.intern());
				}
			}
			long initial = Runtime.getRuntime().totalMemory()
					- Runtime.getRuntime().freeMemory();
			DictionaryPasswordChecker pc = new DictionaryPasswordChecker(
					dictionary_path, false);
			long after = Runtime.getRuntime().totalMemory()
					- Runtime.getRuntime().freeMemory();
			System.out.println("Multi " + pc.isMultiDictionary());
			System.out.println("Memory usage: " + (after - initial));
			System.out.println("Dictionary size: " + pc.getDictionarySize()
					+ " words");
			System.out.println();
			System.out
					.println("Checking each entry of password dictionary entry with the password dictionary itself");
			long ct;
			for (int i = 0; i < 10; i++) {
				ct = System.currentTimeMillis();
				for (String entry : dict) {
					// This is the two-argument overload, so true means case-sensitive, not
					// combination checking.
					pc.isDictionaryWord(entry, true);
				}
				System.out.println(System.currentTimeMillis() - ct + " ms");
			}
			System.out
					.println("Checking each entry of password dictionary entry with the password dictionary itself");
			// These calls test exact and reversed matches only; no word splitting is done.
			System.out.println(pc.isDictionaryWord("Aardvark", true));
			System.out.println(pc.isDictionaryWord("Aardvark33", true));
			System.out.println(pc.isDictionaryWord("heiswho", true));
			System.out.println();
			System.out
					.println("Checking for 'whoareyouandwhoamiandwhoisheorwhatisanaardvark' for 100000 times");
			ct = System.currentTimeMillis();
			for (int i = 0; i < 100000; i++) {
				pc.isDictionaryWord(
						"whoareyouandwhoamiandwhoisheorwhatisanAardvark", true);
			}
			System.out.println(System.currentTimeMillis() - ct + " ms");
			System.out.println("whoareyouandwhoamiandwhoisheorwhatisanAardvark "
					+ pc.isDictionaryWord(
							"whoareyouandwhoamiandwhoisheorwhatisanaardvark",
							true));
			System.out.println();
			System.out
					.println("Checking for 'whoareyouandwhoamiandwhoisheorwhatisanaadvark' for 100000 times");
			long ct1 = System.currentTimeMillis();
			for (int i = 0; i < 100000; i++) {
				pc.isDictionaryWord(
						"whoareyouandwhoamiandwhoisheorwhatisanaadvark", true);
			}
			System.out.println(System.currentTimeMillis() - ct1 + " ms");
			System.out.println("whoareyouandwhoamiandwhoisheorwhatisanaadvark "
					+ pc.isDictionaryWord(
							"whoareyouandwhoamiandwhoisheorwhatisanaadvark",
							true));
			boolean result = pc.isDictionaryWord("password3", true);
			System.out.println("password3 " + result);
			System.out.println("password2 "
					+ pc.isDictionaryWord("password2", true));
			System.out.println("TEST ENDED");
		} catch (Throwable exc) {
			exc.printStackTrace();
		}
	}
}
