package app.core.util.account;

import android.graphics.Bitmap;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * The profile screen's copy of the signed-in account: id, name and e-mail, and the avatar once
 * it was downloaded. Saving no account clears it.
 */
public final class ProfileCache {
    public String id;
    public String name;
    public String email;
    public Bitmap avatar;

    public void save(GoogleSignInAccount account) {
        if (account == null) {
            id = null;
            name = null;
            email = null;
            avatar = null;
            return;
        }
        id = account.getId();
        name = account.getDisplayName();
        email = account.getEmail();
    }
}
