/*
 * Holds a user's previous encrypted passwords as an ordered list with the newest at index 0, which
 * getCurrentPassword returns. A history is built from an array, from a single password, or from an
 * older history plus a new password that is trimmed to a maximum size. Iteration does not allow
 * removal, and toStringArray copies the entries out.
 */
package com.galtenex.am.core.pwdbasic;

import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public final class PasswordHistory implements Iterable<String> {
	final static transient Logger logger = Logger.getLogger(PasswordHistory.class);

	/**
	 * The list constructor replaces this list with the caller's own list, so later changes to that
	 * list show through this history.
	 */
	private List<String> encryptedPasswords = new ArrayList<String>();

	
	public PasswordHistory(List<String> encryptedPasswords) { 
		this.encryptedPasswords = encryptedPasswords;
	}
	
	/**
	 * init a new PasswordHistory from an array of encryptedPasswords
	 * @param encyrptedPasswords
	 * @return
	 */
	public static PasswordHistory toPasswordHistory(String[] encyrptedPasswords) { 
		// A null array yields an empty history; the elements are copied in their given order.
		List<String> list = new ArrayList<String>();
        if (encyrptedPasswords != null) { 
           for (String encPassword:encyrptedPasswords) { 
              list.add(encPassword);
           }
        }	
        if (logger.isTraceEnabled()) { 
        	logger.debug("size of pwdhistory ="+ list.size());
        }
        return new PasswordHistory(list);
	}

	/**
	 * init a new PasswordHistory from a encryptedPassword
	 * @param encryptedPassword
	 */
	public PasswordHistory(String encryptedPassword) {
		// A null password is rejected by Preconditions, so this history always starts with one
		// entry.
		Preconditions.ensureParametersNotNull(encryptedPassword);
		encryptedPasswords.add(encryptedPassword);
	}

	
	/**
	 * This ctor builds new history from old history and new added password, if more then #numOfPasswordsToRemember passwords, then older password is dropped
	 * @param oldEncryptedPasswords
	 * @param newEncryptedPassword
	 * @param numOfPasswordsToRemember
	 */
	public PasswordHistory(PasswordHistory oldEncryptedPasswords,
			String newEncryptedPassword, int numOfPasswordsToRemember) {
		Preconditions.ensureParametersNotNull(oldEncryptedPasswords,
				newEncryptedPassword);
		// 0 is accepted and leaves only the new password; 1 and any negative value are rejected,
		// and values from 17 to 32 pass here even though the policy ceiling is 16.
		if (numOfPasswordsToRemember!=0 && numOfPasswordsToRemember < IPasswordQualityPolicy.MIN_PASSWORD_HISTORY) {
			throw new IllegalArgumentException(
					"num of passwords to remember must be at least "
							+ IPasswordQualityPolicy.MIN_PASSWORD_HISTORY);
		}
		int maxSize = numOfPasswordsToRemember;
		if (maxSize > 32) {
			throw new IllegalArgumentException(
					"Max num of passwords in history must be smaller or equal to 32");
		}
		// The new password goes first, followed by at most maxSize-1 older ones in their existing
		// order. Example: old [p3,p2,p1], new p4 and size 3 give [p4,p3,p2].
		encryptedPasswords.add(newEncryptedPassword);
		for (int i = 0; i< maxSize -1 && i < oldEncryptedPasswords.size(); i++ ) {
			encryptedPasswords.add(oldEncryptedPasswords
				.getEncryptedPassword(i));
		}
		
		// With size 0 the loop above never ran, so the history holds one entry and the size checks
		// are skipped.
		if (maxSize == 0) {
			return;
		}
		// The result must be exactly maxSize when the old history was already full, otherwise one
		// longer than the old one; for example, 1 old entry with a size of 3 gives 2.
		if (oldEncryptedPasswords.size() + 1 >= maxSize) {
			
			if (encryptedPasswords.size()!=maxSize) { 
				throw new AssertionError ("FATAL, invariant violated,old pwdhistorylist size is "+oldEncryptedPasswords.size() +", new pwdhistory list size is "+encryptedPasswords.size());
			}
		} else { 
			if ( (oldEncryptedPasswords.size() + 1)!= encryptedPasswords.size()) { 
				throw new AssertionError ("FATAL, invariant violated,old pwdhistorylist size is "+oldEncryptedPasswords.size() +", new pwdhistory list size is "+encryptedPasswords.size());
			}
		}
	}

	public int size() {
		return encryptedPasswords.size();
	}

	public String getEncryptedPassword(int i) {
		return encryptedPasswords.get(i);
	}
	
	/**
	 * return null if not have
	 */
	public String getCurrentPassword() {
		// An empty history can only come from the list constructor or from an empty or null array.
		if (encryptedPasswords.size() < 1) {
			return null;
		}
		return encryptedPasswords.get(0);
	}

	@Override
	public Iterator<String> iterator() {
		// Wraps the list iterator so that remove throws, which keeps the history unchanged during
		// iteration.
		final Iterator<String> it = encryptedPasswords.iterator();

		return new Iterator<String>() {
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public String next() {
				return it.next();
			}
		};
	}

	/**
	 * @return password history as an array of String
	 */
	public String[] toStringArray() {
		// Returns a new array, so writing to it does not change this history.
		ArrayList<String> pwdStringList = new ArrayList<String>();
		for (String password:encryptedPasswords) { 
		   pwdStringList.add(password);
		}
		return pwdStringList.toArray(new String[pwdStringList.size()]);
	}

}
