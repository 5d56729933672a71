/*
 * Robolectric tests of MainActivity's drawer and top-bar actions. Each test starts the app through
 * startMain, which waits for a first address from the in-process server, then clicks views or
 * fires navigation menu items. It then checks the resulting dialogs, saved preferences, started
 * intents or server records. Menu items are fired through nav, which calls performIdentifierAction
 * on the NavigationView menu without opening the drawer. The default night mode is a static
 * AppCompat setting that outlives a single test, so the @After hook sets it back to follow-system.
 */
package com.alnetra.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    @After
    fun followSystem() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private fun nav(a: MainActivity, id: Int) =
        a.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(id, 0)

    @Test
    fun qrDialogShowsTheCodeOfTheHandOffLink() {
        val a = startMain().get()
        a.findViewById<View>(R.id.btnQr).performClick()
        val qr = latestDialog().findViewById<ImageView>(R.id.ivQr)
        // The image is set asynchronously, so the test polls until the drawable is a
        // BitmapDrawable before expecting a bitmap 720 pixels wide.
        waitUntil("QR code") { qr.drawable is BitmapDrawable }
        assertEquals(720, (qr.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun themeChoiceIsKeptAndAppliedOnTheNextStart() {
        val a = startMain().get()
        a.findViewById<View>(R.id.btnThemeToggle).performClick()
        // Looper time lets the toggle's delayed work run before the saved mode is read. One toggle
        // from the default must store mode 2, which the next start must turn into MODE_NIGHT_YES.
        advance(300)
        assertEquals(2, Prefs.getThemeMode(a))
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)   // a new process
        // A second activity runs the start-up path again, and that path must read the saved choice
        // and set the default night mode from it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun languageIsFoundBySearchSetForTheAppAndFollowedByLegalLinks() {
        val a = startMain().get()
        nav(a, R.id.nav_language)
        val dialog = latestDialog()
        val list = dialog.findViewById<ListView>(R.id.listLanguages)
        assertEquals(41, list.adapter.count)
        dialog.findViewById<EditText>(R.id.inputLanguageSearch).setText("deutsch")
        assertEquals(1, list.adapter.count)
        // With a null view and position 0, this picks the first row of the filtered adapter, not
        // of the full list.
        list.performItemClick(null, 0, 0)
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        a.findViewById<View>(R.id.tvTermsLink).performClick()
        assertEquals("https://inbox-service.example/de/terms", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun drawerOpensAutofillPickerHelpAndStore() {
        val a = startMain().get()
        nav(a, R.id.nav_autofill)
        val picker = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, picker.action)
        assertEquals("package:com.alnetra.app", picker.dataString)
        nav(a, R.id.nav_help)
        assertEquals(HelpActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        nav(a, R.id.nav_rate)
        assertEquals("market://details?id=com.alnetra.app", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun bannerIsSetUpAfterConsentWithTheBannerUnit() {
        val a = startMain().get()
        val ads = a.findViewById<FrameLayout>(R.id.adContainer)
        // The banner is added asynchronously after consent handling, so the test waits for exactly
        // one child in the container and checks that it is an AdView with the banner unit id.
        waitUntil("banner") { ads.childCount == 1 }
        assertEquals(AdsConfig.bannerUnitId, (ads.getChildAt(0) as AdView).adUnitId)
    }

    @Test
    fun pushTokenReachesTheServerOncePerAddress() {
        // A configured Firebase app must exist before start, so that the app finds one and
        // registers its push token with the server.
        FirebaseApp.initializeApp(org.robolectric.RuntimeEnvironment.getApplication())
        val a = startMain().get()
        val email = a.mailboxes[0]
        waitUntil("registration") { Stub.server.devices.any { it.first == email } }
        // Result 0 is PackageManager.PERMISSION_GRANTED. The grant gives the app a second chance
        // to register, but the server must still hold a single record for this address.
        a.onRequestPermissionsResult(1001, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        advance(100)
        // Requests run on OkHttp threads in real time, which looper advances alone do not give
        // them, so the real sleep sits between two advances.
        Thread.sleep(300)
        advance(100)
        assertEquals(1, Stub.server.devices.count { it.first == email })
    }
}
