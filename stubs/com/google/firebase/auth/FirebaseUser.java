// Stand-in for Firebase Auth (a sign-in service: see FirebaseAuth): the signed-in user.
package com.google.firebase.auth;

import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * Unlike Firebase's abstract FirebaseUser, this stub is a final class that holds only these four
 * values.
 */
public final class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    FirebaseUser(String uid, String email, String displayName, Uri photoUrl) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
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
