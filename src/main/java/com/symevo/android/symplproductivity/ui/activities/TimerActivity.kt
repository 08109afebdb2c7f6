/*
 * Runs the timer screen for work sessions and breaks, reading and writing the shared state held in
 * TimerService's static fields (sState, sTimeLeft, sTaskType, sTaskName, sNumConsecutiveTasks).
 * Button handlers call startTask or endTask, which redraw the screen through
 * TimerActivityUIManager and then start or stop the service. The service's "TimeLeft" local
 * broadcasts arrive in broadcastReceiver, which either refreshes the minute and second text or
 * ends the task once no time is left. onCreate and onResume rebuild the display from that shared
 * state, so the screen matches a session that kept running while the activity was gone. The
 * activity also hosts banner and rewarded video ads, the Google sign-in result, and a chain of
 * pro, enjoy, rate and feedback dialogs gated by shared preferences.
 */
package com.symevo.android.symplproductivity.ui.activities

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.symevo.android.symplproductivity.AccountManager
import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.launched
import com.symevo.android.symplproductivity.timer.TimerService
import com.symevo.android.symplproductivity.ui.main.TimerActivityDrawer
import com.symevo.android.symplproductivity.ui.main.TimerActivityUIManager
import com.symevo.android.symplproductivity.utils.TaskType
import com.symevo.android.symplproductivity.utils.ThemeManager
import com.symevo.android.symplproductivity.utils.TimerState
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.GoogleAuthProvider
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import org.jetbrains.anko.bundleOf

/**
 * Implements RewardedVideoAdListener so the rewarded ad reports its events here; only the
 * failed-to-load, started and completed callbacks do anything, and each of them logs a Firebase
 * event.
 */
class TimerActivity : BaseAppCompatActivity(), RewardedVideoAdListener {

    /**
     * Public and lazy, so no AccountManager is built until something needs it; onActivityResult
     * reads its firebaseAuth to finish a sign-in.
     */
    val accountManager by lazy {
        AccountManager(this)
    }

    /**
     * Assigned in onCreate; noUserSignedIn and the sign-in result use it, so neither may run
     * before onCreate.
     */
    private lateinit var drawer: TimerActivityDrawer
    private val app: App by lazy { application as App }

    /**
     * Set only in onCreateOptionsMenu; until then, reading it throws
     * UninitializedPropertyAccessException, which the Done-key handler catches.
     */
    private lateinit var menu: Menu

    /**
     * Created on first access, which is in onCreate when the listener is attached; onResume,
     * onPause and onDestroy forward the lifecycle to it.
     */
    private val mRewardedVideoAd: RewardedVideoAd by lazy {
        MobileAds.getRewardedVideoAdInstance(this)
    }

    val toolbar: Toolbar by lazy {
        findViewById<Toolbar>(R.id.toolbar)
    }

    /**
     * Public so other classes can set it; while true, the start, stop, break and pause handlers
     * and the task-field menu toggle do nothing.
     */
    var lockButtons = false //Used for blocking all buttons
    private val etTaskName: AutoCompleteTextView by lazy {
        findViewById<AutoCompleteTextView>(R.id.edit_text_task_name)
    }
    private val tvMinutes: TextView by lazy {
        findViewById<TextView>(R.id.text_minutes)
    }
    private val tvSeconds: TextView by lazy {
        findViewById<TextView>(R.id.text_seconds)
    }
    private val bPause: ImageButton by lazy {
        findViewById<ImageButton>(R.id.image_button_pause)
    }
    private val bStop: ImageButton by lazy {
        findViewById<ImageButton>(R.id.image_button_stop)
    }
    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    private val uiManager: TimerActivityUIManager by lazy { TimerActivityUIManager(this) }
    /**
     * Read and cleared only by onBreakButtonClick, where it forces a short break if no tasks have
     * been completed in a row yet.
     */
    var startBreakFromMenu = false // True if a break was started from the menu
    /**
     * -1 means "not known yet"; updateTimeDisplayed replaces any negative value with the
     * configured session length before drawing.
     */
    private var totalSecondsLeft: Long = -1 // Seconds left, shown in the timer

    val bTakeBreak: Button by lazy {
        findViewById<Button>(R.id.button_break)
    }

