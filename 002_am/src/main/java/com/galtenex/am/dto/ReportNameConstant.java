/*
 * Builds, once at class load, the fixed user-store option values that get a label, taken from the
 * nested list-box constants and UserStoreTO.
 */
package com.galtenex.am.dto;

import com.galtenex.am.dto.bean.UserStoreTO;

import java.util.ArrayList;
import java.util.List;

public class ReportNameConstant {
	
	/**
	 * Filled in the order: All, no user store, dummy store, domain store.
	 */
	public static final List<String> userStoresWithLabel = new ArrayList<String>();
	
	static {
	    userStoresWithLabel.add(UserStoreListBox.OPTION_VALUE_ALL);
	    userStoresWithLabel.add(UserStoreListBox.NO_USER_STORE);
	    userStoresWithLabel.add(UserStoreListBox.DUMMY_USER_STORE);
	    userStoresWithLabel.add(UserStoreTO.DOMAIN_STORE_ID);
	}

	public static class UserStoreListBox {
		
	    public final static String OPTION_VALUE_ALL = "All";
	    public final static String NO_USER_STORE    = "No User Store";
	    public final static String DUMMY_USER_STORE = UserStoreTO.DUMMY_USERSTORE_ID;
	    /**
	     * This spaceless label form is not added to userStoresWithLabel.
	     */
	    public final static String Lbl_NO_USER_STORE    = "NoUserStore";
	}
}
