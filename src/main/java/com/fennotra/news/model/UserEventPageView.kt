package com.fennotra.news.model

import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.google.gson.annotations.SerializedName
import com.fennotra.news.AppController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Payload for a page_view event. User, time, device and app version are captured when the object
 * is built, so build it when the screen is shown.
 */
class UserEventPageView(activity: FragmentActivity, screenName: String) {
    @SerializedName("event_type")
    private val eventType: String = "page_view"
    @SerializedName("screen_name")
    internal val screenName: String = screenName
    @SerializedName("user_id")
    internal val userId: Int
    @SerializedName("time")
    private val time: String
    @SerializedName("platform")
    private val platform: String = "Android"
    @SerializedName("model")
    private val model: String
    @SerializedName("osversion")
    private val osversion: String = Build.VERSION.SDK_INT.toString()
    @SerializedName("app_version")
    private val appVersion: String

    init {
        // Same format as the start_activity event.
        time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.getDefault()).format(Date())
        userId = (activity.applicationContext as AppController).preferences.userId
        val manufacturer = Build.MANUFACTURER
        model = if (Build.MODEL.startsWith(manufacturer)) Build.MODEL else "$manufacturer ${Build.MODEL}"
        appVersion = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            "unknown"
        }
    }
}
