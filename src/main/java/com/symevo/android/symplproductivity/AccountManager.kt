package com.symevo.android.symplproductivity

import android.util.Log
import com.symevo.android.symplproductivity.data.entities.User
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import android.widget.Toast
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Wrapper class for GoogleSignInClient and Firebase signing.
 */
class AccountManager(
    val activity: TimerActivity
) {

    val app = activity.application as App
    val firebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }
    var googleSignInOptions = createSignInOptions()
        private set
    var googleSignInClient: GoogleSignInClient = GoogleSignIn.getClient(app, googleSignInOptions)
        private set

    /**
     * Builds GoogleSignInClient options.
     *
     * Change here if anything is needed from the user other than the basic stuff.
     *
     * @param email is the email of the account. When it is passed the GoogleSignInClient
     * won't ask for account, but instead that account will be used.
     *
     * @return GoogleSignInOptions
     */
    private fun createSignInOptions(email: String = ""): GoogleSignInOptions {
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(app.resources.getString(R.string.web_client_id))
            .requestEmail()

        // An empty email means no preselected account, so the account chooser is shown.
        if (email != "") builder.setAccountName(email)

        val signInOptions = builder.build()
        // Rebuilding the client is a side effect that callers rely on. Calling this alone changes
        // which account signIn() preselects, while googleSignInOptions stays as first built.
        googleSignInClient = GoogleSignIn.getClient(app, signInOptions)

        return signInOptions
    }

    /**
     * Opens the Google SignIn Activity.
     */
    fun signIn() {
        Log.i("SignInFlow", "signIn() called")

        val signInIntent = googleSignInClient.signInIntent
        // The sign-in result comes back to the activity's onActivityResult under RC_SIGN_IN.
        activity.startActivityForResult(signInIntent, TimerActivity.RC_SIGN_IN)
    }

    /**
     * Signs out from all accounts -> Firebase, then Google (GoogleSignInClient)
     */
    fun signOut(): Task<Void>? {
        // Read before firebaseAuth.signOut(), which clears currentUser.
        val currentUser = firebaseAuth.currentUser

        currentUser
            ?.email
            ?.let { app.dataManager.deleteUser(it) }

        firebaseAuth.signOut()

        return googleSignInClient.signOut()
    }

    /**
     * Logs out from current account and opens the GoogleSignIn dialog. Can be passed an
     * email in order to be pre-sign in with that account.
     *
     * @param email is the email of the choosing account to be logged in after switching.
     */
    fun switchToAccount(email: String = "") {
        val currentAccount = firebaseAuth.currentUser
        Log.i("SignInFlow", "Switching accounts: currentAccount=${currentAccount?.email}")

        if (currentAccount == null) {
            /* If there is no account logged in sign in from clean */
            signIn()
        } else {

            /* If there is an account -> sign out from it and sign in with the new one.
             * Save all information about the user in order to be put in database right
             * after you successfully sign out */
            val loginEmail = currentAccount.email
            val userName = currentAccount.displayName
            val userPhoto = currentAccount.photoUrl
            // Captured before signOut() because the Firebase user is gone afterwards. It is saved
            // only when both email and name exist. A null photo URL is stored as the text "null".
            val userToRemove = if (loginEmail != null && userName != null) {
                User(
                    loginEmail,
                    userName,
                    userPhoto.toString(),
                    System.currentTimeMillis()
                )
            } else {
                null
            }

            // Inside the listener, the options are rebuilt before signIn() so that the chosen
            // account is preselected. The old user is saved only after Google sign-out succeeds.
            signOut()?.apply {
                addOnSuccessListener {
                    /* Preselect the chosen account */
                    if (email != "") createSignInOptions(email)

                    /* Should be signed out now */
                    signIn()

                    /* Save the signed out user in the database */
                    if (userToRemove != null) {
                        app.dataManager.insertUser(userToRemove)
                    }
                }

                addOnFailureListener {
                    // Toasts must be shown on the UI thread.
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            activity.resources.getString(R.string.something_went_wrong),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    Log.i("SignInFlow", "Sign out from switchToAccount failed: email=$loginEmail")
                    app.logFirebaseEvent("add_account_failed_sign_out", bundleOf())
                }
            }
        }
    }

    /**
     * Logs in the last user active. When there is none, the activity is notified that
     * no user is signed in.
     */
    fun signInLastActiveUser() {
        // The database is read off the main thread. Only noUserSignedIn() is posted back to the UI
        // thread.
        app.dataManager.handler.doAsync {
            val lastActiveUser = app.dataManager.db.userDao().getLastActive()
            Log.i("SignInFlow", "Logging last active user -> ${lastActiveUser?.email}")

            if (lastActiveUser == null) {
                uiThread { activity.noUserSignedIn() }
                createSignInOptions()
            } else {
                // The record is passed to deleteUser before signing in as that account.
                // switchToAccount later inserts the account being left, with the current time.
                app.dataManager.deleteUser(lastActiveUser)
                createSignInOptions(lastActiveUser.email)
                signIn()
            }
        }
    }
}
