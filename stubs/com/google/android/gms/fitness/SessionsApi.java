package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for play-services-fitness's GoogleApiClient sessions API: insertSession stores the session
 * the way SessionsClient does (files/googlefit/sessions.json) while the client is connected.
 */
public final class SessionsApi {
    public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        if (!client.isConnected()) {
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
        Task<Void> task = new SessionsClient(client.getContext()).insertSession(request);
        // The file is written before this returns; the library's call completes later, through the
        // pending result.
        return PendingResults.immediatePendingResult(task.isSuccessful() ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR));
    }
}
