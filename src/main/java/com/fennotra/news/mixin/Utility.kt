package com.fennotra.news.mixin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import com.fennotra.news.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Static helpers: device info, Play services, tutoring statuses, dates and time zones.
 */
object Utility {
    private const val PLAY_SERVICES_REQUEST = 9000

    // User agent: package/version followed by the system's HTTP agent
    fun getUAString(context: Context): String {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        val system = System.getProperty("http.agent") ?: "Android ${Build.VERSION.RELEASE}; ${Build.MODEL}"
        return "${context.packageName}/$version $system"
    }

    // Names of the Google accounts on the device; empty when they cannot be read
    fun getAccounts(context: Context): List<String> =
        try {
            AccountManager.get(context).getAccountsByType("com.google").map { it.name }
        } catch (e: Exception) {
            emptyList()
        }

    /**
     * Shows Play services' own dialog when it is present but needs a user action (update,
     * enable). A device without Play services at all is left alone.
     */
    fun checkGooglePlayServices(activity: Activity) {
        try {
            val api = GoogleApiAvailability.getInstance()
            val code = api.isGooglePlayServicesAvailable(activity)
            if (code != ConnectionResult.SUCCESS && code != ConnectionResult.SERVICE_MISSING && api.isUserResolvableError(code)) {
                api.getErrorDialog(activity, code, PLAY_SERVICES_REQUEST)?.show()
            }
        } catch (e: Exception) {
        }
    }

    private fun statusKind(status: String): String = when {
        status.contains("cancel") -> "cancelled"
        status.contains("declined") -> "declined"
        status.contains("complete") -> "completed"
        status.contains("pending") -> "pending"
        else -> "scheduled"
    }

    fun getTextForAppointmentStatus(status: String, context: Context): CharSequence =
        context.getString(
            when (statusKind(status)) {
                "cancelled" -> R.string.appointment_status_cancelled
                "declined" -> R.string.appointment_status_declined
                "completed" -> R.string.appointment_status_completed
                "pending" -> R.string.appointment_status_pending
                else -> R.string.appointment_status_scheduled
            }
        )

    fun getColorForAppointmentStatus(status: String, context: Context): Int =
        ContextCompat.getColor(
            context,
            when (statusKind(status)) {
                "cancelled" -> R.color.appointment_status_cancelled
                "declined" -> R.color.appointment_status_declined
                "completed" -> R.color.appointment_status_completed
                "pending" -> R.color.appointment_status_pending
                else -> R.color.appointment_status_scheduled
            }
        )

    fun getDateFormat(pattern: String): SimpleDateFormat = SimpleDateFormat(pattern, Locale.US)

    // The server sends and expects UTC times
    fun setTimeZone(format: DateFormat) {
        format.timeZone = TimeZone.getTimeZone("UTC")
    }

    fun getCalendar(): Calendar = Calendar.getInstance()

    // A fresh current-time calendar on each read
    @get:JvmName("calendarNow")
    val calendar: Calendar
        get() = Calendar.getInstance()

    // One credit per started half hour: 30 minutes = 1, 60 = 2
    fun convertTutorLengthToCredits(minutes: String): Int {
        val m = minutes.trim().toIntOrNull() ?: return 0
        return if (m <= 0) 0 else (m + 29) / 30
    }

    val myTimezone: TimeZone
        get() = TimeZone.getDefault()
}
