/*
 * Gson payload naming an event for a user. The three-argument constructor also sets Success_Flag
 * to 1 or 0, while the two-argument one leaves it null.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class UserEvent {
    @SerializedName("user_id")
    private var userId: Int = 0
    @SerializedName("event_type")
    private var eventType: String? = null
    @SerializedName("Success_Flag")
    private var successFlag: Int? = null
    internal var platform: String = "Android"
    constructor(userId: Int, eventType: String) {
        this.userId = userId
        this.eventType = eventType
    }
    constructor(success: Boolean, userId: Int, eventType: String) {
        successFlag = if (success) 1 else 0
        this.userId = userId
        this.eventType = eventType
    }
}
