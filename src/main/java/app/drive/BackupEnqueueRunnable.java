package app.drive;

import android.content.Context;

import androidx.work.Data;

import com.mivatec.services.backup.BackupWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import u1.d_2;
import u1.k_2;
import u1.n_2;
import u1.q_2;

import v1.j_2;

public final class BackupEnqueueRunnable implements Runnable
{
	public final w5.a_2 workFuture;
	public final boolean triggerRemoteSync;
	public final String[] needSyncArray;
	public final Context context;

	public BackupEnqueueRunnable( w5.a_2 workFuture, boolean triggerRemoteSync, String[] needSyncArray, Context context )
	{
		this.workFuture = workFuture;
		this.triggerRemoteSync = triggerRemoteSync;
		this.needSyncArray = needSyncArray;
		this.context = context;
	}

	@Override
	public void run()
	{
		// If the lookup fails, no work counts as active, so the first branch is taken.
		boolean isRunningOrQueued = false;

		try
		{
			w5.a_2 future = workFuture;
			List<n_2> workInfos = (List<n_2>) future.get();
			for ( n_2 workInfo: workInfos )
			{
				n_2.a_2 state = workInfo.b;
				// One running or enqueued entry is enough to choose the second branch.
				if ( state == n_2.a_2.RUNNING || state == n_2.a_2.ENQUEUED )
				{
					isRunningOrQueued = true;
					break;
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		q_2.a_2<k_2.a_2, k_2> cb = new k_2.a_2( BackupWorker.class );
		Map<String, Object> inputData = new HashMap<>();
		inputData.put( "TRIGGERREMOTESYNC_KEY", triggerRemoteSync );
		inputData.put( "NEEDSYNCARRAY_KEY", needSyncArray );
		Data data = new Data( inputData );
		Data.toByteArrayInternal( data );
		k_2 syncWorkRequest = cb.f( data ).a( "SyncWork" ).b();
		Context appContext = this.context;
		// Both branches enqueue under the same unique name "ChainedQueue". They differ only in the
		// policy passed, which depends on whether earlier work is still active.
		if ( !isRunningOrQueued )
		{
			// start new queue chain
			j_2.f( appContext ).b( "ChainedQueue", d_2.KEEP, syncWorkRequest );
		}
		else
		{
			j_2.f( appContext ).b( "ChainedQueue", d_2.APPEND, syncWorkRequest );
		}
	}
}
