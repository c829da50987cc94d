package com.galtenex.am.server.csv;

import com.galtenex.am.server.IServerContext;

/**
 * Interface for Csv Tool Plugin
 *
 */
public interface IUCMCsvTool {

	/**
	 * Available option/criteria
	 */
	void promptingCriteria();
	
	/**
	 * Run the plugin
	 * @param svrContext
	 */
	void execute(IServerContext svrContext);
}
