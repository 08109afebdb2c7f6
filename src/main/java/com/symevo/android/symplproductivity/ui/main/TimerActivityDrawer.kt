/*
 * Builds and maintains the navigation drawer and its account header for the timer screen. The
 * constructor builds the header first and the drawer second, because the drawer is built around
 * the header. Both read the fixed pro flag to decide which profiles and menu items exist. Header
 * profiles and drawer items carry numeric identifiers from the companion object, and two click
 * listeners dispatch on those identifiers to the account manager, the timer activity or other
 * screens. The cloud sync item's text is recomputed from the signed-in user and a stored
 * last-fetch time, then pushed to the drawer once the drawer exists.
 */
package com.symevo.android.symplproductivity.ui.main

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.Toast

import com.symevo.android.symplproductivity.AccountManager
import com.symevo.android.symplproductivity.App
import com.symevo.android.symplproductivity.R
import com.symevo.android.symplproductivity.timer.TimerService
import com.symevo.android.symplproductivity.ui.activities.SettingsActivity
import com.symevo.android.symplproductivity.ui.activities.StatisticsActivity
import com.symevo.android.symplproductivity.ui.activities.TimerActivity
import com.symevo.android.symplproductivity.utils.ThemeManager
import com.symevo.android.symplproductivity.utils.TimerState
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.materialdrawer.AccountHeader
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader
import com.mikepenz.materialdrawer.util.DrawerImageLoader
import com.squareup.picasso.Picasso

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Holds the drawer for one timer activity; everything it builds uses that activity's context,
 * toolbar, resources and account manager.
 */
class TimerActivityDrawer(val activity: TimerActivity) {

    val app: App = activity.application as App
    lateinit var accountHeader: AccountHeader
    lateinit var drawer: Drawer
    lateinit var syncedWithCloudItem: PrimaryDrawerItem

