package app.results;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.workout2.RouteRepository;

import com.mivatec.fragments.route.RouteFragment;

/** Receives the route file the user picked in RouteFragment and has it parsed and shown. */
public final class ResultCallback implements ActivityResultCallback<ActivityResult> {
    public final RouteFragment fragment;

    public ResultCallback(RouteFragment fragment) {
        this.fragment = fragment;
    }

    /** A cancelled picker or one without a document leaves the current route as it is. */
    @Override
    public void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        new RouteRepository.ParseRouteTask(fragment.routeViewModel)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
    }
}