    /**
     * The theme is applied before super.onCreate and setContentView so that the layout is inflated
     * with it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.onActivityCreateSetTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer)
        setSupportActionBar(toolbar)

        /*Check if the action bar is not null*/
        supportActionBar?.title = resources.getString(R.string.timer_activity_title)

        // Stays registered until onDestroy, so ticks keep updating totalSecondsLeft while the
        // activity is paused or in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("TimeLeft"))

        drawer = TimerActivityDrawer(this)

        // Initializing the ad
        MobileAds.initialize(this, resources.getString(R.string.admob_app_id))
        val adView = findViewById<AdView>(R.id.ad_view_banner)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        // Creating a Rewarded Video Ad
        mRewardedVideoAd.rewardedVideoAdListener = this

        // Hiding the task name field at start
        uiManager.yViewAnimation(findViewById<FrameLayout>(R.id.layout_timer_task_field), -resources.getDimension(R.dimen.taskField_offset), 0)

        // Copies every edit into TimerService.sTaskName, including edits made while no session
        // runs, so the service always sees the current name.
        etTaskName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                TimerService.sTaskName = text.toString()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // The Done key hides the keyboard, collapses the task field and resets the menu icon to
        // the plus sign, matching the menu toggle's closed state.
        etTaskName.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    etTaskName.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(etTaskName.windowToken, 0)

