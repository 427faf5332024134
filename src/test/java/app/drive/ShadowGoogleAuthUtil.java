package app.drive;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Google's token service (Play services, not present under Robolectric): GoogleAuthUtil.getToken
 * answers the token the test's own sign-in stored for the account. signIn does what the sign-in
 * screen does on a device: it keeps the account in play-services-auth's storage.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    @Implementation
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        String token = tokens.get(accountName);
        if (token == null)
            throw new GoogleAuthException("no token for " + accountName);
        return token;
    }

    /** Signs the account in with the Drive app-data scope; Drive calls then carry the token. */
    public static void signIn(Context context, String email, String token) throws Exception {
        signOut();
        GoogleSignInAccount account = GoogleSignInAccount.fromAccountAndScopes(new Account(email, "com.google"),
                new Scope(Scopes.DRIVE_APPFOLDER), new Scope(Scopes.EMAIL));
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        tokens.put(email, token);
    }

    /** Forgets tokens and play-services-auth's cached storage (it holds an earlier test's application). */
    public static void signOut() throws Exception {
        tokens.clear();
        for (Class<?> c : new Class<?>[]{Storage.class, Class.forName("com.google.android.gms.auth.api.signin.internal.zbn")})
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
    }
}
