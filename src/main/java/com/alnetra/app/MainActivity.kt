/*
 * Runs the main screen of a disposable-mailbox client: up to three addresses live as numbered
 * tabs, one is active, and its inbox, countdown timer and expiry state are shown together.
 * Addresses are created, validated, extended and deleted through ApiClient callbacks, and those
 * callbacks hand their results back through runOnUiThread. Inbox data arrives from a 6-second
 * poll, from socket pushes, and from pull-to-refresh, and all three go through loadInbox. Server
 * rows are merged with MessageCache, so that expired addresses still show what was stored on the
 * device. Expired addresses and the last session clock are kept in a private preferences file so
 * they survive restarts.
 */
package com.alnetra.app

import android.Manifest
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * Network callbacks pass their results back through runOnUiThread before they touch mailbox, timer
 * or adapter state, so the fields below are changed only from the main thread.
 */
class MainActivity : AppCompatActivity() {

    internal lateinit var drawer: DrawerLayout
    private lateinit var tvEmail: TextView
    private lateinit var swipe: PullRefreshLayout
    internal lateinit var recycler: RecyclerView
    private lateinit var emptyView: View
    private lateinit var tabsRow: LinearLayout

    private lateinit var hourglass: HourglassView
    private lateinit var tvCountdown: TextView
    private lateinit var tvTimerNote: TextView
    private lateinit var btnReset: TextView
    private lateinit var timerSection: View
    private lateinit var inboxHeader: View
    private lateinit var chevron: View
    private lateinit var unreadDot: View
    private lateinit var tvInboxSummary: TextView
    private lateinit var timerBox: View
    private lateinit var tvResetExplain: TextView
    private var heartbeat: ObjectAnimator? = null
    /**
     * This is the mutated background of timerBox, and its stroke colour is the traffic-light
     * border that updateTimerUi redraws on every tick.
     */
    private lateinit var timerBorder: GradientDrawable

    private lateinit var adapter: InboxAdapter

    /**
     * Wall-clock end of the active address's session. It stays 0 until a session is first known,
     * and that 0 keeps updateTimerUi from firing its zero-crossing re-sync.
     */
    private var sessionEndMs = 0L
    /**
     * Always equals sessionEndMs minus sessionSpanMs, so the hourglass is given a full ten-minute
     * span whatever time is actually left.
     */
    private var sessionStartMs = 0L
    /**
     * Set when the local countdown reaches zero and a server re-check is started. It makes the 500
     * ms redraw loop ask only once per crossing, and it is cleared when a session is applied or an
     * address is shown.
     */
    private var expiryPending = false
    private val sessionSpanMs = 600_000L   // the timer always counts a 10-min window

    private var adView: AdView? = null

    // --- mailbox state ---
    internal val mailboxes = ArrayList<String>()
    /**
     * Index into mailboxes. It is pulled back into range whenever the list shrinks, and it is
     * persisted with Prefs.setActiveIndex after each change.
     */
    internal var activeIndex = 0
    /**
     * This is null when there are no mailboxes, and most actions below return early in that case.
     */
    private val activeEmail: String?
        get() = mailboxes.getOrNull(activeIndex)

    /**
     * Lets only one inbox request run at a time. Both loadInbox callbacks clear it, and
     * renderCachedOnly clears it as well.
     */
    private var refreshing = false

    /**
     * Copied from the last session info. When it is false, the reset button is hidden and
     * resetTimer only shows the cap message.
     */
    private var sessionCanExtend = true
    /**
     * Holds the domains fetched from the server. Until fetchDomains succeeds this list is empty,
     * and while it is empty any stored session pair is accepted without checking.
     */
    private var allDomains: List<String> = emptyList()
    private var expanded = false
    /**
     * Holds the message count from the previous summary. It is set back to -1 whenever a mailbox
     * is shown, so the first load of that mailbox never counts as new mail.
     */
    private var lastCount = -1

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pollIntervalMs = 6_000L

    // socket pushes trigger the same silent refresh
    private val socket = MailSocket { loadInbox(true) }

    /**
     * Reposts itself every pollIntervalMs while polling is true. onPause clears the flag and
     * removes pending posts, and the flag check at the top stops a run that was already dequeued.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!polling) return
            loadInbox(silent = true)
            mainHandler.postDelayed(this, pollIntervalMs)
        }
    }
    private var polling = false

    // live timer redraw
    private val timerRunnable = object : Runnable {
        // Ticks every 500 ms, the same period as the blink in updateTimerUi, so in the final ten
        // seconds the border changes colour on each redraw.
        override fun run() {
            if (!polling) return
            updateTimerUi()
            mainHandler.postDelayed(this, 500)
        }
    }

    // true while a row swipe is in progress (blocks pull-to-refresh)
    internal var itemSwipeActive = false
    /**
     * Passed as the second argument of adapter.submit. It is true only for the first submit after
     * showActiveMailbox and is cleared right after that submit.
     */
    private var freshMailboxLoad = true

