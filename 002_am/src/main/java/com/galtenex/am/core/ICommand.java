package com.galtenex.am.core;

import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.CommandTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Also "our" command must have constructor with no parameters.
 */
public interface ICommand extends ISaveable, IHasTO {

	/**
	 * Called after merge in createAndMerge, so parameters from the TO are already set when
	 * initialize runs.
	 */
	public ICommand initialize(IServerContext ctx);

	/**
	 * Runs the command in the given session. Any failure comes out as a BaseException.
	 */
	public CommandResult execute(ISession session) throws BaseException;

	/**
	 * Return null if everything is ok, or the result if something is worng
	 * like not authorized, etc.
	 */
	public IAuthorizationResult checkAuthorization(ISession session);

	/**
	 * Works out the workflow type from the session and the command state.
	 */
	public String evaluateWorkflowType(ISession session);

	/**
	 * NOTE: This method should not load any data from DB, but all objectUUID and objectClass
	 * should be set from command parameters, i.e., merged from TO and validated (command parameters should
	 * be validated as well to some extend if possible, but it's ok if we skip full validation).
	 * @return collection of objects that this command manipulates, or null if this cannot be determined
	 *             from command parameters (both objectUUID and objectClass must be set, or this method must return null)
	 */
	public List<? extends IBaseObject> getRelatedBaseObjects(ISession session);

	/**
	 * Return non-null list of UUIDs to be locked before load and execute.
	 * Exclusive lock in ReadWrite database context.
	 * Shared lock in ReadOnly database context.
	 * Use string UUID instead of IBaseObject just because of
	 * our lock interface (however, it should be breaked sometimes
	 * later).
	 */
	public Collection<String> getBaseObjectUUIDsToLock();

	public String getWorkflowAction();

	public String getWorkflowType(); //todo remove

	public String getWorkflowContent(); //todo remove

	/**
	 * Each overload returns this command, so calls can be chained.
	 */
	public ICommand setParameter(String name, String value);
	public ICommand setParameter(String name, Number value);
	public ICommand setParameter(String name, Date value);
	public ICommand setParameter(String name, String[] value);
	public ICommand setParameter(String name, Boolean value);
	public ICommand setParameter(String name, Password value);

	public String getParameterAsString(String name);
	public Boolean getParameterAsBoolean(String name);
	/**
	 * Returns defaultValue when the parameter gives no value, so the result is never null.
	 */
	public boolean getParameterAsBoolean(String name, boolean defaultValue);
	public Integer getParameterAsInteger(String name);
	public Long getParameterAsLong(String name);
	public Password getParameterAsPassword(String name);
	public Date getParameterAsDate(String name);
	public String[] getParameterAsMultiString(String name);

	/** Commands can have this interface, there are special additional commands for Admin Workflow */
	public interface AdminWorkflowSupport {
		/**
		 * OnRequestCopy is not a regular authorization check (something like ICommand.checkAuthorization)
		 * because it is not checked before the command is run, and because it is not run in the
		 * server core thread (but concurrently in threads started by Admin Web Services).
		 * The credentials that this method checks should be user's roles, and it is checked
		 * for the command that user directly called, not for the driver command requestCopy
		 * that is being run on [managed things] by the [master things].
		 * For example, if command requestCopy requests changes only on IUser-s, this method
		 * might check IUser.Privilege.BATCH_UPDATE of this command.
		 * @returns null means authorization is ok
		 */
		public IAuthorizationResult checkAuthorizationOnRequestCopy(ISession session);
	}

    /**
     * Builds command instances from names registered on the server context.
     */
    public static final class Factory {

        private static final Logger log = LogManager.getLogger(Factory.class);

		/**
		 * @param shortName can be just short class name or full qualified class name
		 */
    	@SuppressWarnings({"unused", "CastToConcreteClass", "unchecked", "OverlyBroadCatchBlock"})
    	public static ICommand create(final IServerContext serverContext, final String shortName) {

			// Both arguments must be non-null, and this is checked before any lookup.
			Preconditions.ensureParametersNotNull(serverContext, shortName);

			// A command class must be registered under this name. Either the short or the full
			// class name may be used.
			final Class<? extends ICommand> clazz = serverContext.getRegisteredClass(ICommand.class, shortName);
			if (clazz == null) {
				throw new IllegalArgumentException("Cannot find command class under this name " + shortName + ", please register your command class");
			}

			try {
	            // Uses the no-argument constructor, which is why every command must declare one.
	            return clazz.newInstance();

			} catch (final Exception e) {
                // Any reflection failure is logged and then rethrown unchecked, so callers never
                // see a checked exception here.
                log.error("Failed to create new instance of command class " + clazz.getName() + ", shortName=" + shortName +
                        ", msg=" + e.getMessage(), e);
				throw new SystemException.JavaRuntimeException("Failed to create new instance of command class " +
						clazz.getName() + ", shortName=" + shortName + ", msg=" + e.getMessage(), e);
			}
    	}

    	/**
    	 * Order matters here: create first, then merge the TO values, and only then initialize
    	 * with the context.
    	 */
    	@SuppressWarnings("SameReturnValue")
    	public static ICommand createAndMerge(final IServerContext serverContext, final CommandTO cmdTO) {
    		// Only cmdTO is checked here; create checks serverContext and the name.
    		Preconditions.ensureParametersNotNull(cmdTO);
			final ICommand cmd = create(serverContext, cmdTO.getName());
			cmd.merge(cmdTO);
			cmd.initialize(serverContext);
			return cmd;
    	}
    }
}
