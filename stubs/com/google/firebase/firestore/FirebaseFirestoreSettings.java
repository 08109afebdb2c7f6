// Stand-in for Cloud Firestore's settings (see FirebaseFirestore): accepted; the replacement keeps
// everything in memory whatever they say.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    public static final class Builder {
        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
