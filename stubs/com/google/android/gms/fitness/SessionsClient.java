package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for play-services-fitness: insertSession appends the session and its data sets as JSON
 * to files/googlefit/sessions.json.
 */
public class SessionsClient {
    public final Context context;

    public SessionsClient(Context context) {
        this.context = context;
    }

    public static File store(Context context) {
        return new File(new File(context.getFilesDir(), "googlefit"), "sessions.json");
    }

    /**
     * Reads and writes the file on the calling thread and returns a finished task; the library's
     * task completes asynchronously.
     */
    public Task<Void> insertSession(SessionInsertRequest request) {
        try {
            File file = store(context);
            file.getParentFile().mkdirs();
            JSONArray all = file.exists()
                    ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : new JSONArray();
            all.put(request.toJson());
            Files.write(file.toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
