/*
 * Runs a settings screen that keeps a fixed main preference fragment and shows secondary settings
 * fragments in a right-side drawer, chosen by the path of the intent's deep-link URI. onCreate
 * binds the main fragment and calls initialize, which builds the notice repository, sets up the
 * toolbar, routes the launching intent and wires the drawer's lock behaviour. New intents re-run
 * the routing, and a back press with the drawer open resets the intent to the bare preferences
 * URI. Once the menu exists, the notice state is observed and can swap the notice icon.
 */
package com.draritia.garrinix.ui.preference

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.draritia.garrinix.AdvancedPreferenceFragment
import com.draritia.garrinix.AppComponent
import com.draritia.garrinix.AppModule
import com.draritia.garrinix.Analytics
import com.draritia.garrinix.AutoIntent
import com.draritia.garrinix.BaseSettingsFragment
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.ControllerIds
import com.draritia.garrinix.EventParamsBuilder
import com.draritia.garrinix.InformationPreferenceFragment
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.NoticePreferenceFragment
import com.draritia.garrinix.NoticeRepository
import com.draritia.garrinix.PrefKeys
import com.draritia.garrinix.R
import com.draritia.garrinix.UploadPreferenceFragment
import io.reactivex.android.schedulers.AndroidSchedulers

@SuppressLint("Registered")
open class AutoPreferenceActivity : AppCompatActivity() {
    /**
     * Stays null until onCreateOptionsMenu runs, yet the notice observer and the drawer-close
     * callback dereference it with !!; only the drawer-close use is wrapped in a catch.
     */
    var noticeMenuItem: MenuItem? = null
    lateinit var mainFragment: MainPreferenceFragment

    lateinit var noticeRepository: NoticeRepository


    fun createFragment(key: String?): Fragment {
        // An unknown or null path falls back to the main fragment, e.g. "/upload" gives
        // UploadPreferenceFragment while "/other" gives MainPreferenceFragment.
        var fragmentClass = fragmentClasses[key] ?: MainPreferenceFragment::class.java
        return Fragment.instantiate(this, fragmentClass.name)
    }

