/*
 * Drives the timer screen's account manager through Robolectric, with FirebaseAuth's shared
 * instance as the place where the signed-in user shows up. The tests cover signing in, signing
 * out, switching accounts and restoring the last active user. Each test starts from resetAppState
 * and a freshly set-up TimerActivity, and signs out afterwards so the shared auth instance carries
 * no user into the next test. Sign-in is played in two steps. The helpers read the activity
 * started for result to see which sign-in was asked for, then feed an answer back through the
 * shadow. The main looper is idled so the result handling runs before the assertions.
 */
package com.symevo.android.symplproductivity

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.symevo.android.symplproductivity.data.entities.User
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import com.symevo.android.symplproductivity.ui.main.TimerActivityDrawer
import org.jetbrains.anko.doAsync
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import android.accounts.AccountManager as Accounts

/** The account code behind the pro check, called directly: the free app itself never reaches it. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var activity: TimerActivity
    /**
     * A getter, so each access calls getInstance again instead of keeping one reference across
     * tests.
     */
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun openTimer() {
        // The app state is reset before the activity is built, so the screen is created from the
        // reset state.
        resetAppState()
        activity = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
    }

    @After
    fun signOut() = auth.signOut()

    /** The sign-in that the account manager asked for: its preselected account, or null. */
    private fun signInAsked(): String? {
        // Each call consumes the next pending for-result start, so signInAsked and choose must
        // each have their own signIn request to read.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TimerActivity.RC_SIGN_IN, request.requestCode)
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.action)
        // Null when the request carries no preselected account name, as with a plain signIn.
        return request.intent.getStringExtra(Accounts.KEY_ACCOUNT_NAME)
    }

    /** The host answers the sign-in with the account the user chose. */
    private fun choose(email: String?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Someone")
        if (email != null) result.putExtra(Accounts.KEY_ACCOUNT_NAME, email)
        // A null email is played as a cancelled sign-in with no account extra. Any other email is
        // played as RESULT_OK with that account and the display name "Someone".
        shadowOf(activity).receiveResult(request.intent, if (email == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        // Idles the main looper so the result callback, and any toast it shows, has run before the
        // caller asserts.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the stored users on the data thread and keeps only their emails, in the order the DAO
     * returns them.
     */
    private fun users() = onDataThread { app.dataManager.db.userDao().getUsers() }.map { it.email }

    private fun signInAs(email: String) {
        activity.accountManager.signIn()
        choose(email)
    }

    @Test
    fun signInTakesTheChosenAccountAndAFailedOneSaysSo() {
        // This first request is only inspected, and signInAsked consumes it, so a second signIn is
        // needed for choose to have a request to answer.
        activity.accountManager.signIn()
        assertNull(signInAsked())
        activity.accountManager.signIn()
        choose("ann@mail.example")
        assertEquals("ann@mail.example", auth.currentUser?.email)
        assertEquals("Someone", auth.currentUser?.displayName)

        // Signs out through FirebaseAuth directly, so the cancelled sign-in below starts with no
        // current user.
        auth.signOut()
        activity.accountManager.signIn()
        choose(null)
        assertNull(auth.currentUser)
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signOutForgetsTheUser() {
        signInAs("ann@mail.example")
        // The user row is inserted after sign-in, so signOut has a stored row that it is expected
        // to remove.
        app.dataManager.insertUser(User("ann@mail.example", "Ann", "null", 1))
        activity.accountManager.signOut()
        assertNull(auth.currentUser)
        assertEquals(emptyList<String>(), users())
    }

    @Test
    fun switchingKeepsTheAccountLeftAndPreselectsTheChosenOne() {
        signInAs("ann@mail.example")
        // Switching to a named account must start a sign-in that preselects that account. The
        // account that was left stays stored, and auth has no current user.
        activity.accountManager.switchToAccount("bob@mail.example")
        ShadowLooper.idleMainLooper()
        assertEquals("bob@mail.example", signInAsked())
        assertEquals(listOf("ann@mail.example"), users())
        assertNull(auth.currentUser)
    }

    @Test
    fun addingAnotherAccountLetsTheUserChoose() {
        signInAs("ann@mail.example")
        // With no account named, the sign-in request carries no preselection, so the user picks,
        // and the earlier account stays stored.
        activity.accountManager.switchToAccount()
        ShadowLooper.idleMainLooper()
        assertNull(signInAsked())
        assertEquals(listOf("ann@mail.example"), users())
    }

    @Test
    fun lastActiveUserSignsInAgainOrTheDrawerSaysNoneIs() {
        // Two stored users: the test expects a sign-in for the second one inserted, and only the
        // first to remain stored.
        app.dataManager.insertUser(User("ann@mail.example", "Ann", "null", 1))
        app.dataManager.insertUser(User("bob@mail.example", "Bob", "null", 2))
        activity.accountManager.signInLastActiveUser()
        // Waits on an empty doAsync task, used as the point after which the restore's background
        // work is expected to be done.
        Any().doAsync { }.get()
        assertEquals("bob@mail.example", signInAsked())
        assertEquals(listOf("ann@mail.example"), users())

        onDataThread { app.dataManager.db.userDao().delete("ann@mail.example") }
        // Reads the activity's private drawer field by reflection to reach its account header.
        val header = (TimerActivity::class.java.getDeclaredField("drawer").apply { isAccessible = true }
                .get(activity) as TimerActivityDrawer).accountHeader
        // The profile count is taken before the second restore, so the header's rebuild can be
        // measured against it.
        val profiles = header.profiles.size
        activity.accountManager.signInLastActiveUser()
        Any().doAsync { }.get()
        ShadowLooper.idleMainLooper()
        // With no stored user left, no sign-in is started and the user table stays empty.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(users().any())
        // The drawer built its header for no user again: in the free app, its two profiles once more.
        assertEquals(profiles + 2, header.profiles.size)
    }
}