    /**
     * Read once at construction, so the free or pro layout chosen here stays the same for the life
     * of this object.
     */
    private val isProVersion: Boolean = app.isProVersion
    private val accountManager: AccountManager = activity.accountManager
    /**
     * Lazy, so the default preferences are only opened when the sync item first needs the stored
     * fetch time.
     */
    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this.app)
    }
    private val res: Resources by lazy { activity.resources }
    /**
     * The last cloud fetch time already shown by the sync item; zero means none yet, so any
     * positive stored time counts as newer.
     */
    private var lastCloudSync: Long = 0

    init {
        // The image loader is registered only for pro, the only case where profiles get icons from
        // a Uri rather than a drawable resource.
        if (isProVersion) {
            DrawerImageLoader.init(ImageLoader())
        }
        // Order matters: setUpDrawer hands accountHeader to the drawer builder, and the lateinit
        // property would throw if the header were not built first.
        setUpAccountHeader()
        setUpDrawer()
    }

    /**
     * Drawer item IDs and header profile IDs form separate sets, and each click listener matches
     * only its own set. SIGNED_IN_USER is shared by every stored account other than the active
     * one, so those profiles are told apart by email, not by ID.
     */
    companion object {
        // ID of drawer items
        const val ITEM_TAKE_A_BREAK = 900L
        const val ITEM_STATISTICS = 901L
        const val ITEM_SETTINGS = 902L
        const val ITEM_SYNC_CLOUD = 904L
        const val ITEM_APP_VERSION = 905L
        const val ITEM_CONTACT = 906L
        const val ITEM_OPEN_SOURCE = 907L
        const val ITEM_GET_PRO = 940L
        const val ITEM_WATCH_AD = 941L

        // Account IDs in the drawer header
        const val FREE_VERSION_ACCOUNT = 100L
        const val PRO_VERSION_DEFAULT_ACCOUNT = 200L
        const val ACTIVE_USER = 201L
        const val SIGNED_IN_USER = 202L
        const val SIGN_IN = 300L
        const val SIGN_OUT = 301L
        const val ADD_ANOTHER_ACCOUNT = 302L
        const val GET_PRO_TO_ADD_ACCOUNT = 101L

    }

    private fun setUpAccountHeader() {
        // Builds the header once; its profiles are filled afterwards by makeDrawerAccountHeader
        // and may be replaced later. The background drawable is picked from the theme that is
        // current at this moment. The listener returns true to keep the drawer open and false to
        // let it close.
        accountHeader = AccountHeaderBuilder()
                .withActivity(activity)
                .withTranslucentStatusBar(true)
                .withHeaderBackground(if (ThemeManager.currentTheme == ThemeManager.BLACK)
                    R.drawable.black_header
                else R.drawable.header)
                .withOnAccountHeaderListener { _, profile, _ ->
                    // Do something when user select an option from AccountHeader popup
                    when (profile.identifier) {
                        GET_PRO_TO_ADD_ACCOUNT -> openProVersionOnGooglePlay()
                        SIGN_IN -> accountManager.signIn()
                        SIGN_OUT -> {
                            accountManager.signOut()
                            // After the sign-out, the last active stored account is signed back
                            // in.
                            accountManager.signInLastActiveUser()
                            // Let the drawer close when the header still holds more than three profiles
                            if (accountHeader.profiles.size > 3) return@withOnAccountHeaderListener false
                        }
                        ADD_ANOTHER_ACCOUNT -> accountManager.switchToAccount()
                        // Every other stored account has this ID, so the profile's email selects
                        // which account to switch to; with no email, the case falls through to
                        // true and the drawer stays open.
                        SIGNED_IN_USER -> {
                            if (profile.email != null) {
                                accountManager.switchToAccount(profile.email.toString())
                                return@withOnAccountHeaderListener false
                            }
                        }
                    }
                    true
                }
                .build()
        makeDrawerAccountHeader()
    }

    /**
     * Public entry point for refilling the header profiles; the isInitialized guard makes it a
     * no-op when it is called before setUpAccountHeader has assigned the header.
     */
    fun makeDrawerAccountHeader() {
        if (!::accountHeader.isInitialized) return
        if (!isProVersion) {
            initFreeHeader()
        } else {
            initProHeader()
        }
    }

    /**
     * Fixed header for the free version: an app profile plus a setting entry that leads to the pro
     * listing instead of adding an account.
     */
    private fun initFreeHeader() {
        accountHeader.addProfiles(
                ProfileDrawerItem().withName(res.getString(R.string.app_name)).withEmail("contact@app.example").withIcon(R.drawable.profile1).withIdentifier(FREE_VERSION_ACCOUNT),
                ProfileSettingDrawerItem().withName(res.getString(R.string.drawer_get_pro_to_add_account)).withIcon(IconicsDrawable(activity).icon(FontAwesome.Icon.faw_play_circle2)
                        .sizeDp(20).colorRes(iconColorRes)).withIdentifier(GET_PRO_TO_ADD_ACCOUNT)
        )
    }

    private fun initProHeader() {
        // Clears first, so repeated calls, such as after a sign-in or sign-out, replace the
        // profiles rather than append to them.
        accountHeader.clear()
        val firebaseAuth = accountManager.firebaseAuth
        val currentUser = firebaseAuth.currentUser
        // With no signed-in user, the header shows a default profile and a sign-in action that the
        // listener maps to accountManager.signIn.
        if (currentUser == null) {
            accountHeader.addProfiles(
                    ProfileDrawerItem().withName(res.getString(R.string.app_name))
                            .withEmail("contact@app.example")
                            .withIcon(R.drawable.profile1)
                            .withIdentifier(PRO_VERSION_DEFAULT_ACCOUNT),
                    ProfileSettingDrawerItem().withName(res.getString(R.string.drawer_sign_in))
                            .withIcon(IconicsDrawable(activity).icon(FontAwesome.Icon.faw_sign_in_alt)
                                    .sizeDp(20).colorRes(iconColorRes))
                            .withIdentifier(SIGN_IN)
            )
        } else {
            // Stored users are read from the database off the main thread, and the header changes
            // then run in uiThread, since views may only be touched there. The currentUser
            // captured above is used inside the block and is not re-read.
            app.dataManager.handler.doAsync {
                val users = app.dataManager.db.userDao().getUsers()
                uiThread {
                    // The active user goes to index 0 and is marked selected, so it shows as the
                    // current profile.
                    accountHeader.addProfile(ProfileDrawerItem()
                            .withName(currentUser.displayName)
                            .withEmail(currentUser.email)
                            .withIcon(currentUser.photoUrl)
                            .withIdentifier(ACTIVE_USER)
                            .withSetSelected(true), 0
                    )
                    // Add all other users from database in to the header
                    for (user in users) {
                        // Skip an user if the email of the user matches the one signed in
                        if (currentUser.email == user.email) continue
                        // Each other user is inserted at index 1, pushing earlier ones down, so
                        // they appear in reverse database order: for stored users A, B and C, the
                        // header reads active, C, B, A.
                        accountHeader.addProfile(ProfileDrawerItem()
                                .withName(user.name)
                                .withEmail(user.email)
                                .withIcon(user.photoUrl)
                                .withIdentifier(SIGNED_IN_USER)
                                .withSetSelected(false),
                                1
                        )
                    }
                    // The two account actions are appended after all profiles, so they sit at the
                    // end of the list.
                    accountHeader.addProfiles(
                            ProfileSettingDrawerItem().withName(res.getString(R.string.drawer_add_another_account)).withIcon(IconicsDrawable(activity).icon(FontAwesome.Icon.faw_user_plus)
                                    .sizeDp(20).colorRes(iconColorRes)).withIdentifier(
                                    ADD_ANOTHER_ACCOUNT),
                            ProfileSettingDrawerItem().withName(res.getString(R.string.drawer_sign_out)).withIcon(IconicsDrawable(activity).icon(FontAwesome.Icon.faw_sign_out_alt)
                                    .sizeDp(20).colorRes(iconColorRes)).withIdentifier(
                                    SIGN_OUT)
                    )

                }
            }
        }
    }

    /**
     * Zeroing lastCloudSync means that, once a user signs in again, any stored fetch time above
     * zero marks the item as synced.
     */
    fun updateAccountHeaderNoUserSignedIn() {
        // Reset time of last cloud sync
        lastCloudSync = 0

        makeDrawerAccountHeader()
        setSyncedWithCloudItemDescription()
    }

    private fun setUpDrawer() {
        // Items get stable IDs and no preselected item (-1), and every primary item is
        // non-selectable, so clicks only trigger actions. Returning true from the listener keeps
        // the drawer open; false lets it close.
        drawer = DrawerBuilder()
                .withActivity(activity)
                .withToolbar(activity.findViewById<Toolbar>(R.id.toolbar))
                .withHasStableIds(true)
                .withSelectedItem(-1L)
                .withAccountHeader(accountHeader)
                .addDrawerItems(*getDrawerItems())
                .withOnDrawerItemClickListener { _, _, drawerItem ->
                    when (drawerItem.identifier) {
                        // Only start a break while the timer is idle
                        ITEM_TAKE_A_BREAK -> if (TimerService.sState == TimerState.RUNNING
                                || TimerService.sState == TimerState.PAUSED) {
                            Toast.makeText(activity, res.getString(R.string.finish_task_first),
                                    Toast.LENGTH_SHORT).show()
                        } else {
                            // The flag is set before the call, so it is already in place while the
                            // activity handles the break click.
                            activity.startBreakFromMenu = true
                            activity.onBreakButtonClick(activity.bTakeBreak)
                        }

                        ITEM_STATISTICS -> activity.startActivity(Intent(activity, StatisticsActivity::class.java))
                        ITEM_SETTINGS -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
                        ITEM_GET_PRO -> openProVersionOnGooglePlay()

                        ITEM_WATCH_AD -> activity.loadRewardedVideoAd()

                        // Opens the library's licenses screen with a dark toolbar style.
                        ITEM_OPEN_SOURCE -> {
                            LibsBuilder()
                                    //Pass the styling you want
                                    .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                                    //start the activity
                                    .start(activity)
                        }

                        // ACTION_SENDTO with a mailto Uri limits the chooser to email apps, and
                        // the subject is prefilled from a string resource.
                        ITEM_CONTACT -> {
                            val emailIntent = Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", "contact@app.example", null))
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    res.getString(R.string.drawer_contact_email_subject))
                            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."))
                        }

                        // The version row does nothing and keeps the drawer open.
                        ITEM_APP_VERSION -> return@withOnDrawerItemClickListener true

                        // Only a signed-in user can sync; the item's text is then recomputed from
                        // the stored fetch time. The drawer stays open either way, so the new text
                        // is visible.
                        ITEM_SYNC_CLOUD -> {
                            if (accountManager.firebaseAuth.currentUser != null) {
                                app.dataManager.syncWithDatabase(accountManager.firebaseAuth.currentUser)
                                // Update drawer item
                                setSyncedWithCloudItemDescription()
                            }
                            return@withOnDrawerItemClickListener true
                        }
                    }
                    // Every other handled item, and any unknown ID, lets the drawer close.
                    return@withOnDrawerItemClickListener false
                }
                .build()
    }

    /**
     * Builds the menu in display order: break, statistics and settings, then the pro offer for
     * free users and the cloud sync item, then an "other" section with the ad offer for free
     * users, version, contact and licenses.
     */
    private fun getDrawerItems(): Array<IDrawerItem<*, *>> {

        val drawerItems: MutableList<IDrawerItem<*, *>> = arrayListOf()

        drawerItems.add(PrimaryDrawerItem().withName(res.getString(R.string.menu_start_break))
                .withIcon(
                        IconicsDrawable(activity).icon(FontAwesome.Icon.faw_coffee).sizeDp(20)
                                .colorRes(iconColorRes)).withIdentifier(ITEM_TAKE_A_BREAK).withSelectable(false))

        drawerItems.add(DividerDrawerItem())

        drawerItems.add(PrimaryDrawerItem().withName(res.getString(R.string.menu_statistics))
                .withIcon(
                        IconicsDrawable(activity).icon(FontAwesome.Icon.faw_chart_line).sizeDp(20)
                                .colorRes(iconColorRes)).withIdentifier(ITEM_STATISTICS).withSelectable(false))

        drawerItems.add(PrimaryDrawerItem().withName(res.getString(R.string.menu_settings))
                .withIcon(
                        IconicsDrawable(activity).icon(FontAwesome.Icon.faw_sliders_h).sizeDp(20)
                                .colorRes(iconColorRes)).withIdentifier(ITEM_SETTINGS).withSelectable(false))
        drawerItems.add(DividerDrawerItem())

        if (!isProVersion) {
            drawerItems.add(PrimaryDrawerItem().withName(res.getString(R.string.drawer_get_pro))
                    .withIcon(
                            IconicsDrawable(activity).icon(FontAwesome.Icon.faw_play_circle2).sizeDp(20)
                                    .colorRes(iconColorRes)).withIdentifier(ITEM_GET_PRO).withSelectable(false))
        }

        // Kept in a field so its text can change later; its name and description are set before it
        // is added, while the drawer is still uninitialized.
        syncedWithCloudItem = PrimaryDrawerItem().withIcon(
                IconicsDrawable(activity).icon(FontAwesome.Icon.faw_cloud).sizeDp(20).colorRes(iconColorRes)).withIdentifier(ITEM_SYNC_CLOUD).withSelectable(false)
        setSyncedWithCloudItemDescription()
        drawerItems.add(syncedWithCloudItem)

        drawerItems.add(SectionDrawerItem()
                .withName(res.getString(R.string.settings_other_category)).withDivider(true))

        // Add the rewarded ad item in free version
        if (!isProVersion) {
            drawerItems.add(PrimaryDrawerItem().withName(res.getString(R.string.drawer_watch_ad))
                    .withIcon(
                            IconicsDrawable(activity).icon(FontAwesome.Icon.faw_adversal).sizeDp(20)
                                    .colorRes(iconColorRes)).withIdentifier(ITEM_WATCH_AD).withSelectable(false))
        }
        // The version row joins two strings with a space and gets a Pro or Free description from
        // the pro flag.
        val appVersionItem = PrimaryDrawerItem().withName(res.getString(R.string.drawer_version)
                + " " + res.getString(R.string.app_version))
                .withIcon(
                        IconicsDrawable(activity).icon(FontAwesome.Icon.faw_code_branch).sizeDp(20)
                                .colorRes(iconColorRes)).withIdentifier(ITEM_APP_VERSION).withSelectable(false)
        if (isProVersion) {
            appVersionItem.withDescription("Pro")
        } else {
            appVersionItem.withDescription("Free")
        }
        drawerItems.add(appVersionItem)

        drawerItems.add(PrimaryDrawerItem().withName(res.getString(R.string.drawer_contact))
                .withIcon(
                        IconicsDrawable(activity).icon(FontAwesome.Icon.faw_envelope2).sizeDp(20)
                                .colorRes(iconColorRes)).withIdentifier(ITEM_CONTACT).withSelectable(false))

        drawerItems.add(PrimaryDrawerItem().withName(res.getString(R.string.drawer_item_open_source))
                .withIcon(
                        IconicsDrawable(activity).icon(FontAwesome.Icon.faw_github).sizeDp(20)
                                .colorRes(iconColorRes)).withIdentifier(ITEM_OPEN_SOURCE).withSelectable(false))

        return drawerItems.toTypedArray()
    }

    // The black theme gets light icons, every other theme the dark primary color
    private val iconColorRes: Int
        get() = when (ThemeManager.currentTheme) {
            ThemeManager.BLACK -> R.color.material_gray_300
            else -> R.color.lightColorPrimaryDark
        }

    /**
     * Picks the sync item's text from three states: free version, pro with no user, and pro with a
     * signed-in user. The free text never changes, so that branch only sets fields and does not
     * call updateItem.
     */
    fun setSyncedWithCloudItemDescription() {
        // Returns early when called before getDrawerItems has created the item.
        if (!::syncedWithCloudItem.isInitialized) return
        if (!isProVersion) {
            syncedWithCloudItem.withName(res.getString(
                    R.string.drawer_sync_with_cloud)).withDescription(res.getString(
                    R.string.drawer_get_pro_to_create_account)
            )
            return
        }

        val firebaseAuth = accountManager.firebaseAuth
        if (firebaseAuth.currentUser == null) {
            syncedWithCloudItem.withName(res.getString(
                    R.string.drawer_sync_with_cloud)).withDescription(res.getString(
                    R.string.drawer_sing_in_to_sync)
            )
            if (::drawer.isInitialized) drawer.updateItem(syncedWithCloudItem)
            return
        }

        // The current lastCloudSync is the fallback, so with no stored value the comparison below
        // is false and the item is not treated as newly synced.
        val cloudLatestFetch = preferences.getLong(res.getString(
                R.string.pref_key_cloud_last_task_fetch), lastCloudSync)

        // Example: lastCloudSync 0 and a stored 1500 give the synced name and set lastCloudSync to
        // 1500; a later call that still reads 1500 takes the else branch.
        if (cloudLatestFetch > lastCloudSync) {
            // The description is cleared, so no sign-in prompt stays from a signed-out state.
            syncedWithCloudItem.withName(res.getString(R.string.drawer_synced_with_cloud)).withDescription(null as String?)
            lastCloudSync = cloudLatestFetch
        } else {
            // Set the default name while the item has no name or description yet
            if (syncedWithCloudItem.name == null || syncedWithCloudItem.description == null) {
                syncedWithCloudItem.withName(res.getString(R.string.drawer_sync_with_cloud))
            } else {
                // Name and description are both present and nothing newer was fetched, so the
                // drawer is not refreshed.
                return
            }
        }

        // Update drawer item
        if (::drawer.isInitialized) drawer.updateItem(syncedWithCloudItem)
    }

    /**
     * Logs an analytics event with an empty bundle, then opens the pro app's store listing with a
     * view intent; both the header and a drawer item reach this.
     */
    private fun openProVersionOnGooglePlay() {
        app.logFirebaseEvent("get_pro_about_activity",
                bundleOf())
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.symevo.android.symplpomodoro.pro")
        activity.startActivity(intent)
    }

    /**
     * Drawer image loader for Uri-based profile icons; it is an inner class so it can reach the
     * activity for its placeholder drawable.
     */
    inner class ImageLoader : AbstractDrawerImageLoader() {
        /**
         * Loads the image into the view with Picasso, ignoring the passed placeholder and tag and
         * using the profile2 drawable instead; the non-null assertion throws if that drawable
         * cannot be resolved.
         */
        override fun set(imageView: ImageView, uri: Uri, placeholder: Drawable, tag: String) {
            val creator = Picasso.get().load(uri)
            creator.placeholder(ContextCompat.getDrawable(activity, R.drawable.profile2)!!).into(imageView)
        }

        /**
         * Cancels any pending Picasso load for this view, so a reused view does not later receive
         * an image requested for another profile.
         */
        override fun cancel(imageView: ImageView) {
            Picasso.get().cancelRequest(imageView)
        }
    }

}
