/*
 * Runs each queued CloudSync and sorts the outcomes: codes 1 and 2 add its syncId to syncIds, 201
 * and 301 set needsRetry, and other codes are ignored. collectSyncIds resets both results on each
 * call but keeps the pending list, so a repeat call runs every sync again.
 */
package app.drive;

import java.util.ArrayList;
import java.util.Iterator;

import app.backup.CloudSync;
import app.sync.SyncResult;
import logging.AppLogger;

public final class SyncQueue
{
	public final AppLogger logger;
	public final ArrayList pending = new ArrayList();
	public final ArrayList syncIds = new ArrayList();
	public boolean needsRetry;

	public SyncQueue(FileErrorLogger logger)
	{
		this.logger = logger;
	}

	public final void collectSyncIds()
	{
		ArrayList sids = this.syncIds;
		sids.clear();
		this.needsRetry = false;
		Iterator pendingSyncElements = this.pending.iterator();
		while ( pendingSyncElements.hasNext() )
		{
			CloudSync pendingSync = (CloudSync) pendingSyncElements.next();
			int result;
			try
			{
				SyncResult syncResult = pendingSync.sync();
				result = syncResult.code;
				switch ( result )
				{
					case 1:
					case 2:
						sids.add( pendingSync.syncId );
						break;
					case 201:
					case 301:
						needsRetry = true;
						break;
				}
			}
			catch ( StackOverflowError e )
			{
				// A stack overflow in one sync is logged twice, and the loop then moves on to the
				// next sync.
				AppLogger logger = this.logger;
				logger.logStackOverflow( e );
				logger.logError( "b", "StackOverflowError" );
			}
		}
	}

	public final void addPending( CloudSync sync )
	{
		this.pending.add( sync );
	}
}