                    // The menu may not be created yet
                    try {
                        val item = menu.findItem(R.id.action_add_task_name)
                        item.icon = ContextCompat.getDrawable(this@TimerActivity, R.drawable.ic_menu_plus)
                        uiManager.hideTaskField()
                    } catch (e: UninitializedPropertyAccessException) {

                    }
                    // Returning true consumes Done; any other action returns false and gets the
                    // default editor handling.
                    return true
                }
                return false
            }

        })

        /*
        * If the TimerService is running then set up the info text views
        * */
        if (TimerService.sState == TimerState.RUNNING || TimerService.sState == TimerState.PAUSED) {
            // sTimeLeft is in milliseconds and integer division truncates, so 90500 ms shows as 90
            // s here, while broadcast ticks round upward instead.
            totalSecondsLeft = TimerService.sTimeLeft / 1000L
            updateTimeDisplayed()
            etTaskName.setText(TimerService.sTaskName)
            // Moves the pause and stop buttons by circleButtonXAxisChange in opposite directions,
            // so a running or paused session opens with those buttons in place.
            uiManager.xViewAnimation(bPause, -uiManager.circleButtonXAxisChange, 0)
            uiManager.xViewAnimation(bStop, uiManager.circleButtonXAxisChange, 0)

            // Break task type
            if (TimerService.sTaskType == TaskType.SHORT_BREAK || TimerService.sTaskType == TaskType.LONG_BREAK) {
                uiManager.setBreakColors()
            }
        }

        // The pro dialog takes priority until it is declined with "No, thanks", the only choice
        // that sets its flag; only then can the enjoy/rate chain appear. Both need at least 5
        // recorded tasks, and "Ask me later" leaves the flag unset, so the dialog returns on the
        // next onCreate.
        if (!preferences.getBoolean(resources.getString(R.string.pref_key_get_pro_dialog_shown), false) && app.dataManager.numTasks >= 5) {
            showGetProDialog()
        } else if (!preferences.getBoolean(resources.getString(R.string.pref_key_rate_app_shown), false) && app.dataManager.numTasks >= 5) {
            showDoYouEnjoyDialog()
        }
    }

    override fun onResume() {
        mRewardedVideoAd.resume(this)
        // A new rewarded ad is requested on every resume, so loadRewardedVideoAd can show one
        // after the user returns to the screen.
        mRewardedVideoAd.loadAd(resources.getString(R.string.about_watch_ad_id), AdRequest.Builder().build())
        super.onResume()
        // The flag is cleared before recreate() so the new instance does not see it again and
        // recreate itself in a loop.
        if (ThemeManager.themeChanged) {
            ThemeManager.themeChanged = false
            recreate()
        }
        // animate = false makes the buttons jump straight to the service's current state when the
        // screen returns, instead of playing a transition.
        uiManager.updateButtons(TimerService.sState, animate = false)
        when (TimerService.sState) {
            TimerState.RUNNING -> {
                uiManager.startAnimation(TimerService.sTaskType, totalSecondsLeft, continueCurrent = true)
            }
            TimerState.FINISHED, TimerState.NOT_RUNNING -> {
                // With no session, the display is reset to the full configured duration rather
                // than whatever tick arrived last.
                updateTimeDisplayed(resetTimer = true)
                uiManager.checkRectButtonsPosition()
            }
            TimerState.PAUSED -> {
                // A paused session gets its animator rebuilt from the session length and the
                // seconds left, without being started.
                uiManager.setAnimator(TimerService.sCurrentSessionDuration, totalSecondsLeft, onLaunch = true)
            }
        }
        keepScreenOnPreference()
    }

    override fun onPause() {
        mRewardedVideoAd.pause(this)
        super.onPause()
    }

    override fun onDestroy() {
        mRewardedVideoAd.destroy(this)
        super.onDestroy()
        // Unregistering here pairs with the registration in onCreate; after it, ticks from the
        // service no longer reach this instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    /*This initiates the animation from the intro screen*/
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // launched is cleared at once, so the intro animation runs only on the first focus gain
        // after launched was set; the 50 ms post delays it past the current focus callback.
        if (hasFocus && launched) {
            launched = false
            Handler().postDelayed({
                uiManager.animateTimerToInitialState(750)
            }, 50)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        //Inflating the menu
        menuInflater.inflate(R.menu.actions_activity_timer, menu)
        // Keeps the menu so the Done-key handler can reset the task-name icon.
        menu?.let{
            this.menu = it
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The field's visibility decides the direction: when hidden, it is shown with a minus
        // icon, otherwise hidden with a plus icon.
        if (item != null && item.itemId == R.id.action_add_task_name) {
            val layout = findViewById<FrameLayout>(R.id.layout_timer_task_field)
            if (!lockButtons) {
                if (layout.visibility == View.INVISIBLE) {
                    item.icon = ContextCompat.getDrawable(this, R.drawable.ic_menu_minus)
                    uiManager.showTaskField()

                    // The adapter is rebuilt each time the field opens, so the suggestions include
                    // any task names recorded since it was last shown.
                    val taskNamesAdapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, app.dataManager.taskNames)
                    etTaskName.setAdapter(taskNamesAdapter)
                } else {
                    item.icon = ContextCompat.getDrawable(this, R.drawable.ic_menu_plus)
                    uiManager.hideTaskField()
                }
            }
        }
        return true
    }

    fun onDeleteTaskNameClick(view: View) {
        // setText("") also fires the text watcher, so sTaskName is cleared along with the field.
        if (etTaskName.text.toString() != "") {
            etTaskName.setText("")
            Log.d(TAG, "Task name deleted")
        }
    }

    fun onStartButtonClick(view: View) {
        // Ignored while RUNNING; from PAUSED, FINISHED or NOT_RUNNING this always goes through
        // startTask as a work session.
        if (!lockButtons && TimerService.sState != TimerState.RUNNING) {
            Log.d(TAG, "Starting work session")
            startTask(TaskType.WORK_SESSION)
        }
    }

    fun onStopButtonClick(view: View) {
        if (!lockButtons) {
            // Only RUNNING and PAUSED sessions go on to stop; a paused one first gets its pause
            // icon back so the next session starts with the right icon.
            when (TimerService.sState) {
                TimerState.PAUSED -> {
                    bPause.setImageResource(R.drawable.ic_pause)
                }
                TimerState.NOT_RUNNING -> return
                TimerState.FINISHED -> return
                TimerState.RUNNING -> {}
            }
            // sState is set before the service stops, so any late tick reaching the receiver skips
            // updateTimeDisplayed and cannot overwrite the reset display.
            TimerService.sState = TimerState.NOT_RUNNING
            endTask(TimerState.NOT_RUNNING)
            stopTimerService()
            Log.d(TAG, "Stopped the session")
        }
    }

    fun onContinueButtonClick(view: View) {
        onStartButtonClick(view)
    }

    fun onBreakButtonClick(view: View) {
        if (lockButtons) return

        // Example with the default setting of 4: the divisor is 5, so sNumConsecutiveTasks 5 or 10
        // gives a long break and 3 gives a short one. A count of 0 would also give a long break,
        // unless the break was started from the menu, which forces a short one.
        if (startBreakFromMenu && TimerService.sNumConsecutiveTasks == 0) {
            startTask(TaskType.SHORT_BREAK)
            startBreakFromMenu = false
            return
        }

        if (TimerService.sNumConsecutiveTasks % (preferences.getInt(resources.getString(R.string.pref_key_long_break_after), 4) + 1) == 0) {
            Log.d(TAG, "Starting a long break")
            startTask(TaskType.LONG_BREAK)
        } else {
            Log.d(TAG, "Starting a short break")
            startTask(TaskType.SHORT_BREAK)
        }
    }

    fun onPauseButtonClick(view: View) {
        if (lockButtons) return
        if (TimerService.sState == TimerState.RUNNING) {
            Log.d(TAG, "Pausing the session")
            // The state becomes PAUSED before the service stops. Resuming leaves sState untouched
            // here and only restarts the service and the animation.
            TimerService.sState = TimerState.PAUSED
            stopTimerService()
            uiManager.pauseAnimation()
        } else if (TimerService.sState == TimerState.PAUSED) {
            Log.d(TAG, "Resuming the session")
            startTimerService()
            uiManager.resumeAnimation()
        }
    }

    fun onTimerViewClick(view: View) {
        if (etTaskName.hasFocus()) {
            etTaskName.clearFocus()
        }
    }

    /**
     * Shows the ad only if the request made in onResume has finished loading; otherwise the call
     * does nothing.
     */
    fun loadRewardedVideoAd() {
        if (mRewardedVideoAd.isLoaded) {
            mRewardedVideoAd.show()
        }
    }

    /**
     * A property initializer runs when the activity is constructed, before onCreate, so the
     * receiver exists when onCreate registers it.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // Time_left is the amount of milliseconds left
                val timeLeft = it.getLongExtra(EXTRA_BROADCAST_RECEIVER, -1)
                // Rounds the milliseconds up to whole seconds
                totalSecondsLeft = (timeLeft + 1000L) / 1000L
                // Example: 59500 ms gives (60500) / 1000 = 60 s. Zero, negative, or a missing
                // extra (which defaults to -1) skips the display update and ends the task with the
                // default FINISHED state.
                if (timeLeft > 0) {
                    // Ticks that arrive after the stop button has set NOT_RUNNING do not redraw
                    // the reset display.
                    if (TimerService.sState != TimerState.NOT_RUNNING) {
                        updateTimeDisplayed()
                    }
                } else {
                    endTask()
                }
            }
        }
    }

    /*
    **********************
    * Ad events handling *
    **********************
    */

    override fun onRewarded(rewardItem: RewardItem?) {

    }

    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdClosed() {

    }

    /**
     * The failed-to-load, started and completed callbacks each log one Firebase event with an
     * empty bundle; the remaining callbacks do nothing.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        app.logFirebaseEvent("rewarded_ad_failed_to_load", bundleOf())
    }

    override fun onRewardedVideoAdLoaded() {

    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoStarted() {
        app.logFirebaseEvent("rewarded_ad_started", bundleOf())
    }

    override fun onRewardedVideoCompleted() {
        app.logFirebaseEvent("rewarded_ad_completed", bundleOf())
    }

    /*
    * Update the buttons and start the animation
    * */
    private fun startTask(type: TaskType) {
        // Set first because endTask, onCreate and onResume all read sTaskType to choose the break
        // colors and the animation.
        TimerService.sTaskType = type

        uiManager.updateButtons(TimerState.RUNNING)

        // totalSecondsLeft at this point is the reset session length left by endTask, or the last
        // known value when coming back from a pause or stop.
        uiManager.startAnimation(type, totalSecondsLeft)

        // endTask cleared the flag, so each start sets it again.
        keepScreenOnPreference()

        // Break UI accommodations
        if (type == TaskType.SHORT_BREAK || type == TaskType.LONG_BREAK) {
            uiManager.setBreakColors()
        }


        // The service starts last, after the buttons, animation and colors are set up for the new
        // task.
        startTimerService()
    }

    /**
     * Called with FINISHED by the receiver when time runs out, and with NOT_RUNNING by the stop
     * button. sTaskType still holds the ended task's type here, which decides whether the break
     * colors are undone.
     */
    private fun endTask(state: TimerState = TimerState.FINISHED, animate: Boolean = true) {

        uiManager.updateButtons(state, animate)

        uiManager.endAnimation()

        // Break UI accommodations
        if (TimerService.sTaskType == TaskType.SHORT_BREAK || TimerService.sTaskType == TaskType.LONG_BREAK) {
            uiManager.restoreColors()
        }

        restoreScreenOnPreference()

        // Resets the display to the configured session length, so the next startTask starts from a
        // full duration.
        updateTimeDisplayed(resetTimer = true)
    }

    /**
     * Public so other classes can reset the drawer header after sign-out; it requires onCreate to
     * have set drawer.
     */
    fun noUserSignedIn() {
        drawer.updateAccountHeaderNoUserSignedIn()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result of AccountManager.signIn(): sign in to Firebase with the chosen account, then
        // point the data at that user, sync at once and show the account in the drawer.
        if (requestCode == RC_SIGN_IN) {
            // A null account leaves idToken null. A failure in either the Google step or the
            // Firebase step reaches the else branch and shows the error toast.
            GoogleSignIn.getSignedInAccountFromIntent(data)
                .onSuccessTask { account ->
                    accountManager.firebaseAuth.signInWithCredential(GoogleAuthProvider.getCredential(account?.idToken, null))
                }
                .addOnCompleteListener { signIn ->
                    if (signIn.isSuccessful) {
                        val user = accountManager.firebaseAuth.currentUser
                        app.dataManager.initFirestoreCloudInstance(user)
                        app.dataManager.syncWithDatabase(user, forceUpdate = true)
                        drawer.makeDrawerAccountHeader()
                    } else {
                        Toast.makeText(this, resources.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    private fun startTimerService() {
        // Both helpers build the same explicit Intent; start and stop act on the one TimerService
        // without extras.
        val startTimerService = Intent(baseContext, TimerService::class.java)
        startService(startTimerService)
    }

    private fun stopTimerService() {
        val stopTimerService = Intent(baseContext, TimerService::class.java)
        stopService(stopTimerService)
    }

    private fun keepScreenOnPreference() {
        // Both helpers read the same preference, defaulting to true, so the flag is added and
        // cleared only when the user keeps that option on.
        if (preferences.getBoolean(resources.getString(R.string.pref_key_checkbox_keepScreenOn), true)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun restoreScreenOnPreference() {
        if (preferences.getBoolean(resources.getString(R.string.pref_key_checkbox_keepScreenOn), true)) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun updateTimeDisplayed(resetTimer: Boolean = false) {
        // Example: the stored value defaults to 24, and (24 + 1) * 60 = 1500 s, which shows as
        // "25" and "00". A negative value is treated as unknown and reset in the same way.
        if (totalSecondsLeft < 0 || resetTimer) totalSecondsLeft = (preferences.getInt(resources.getString(R.string.pref_key_session_duration), 24) + 1) * 60L
        val minutes = totalSecondsLeft / 60L
        val seconds = totalSecondsLeft % 60L

        // Pads single digits with a leading zero: 5 minutes 7 seconds shows as "05" and "07".
        tvMinutes.text = if (minutes < 10) "0" + minutes else minutes.toString()
        tvSeconds.text = if (seconds < 10) "0" + seconds else seconds.toString()
    }

    /**
     * "Get pro" opens the store listing but, like "Ask me later", does not set the shown flag, so
     * only "No, thanks" stops this dialog from returning.
     */
    private fun showGetProDialog() {
        LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.HORIZONTAL)
            .setTopColorRes(R.color.instabug_annotation_color_red)
            .setIcon(R.drawable.ic_lock_open)
            .setTitle(R.string.dialog_title_get_pro)
            .setMessage(R.string.dialog_message_get_pro)
            .setNeutralButtonColorRes(R.color.material_gray_600)
            .setPositiveButtonColorRes(R.color.instabug_annotation_color_red)
            .setPositiveButton(R.string.button_get_pro, View.OnClickListener {
                app.logFirebaseEvent("get_pro_dialog", bundleOf("option_selected" to "Yes"))
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.symplpomodoro.pro"))
                startActivity(browserIntent)
            })
            .setNegativeButton(R.string.button_no_thanks, View.OnClickListener {
                app.logFirebaseEvent("get_pro_dialog", bundleOf("option_selected" to "No, thanks"))
                preferences.edit().putBoolean(resources.getString(R.string.pref_key_get_pro_dialog_shown), true).apply()
            })
            .setNeutralButton(R.string.button_ask_me_later, View.OnClickListener {
                app.logFirebaseEvent("get_pro_dialog", bundleOf("option_selected" to "Ask me later"))
                /*Dismiss dialog*/
            })
            .show()
    }

    /**
     * The flag is written right after show(), whichever choice is made, so this chain appears only
     * once unless launchMarket resets the flag.
     */
    private fun showDoYouEnjoyDialog() {
        LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.HORIZONTAL)
            .setTopColorRes(R.color.enjoyAppDialog)
            .setIcon(R.drawable.ic_enjoy_app)
            .setTitle(R.string.enjoy_dialog_title)
            .setMessage("\n")
            .setPositiveButton(R.string.enjoy_dialog_positive, View.OnClickListener {
                app.logFirebaseEvent("do_you_enjoy_dialog", bundleOf("option_selected" to "Yes, it's great"))
                showRateDialog()
            })
            .setPositiveButtonColorRes(R.color.enjoyAppDialog)
            .setNegativeButton(R.string.enjoy_dialog_negative, View.OnClickListener {
                app.logFirebaseEvent("do_you_enjoy_dialog", bundleOf("option_selected" to "Not really"))
                showFeedbackDialog()
            })
            .show()
        preferences.edit().putBoolean(resources.getString(R.string.pref_key_rate_app_shown), true).apply()
    }

    /**
     * Reached only from the enjoy dialog's positive button; its positive button goes on to
     * launchMarket.
     */
    private fun showRateDialog() {
        LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.HORIZONTAL)
            .setTopColorRes(R.color.rateUsDialog)
            .setIcon(R.drawable.ic_rate_star)
            .setTitle(R.string.rate_dialog_title)
            .setMessage("\n")
            .setPositiveButtonColorRes(R.color.rateUsDialogPositive)
            .setPositiveButton(R.string.rate_dialog_positive, View.OnClickListener {
                app.logFirebaseEvent("rate_app_dialog", bundleOf("option_selected" to "Ok, sure"))
                launchMarket()
            })
            .setNegativeButton(R.string.rate_dialog_negative, View.OnClickListener {
                app.logFirebaseEvent("rate_app_dialog", bundleOf("option_selected" to "No, thanks"))
            })
            .show()
    }

    /**
     * Reached only from the enjoy dialog's negative button; its positive button opens an email
     * chooser with a preset subject.
     */
    private fun showFeedbackDialog() {
        LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.HORIZONTAL)
            .setTopColorRes(R.color.feedbackDialog)
            .setIcon(R.drawable.ic_feedback)
            .setTitle(R.string.feedback_dialog_title)
            .setMessage("\n")
            .setPositiveButtonColorRes(R.color.feedbackPositive)
            .setPositiveButton(R.string.feedback_dialog_positive, View.OnClickListener{
                app.logFirebaseEvent("give_feedback_dialog", bundleOf("option_selected" to "Ok, sure"))
                val intent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "feedback@mail.example", null)
                )
                intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.drawer_contact_email_subject))
                startActivity(Intent.createChooser(intent, "Send email..."))
            })
            .setNegativeButton(R.string.feedback_dialog_negative, View.OnClickListener {
                app.logFirebaseEvent("give_feedback_dialog", bundleOf("option_selected" to "No, thanks"))
            })
            .show()
    }

    /**
     * Tries the Play Store app first by pinning its package, then falls back to any app that can
     * view the web link. If both fail, it shows a toast and clears the rate flag so the enjoy
     * dialog can appear again on a later onCreate.
     */
    private fun launchMarket() {
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.symplpomodoro")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        goToMarket.`package` = "com.android.vending"
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.symplpomodoro")))
            } catch (e: Exception) {
                Toast.makeText(this, resources.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                preferences.edit().putBoolean(resources.getString(R.string.pref_key_rate_app_shown), false).apply()
            }
        }
    }

    companion object {
        private const val TAG = "TimerActivity"
        /**
         * onActivityResult acts only on results carrying this request code.
         */
        const val RC_SIGN_IN = 225
        /**
         * The extra key under which each "TimeLeft" broadcast carries the milliseconds left.
         */
        const val EXTRA_BROADCAST_RECEIVER = "sTimeLeft"
    }
}
