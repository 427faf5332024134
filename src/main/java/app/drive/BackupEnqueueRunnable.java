/*
 * Decides how to queue one backup job. It waits on a list of existing work records and checks
 * whether any is running or enqueued. It then builds a one-time BackupWorker request that carries
 * the remote-sync flag and the sync array, and adds it to the unique work chain "ChainedQueue". An
 * idle chain is started with KEEP, while an active one gets the request appended so it runs after
 * the current work.
 */
package app.drive;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import com.mivatec.services.backup.BackupWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;



public final class BackupEnqueueRunnable implements Runnable
{
	public final ListenableFuture<List<WorkInfo>> workFuture;
	public final boolean triggerRemoteSync;
	public final String[] needSyncArray;
	public final Context context;

	public BackupEnqueueRunnable( ListenableFuture<List<WorkInfo>> workFuture, boolean triggerRemoteSync, String[] needSyncArray, Context context )
	{
		this.workFuture = workFuture;
		this.triggerRemoteSync = triggerRemoteSync;
		this.needSyncArray = needSyncArray;
		this.context = context;
	}

	@Override
	public void run()
	{
		boolean isRunningOrQueued = false;

		try
		{
			// Blocks until the future completes; if it fails, the exception is printed and the
			// chain is treated as idle.
			List<WorkInfo> workInfos = workFuture.get();
			for ( WorkInfo workInfo: workInfos )
			{
				WorkInfo.State state = workInfo.getState();
				if ( state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED )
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

		OneTimeWorkRequest.Builder cb = new OneTimeWorkRequest.Builder( BackupWorker.class );
		Map<String, Object> inputData = new HashMap<>();
		inputData.put( "TRIGGERREMOTESYNC_KEY", triggerRemoteSync );
		inputData.put( "NEEDSYNCARRAY_KEY", needSyncArray );
		Data data = new Data.Builder().putAll( inputData ).build();
		OneTimeWorkRequest syncWorkRequest = cb.setInputData( data ).addTag( "SyncWork" ).build();
		Context appContext = this.context;
		if ( !isRunningOrQueued )
		{
			// start new queue chain
			WorkManager.getInstance( appContext ).enqueueUniqueWork( "ChainedQueue", ExistingWorkPolicy.KEEP, syncWorkRequest );
		}
		else
		{
			// APPEND queues this request behind the running or enqueued work instead of dropping
			// it, which KEEP does while unique work of that name is unfinished.
			WorkManager.getInstance( appContext ).enqueueUniqueWork( "ChainedQueue", ExistingWorkPolicy.APPEND, syncWorkRequest );
		}
	}
}