    // addresses known to be expired
    private val expiredEmails = mutableSetOf<String>()
    // App-level custom email launcher
    private val customEmailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The launcher is a property initializer because registerForActivityResult must be
            // registered before the activity starts. Both extras must be non-empty; a cancelled
            // screen or a missing part leaves the mailboxes untouched.
            val local = result.data?.getStringExtra("local")
            val domain = result.data?.getStringExtra("domain")
            if (!local.isNullOrEmpty() && !domain.isNullOrEmpty()) {
                createCustom(local, domain)
            }
        }
    }

    /**
     * The order of setup matters. The stored theme is applied and the splash installed before
     * super.onCreate. The expired set is loaded before any handler or bootstrap can call
     * isExpired. restoreSessionClock runs last because it needs the active mailbox that bootstrap
     * fills in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.apply(Prefs.getThemeMode(this))
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_AlneTra)
        setContentView(R.layout.activity_main)

        drawer = findViewById(R.id.drawerLayout)
        tvEmail = findViewById(R.id.tvEmail)
        swipe = findViewById(R.id.swipeRefresh)
        recycler = findViewById(R.id.recyclerInbox)
        emptyView = findViewById(R.id.emptyState)
        tabsRow = findViewById(R.id.mailboxTabs)

        hourglass = findViewById(R.id.hourglass)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvTimerNote = findViewById(R.id.tvTimerNote)
        btnReset = findViewById(R.id.btnReset)
        timerSection = findViewById(R.id.timerSection)
        inboxHeader = findViewById(R.id.inboxHeader)
        chevron = findViewById(R.id.ivChevron)
        unreadDot = findViewById(R.id.unreadDot)
        tvInboxSummary = findViewById(R.id.tvInboxSummary)
        timerBox = findViewById(R.id.timerBox)
        tvResetExplain = findViewById(R.id.tvResetExplain)
        // mutate() gives this view its own drawable state, so setting the stroke later does not
        // recolour other views that share the same background resource.
        timerBorder = (timerBox.background.mutate() as GradientDrawable)
        timerBox.background = timerBorder

        loadExpired()
        // The reset button has two jobs. On an expired address it replaces that tab with a fresh
        // random address; otherwise it asks the server to extend the session.
        btnReset.setOnClickListener {
            val email = activeEmail
            when {
                email != null && isExpired(email) -> generateRandom(replaceActive = true)
                else -> resetTimer()
            }
        }
        inboxHeader.setOnClickListener { toggleInbox() }

        adapter = InboxAdapter { item -> openMessage(item) }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        // Swipe actions: left to delete, right to mark read/unread.
        attachSwipeActions()

        // Pull-to-refresh uses the non-silent path, so a finished pull shows the up-to-date snack
        // and errors are reported.
        swipe.setOnRefreshListener { loadInbox(silent = false) }

        findViewById<View>(R.id.btnCopy).setOnClickListener { copyEmail() }
        findViewById<View>(R.id.btnQr).setOnClickListener { showQrDialog() }
        findViewById<View>(R.id.btnNew).setOnClickListener { confirmNewRandom() }
        findViewById<View>(R.id.btnEdit).setOnClickListener { openCustomEmailScreen() }
        findViewById<View>(R.id.btnDelete).setOnClickListener { confirmDeleteEmail() }
        findViewById<View>(R.id.btnDrawer).setOnClickListener {
            drawer.openDrawer(GravityCompat.START)
        }
        findViewById<View>(R.id.btnThemeToggle).setOnClickListener {
            quickToggleTheme()
        }
        // A long press stores mode 0 and applies it at once, and returning true consumes the press
        // so that the short-click toggle does not also run.
        findViewById<View>(R.id.btnThemeToggle).setOnLongClickListener {
            Prefs.setThemeMode(this, 0)
            ThemeHelper.apply(0)
            snack(getString(R.string.theme_follow_system))
            true
        }
        findViewById<View>(R.id.emailCard).setOnClickListener { copyEmail() }

        val nav = findViewById<NavigationView>(R.id.navView)
        // Items that open a dialog or screen close the drawer first. The dark mode, autofill and
        // notification rows leave it open, and their switches are refreshed by updateMenuSwitches.
        nav.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_qr -> { drawer.closeDrawers(); showQrDialog() }
                R.id.nav_custom -> { drawer.closeDrawers(); openCustomEmailScreen() }
                R.id.nav_mailboxes -> { drawer.closeDrawers(); requestAddMailbox() }
                R.id.nav_language -> { drawer.closeDrawers(); showLanguageDialog() }
                R.id.nav_darkmode -> { quickToggleTheme() }
                R.id.nav_autofill -> { toggleAutofill() }
                R.id.nav_notifications -> { toggleNotifications() }
                // Help = in-app help screen
                R.id.nav_help -> { drawer.closeDrawers(); startActivity(Intent(this, HelpActivity::class.java)) }
                R.id.nav_rate -> { drawer.closeDrawers(); openPlayStore() }
                R.id.nav_website -> { drawer.closeDrawers(); openUrl("https://inbox-service.example") }
            }
            true
        }

        findViewById<View>(R.id.btnRefresh).setOnClickListener { loadInbox(silent = false) }

        // The installed package's versionName is filled into the app_version string in the drawer
        // footer.
        findViewById<TextView>(R.id.tvVersion).text =
            getString(R.string.app_version, packageManager.getPackageInfo(packageName, 0).versionName)
        findViewById<View>(R.id.tvTermsLink).setOnClickListener { drawer.closeDrawers(); openLegal("terms") }
        findViewById<View>(R.id.tvPrivacyLink).setOnClickListener { drawer.closeDrawers(); openLegal("privacy") }

        // The banner and ad preload only run once ConsentManager has gathered consent.
        ConsentManager.gather(this) {
            setUpBanner()
            AdGate.preload(this)
        }

        // Startup network work runs in this order: the notification permission prompt, the domain
        // list, then the mailbox restore. The domain fetch and the per-address validations finish
        // asynchronously and in any order.
        requestNotificationPermission()
        fetchDomains()
        bootstrap()
        restoreSessionClock()   // keep the countdown elapsed across activity recreation
    }

    /**
     * Every touch is passed to swipeDetector before normal dispatch, so the detector sees the
     * gesture even when a child such as the list consumes it. The return value still comes from
     * the regular dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        swipeDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The detector is created lazily on the first touch, after the activity is fully constructed.
     */
    private val swipeDetector by lazy {
        GestureDetector(this, SwipeListener(this))
    }

    /**
     * This flag is true from the start of the slide-out until the slide-in ends, and animateSwitch
     * and requestSwitchMailbox ignore new requests during that time.
     */
    internal var animating = false

    /**
     * Wraps the index rather than clamping it: with three mailboxes, -1 becomes ((-1 % 3) + 3) % 3
     * = 2 and 3 becomes 0, so moving past either end cycles around. The content slides 22% of its
     * width out over 130 ms, the mailbox switches at that point, and the content then enters from
     * the other side over 190 ms.
     */
    internal fun animateSwitch(newIndex: Int, directionLeft: Boolean) {
        if (mailboxes.isEmpty() || animating) return
        val target = ((newIndex % mailboxes.size) + mailboxes.size) % mailboxes.size
        if (target == activeIndex) return

        val view = findViewById<View>(R.id.contentRoot)
        val width = view.width.toFloat()
        val liftZ = 2f * resources.displayMetrics.density  // subtle raised depth while in motion
        animating = true

        view.animate()
            .translationX(if (directionLeft) -width * 0.22f else width * 0.22f)
            .scaleX(0.97f)
            .scaleY(0.97f)
            .translationZ(liftZ)
            .alpha(0.2f)
            .setDuration(130)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // switchMailbox runs while the content is faded to 0.2 alpha, so the new address
                // and the cleared list appear while mostly hidden. The view is then placed on the
                // opposite side before it slides back to rest.
                switchMailbox(target)
                view.translationX = if (directionLeft) width * 0.22f else -width * 0.22f
                view.scaleX = 0.97f
                view.scaleY = 0.97f
                view.animate()
                    .translationX(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .alpha(1f)
                    .setDuration(190)
                    .setInterpolator(OvershootInterpolator(0.9f))
                    .withEndAction { animating = false }
                    .start()
            }.start()
    }

    /**
     * Tab taps clamp the index instead of wrapping it. The slide direction follows whether the
     * tapped tab lies to the right of the active one.
     */
    private fun requestSwitchMailbox(newIndex: Int) {
        if (mailboxes.isEmpty() || animating) return
        val target = newIndex.coerceIn(0, mailboxes.size - 1)
        if (target == activeIndex) return

        animateSwitch(target, target > activeIndex)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the drawer first, then collapses an open inbox, and only after both leaves
        // the screen.
        when {
            drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawers()
            expanded -> toggleInbox()   // close the inbox first
            else -> super.onBackPressed()
        }
    }

    /**
     * Restarts everything onPause stopped. The first poll waits a full interval while the timer
     * redraw runs at once, and syncSession re-reads the remaining time, which may have run down
     * while the screen was paused.
     */
    override fun onResume() {
        super.onResume()
        adView?.resume()
        updateMenuSwitches()
        polling = true
        mainHandler.postDelayed(pollRunnable, pollIntervalMs)
        mainHandler.post(timerRunnable)
        hourglass.start()
        activeEmail?.let { socket.start(it) }
        syncSession()
    }

    /**
     * Polling, timer ticks, the hourglass and the socket all stop here, so nothing refreshes the
     * inbox while the screen is not in front.
     */
    override fun onPause() {
        adView?.pause()
        super.onPause()
        polling = false
        mainHandler.removeCallbacks(pollRunnable)
        mainHandler.removeCallbacks(timerRunnable)
        hourglass.stop()
        socket.stop()
    }

    // --- bootstrap ---

    private fun bootstrap() {
        mailboxes.clear()
        mailboxes.addAll(Prefs.getMailboxes(this))
        // The saved index is clamped to the list. For example, a saved index of 2 with one mailbox
        // becomes 0, and an empty list also gives 0.
        activeIndex = Prefs.getActiveIndex(this).coerceIn(0, (mailboxes.size - 1).coerceAtLeast(0))
        // With nothing saved, the first address is created and appended, and the screen shows it
        // once the request returns.
        if (mailboxes.isEmpty()) {
            generateRandom(replaceActive = false)
        } else {
            showActiveMailbox()
            // Re-validate each stored mailbox (iterate over a copy)
            mailboxes.toList().forEach { email ->
                ApiClient.validate(email, object : ApiClient.StringResult {
                    override fun onSuccess(body: String) {
                        // Each stored address is checked in the background. Only an exact NO
                        // answer, after trimming, marks it expired, and an expired address stays
                        // in its tab and shows cached mail.
                        if (body.trim() == "NO") runOnUiThread { markExpired(email) }
                    }
                    override fun onError(error: Exception) {
                        // a network error is never treated as a real "NO"
                    }
                })
            }
        }
    }

    /**
     * When the list arrives, it replaces allDomains and the session pair is fixed or re-picked
     * against it. A failed fetch leaves both the list and any stored pair unchanged.
     */
    private fun fetchDomains() {
        ApiClient.domains(object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                val parsed = ApiClient.parseDomains(body)
                runOnUiThread {
                    allDomains = parsed
                    ensureSessionDomains()   // lock this session's 2-domain pair
                }
            }
            override fun onError(error: Exception) {
                // silent — custom creation just won't have a domain list
            }
        })
    }

    /** The domain pair fixed for this app session. */
    private fun sessionDomains(): List<String> {
        // A stored pair is reused while every entry is still in the fetched domain list, or while
        // that list is still empty. Otherwise ensureSessionDomains picks again.
        val stored = Prefs.getSessionDomains(this)
        if (stored != null && (allDomains.isEmpty() || stored.all { it in allDomains })) {
            return stored
        }
        return ensureSessionDomains()
    }

    /**
     * Applies the same acceptance test as sessionDomains. When the stored pair fails that test and
     * at least two domains are known, it is replaced by the first two entries of a shuffled copy
     * and saved. With fewer domains, the old pair or an empty list comes back unchanged.
     */
    private fun ensureSessionDomains(): List<String> {
        val stored = Prefs.getSessionDomains(this)
        if (stored != null && (allDomains.isEmpty() || stored.all { it in allDomains })) {
            return stored
        }
        if (allDomains.size >= 2) {
            val pair = allDomains.shuffled().take(2)
            Prefs.setSessionDomains(this, pair)
            return pair
        }
        return stored ?: emptyList()
    }

    /**
     * The custom screen receives both the fixed session pair and the full domain list. Its result
     * comes back through customEmailLauncher, which replaces the active mailbox.
     */
    private fun openCustomEmailScreen() {
        customEmailLauncher.launch(
            Intent(this, CustomEmailActivity::class.java)
                .putStringArrayListExtra("session_domains", ArrayList(sessionDomains()))
                .putStringArrayListExtra("all_domains", ArrayList(allDomains))
        )
    }

    /**
     * Resets the screen for the active address. The list is cleared at once so the old mailbox's
     * messages never appear under the new address, and then the socket, push token, counters and
     * session timer all move to it.
     */
    private fun showActiveMailbox() {
        val email = activeEmail ?: return
        tvEmail.text = email
        adapter.submit(emptyList())
        updateEmptyState(emptyList())
        renderTabs()
        freshMailboxLoad = true
        socket.start(email)
        // debounce the load after a switch
        mainHandler.removeCallbacks(debouncedLoad)
        // Removing the pending runnable first means that two switches within 300 ms cancel the
        // first post, so only the last mailbox is fetched.
        mainHandler.postDelayed(debouncedLoad, 300)
        registerPush(email)
        lastCount = -1
        expiryPending = false
        syncSession()
    }

    // --- mailbox tabs ---

    private fun renderTabs() {
        // Rebuilds the tab row from scratch on each call. Every tab shows its 1-based position and
        // keeps its own index for the click handler.
        tabsRow.removeAllViews()
        val density = resources.displayMetrics.density
        mailboxes.forEachIndexed { index, _ ->
            val tab = TextView(this).apply {
                text = (index + 1).toString()
                textSize = 13f
                setPadding(dp(density, 14), dp(density, 6), dp(density, 14), dp(density, 6))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(density, 8) }
                if (index == activeIndex) {
                    setBackgroundResource(R.drawable.bg_tab_active)
                    setTextColor(Color.WHITE)
                } else {
                    setBackgroundResource(R.drawable.bg_tab_inactive)
                    setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                }
                setOnClickListener { requestSwitchMailbox(index) }
            }
            tabsRow.addView(tab)
        }
        // The add button appears only below three mailboxes, the same cap that requestAddMailbox
        // enforces.
        if (mailboxes.size < 3) {
            val add = ImageView(this).apply {
                setImageResource(R.drawable.ic_add)
                setBackgroundResource(R.drawable.bg_tab_inactive)
                setPadding(dp(density, 8), dp(density, 6), dp(density, 8), dp(density, 6))
                layoutParams = LinearLayout.LayoutParams(dp(density, 40),
                    LinearLayout.LayoutParams.MATCH_PARENT)
                contentDescription = getString(R.string.add_mailbox)
                setOnClickListener { requestAddMailbox() }
            }
            tabsRow.addView(add)
        }
    }

    private fun switchMailbox(index: Int) {
        if (mailboxes.isEmpty()) return
        val safeIndex = index.coerceIn(0, mailboxes.size - 1)
        // When the chosen index is already active, the tabs are redrawn so the highlight matches,
        // and nothing is reloaded.
        if (safeIndex == activeIndex) {
            renderTabs() // same mailbox: just refresh the tabs
            return
        }

        activeIndex = safeIndex
        Prefs.setActiveIndex(this, activeIndex)
        showActiveMailbox()
        // The new index is persisted before the screen is rebuilt. The snack gets an empty name
        // only if the list became empty in between.
        snack(getString(R.string.mailbox_switched, activeEmail ?: ""))
    }

    /**
     * At three mailboxes, a dialog explains the limit. Below that, generateRandom is passed to
     * AdGate.request as its callback, and the new address is appended only when that callback
     * runs.
     */
    private fun requestAddMailbox() {
        if (mailboxes.size >= 3) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mailbox_limit_title)
                .setMessage(R.string.mailbox_limit_msg)
                .setPositiveButton(R.string.yes, null)
                .show()
            return
        }
        // Gated by an ad.
        AdGate.request(this, 1, getString(R.string.add_mailbox_title)) {
            generateRandom(replaceActive = false)
        }
    }

    /** Drops a mailbox and shows the next one, or creates a new one if none remain. */
    private fun removeMailbox(email: String, notifyExpired: Boolean) {
        // An unknown address is ignored. activeIndex is pulled back only when it points past the
        // new end: for example, removing the last of three tabs while it is active moves to index
        // 1.
        val at = mailboxes.indexOf(email)
        if (at < 0) return
        mailboxes.removeAt(at)
        if (activeIndex >= mailboxes.size) activeIndex = (mailboxes.size - 1).coerceAtLeast(0)
        Prefs.setMailboxes(this, mailboxes)
        Prefs.setActiveIndex(this, activeIndex)
        if (notifyExpired) snack(getString(R.string.email_expired))
        // An emptied list gets a new random address at once; otherwise the remaining active
        // mailbox is redisplayed.
        if (mailboxes.isEmpty()) {
            generateRandom(replaceActive = false)
        } else {
            showActiveMailbox()
        }
    }

    // --- email creation ---

    /** @param replaceActive true = replace current tab, false = append new tab */
    internal fun generateRandom(replaceActive: Boolean) {
        // The placeholder text stays until the request returns. Both failure paths put the active
        // address back, so the label never keeps showing the placeholder.
        tvEmail.text = getString(R.string.creating_email)
        ApiClient.generateQuick(object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                val email = ApiClient.parseEmail(body)
                runOnUiThread {
                    if (email != null) applyNewEmail(email, replaceActive)
                    else {
                        activeEmail?.let { tvEmail.text = it }   // the old mailbox stays active
                        snack(getString(R.string.error_generic))
                    }
                }
            }
            override fun onError(error: Exception) {
                runOnUiThread {
                    activeEmail?.let { tvEmail.text = it }   // the old mailbox stays active
                    snackError(friendlyError(error))
                }
            }
        })
    }

    private fun createCustom(local: String, domain: String) {
        val address = "$local@$domain".lowercase().trim()
        ApiClient.generateQuickCustom(address, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                val email = ApiClient.parseEmail(body)
                runOnUiThread {
                    if (email != null) {
                        // a custom address replaces the active mailbox
                        applyNewEmail(email, replaceActive = true)
                    } else {
                        snack(getString(R.string.error_generic))
                    }
                }
            }
            override fun onError(error: Exception) {
                runOnUiThread { snackError(friendlyError(error)) }
            }
        })
    }

    /**
     * Replacing overwrites the active slot and clears the expired mark of the address it drops,
     * while appending makes the new tab active. The new address's own mark is cleared too, in case
     * it was flagged earlier.
     */
    private fun applyNewEmail(email: String, replaceActive: Boolean) {
        // With no mailboxes, a replace request falls through to the append path, so the active
        // slot is never indexed on an empty list.
        if (replaceActive && mailboxes.isNotEmpty()) {
            clearExpired(mailboxes[activeIndex])
            mailboxes[activeIndex] = email
        } else {
            mailboxes.add(email)
            activeIndex = mailboxes.size - 1
        }
        clearExpired(email)
        Prefs.setMailboxes(this, mailboxes)
        Prefs.setActiveIndex(this, activeIndex)
        showActiveMailbox()
        haptic(success = true)
        snack(getString(R.string.new_email_ready))
    }

    private fun confirmNewRandom() {
        // Replacing the active address needs two steps: confirming the dialog, and then the AdGate
        // callback.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.new_email_title)
            .setMessage(R.string.new_email_confirm)
            .setPositiveButton(R.string.yes) { _, _ ->
                AdGate.request(this, 1, getString(R.string.new_email_title)) {
                    generateRandom(replaceActive = true)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Draggable-to-delete confirmation: slide (or drag) the red slider all the way to confirm.
    private fun confirmDeleteEmail() {
        // The address is captured when the dialog opens, so a mailbox switch before confirming
        // still deletes the address shown in the dialog.
        val target = activeEmail ?: return
        val content = layoutInflater.inflate(R.layout.dialog_slide_delete, null)
        content.findViewById<TextView>(R.id.tvDeleteTarget).text = target
        val slider = content.findViewById<SeekBar>(R.id.deleteSlider)
        val dlg = MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_AlneTra_DeleteDialog)
            .setTitle(R.string.delete_email_title)
            .setView(content)
            .setNegativeButton(R.string.cancel, null)
            .create()
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Lift the slider slightly when grabbed
                override fun onStartTrackingTouch(sb: SeekBar?) {
                    sb?.animate()?.scaleX(1.05f)?.scaleY(1.05f)?.translationZ(4f * resources.displayMetrics.density)?.setDuration(100)?.start()
                }

                override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {}

                override fun onStopTrackingTouch(sb: SeekBar) {
                    sb.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(120).start()
                    // A release at progress 95 or higher confirms the delete. Two short scale
                    // pulses play, then the dialog closes and the delete starts. Anything lower
                    // animates the thumb back to 0 over 200 ms through the progress property.
                    if (sb.progress >= 95) {
                        haptic()
                        sb.animate().scaleX(1.06f).scaleY(1.06f).setDuration(70).withEndAction {
                            sb.animate().scaleX(1f).scaleY(1f).setDuration(90).withEndAction {
                                dlg.dismiss()
                                performDelete(target)
                            }.start()
                        }.start()
                    } else {
                        ObjectAnimator.ofInt(sb, "progress", sb.progress, 0).setDuration(200).start()
                    }
                }
            })
        dlg.show()
    }

    private fun performDelete(email: String) {
        // Best effort: the delete goes to the server, and the address is dropped locally whatever it answers.
        val wasLastMailbox = mailboxes.size <= 1
        // Both callbacks run the same local cleanup, so a failed server delete still removes the
        // address from the device.
        ApiClient.deleteEmail(email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                runOnUiThread { afterDelete(email, wasLastMailbox) }
            }
            override fun onError(error: Exception) {
                runOnUiThread { afterDelete(email, wasLastMailbox) }
            }
        })
    }

    /**
     * Removes the address's cached messages and its tab, with the same clamping of activeIndex as
     * removeMailbox. A missing address still gets the haptic and the follow-up below.
     */
    private fun afterDelete(email: String, wasLastMailbox: Boolean) {
        MessageCache.clearMailbox(this, email)
        val at = mailboxes.indexOf(email)
        if (at >= 0) {
            mailboxes.removeAt(at)
            if (activeIndex >= mailboxes.size) activeIndex = (mailboxes.size - 1).coerceAtLeast(0)
            Prefs.setMailboxes(this, mailboxes)
            Prefs.setActiveIndex(this, activeIndex)
        }
        haptic(success = true)
        // A new address follows, behind AdGate, when nothing remains or when the deleted address
        // was the only mailbox at the start; otherwise the remaining active mailbox is shown.
        if (mailboxes.isEmpty() || wasLastMailbox) {
            AdGate.request(this, 1, getString(R.string.new_email_title)) {
                generateRandom(replaceActive = false)
            }
        } else {
            showActiveMailbox()
        }
    }

    // --- inbox ---

    // debounced silent reload of the active mailbox
    private val debouncedLoad = Runnable { loadInbox(silent = true) }

    /**
     * An expired address never hits the network and only shows cached rows. A live address is
     * fetched only when no other inbox request is running, and silent calls leave the pull spinner
     * untouched.
     */
    internal fun loadInbox(silent: Boolean) {
        val email = activeEmail ?: return
        if (isExpired(email)) {
            renderCachedOnly(email)
            return
        }

        // no stacked calls
        if (refreshing) return
        refreshing = true
        if (!silent) swipe.isRefreshing = true

        ApiClient.inbox(email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                val fresh = ApiClient.parseInbox(body)

                val ctx = this@MainActivity

                // Cache every message; fetch bodies that aren't cached yet
                for (item in fresh) {
                    // Every listed item is recorded in the cache, and its body is requested only
                    // when none is stored yet. A failed body fetch leaves the body missing, so the
                    // next successful inbox load asks again.
                    MessageCache.ensure(ctx, email, item)
                    if (MessageCache.hasBody(ctx, email, item.id)) continue

                    ApiClient.message(
                        item.id,
                        email,
                        object : ApiClient.StringResult {
                            override fun onSuccess(m: String) {
                                MessageCache.saveBody(ctx, email, item.id, m)
                            }

                            override fun onError(error: Exception) {
                                // next refresh will retry
                            }
                        }
                    )
                }

                // Render: API first, then cached items NOT returned by API
                val coveredIds = fresh.map { it.id }.toHashSet()
                // Server rows come first, followed by cached rows the server did not return. If
                // the server returns ids a and b while the cache holds b and c, the list shows a,
                // b, c, so messages no longer listed stay visible.
                val cached = MessageCache.list(ctx, email)
                    .filter { it.id !in coveredIds }
                val combined = fresh + cached  // API rows first

                // Update display on main thread
                runOnUiThread {
                    refreshing = false
                    // This is read before the spinner is cleared, so the up-to-date snack appears
                    // only for a user pull and not for a poll that overlapped one.
                    val wasPull = swipe.isRefreshing
                    swipe.isRefreshing = false

                    // If the active mailbox changed while this request was running, its result is
                    // dropped. The refreshing guard rejected the load for the new mailbox, so that
                    // load is issued again here.
                    if (email != activeEmail) {
                        loadInbox(silent = true)   // the switched-to mailbox's load was dropped meanwhile
                        return@runOnUiThread
                    }

                    adapter.submit(combined, freshMailboxLoad)
                    freshMailboxLoad = false
                    updateEmptyState(combined)
                    updateInboxSummary(combined)
                    if (!silent && wasPull) snack(getString(R.string.up_to_date))
                }
            }

            override fun onError(error: Exception) {
                runOnUiThread {
                    refreshing = false
                    swipe.isRefreshing = false
                    // This re-issues the load for a newly active mailbox in the same way as the
                    // success path. Error reporting below still refers to the address that failed.
                    if (email != activeEmail) loadInbox(silent = true)

                    if (error is ApiClient.ApiError && error.httpCode == 429) {
                        // Silently ignore 429
                        return@runOnUiThread
                    }

                    // Silent loads from polls, pushes and switches never show errors; only
                    // user-started loads do.
                    if (!silent) snackError(friendlyError(error))
                }
            }
        })
    }

    // Translate raw errors into friendly messages.
    private fun friendlyError(error: Exception): String = when (error) {
        is ApiClient.ApiError -> error.userMessage
        is IOException -> getString(R.string.no_internet)
        else -> getString(R.string.error_generic)
    }

    /**
     * Snackbars anchor on the pull-refresh layout, and errors use the danger colour with white
     * text.
     */
    private fun snackError(msg: String) {
        Snackbar.make(swipe, msg, Snackbar.LENGTH_SHORT)
            .setBackgroundTint(ContextCompat.getColor(this, R.color.danger))
            .setTextColor(Color.WHITE)
            .show()
    }

    /**
     * The empty placeholder and the list are always shown one at a time.
     */
    private fun updateEmptyState(items: List<InboxItem>) {
        emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        recycler.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun openMessage(item: InboxItem) {
        val email = activeEmail ?: return
        // The message is marked read before opening, and the whole list is rebound so its row
        // reflects the new flag.
        Prefs.markRead(this, item.id)
        adapter.notifyDataSetChanged()
        val intent = Intent(this, MessageActivity::class.java)
            .putExtra("extra_id", item.id)
            .putExtra("extra_email", email)
        startActivity(intent)
    }

    // --- notification permission (Android 13+) ---

    private fun requestNotificationPermission() {
        // The runtime notification permission exists only from API 33. Request code 1001 is
        // matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001
                )
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After the prompt, whatever the answer, the drawer switches are refreshed and push tokens
        // are registered again for every mailbox.
        if (requestCode == 1001) {
            updateMenuSwitches()
            mailboxes.forEach { registerPush(it) }
        }
    }

    // --- FCM token registration (only if Firebase is set up) ---

    private fun registerPush(email: String) {
        try {
            // An app without an initialised Firebase instance skips push entirely. The token
            // arrives asynchronously, and Prefs decides whether this address still needs
            // registering.
            if (FirebaseApp.getApps(this).isEmpty()) return   // push not configured
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> Prefs.registerTokenIfNeeded(this, token, email) }
        } catch (e: Exception) {
            // push registration is best-effort; never crash on it
        }
    }

    // --- QR code dialog ---

    private fun showQrDialog() {
        // The dialog is shown first with its progress bar. The server token then becomes a URL
        // drawn as a QR bitmap, and any failure hides the progress and shows a snack while the
        // dialog stays open.
        val email = activeEmail ?: return
        val view = layoutInflater.inflate(R.layout.dialog_qr, null)
        val iv = view.findViewById<ImageView>(R.id.ivQr)
        val progress = view.findViewById<ProgressBar>(R.id.qrProgress)
        view.findViewById<TextView>(R.id.tvQrEmail).text = email

        MaterialAlertDialogBuilder(this)
            .setView(view)
            .setPositiveButton(R.string.cancel, null)
            .show()

        ApiClient.createQrToken(email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                val token = ApiClient.parseToken(body)
                runOnUiThread {
                    progress.visibility = View.GONE
                    if (token != null) {
                        val url = "https://inbox-service.example/?token=$token"
                        iv.setImageBitmap(makeQr(url))
                    } else {
                        snack(getString(R.string.qr_error))
                    }
                }
            }
            override fun onError(error: Exception) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    snack(getString(R.string.qr_error))
                }
            }
        })
    }

    private fun makeQr(content: String): Bitmap {
        // The code is a 720 by 720 bitmap with a one-module margin, and each pixel is set black or
        // white from the bit matrix. RGB_565 is enough for two colours.
        val size = 720
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) {
            for (y in 0 until size) {
                bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }

    // --- theme + language ---

    private fun quickToggleTheme() {
        val content = findViewById<View>(R.id.contentRoot)
        val currentNightMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
        // Picks mode 1 when the current configuration is night and 2 otherwise, so each tap moves
        // away from what is on screen.
        val targetMode = if (currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES) 1 else 2

        // Spin + fade the toggle, dim the content, swap theme at the midpoint
        val toggleBtn = findViewById<View>(R.id.btnThemeToggle)
        toggleBtn.animate().rotationBy(180f).alpha(0.4f).setDuration(200).withEndAction {
            toggleBtn.alpha = 1f
        }.start()

        // The mode is stored and applied only after the 200 ms dim, and the content's alpha is
        // restored in the same end action.
        content.animate().alpha(0.55f).setDuration(200).withEndAction {
            Prefs.setThemeMode(this, targetMode)
            ThemeHelper.apply(targetMode)
            content.alpha = 1f
        }.start()
    }

    /**
     * Language tags offered in the picker. openLegal uses the same list to choose which language
     * path a legal page opens in.
     */
    private val appLanguages = listOf(
        "ar", "bg", "ca", "cs", "da", "de", "el", "en", "eo", "es",
        "et", "fa", "fi", "fr", "gl", "he", "hr", "hu", "id", "it",
        "ja", "ko", "lt", "lv", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sr", "sv", "th", "tr", "uk", "vi", "zh"
    )

    private fun showLanguageDialog() {
        // Each tag is labelled with its name in its own language, with the first letter
        // title-cased, and the list is sorted by that name. The system-language row is then put in
        // front.
        val options = appLanguages.map { tag ->
            val locale = Locale.forLanguageTag(tag)
            val native = locale.getDisplayName(locale).replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(locale) else it.toString()
            }
            tag to native
        }
            .sortedBy { (_, native) -> native }
            // (null, ...) marks the system-language row.
            .let { sorted ->
                buildList<Pair<String?, String>> {
                    add(null to getString(R.string.language_system))
                    addAll(sorted)
                }
            }

        val content = layoutInflater.inflate(R.layout.dialog_language, null)
        val searchInput = content.findViewById<EditText>(R.id.inputLanguageSearch)
        val listView = content.findViewById<ListView>(R.id.listLanguages)
        val emptyView = content.findViewById<TextView>(R.id.tvLanguageEmpty)
        // This mutable copy backs the adapter. The search filter rewrites it in place, so click
        // positions always index the rows currently shown.
        val visible = ArrayList(options)
        val listAdapter = LanguageAdapter(
            this,
            visible,
            R.layout.item_language,
            R.id.tvLanguageName
        )
        listView.adapter = listAdapter

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.language_title)
            .setView(content)
            .setNegativeButton(R.string.cancel, null)
            .show()

        listView.setOnItemClickListener { _, _, position, _ ->
            val (tag, _) = visible[position]
            dialog.dismiss()
            // An empty locale list makes AppCompat follow the system language again. A chosen tag
            // replaces the application locales.
            AppCompatDelegate.setApplicationLocales(
                if (tag == null) {
                    LocaleListCompat.getEmptyLocaleList()
                } else {
                    LocaleListCompat.forLanguageTags(tag)
                }
            )
        }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The query is trimmed and lowercased with Locale.ROOT, and it matches either the
                // display name or the tag: "pt" finds the Portuguese row by tag. An empty query
                // shows every option, and no match shows the empty text instead of the list.
                val query = s?.toString()?.trim()?.lowercase(Locale.ROOT).orEmpty()
                val matches = options.filter { (tag, name) ->
                    if (query.isEmpty()) {
                        true
                    } else {
                        name.lowercase(Locale.ROOT).contains(query) ||
                            tag?.lowercase(Locale.ROOT)?.contains(query) == true
                    }
                }
                visible.clear()
                visible.addAll(matches)
                listAdapter.notifyDataSetChanged()
                emptyView.visibility = if (matches.isEmpty()) View.VISIBLE else View.GONE
                listView.visibility = if (matches.isEmpty()) View.GONE else View.VISIBLE
            }
        })
    }

    /**
     * Looks up the SwitchCompat inside the menu item's action view. A missing item or missing view
     * yields null, and callers skip it.
     */
    private fun navSwitch(itemId: Int): SwitchCompat? {
        return findViewById<NavigationView>(R.id.navView).menu.findItem(itemId)?.actionView?.findViewById(R.id.menuSwitch)
    }

    /**
     * Any failure, including a missing service, counts as disabled.
     */
    private fun isAutofillEnabled(): Boolean {
        return try {
            val afm = getSystemService(android.view.autofill.AutofillManager::class.java)
            afm?.hasEnabledAutofillServices() == true
        } catch (e: Exception) { false }
    }

    /**
     * Counts as on only if notifications are enabled for the app and, on API 33 and later, the
     * runtime permission is also granted.
     */
    private fun areNotificationsOn(): Boolean {
        val nm = NotificationManagerCompat.from(this)
        if (!nm.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return true
    }

    /**
     * All three drawer switches are read from live state, not from stored flags, so they match any
     * change made in system settings.
     */
    private fun updateMenuSwitches() {
        val isDark = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        navSwitch(R.id.nav_darkmode)?.isChecked = isDark
        navSwitch(R.id.nav_autofill)?.isChecked = isAutofillEnabled()
        navSwitch(R.id.nav_notifications)?.isChecked = areNotificationsOn()
    }

    private fun toggleAutofill() {
        // When autofill is off, the app asks to be chosen as the autofill service, falling back to
        // general settings if that screen cannot open. When it is on, the app disables it directly
        // and refreshes the switches.
        if (!isAutofillEnabled()) {
            // Deep-link into the autofill service picker
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE,
                        Uri.parse("package:com.alnetra.app")
                    )
                )
                snack(getString(R.string.autofill_enabled_hint))
            } catch (e: Exception) {
                // fall back to the general settings screen
                try {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                } catch (e2: Exception) {}
            }
        } else {
            try {
                val afm = getSystemService(android.view.autofill.AutofillManager::class.java)
                afm?.disableAutofillServices()
            } catch (e: Exception) {}
            updateMenuSwitches()
        }
    }

    private fun toggleNotifications() {
        if (!areNotificationsOn()) {
            // Without the API 33 permission, the runtime prompt comes first. Otherwise both
            // branches open the app's notification settings, because the app cannot switch
            // notifications on or off itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                return
            } else {
                try {
                    startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    )
                } catch (e: Exception) {}
            }
        } else {
            try {
                startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                )
            } catch (e: Exception) {}
        }
    }

    /**
     * Opens the store listing through the market scheme, and if no app handles that scheme, opens
     * the web listing instead.
     */
    private fun openPlayStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alnetra.app")))
        } catch (e: Exception) {
            openUrl("https://play.google.com/store/apps/details?id=com.alnetra.app")
        }
    }

    /**
     * Uses the language part of the first app locale tag, so "pt-BR,en" gives "pt". An empty or
     * unsupported value falls back to the device language when it is in appLanguages, and
     * otherwise to "en".
     */
    private fun openLegal(type: String) {
        val tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        var lang = tags.split(',').firstOrNull()?.split('-')?.firstOrNull() ?: ""
        if (lang.isEmpty() || lang !in appLanguages) {
            lang = if (Locale.getDefault().language in appLanguages) Locale.getDefault().language else "en"
        }
        openUrl("https://inbox-service.example/$lang/$type")
    }

    /**
     * A missing browser or handler is ignored without a message.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {}
    }

    /**
     * Adds swipe gestures to inbox rows: left deletes a message and right toggles its read flag.
     * The row backgrounds, icons and labels are drawn on the canvas during the swipe, and
     * pull-to-refresh is switched off while a row is held.
     */
    private fun attachSwipeActions() {
        val density = resources.displayMetrics.density
        val deleteIcon = ContextCompat.getDrawable(this, R.drawable.ic_delete_white)!!
        val readIcon = ContextCompat.getDrawable(this, R.drawable.ic_notification)!!
        val unreadIcon = ContextCompat.getDrawable(this, R.drawable.ic_mail_unread_white)!!
        val textPaint = android.graphics.Paint().apply {
            color = Color.WHITE
            textSize = 12f * density
            isAntiAlias = true
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val bgPaint = android.graphics.Paint()

        val callback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            // A row must travel 32% of its width before a swipe counts. Drag directions are 0 and
            // onMove returns false, so rows cannot be reordered.
            override fun getSwipeThreshold(vh: RecyclerView.ViewHolder): Float = 0.32f
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false
            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(vh, actionState)
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    itemSwipeActive = true
                    swipe.isEnabled = false   // a row swipe must never trigger pull-to-refresh
                }
            }
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                // flag clears a beat later so the release can't sneak a refresh in
                mainHandler.postDelayed({ itemSwipeActive = false }, 250)
                // Pull-to-refresh is enabled again at once. Only the itemSwipeActive flag waits
                // 250 ms before clearing.
                swipe.isEnabled = true
            }

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // The position is read before removal, and itemAt returns null for a position that
                // is no longer valid, which ends the swipe without action.
                val pos = vh.bindingAdapterPosition
                val item = adapter.itemAt(pos) ?: return
                if (direction == ItemTouchHelper.LEFT) {
                    haptic()
                    // The message is removed from the cache and the list first, and the server
                    // delete follows. The empty state appears as soon as the last row goes.
                    activeEmail?.let { MessageCache.remove(this@MainActivity, it, item.id) }
                    adapter.removeAt(pos)
                    if (adapter.isEmpty()) updateEmptyState(emptyList())
                    activeEmail?.let { ApiClient.deleteMessage(it, item.id, object : ApiClient.StringResult {
                        override fun onSuccess(body: String) {}
                        // a live address would bring the message back on the next refresh
                        override fun onError(error: Exception) {
                            runOnUiThread { if (!isExpired(it)) snackError(friendlyError(error)) }
                        }
                    }) }
                    snack(getString(R.string.message_deleted))
                } else {
                    haptic()
                    // A right swipe flips the stored read flag and rebinds only that row.
                    if (Prefs.isRead(this@MainActivity, item.id)) {
                        Prefs.markUnread(this@MainActivity, item.id)
                    } else {
                        Prefs.markRead(this@MainActivity, item.id)
                    }
                    adapter.notifyItemChanged(pos)
                }
            }

            override fun onChildDraw(
                c: android.graphics.Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder,
                dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
            ) {
                val itemView = vh.itemView
                val vhPos = vh.bindingAdapterPosition
                // During removal animations the holder may have no position; then no right-side
                // background is drawn, and the row still moves.
                val peekItem = if (vhPos == RecyclerView.NO_POSITION) null else adapter.itemAt(vhPos)
                val cardHeight = itemView.bottom - itemView.top
                val iconSize = (24 * density).toInt()
                val padding = (22 * density).toInt()
                val corner = 14f * density

                if (dX < 0) {
                    // swiping LEFT -> red delete
                    bgPaint.color = ContextCompat.getColor(this@MainActivity, R.color.danger)
                    c.drawRoundRect(
                        itemView.right + dX, itemView.top.toFloat(),
                        itemView.right.toFloat(), itemView.bottom.toFloat(),
                        corner, corner, bgPaint
                    )
                    // The icon sits 6 dp above the vertical centre to leave room for the label 14
                    // dp below it. At density 2 on a 200 px card: iconSize 48, padding 44, icon
                    // centre top + 88, label baseline top + 88 + 24 + 28.
                    val iconCy = itemView.top + cardHeight / 2 - (6 * density).toInt()
                    val iconCx = itemView.right - padding - iconSize / 2
                    deleteIcon.setBounds(iconCx - iconSize / 2, iconCy - iconSize / 2,
                        iconCx + iconSize / 2, iconCy + iconSize / 2)
                    deleteIcon.draw(c)
                    val label = getString(R.string.delete)
                    c.drawText(label, iconCx - textPaint.measureText(label) / 2,
                        iconCy + iconSize / 2 + 14 * density, textPaint)
                } else if (dX > 0 && peekItem != null) {
                    // swiping RIGHT -> dynamic Read/Unread toggle icon & colors
                    val currentlyRead = Prefs.isRead(this@MainActivity, peekItem.id)
                    // Colours, icon and label show the action that the swipe will perform, so a
                    // read message shows the unread style.
                    val bgColorRes = if (currentlyRead) R.color.swipe_unread else R.color.swipe_read
                    bgPaint.color = ContextCompat.getColor(this@MainActivity, bgColorRes)
                    c.drawRoundRect(
                        itemView.left.toFloat(), itemView.top.toFloat(),
                        itemView.left + dX, itemView.bottom.toFloat(),
                        corner, corner, bgPaint
                    )
                    val iconCy = itemView.top + cardHeight / 2 - (6 * density).toInt()
                    val iconCx = itemView.left + padding + iconSize / 2
                    val activeIcon = if (currentlyRead) unreadIcon else readIcon
                    activeIcon.setBounds(iconCx - iconSize / 2, iconCy - iconSize / 2,
                        iconCx + iconSize / 2, iconCy + iconSize / 2)
                    activeIcon.draw(c)
                    val label = getString(if (currentlyRead) R.string.mark_unread else R.string.mark_read)
                    c.drawText(label, iconCx - textPaint.measureText(label) / 2,
                        iconCy + iconSize / 2 + 14 * density, textPaint)
                }
                // The super call draws the translated card after the background, so the card
                // slides over the coloured area.
                super.onChildDraw(c, rv, vh, dX, dY, actionState, isCurrentlyActive)
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(recycler)
    }

    // --- expiry detection ---

    private fun syncSession() {
        // An already expired address is only redrawn. For a live one, the server's session info
        // replaces the local clock.
        val email = activeEmail ?: return
        if (isExpired(email)) {
            updateTimerUi()
            return
        }
        ApiClient.sessionInfo(email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                // An unparsable body is ignored and the local clock keeps running.
                val info = ApiClient.parseSession(body) ?: return
                runOnUiThread {
                    // The answer is dropped if the user switched mailboxes meanwhile, so one
                    // address's time never drives another's timer.
                    if (email != activeEmail) return@runOnUiThread
                    applySession(info, email)
                }
            }
            override fun onError(error: Exception) {
                // a plain network error must never mark an address expired
                if (error is ApiClient.ApiError && error.httpCode == 404) {
                    runOnUiThread { markExpired(email) }
                }
            }
        })
    }

    /**
     * The server's remaining time is capped at 600 seconds and the start is set ten minutes before
     * the end. With 300 s left, the end is now plus 300000 ms and the start is now minus 300000
     * ms; 900 s is treated as 600.
     */
    private fun applySession(info: ApiClient.Session, email: String) {
        if (info.expired) { markExpired(email); return }
        expiryPending = false
        sessionCanExtend = info.canExtend
        // always a 10-minute window counting down from the server's remaining time
        sessionEndMs = System.currentTimeMillis() + (info.remainingSeconds.coerceAtMost(600)) * 1000L
        sessionStartMs = sessionEndMs - sessionSpanMs
        hourglass.setSession(sessionStartMs, sessionEndMs)
        saveSessionClock()
        updateTimerUi()
    }

    /**
     * For an expired address, the display is frozen at 00:00 with a red border and a
     * get-new-address pill. Otherwise the countdown, border colour, reset button and note are
     * recomputed from sessionEndMs on each tick.
     */
    private fun updateTimerUi() {
        val email = activeEmail
        val strokePx = (2 * resources.displayMetrics.density).toInt()
        if (email != null && isExpired(email)) {
            tvCountdown.text = "00:00"
            timerBorder.setStroke(strokePx, ContextCompat.getColor(this, R.color.timer_red))
            btnReset.visibility = View.VISIBLE
            btnReset.isClickable = true
            btnReset.setBackgroundResource(R.drawable.bg_expired_pill)
            btnReset.text = getString(R.string.get_new_address)
            btnReset.setTextColor(Color.WHITE)
            tvTimerNote.text = getString(R.string.expired_note)
            tvTimerNote.visibility = View.VISIBLE
            tvResetExplain.visibility = View.GONE
            return
        }
        tvResetExplain.visibility = View.VISIBLE
        btnReset.isClickable = true
        btnReset.setBackgroundResource(R.drawable.bg_refresh_btn)
        btnReset.text = getString(R.string.reset_timer)
        btnReset.setTextColor(ContextCompat.getColor(this, R.color.accent))

        // The remaining time is rounded up to whole seconds: 1500 ms shows 00:02, 1 ms shows
        // 00:01, and 0 or less shows 00:00.
        val totalSec = ((sessionEndMs - System.currentTimeMillis())
            .coerceAtLeast(0L) + 999L) / 1000L
        tvCountdown.text = String.format(Locale.US, "%02d:%02d", totalSec / 60, totalSec % 60)

        // (now / 500) % 2 changes every 500 ms, so in the last ten seconds the border alternates
        // between red and colour 0, which is transparent in ARGB.
        val beatRed  = (System.currentTimeMillis() / 500L) % 2L == 0L  // flips every 500 ms
        val inFinal10 = totalSec in 1L..10L
        val color = when {
            inFinal10 && beatRed -> ContextCompat.getColor(this, R.color.timer_red)
            inFinal10 -> 0
            // At 0 seconds, before expiry is confirmed, and up to 30 seconds, the border is solid
            // red. Yellow runs up to 120 seconds and green beyond.
            totalSec <= 30 -> ContextCompat.getColor(this, R.color.timer_red)
            totalSec <= 120 -> ContextCompat.getColor(this, R.color.timer_yellow)
            else -> ContextCompat.getColor(this, R.color.timer_green)
            }
        timerBorder.setStroke(strokePx, color)

        // Without extension rights the button is hidden and the cap note is shown in its place.
        btnReset.visibility = if (sessionCanExtend) View.VISIBLE else View.GONE
        if (sessionCanExtend) {
            tvTimerNote.visibility = View.GONE
        } else {
            tvTimerNote.text = getString(R.string.cap_reached)
            tvTimerNote.visibility = View.VISIBLE
        }

        // detect zero crossing locally -> one re-sync
        if (totalSec == 0L && !expiryPending && sessionEndMs > 0) {
            // The sessionEndMs > 0 check keeps the zero on first launch, before any session has
            // arrived, from triggering a sync.
            expiryPending = true
            syncSession()
        }
    }

    // --- expiry persistence ---

    private fun saveSessionClock() {
        // The clock is stored with its address, so it can be restored only for the same mailbox.
        val email = activeEmail ?: return
        expiredStore().edit()
            .putString("clock_email", email)
            .putLong("clock_start", sessionStartMs)
            .putLong("clock_end", sessionEndMs)
            .apply()
    }

    /** Keep the countdown truly elapsed-time across activity recreation. */
    private fun restoreSessionClock() {
        // Restores the saved clock only for the same address, and only when its end lies after
        // both its start and the current time. A stale clock leaves the fields at 0 until
        // syncSession answers.
        val email = activeEmail ?: return
        val s = expiredStore()
        if (s.getString("clock_email", null) != email) return
        val start = s.getLong("clock_start", 0)
        val end = s.getLong("clock_end", 0)
        if (end <= start || end <= System.currentTimeMillis()) return   // stale clock
        sessionStartMs = start
        sessionEndMs = end
        hourglass.setSession(sessionStartMs, sessionEndMs)
        updateTimerUi()
    }

    /**
     * One private preferences file holds both the expired set and the session clock.
     */
    private fun expiredStore() =
        getSharedPreferences("tenmin", Context.MODE_PRIVATE)

    /**
     * The set is copied into the field, because a set returned by getStringSet must not be
     * modified in place.
     */
    private fun loadExpired() {
        expiredEmails.clear()
        expiredEmails.addAll(expiredStore().getStringSet("expired", emptySet()) ?: emptySet())
    }

    private fun saveExpired() {
        // A fresh HashSet is written so that the stored value does not share the live mutable set.
        expiredStore().edit().putStringSet("expired", HashSet(expiredEmails)).apply()
    }

    private fun isExpired(email: String): Boolean = email in expiredEmails

    private fun clearExpired(email: String) {
        if (expiredEmails.remove(email)) saveExpired()
    }

    private fun markExpired(email: String) {
        // A second mark for the same address returns at once, so the snack and timer freeze happen
        // only once per address.
        if (!expiredEmails.add(email)) return
        // Only when the active address expires does the socket stop, the timer freeze at the
        // current time, and the list switch to cached messages; other tabs are just recorded.
        saveExpired()
        if (email == activeEmail) {
            socket.stop()
            expiryPending = false
            // freeze the timer at the moment of expiry
            sessionEndMs = System.currentTimeMillis()
            sessionStartMs = sessionEndMs - sessionSpanMs
            hourglass.setSession(sessionStartMs, sessionEndMs)
            updateTimerUi()
            renderCachedOnly(email)
            snack(getString(R.string.email_expired))
        }
    }

    /** Expired address: stop network fetches, show only on-device cached messages. */
    private fun renderCachedOnly(email: String) {
        // The refresh guard and spinner are cleared here, so an in-flight load cannot block later
        // loads.
        refreshing = false
        swipe.isRefreshing = false
        val cached = MessageCache.list(this, email)
        adapter.submit(cached, true)
        updateEmptyState(cached)
        updateInboxSummary(cached)
    }

    // --- session / timer ---

    private fun resetTimer() {
        // Requests an extension only while the server allows one. The new end comes from the
        // response's time_remaining_seconds; a missing field or unparsable body counts as 600, and
        // the value is capped at 600.
        val email = activeEmail ?: return
        if (!sessionCanExtend) {
            snack(getString(R.string.cap_reached))
            return
        }
        haptic()
        ApiClient.extendSession(email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                // the extend response echoes the new time_remaining_seconds
                val remaining = try { JSONObject(body).optInt("time_remaining_seconds", 600) }
                    catch (e: Exception) { 600 }
                runOnUiThread {
                    // An answer for a mailbox that is no longer active is dropped, as in
                    // syncSession.
                    if (email != activeEmail) return@runOnUiThread
                    sessionEndMs = System.currentTimeMillis() + remaining.coerceAtMost(600) * 1000L
                    sessionStartMs = sessionEndMs - sessionSpanMs
                    expiryPending = false
                    // The hourglass is sent to the new span with flipTo, not setSession as
                    // elsewhere.
                    hourglass.flipTo(sessionStartMs, sessionEndMs)
                    saveSessionClock()
                    updateTimerUi()
                    snack(getString(R.string.timer_reset_done))
                    // The follow-up sync refreshes can_extend and corrects the locally assumed
                    // end. The failure path also re-syncs, without touching the expired set.
                    syncSession()  // re-read can_extend
                }
            }
            override fun onError(error: Exception) {
                // a failed reset must never touch expiry
                runOnUiThread {
                    snackError(friendlyError(error))
                    syncSession()
                }
            }
        })
    }

    // --- collapsible inbox ---

    private fun toggleInbox() {
        // Expanding hides the timer, shows the list, stops the new-mail pulse and loads silently.
        // Collapsing does the reverse without a load.
        expanded = !expanded
        val root = findViewById<ViewGroup>(R.id.contentRoot)
        val transition = AutoTransition().apply { duration = 240 }
        // The delayed transition animates the visibility and margin changes made below, over 240
        // ms.
        TransitionManager.beginDelayedTransition(root, transition)

        timerSection.visibility = if (expanded) View.GONE else View.VISIBLE
        swipe.visibility = if (expanded) View.VISIBLE else View.GONE
        applyInboxCardShape()
        chevron.animate().rotation(if (expanded) 0f else 180f).setDuration(200).start()

        if (expanded) {
            stopHeartbeat()
            loadInbox(silent = true)
        }
    }

    /** Inbox header card shape: top-rounded when expanded (list follows),
     *  fully rounded with a bottom margin when collapsed. */
    private fun applyInboxCardShape() {
        // setBackgroundResource can replace the view's padding with the drawable's, so the four
        // paddings are saved first and restored after the swap.
        val savedL = inboxHeader.paddingLeft
        val savedT = inboxHeader.paddingTop
        val savedR = inboxHeader.paddingRight
        val savedB = inboxHeader.paddingBottom
        inboxHeader.setBackgroundResource(
            if (expanded) R.drawable.bg_inbox_card_top else R.drawable.bg_inbox_card)
        inboxHeader.setPadding(savedL, savedT, savedR, savedB)
        (inboxHeader.layoutParams as LinearLayout.LayoutParams).bottomMargin =
            if (expanded) 0
            else (12 * resources.displayMetrics.density).toInt()
        // Assigning the same layout params again makes the changed bottom margin take effect.
        inboxHeader.layoutParams = inboxHeader.layoutParams
    }

    /**
     * The summary shows either the no-messages text or the plural count. New mail is counted only
     * when the previous count is known and smaller: lastCount 3 with 4 items pulses, and lastCount
     * -1 never does.
     */
    private fun updateInboxSummary(items: List<InboxItem>) {
        tvInboxSummary.text = if (items.isEmpty())
            getString(R.string.inbox_no_messages)
        else
            resources.getQuantityString(R.plurals.message_count, items.size, items.size)

        val gotNew = lastCount in 0..(items.size - 1)
        lastCount = items.size
        if (gotNew && !expanded) startHeartbeat()
    }

    // --- "you've got mail" heartbeat ---

    private fun startHeartbeat() {
        // The dot is shown every time, but a pulse already running is not restarted, so repeated
        // new mail does not stack animators.
        unreadDot.visibility = View.VISIBLE
        if (heartbeat?.isRunning == true) return
        // Each 1.5 s cycle is a double beat: scale reaches 1.6 at 10%, returns to 1 at 20%,
        // reaches 1.45 at 30% and settles at 42%, then rests until the next repeat.
        val sx = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
            Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.1f, 1.6f), Keyframe.ofFloat(0.2f, 1f),
            Keyframe.ofFloat(0.3f, 1.45f), Keyframe.ofFloat(0.42f, 1f), Keyframe.ofFloat(1f, 1f))
        val sy = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
            Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(0.1f, 1.6f), Keyframe.ofFloat(0.2f, 1f),
            Keyframe.ofFloat(0.3f, 1.45f), Keyframe.ofFloat(0.42f, 1f), Keyframe.ofFloat(1f, 1f))
        heartbeat = ObjectAnimator.ofPropertyValuesHolder(unreadDot, sx, sy).apply {
            duration = 1500
            repeatCount = ValueAnimator.INFINITE
            start()
        }
        haptic(success = true)
    }

    /**
     * The animator is cancelled, and scale is reset by hand because cancelling leaves the dot at
     * whatever size it had reached.
     */
    private fun stopHeartbeat() {
        heartbeat?.cancel()
        heartbeat = null
        unreadDot.scaleX = 1f
        unreadDot.scaleY = 1f
        unreadDot.visibility = View.GONE
    }

    // --- AdMob ---

    private fun setUpBanner() {
        // Guards against building a second banner if the consent callback runs again. An absent
        // container means no banner.
        if (adView != null) return
        val container = findViewById<FrameLayout>(R.id.adContainer) ?: return

        val widthPx = resources.displayMetrics.widthPixels
        val density = resources.displayMetrics.density
        // The adaptive banner size needs the screen width in dp: 1080 px at density 2.625 gives
        // 411.
        val adWidth = (widthPx / density).toInt()
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)

        val view = AdView(this)
        view.adUnitId = AdsConfig.bannerUnitId
        view.setAdSize(adSize)
        view.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The view is added only after an ad loads, so an empty slot never takes space. A
                // failed load hides the container.
                if (view.parent == null) container.addView(view)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                container.visibility = View.GONE
            }
        }
        adView = view
        view.loadAd(AdRequest.Builder().build())
    }

    /**
     * The banner is destroyed before the activity goes away, and the reference is cleared so it is
     * not used again.
     */
    override fun onDestroy() {
        adView?.destroy()
        adView = null
        super.onDestroy()
    }

    // --- utils ---

    private fun copyEmail() {
        // The address is placed on the clipboard with the label "email", followed by a tap haptic
        // and a confirmation snack.
        val email = activeEmail ?: return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("email", email))
        haptic()
        snack(getString(R.string.copied))
    }

    private fun snack(msg: String) {
        Snackbar.make(swipe, msg, Snackbar.LENGTH_SHORT).show()
    }

    /** Success pops use the system's confirm primitive. */
    private fun haptic(success: Boolean = false) {
        // CONFIRM exists from API 30. Success on older versions, and every non-success call, uses
        // the keyboard tap.
        val feedback = if (success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP
        window.decorView.performHapticFeedback(feedback)
    }

    /**
     * The product is truncated, not rounded: 14 dp at density 2.625 gives 36 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()
}
