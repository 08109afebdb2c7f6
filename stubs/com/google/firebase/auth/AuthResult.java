// Stand-in for Firebase Auth (a sign-in service: see FirebaseAuth): the result of a sign-in.
package com.google.firebase.auth;

public final class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
