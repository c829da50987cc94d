/*
 * Runs a background loop that periodically builds a server statistics snapshot and hands it to
 * registered observers. The constructor fixes the interval from system properties and caller
 * parameters, and registers a ServerStatisticsEventNotifier as observer. run loops until stop sets
 * a shared flag, and skips snapshots while the server context reports it is not started.
 */
package com.galtenex.am.server;

import com.galtenex.am.util.MapUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ServerMonitoringThread 
	extends Observable implements Runnable
{
	private Logger logger = Logger.getLogger( ServerMonitoringThread.class );
	
	private BaseServerContext context; 
	private long interval;
	
	private final AtomicBoolean killMeSwitch = new AtomicBoolean( false );
	
	/**
	 * Properties selected by the prefix am.server_monitoring. are loaded first and params are
	 * applied over them, so a caller value wins. The interval key is read in milliseconds. When it
	 * is absent, so the fallback -1 applies, or not positive, intervalInSecs is used instead,
	 * defaulting to 300, which gives 300000 ms. Any result under 5000 is raised to it;
	 * intervalInSecs=2 gives 2000 ms, which becomes 5000.
	 */
	public ServerMonitoringThread( BaseServerContext context, Map<String, String> params )
	{
		params = ( params==null )?new HashMap<>():params;
		Map<String, String> effectiveParams = MapUtil.filterByPrefix( 
				MapUtil.toMap( System.getProperties(), new HashMap<>() ), 
				"am.server_monitoring.", 
				true, false );
		
		effectiveParams.putAll( params );
		interval = MapUtil.getPropertyAsLong( effectiveParams, "interval", -1 );
		if( interval <= 0 )
		{
			interval = TimeUnit.SECONDS.toMillis( 
					MapUtil.getPropertyAsLong( effectiveParams, "intervalInSecs", 300 ) );
		}
		
		if( interval < 5000 )
		{
			logger.info( "Server Monitoring is configured to run at " + interval + " ms between runs. It is too low, override to 5 secs" );
			interval = 5000;
		}
		
		logger.info( "Server Monitoring is configured to run at " + interval + " ms between runs" );
		this.context = context;
		this.addObserver( new ServerStatisticsEventNotifier() );
	}
	
	@Override
	public void run()
	{
		while( true )
		{
			// The flag is checked only here, so after stop the loop can still finish one sleep and
			// one snapshot.
			if( killMeSwitch.get() )
			{
				logger.info( "Stopping server monitoring thread gracefully" );
				return;
			}
			
			try
			{
				Thread.sleep( interval );
			}
			catch( Exception e )
			{
				// An interrupt is only logged and the loop continues, so interrupting the thread
				// does not end it; only stop does.
				logger.error( "Exception occured while sleeping. Msg: " + e.getMessage(), e );
			}
			
			if( !context.isStarted() )
				continue;
			
			try
			{
				ServerStatistics info = new ServerStatistics( context.getServerSession(), null );
				// Observable.notifyObservers sends nothing unless setChanged was called first.
				setChanged();
				notifyObservers( info );
			}
			catch( Exception e )
			{
				logger.error( "Exception occured while retrieving/sending server statistics. Msg: " +  e.getMessage(), e  );
			}
		}
	}
	
	public void stop()
	{
		this.killMeSwitch.set( true );
	}
	
    /**
     * This handler will be used to handle uncaught exception when running the
     * background server monitoring thread.
     * 
     */
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException( Thread t, Throwable e )
        {
            logger.error( "Exception in running thread " + t.getName() + ". Msg=" + e.getMessage(), e );
        }
    };
}
