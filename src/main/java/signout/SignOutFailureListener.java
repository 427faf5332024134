package signout;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/** Failure of a sign-out or release request, which leaves the state as it is; kind tells the caller. */
public final class SignOutFailureListener implements OnFailureListener {
    public final int kind;

    public SignOutFailureListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("SignOutFailureListener", "request " + kind + " failed", e);
    }
}
