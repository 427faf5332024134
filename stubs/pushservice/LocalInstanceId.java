package pushservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the push service's instance id (Firebase Cloud Messaging's token source, which
 * needs Google's servers and Play services). FirebaseMessaging asks it for the token: it keeps an
 * id and a token of this installation in the "pushservice" preferences file, made on first use,
 * and tells the new-token listeners when it makes one. deleteToken forgets the token.
 */
public final class LocalInstanceId implements FirebaseInstanceIdInternal {
    private final SharedPreferences store;
    private final List<NewTokenListener> listeners = new ArrayList<>();

    public LocalInstanceId(Context context) {
        store = context.getApplicationContext().getSharedPreferences("pushservice", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized String getId() {
        String id = store.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("id", id).apply();
        }
        return id;
    }

    @Override
    public String getToken() {
        String token;
        List<NewTokenListener> told;
        synchronized (this) {
            token = store.getString("token", null);
            if (token != null) {
                return token;
            }
            token = getId() + ":" + UUID.randomUUID();
            store.edit().putString("token", token).apply();
            told = new ArrayList<>(listeners);
        }
        for (NewTokenListener listener : told) {
            listener.onNewToken(token);
        }
        return token;
    }

    @Override
    public Task<String> getTokenTask() {
        return Tasks.forResult(getToken());
    }

    @Override
    public synchronized void deleteToken(String senderId, String scope) {
        store.edit().remove("token").apply();
    }

    @Override
    public synchronized void addNewTokenListener(NewTokenListener listener) {
        listeners.add(listener);
    }
}