    fun showFragmentFromIntent() {
        // Empties the back stack synchronously, so each routing starts from a bare main screen and
        // at most one drawer fragment is stacked by it.
        while (supportFragmentManager.backStackEntryCount != 0) {
            supportFragmentManager.popBackStackImmediate()
        }

        intent.data?.let { data ->
            val key = data.path
            val fragment = createFragment(key)

            // The main fragment already sits in the layout, so nothing is added and the drawer
            // stays closed.
            if (fragment.javaClass == MainPreferenceFragment::class.java) {
                return
            }

            // The path doubles as the fragment tag, so a fragment already shown under that tag is
            // not replaced again.
            if (supportFragmentManager.findFragmentByTag(key) == null) {
                val transaction = supportFragmentManager
                        .beginTransaction()
                transaction.replace(R.id.rightDrawer, fragment, key)
                transaction.addToBackStack(null).commit()
            }

            // Opening is queued on the drawer's message queue rather than done inside this call.
            findViewById<DrawerLayout>(ControllerIds.drawerLayout).post { openDrawer(this@AutoPreferenceActivity) }
        }
    }

    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(ControllerIds.drawerLayout).isDrawerOpen(Gravity.RIGHT)) {
            findViewById<DrawerLayout>(ControllerIds.drawerLayout).closeDrawer(Gravity.RIGHT)
            // BaseSettingsFragment matches no case in resolveUri, so this stores the bare
            // preferences URI, whose path maps to no drawer fragment.
            setIntent(Intent(Intent.ACTION_VIEW, resolveUri(BaseSettingsFragment::class.java)))
        } else super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference)
        // The layout must hold a MainPreferenceFragment under this id; it is bound before
        // initialize because the drawer-close callback reads its titleResId.
        mainFragment = supportFragmentManager.findFragmentById(R.id.mainFragment) as MainPreferenceFragment
        initialize()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_preference, menu)
        noticeMenuItem = menu.findItem(R.id.menuNotice)
        // With no browser the homepage entry would have nothing to open, so it is removed.
        if (!ActivityHelper.isBrowserAvailable()) {
            menu.removeItem(R.id.menuHome)
        }
        // the notice state shows on the menu item, so it is observed once the item exists
        observeNoticeState()
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that showFragmentFromIntent reads the new URI's path.
        setIntent(intent)
        showFragmentFromIntent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuHome -> {
                val homepageIntent = AutoIntent.createViewIntent("https://app-homepage.example/")
                try {
                    startActivity(homepageIntent)
                    // The analytics event is logged only when the activity starts; on
                    // ActivityNotFoundException the URI is handed to ActivityHelper.openUri
                    // instead.
                    Analytics.logEvent("view_item", EventParamsBuilder().put("item_category", "Settings").put("item_name", "Homepage").build())
                } catch (e: ActivityNotFoundException) {
                    ActivityHelper.openUri(this@AutoPreferenceActivity, homepageIntent.data)
                }
                true
            }
            R.id.menuNotice -> {
                Analytics.logEvent("view_item", EventParamsBuilder().put("item_category", "Settings").put("item_name", "Notice").build())
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("garrinix://preferences/notice"))
                // Restricts resolution of the notice URI to components of this app's package.
                intent.setPackage(packageName)
                startActivity(intent)
                true
            }
            android.R.id.home -> {
                onBackPressed();
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun initialize() {
        // Each call builds a fresh component from a new AppModule bound to this activity and keeps
        // only its notice repository.
        noticeRepository = AppComponent.builder()
                .appModule(AppModule(this))
                .build().noticeRepository()

        setSupportActionBar(findViewById<Toolbar>(ControllerIds.toolbar))
        try {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            // The subtitle shows "v" plus the version name; a lookup failure is only logged,
            // leaving the subtitle unset.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            supportActionBar!!.setSubtitle("v" + packageInfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            Logger2.error(e)
        }

        showFragmentFromIntent()

        // Locked closed so the drawer cannot be swiped open, unlocked while open so it can be
        // dismissed, and locked again on close.
        findViewById<DrawerLayout>(ControllerIds.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<DrawerLayout>(ControllerIds.drawerLayout).setDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                findViewById<DrawerLayout>(ControllerIds.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            override fun onDrawerClosed(drawerView: View) {
                findViewById<DrawerLayout>(ControllerIds.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                try {
                    // Closing pops the drawer fragment, resets the notice icon, and restores the
                    // main title while clearing the version subtitle set in initialize.
                    supportFragmentManager.popBackStack()
                    noticeMenuItem!!.setIcon(R.drawable.ic_notifications_24)
                } catch (e: Exception) {
                    Logger2.error(e)
                }

                val ab = supportActionBar
                if (ab != null) {
                    ab.setTitle(mainFragment.titleResId)
                    ab.setSubtitle(null)
                }
            }
        })
    }

    @SuppressLint("CheckResult")
    fun observeNoticeState() {
        // The query is keyed by the user type's name and delivered on the main thread; only a true
        // value changes the icon, and errors are only logged.
        noticeRepository.hasNewNotice(PrefKeys.PermissionChecker.getUserType(this).name)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ hasNewNotice ->
                if (hasNewNotice)
                    noticeMenuItem!!.setIcon(R.drawable.ic_light_notice_n)
            }, { throwable -> Logger2.error(throwable) })
    }

    companion object PreferenceUris {
        // Deep-link paths mapped to the fragment shown in the right drawer
        @JvmField
        val fragmentClasses: HashMap<String, Class<*>> = HashMap()

        /**
         * Keys are URI paths with a leading slash, matching what Uri.getPath returns for the URIs
         * built in resolveUri.
         */
        init {
            fragmentClasses["/advanced"] =
                    AdvancedPreferenceFragment::class.java
            fragmentClasses["/information"] =
                    InformationPreferenceFragment::class.java
            fragmentClasses["/upload"] =
                    UploadPreferenceFragment::class.java
            fragmentClasses["/notice"] =
                    NoticePreferenceFragment::class.java
        }

        @JvmStatic
        fun uriForFragment(c: Class<*>): Uri {
            return resolveUri(c)
        }

        private fun openDrawer(activity: AutoPreferenceActivity) {
            val drawer = activity.findViewById<DrawerLayout>(ControllerIds.drawerLayout)
            drawer.openDrawer(Gravity.RIGHT)
        }

        fun resolveUri(fragmentClazz: Class<*>): Uri {
            return when (fragmentClazz) {
                AdvancedPreferenceFragment::class.java -> Uri.parse("garrinix://preferences/advanced")
                InformationPreferenceFragment::class.java -> Uri.parse("garrinix://preferences/information")
                UploadPreferenceFragment::class.java -> Uri.parse("garrinix://preferences/upload")
                NoticePreferenceFragment::class.java -> Uri.parse("garrinix://preferences/notice")
                else -> Uri.parse("garrinix://preferences")
            }
        }
    }
}
