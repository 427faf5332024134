package app.core.util.account;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/** The Google sign-in the profile screen asks for: the account with its e-mail. */
public final class SignInConfig {
    public static GoogleSignInOptions getOptions() {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
    }
}
