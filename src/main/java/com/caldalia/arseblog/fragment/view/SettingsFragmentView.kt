/*
 * Builds the settings screen, which shows the app version, notification controls and Patreon
 * account controls. onCreateView inflates the layout and wires the buttons. It also draws the
 * current Patreon status and registers a listener, so later status changes redraw the Patreon
 * section on the UI thread. Below Android O, the notification switches are rebuilt whenever the
 * fragment is shown again: the device endpoint status picks either a message or a background fetch
 * of endpoint info, followed by one switch row per channel. Each switch sends its new state
 * through NotificationHelper.changeEnabledChannel and flips back if that call reports an error.
 */
package com.caldalia.arseblog.fragment.view

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.caldalia.arseblog.R
import com.caldalia.arseblog.activity.PatreonWebBrowserActivity
import com.caldalia.arseblog.helper.NotificationHelper
import com.caldalia.arseblog.helper.PatreonManager
import com.caldalia.arseblog.model.NotificationEndpointInfo
import com.caldalia.arseblog.model.enum_.ArseblogNotificationChannel

class SettingsFragmentView : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_view_settings, container, false)

        // Flags of 0 ask for no extra package data; only the version name and code are read, and
        // they fill the version string's format arguments.
        val packageInfo = inflater.context.packageManager.getPackageInfo(inflater.context.packageName, 0)
        view.findViewById<TextView>(R.id.txtVersion).text = resources.getString(R.string.version, packageInfo.versionName, packageInfo.versionCode)

        val btnUpdateNotifications: Button = view.findViewById(R.id.btnUpdateNotifications)
        // Settings.ACTION_APP_NOTIFICATION_SETTINGS exists only from API 26, so older devices get
        // no button here and use the in-app switches instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            btnUpdateNotifications.visibility = View.GONE
        } else {
            btnUpdateNotifications.visibility = View.VISIBLE
            btnUpdateNotifications.setOnClickListener { openSystemNotificationSettings(packageInfo) }
        }

        view.findViewById<ImageView>(R.id.imgMilkBarStudios).setOnClickListener { openMilkBarStudiosWebPage() }
        view.findViewById<Button>(R.id.btnLoginWithPatreon).setOnClickListener { openPatreonWebBrowserActivity() }
        view.findViewById<Button>(R.id.btnBecomeAPatreon).setOnClickListener { openBecomeAPatreonWebBrowserActivity() }
        view.findViewById<Button>(R.id.btnDisconnectPatreon).setOnClickListener { disconnectPatreonAccount() }

        // The current status is drawn before the listener is set, so the section is correct before
        // any update arrives. Assigning currentStatusListener replaces whatever listener was held
        // before. Updates may come from any thread, hence runOnUiThread, and they are dropped once
        // the fragment has no activity.
        updatePatreonUI(view, PatreonManager.instance.currentStatus)
        PatreonManager.instance.currentStatusListener = object: PatreonManager.CurrentStatusListener {
            override fun currentStatusUpdated(status: PatreonManager.PatreonValidationStatus) {
                activity?.runOnUiThread {
                    updatePatreonUI(view, status)
                }
            }
        }

        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs on every show, not just the first. That is safe because setupNotificationSwitches
        // clears the container before adding rows.
        if (!hidden && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            view?.let { setupNotificationSwitches(it) }
        }
    }

    private fun openSystemNotificationSettings(packageInfo: PackageInfo) {
        // EXTRA_APP_PACKAGE tells the system screen which app's notification settings to open.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, packageInfo.packageName)
        }
        startActivity(intent)
    }

    /**
     * The layouts are not mutually exclusive. For example, INVALID_SUBSCRIPTION shows the
     * become-a-patron and disconnect layouts, ERROR shows login, become-a-patron and the error
     * message, and REFRESHING shows only the refresh layout.
     */
    fun updatePatreonUI(view: View, status: PatreonManager.PatreonValidationStatus) {
        view.findViewById<LinearLayout>(R.id.layoutLoginWithPatreon).visibility =
                if (status == PatreonManager.PatreonValidationStatus.NO_ACCOUNT || status == PatreonManager.PatreonValidationStatus.ERROR) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.layoutBecomeAPatreon).visibility =
                if (status == PatreonManager.PatreonValidationStatus.NO_ACCOUNT || status == PatreonManager.PatreonValidationStatus.INVALID_SUBSCRIPTION || status == PatreonManager.PatreonValidationStatus.ERROR) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.layoutDisconnectPatreon).visibility =
                if (status == PatreonManager.PatreonValidationStatus.VALID_SUBSCRIPTION || status == PatreonManager.PatreonValidationStatus.INVALID_SUBSCRIPTION) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.layoutRefreshPatreonData).visibility =
                if (status == PatreonManager.PatreonValidationStatus.REFRESHING) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.layoutErrorGettingPatreonData).visibility =
                if (status == PatreonManager.PatreonValidationStatus.ERROR) View.VISIBLE else View.GONE
    }

    private fun setupNotificationSwitches(view: View) {
        val layoutNotifications: LinearLayout = view.findViewById(R.id.layoutNotifications)
        // Clearing first prevents duplicate rows or a stale status message when the method runs
        // again.
        layoutNotifications.removeAllViews()
        // Each failure or pending status shows a single message and returns. Any status not listed
        // falls to else and leaves the container empty.
        when (NotificationHelper.deviceEndpointStatus) {
            NotificationHelper.DeviceEndpointStatus.NOT_GENERATED -> { displayNotificationStatusMessage(view, R.string.status_message_notification_getting_endpoint); return }
            NotificationHelper.DeviceEndpointStatus.FIREBASE_TOKEN_UNAVAILABLE -> { displayNotificationStatusMessage(view, R.string.status_message_notification_not_available_on_device); return }
            NotificationHelper.DeviceEndpointStatus.UPDATED_ON_SERVER_FAILED -> { displayNotificationStatusMessage(view, R.string.status_message_notification_error); return }
            NotificationHelper.DeviceEndpointStatus.UPDATED_ON_SERVER_SUCCESSFUL -> {
                // View changes must happen on the main thread, so the background thread posts its
                // results through this main-looper handler.
                val handler = Handler(Looper.getMainLooper())
                // Load the endpoint info off the main thread, then build the rows on it
                Thread {
                    // A null result is passed on, which makes every row disabled and unchecked.
                    val currentEndpointInfo: NotificationEndpointInfo? =
                            NotificationHelper.getCurrentNotificationEndpointInfo(view.context)
                    handler.post {
                        // One row is added per enum constant, in declaration order.
                        ArseblogNotificationChannel.values().forEach { arseblogNotificationChannel ->
                            val notificationChannelFrameLayout = generateNotificationChannelRow(view.context,
                                    arseblogNotificationChannel, currentEndpointInfo)
                            layoutNotifications.addView(notificationChannelFrameLayout)
                        }
                    }
                }.start()
            }
            else -> { }
        }
    }

    private fun displayNotificationStatusMessage(view: View, messageResourceId: Int) {
        val layoutNotifications: LinearLayout = view.findViewById(R.id.layoutNotifications)
        // Density converts dp to pixels. At density 2.0, the 50dp height below becomes 100px.
        val scale: Float = view.context.resources.displayMetrics.density
        val textView = TextView(view.context).apply {
            text = view.context.getString(messageResourceId)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (50 * scale).toInt())
            gravity = Gravity.CENTER
        }
        layoutNotifications.addView(textView)
    }

    fun generateNotificationChannelRow(context: Context, notificationChannel: ArseblogNotificationChannel,
            notificationEndpointInfo: NotificationEndpointInfo?): FrameLayout {

        val scale: Float = context.resources.displayMetrics.density

        val notificationChannelFrameLayout = FrameLayout(context).apply {
            // Each row is 50dp high and spans the full width of the container.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (50 * scale).toInt())
        }

        val bottomBorderFrameLayout = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            // The 1dp top padding leaves a strip above the switch where its own background does
            // not draw, which visually separates stacked rows. At density 3.0 this is 3px.
            setPadding(0, (1 * scale).toInt(), 0, 0)
        }
        notificationChannelFrameLayout.addView(bottomBorderFrameLayout)

        // Set while onError turns the switch back, so that turning it back sends nothing.
        var reverting = false
        val channelSwitch = Switch(context).apply {
            text = context.getString(notificationChannel.titleResource)
            // 10dp horizontal padding keeps the title and thumb off the screen edges.
            setPadding((10 * scale).toInt(), 0, (10 * scale).toInt(), 0)
            setBackgroundResource(R.color.settings_button_background)
            gravity = Gravity.CENTER_VERTICAL
            // Without endpoint info the switch stays disabled and unchecked.
            isEnabled = notificationEndpointInfo != null
            // The stored topics are shown before the listener is attached, so showing them sends
            // nothing.
            isChecked = notificationEndpointInfo?.topics?.contains(notificationChannel.topicArn) == true
            // The reverting flag makes the listener return early while onError restores the old
            // state, so the revert is not sent as a new change.
            setOnCheckedChangeListener { _, isChecked ->
                if (reverting) return@setOnCheckedChangeListener
                // The requested state is sent immediately. The switch already shows it, and only a
                // failure callback changes it back.
                NotificationHelper.changeEnabledChannel(context, isChecked, notificationChannel, object: NotificationHelper.NotificationChannelUpdateListener {
                    // The failure can arrive off the main thread, so the flip is posted to the UI
                    // thread. If the activity is gone, the switch keeps the unconfirmed state.
                    override fun onError() {
                        // Revert the switch when the server update fails
                        activity?.runOnUiThread { reverting = true; this@apply.isChecked = !this@apply.isChecked; reverting = false }
                    }
                })
            }
        }
        bottomBorderFrameLayout.addView(channelSwitch)

        return notificationChannelFrameLayout
    }

    private fun openMilkBarStudiosWebPage() {
        val webpage = Uri.parse("https://www.studio.example/")
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        startActivity(intent)
    }

    private fun openPatreonWebBrowserActivity() {
        // Clearing WebView cookies makes the login page start without any stored session.
        CookieManager.getInstance().removeAllCookie()
        val intent = Intent(activity, PatreonWebBrowserActivity::class.java)
        // The activity, not the fragment, starts the browser, so the result with request code 145
        // arrives in the activity's onActivityResult.
        activity?.startActivityForResult(intent, 145)
    }

    private fun openBecomeAPatreonWebBrowserActivity() {
        val intent = Intent(activity, PatreonWebBrowserActivity::class.java)
        // The web_url extra sets the page to load. The login flow above omits it.
        intent.putExtra("web_url", "https://www.patreon.com/example")
        activity?.startActivityForResult(intent, 145)
    }

    private fun disconnectPatreonAccount() {
        // With no context the fragment is detached and no dialog is shown. Only the positive
        // button disconnects; the negative button just dismisses.
        context?.let { applicationContext ->
            AlertDialog.Builder(applicationContext)
                    .setTitle(R.string.patreon_disconnect_patreon_title)
                    .setMessage(R.string.patreon_disconnect_patreon_message)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        PatreonManager.disconnectPatreon(applicationContext)
                    }
                    .setNegativeButton(android.R.string.no, null)
                    .show()
        }
    }
}
