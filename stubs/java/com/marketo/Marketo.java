// Stand-in for the Marketo SDK, which is not served; only the members this app calls.
package com.marketo;

import android.content.Context;
import android.util.Log;

/** One instance per process; keeps the settings and the lead it was given. */
public final class Marketo {

    private static Marketo instance;

    private final Context context;
    private String munchkinId;
    private String secretKey;
    private String pushProjectNumber;
    private String pushChannelName;
    private MarketoLead lead;

    private Marketo(Context context) {
        this.context = context;
    }

    public static synchronized Marketo getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new Marketo(app != null ? app : context);
        }
        return instance;
    }

    public synchronized void initializeSDK(String munchkinId, String secretKey) {
        this.munchkinId = munchkinId;
        this.secretKey = secretKey;
        Log.d("Marketo", "initialized for " + munchkinId);
    }

    /**
     * The Marketo SDK registers the device for push messages here, but this stub only stores both
     * values.
     */
    public synchronized void initializeMarketoPush(String projectNumber, String channelName) {
        this.pushProjectNumber = projectNumber;
        this.pushChannelName = channelName;
    }

    /**
     * The Marketo SDK sends the lead to its service, but this stub only keeps it and logs the
     * email.
     */
    public synchronized void associateLead(MarketoLead lead) {
        this.lead = lead;
        Log.d("Marketo", "associated lead " + lead.getEmail());
    }

    public synchronized boolean isInitialized() {
        return munchkinId != null;
    }

    public Context getContext() {
        return context;
    }

    public synchronized String getMunchkinId() {
        return munchkinId;
    }

    public synchronized String getSecretKey() {
        return secretKey;
    }

    public synchronized String getPushProjectNumber() {
        return pushProjectNumber;
    }

    public synchronized String getPushChannelName() {
        return pushChannelName;
    }

    public synchronized MarketoLead getLead() {
        return lead;
    }
}
