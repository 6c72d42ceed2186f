/*
 * Builds the JSON body for a start_activity event. The constructor copies the caller's activity
 * details, then records the current time, device name, SDK level, stored user id and app version.
 * All values are fixed once in init, so the start time is when the object is built rather than
 * when it is sent. Gson takes the field names from the SerializedName annotations.
 */
package com.fennotra.news.model

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.google.gson.annotations.SerializedName
import com.fennotra.news.AppController
import com.fennotra.news.mixin.Vars

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UserEventStartActivity
constructor(context: Context,
            activityType: Vars.EActivityType,
            activityDifficulty: String,
            trackId: String?,
            activitySequence: Int,
            resourceId: String,
            lessonOffset: String,
            resourceTitle: String,
            courseworkSection: String,
            resourceType: String,
            goalId: String,
            isTest: Boolean?) {
    @SerializedName("activity_type")
    internal var activityType: String
    @SerializedName("activity_difficulty")
    internal var activityDifficulty: String
    @SerializedName("start_time")
    private var startTime: String
    @SerializedName("event_type")
    private var eventType: String
    @SerializedName("track_id")
    internal var trackId: String? = null
    @SerializedName("platform")
    private var platform: String
    @SerializedName("model")
    private var model: String
    @SerializedName("osversion")
    private var osversion: String
    @SerializedName("user_id")
    private var userId: Int = 0
    @SerializedName("activity_sequence")
    internal var activitySequence: Int = 0
    @SerializedName("resource_id")
    internal var resourceId: String
    @SerializedName("lesson_offset")
    internal var lessonOffset: String
    @SerializedName("resource_title")
    internal var resourceTitle: String
    @SerializedName("coursework_section")
    private var courseworkSection: String
    @SerializedName("resourceType")
    internal var resourceType: String
    @SerializedName("app_version")
    private var appVersion: String
    @SerializedName("goal_id")
    var goalId: String
    @SerializedName("isTest")
    internal var isTest: Boolean? = null

    // Transient, so Gson leaves the formatter out of the payload.
    @Transient
    private val sdf: SimpleDateFormat

    init {
        this.activityDifficulty = activityDifficulty
        this.trackId = trackId
        this.activitySequence = activitySequence
        this.resourceId = resourceId
        this.lessonOffset = lessonOffset
        this.resourceTitle = resourceTitle
        this.courseworkSection = courseworkSection
        this.resourceType = resourceType
        this.goalId = goalId
        this.isTest = isTest
        // Millisecond precision with a numeric zone offset such as +0100, in ASCII digits
        // whatever the device's language, so the server can parse it.
        sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US)
        // Stores the enum constant's toString(), which is its name unless Vars.EActivityType
        // overrides it.
        this.activityType = activityType.toString()
        startTime = sdf.format(Date())
        eventType = "start_activity"
        platform = "Android"
        model = getDeviceName()
        // Sends the API level as a decimal string, for example "33", rather than the release name.
        osversion = Integer.toString(Build.VERSION.SDK_INT)
        // The application object must be an AppController, or this cast throws ClassCastException.
        userId = (context.applicationContext as AppController).preferences.userId
        // If the package lookup throws NameNotFoundException, the version becomes "unknown" and
        // the event is still built.
        try {
            appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            appVersion = "unknown"
        }

    }

    // Avoids naming the maker twice. With manufacturer "Acme", model "Acme X1" is returned as is,
    // while model "X1" gives "Acme X1". The prefix check is case-sensitive, so "acme X1" would
    // become "Acme acme X1".
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }
}
