// Stand-in for Google sign-in, a sign-in service that only talks to the Google Play services app, which
// no host here has. The sign-in intent carries the account to preselect; the host answers it with the
// chosen account (email under AccountManager.KEY_ACCOUNT_NAME, and EXTRA_DISPLAY_NAME and
// EXTRA_PHOTO_URL), and getSignedInAccountFromIntent reads that account, with an ID token issued for it.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_PHOTO_URL = "photoUrl";

    private static final Map<String, GoogleSignInAccount> issuedTokens = new ConcurrentHashMap<>();

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        String idToken = UUID.randomUUID().toString();
        GoogleSignInAccount account = new GoogleSignInAccount(idToken, email,
            data.getStringExtra(EXTRA_DISPLAY_NAME), photoUrl == null ? null : Uri.parse(photoUrl));
        issuedTokens.put(idToken, account);
        return Tasks.forResult(account);
    }

    /** The account that an ID token was issued for, or null: what Firebase Auth checks a token against. */
    public static GoogleSignInAccount accountForIdToken(String idToken) {
        return idToken == null ? null : issuedTokens.get(idToken);
    }
}
