// Stand-in for Google sign-in (a sign-in service: see GoogleSignIn): the client of one set of options.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in screen, for a result; it carries the account to preselect, if any. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        if (options.accountName != null) intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, options.accountName);
        return intent;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
