// Stand-in for Firebase Auth, a sign-in service that no registry here serves: it signs in the account
// behind an ID token that the Google sign-in stand-in issued, and keeps it as the current user until
// signOut.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class FirebaseAuth {
    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignIn.accountForIdToken(credential.idToken);
        if (account == null) return Tasks.forException(new IllegalArgumentException("The ID token was not issued by the sign-in"));
        // One uid for each account, whichever token it signs in with.
        String uid = UUID.nameUUIDFromBytes(account.getEmail().getBytes(StandardCharsets.UTF_8)).toString();
        currentUser = new FirebaseUser(uid, account.getEmail(), account.getDisplayName(), account.getPhotoUrl());
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        currentUser = null;
    }
}
