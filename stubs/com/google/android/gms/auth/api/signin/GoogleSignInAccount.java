// Stand-in for Google sign-in (a sign-in service: see GoogleSignIn): the account that signed in.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * Unlike the real GoogleSignInAccount, which is Parcelable, this stub cannot be put into an Intent
 * or Bundle.
 */
public final class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String idToken, String email, String displayName, Uri photoUrl) {
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    @Nullable
    public String getIdToken() {
        return idToken;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
