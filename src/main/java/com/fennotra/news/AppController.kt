/*
 * Process-wide application object that sets up local storage, crash reporting, the Facebook SDK
 * and the UI language at start, then exposes itself through the companion `instance`. User state
 * lives in an in-memory `Preferences` that is loaded lazily from `CacheManager`. Setting it pushes
 * the values to analytics, crash reporting and the locale, then persists them. The premium, trial,
 * compare, cobranding, `gaStatus` and `daysRemaining` values are all derived from those
 * preferences, mostly by parsing yyyy-MM-dd strings through `isExpired`. `onCreate` must run
 * before `get()` or the preferences are used, since both depend on lateinit fields it assigns.
 * `initServices` is called separately and feeds Pendo and Marketo from cached user info.
 */
package com.fennotra.news

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDex
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.marketo.Marketo
import com.marketo.MarketoLead
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.datalayer.DataHelper
import com.fennotra.news.mixin.CacheManager
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.Vars
import com.fennotra.news.mixin.getLocale
import com.fennotra.news.model.Cobranding
import com.fennotra.news.model.Group
import com.fennotra.news.model.Preferences
import com.fennotra.news.model.VoxyProduct
import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sdk.pendo.io.Pendo

/**
 * Application subclass, declared open, whose members other code reaches through the companion
 * `get()`.
 */
open class AppController : Application() {

    /**
     * Maintain all the important sessions values related to user
     * setting and details */
    lateinit var cacheManager: CacheManager

    /**
     * Default realm database instance
     * */
    lateinit var realm: Realm

    /**
     * Stays null until `onCreate` runs; afterwards it holds the active UI language and is also
     * used as the parsing locale for expiration dates.
     */
    var locale: Locale? = null
    private var userAgentString: String? = null
    /**
     * Backing value for `preferences`; null means it has not been loaded from the cache yet.
     */
    internal var prefs: Preferences? = null
    open var preferences: Preferences
        get() {
            if (prefs == null) {
                // Falls back to an empty `Preferences` when the cache holds none, so after this
                // line `prefs` is non-null and the `!!` below cannot throw.
                prefs = cacheManager.preferences ?: Preferences()
            }
            return prefs!!
        }
        set(_prefs) {

            prefs = _prefs
            try {
                // Sends custom dimension 3 as "level_" plus the proficiency level, e.g. level 2
                // gives "level_2". Any failure is swallowed so the remaining steps still run.
                val proficiencyLevel = prefs!!.proficiencyLevel
                getTracker().send(HitBuilders.ScreenViewBuilder().setCustomDimension(3, "level_" + proficiencyLevel).build())
            } catch (e: Exception) {

            }

            Crashlytics.setUserIdentifier(prefs!!.userId.toString())
            Crashlytics.setUserEmail(prefs!!.email)
            try {
                val resources = this.baseContext.resources
                val configuration = resources.configuration
                // The language is switched only when `native` is non-empty and differs from the
                // current configuration language. It is also stored with `setLanguagePref`, so
                // `onCreate` reapplies it on the next launch.
                var native = prefs!!.lang["native"]
                if (native != null && native != "") {

                    if (configuration.getLocale().language != native) {
                        cacheManager.setLanguagePref(native)
                        locale = Locale(native)
                        Locale.setDefault(locale)
                        configuration.setLocale(locale)
                        this.applicationContext.createConfigurationContext(configuration)
                    }
                }
            } catch (e: Exception) {

            }

            // The cache is written last, after the in-memory value and its side effects are in
            // place.
            cacheManager.setPreferences(prefs)
        }


    /**
     * Google Analytics tracker tagged with the app scheme.
     * Can be reached anywhere through AppController.get().getTracker().
     *
     * @return google analytics tracker instance
     */
    @Synchronized
    open fun getTracker(): Tracker {
        // Builds a tracker from the XML config on every call and tags custom dimension 4 with the
        // app scheme string.
        val tracker: Tracker
        val analytics = GoogleAnalytics.getInstance(this)
        tracker = analytics.newTracker(R.xml.google_analytics)
        tracker.set("&cd4", this.getString(R.string.appScheme))
        return tracker
    }

    val currentGroup: Group
        get() {
            try {
                // Uses the first group. An empty list throws on the index, and the catch then
                // returns a default `Group`.
                return preferences.groups[0]
            } catch (e: Exception) {
                return Group()
            }
        }
    var latestLesson: String? = null
    /**
     * True while either the paid or the premium-trial expiration lies in the future; a null date
     * counts as expired.
     */
    val isPremium: Boolean
        get() = !isExpired(preferences.premiumExpiration) || !isExpired(preferences.premiumTrialExpiration)
    // Whether the compare page is disabled for this user or this build
    val compareBan: Boolean
        get() {
            try {
                val bannedFeatures = preferences.disabledFeatures
                // True when the disabled features include "compare_page" or when the build
                // disallows upgrades; any exception yields false.
                return bannedFeatures.contains("compare_page") || !BuildConfig.allowUpgrade

            } catch (e: Exception) {
                return false
            }
        }
    val isActiveTrial: Boolean
        get() {
            val trialExp = preferences.trialExpiration
            return !isExpired(trialExp)
        }
    val canAccessLessons: Boolean
        get() = isActiveTrial || isPremium

    // Capture the native language
    val nativeLanguageString: String
        get() {
            val nat = preferences.lang["native"]
            return if (nat == null) "" else nat
        }

    // User agent string, built on first use and rebuilt while empty
    val userAgent: String
        get() {

            // The value is cached after the first build and rebuilt whenever it is null or empty.
            if (userAgentString != null) {
                if (userAgentString!!.length == 0) {
                    userAgentString = Utility.getUAString(this)
                }
            } else {
                userAgentString = Utility.getUAString(this)
            }
            return userAgentString!!
        }

    val gaStatus: String
        get() =
            if (preferences == Preferences()) {
                "not registered"
            } else if (this.isPremium) {
                "subscriber"
            } else {
                if (this.isActiveTrial) "on-trial" else "outside-trial"
            }

    val isCobranded: Boolean
        get() {
            return try {
                // Cobranded means the group's cobranding differs from a default `Cobranding`; a
                // null pointer along the way yields false.
                currentGroup.getCobranding() != Cobranding()
            } catch (e: NullPointerException) {
                false
            }
        }

    val isSamsungFlavor: Boolean
        get() {
            val FLAVOR = BuildConfig.FLAVOR
            return FLAVOR.equals("samsung", ignoreCase = true)
        }

    val subscriptionProduct: VoxyProduct
        get() {
            val product = VoxyProduct()
            // The flavor selects the product: the "samsung" flavor (any case) gets 0 tutoring
            // credits and its own code, other builds get 2 credits.
            if (this.isSamsungFlavor) {
                product.tutoringCredits = 0
                product.productCode = "voxyrecurring_samsung_01"
            } else {
                product.tutoringCredits = 2
                product.productCode = "voxyrecurring_google_201709"
            }

            return product
        }
    lateinit var dataHelper: DataHelper
    var deepLink: String? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex must be installed here, before any code from secondary dex files is loaded.
        MultiDex.install(this)
    }

    /**
     * initilise all the tools and SDKs here
     * */
    fun initServices() {
        // Pendo starts before Marketo. Both read `Interactors.cacheManager.userInfo`, so a call
        // after user info is cached identifies the user.
        initPendo()
        initMarketo()
    }

    fun initPendo() {
        // A non-empty visitor id means the SDK is already running, so only the visitor is
        // switched.
        if (!Pendo.getVisitorId().isNullOrEmpty()) {
            switchPendoVisitor()
            return
        }

        val initParams = Pendo.PendoInitParams()
        val visitor = getPendoVisitorInfo()
        // No known user yet: start Pendo without visitor data
        if (visitor.visitorId.isEmpty() || visitor.visitorId == "0") {
            Pendo.initSDK(this, "YOUR_PENDO_APP_KEY", null)
            return
        }

        // All four visitor fields are passed so Pendo starts with both user and account data.
        initParams.visitorId = visitor.visitorId
        initParams.accountId = visitor.accountId
        initParams.userData = visitor.userData
        initParams.accountData = visitor.accountData
        Pendo.initSDK(this, "YOUR_PENDO_APP_KEY", initParams)
    }

    fun switchPendoVisitor() {
        val visitor = getPendoVisitorInfo()
        Pendo.switchVisitor(visitor.visitorId, visitor.accountId, visitor.userData, visitor.accountData)
    }

    private fun getPendoVisitorInfo(): PendoVisitorInfo {
        val info = Interactors.cacheManager.userInfo
        // When `organization` is null, `?.id.toString()` produces the string "null" rather than
        // null, so the account id is never null.
        val visitor = PendoVisitorInfo(info.id.toString(), info.organization?.id.toString())
        visitor.apply {
            userData.apply {
                put("id", info.id.toString())
                put("email", info.email)
                put("organizationId", info.organization?.id.toString())
                put("featureGroupId", info.group?.id.toString())
                if (!info.membershipStartDate.isNullOrEmpty()) {
                    // The start date is sent as epoch milliseconds of local midnight, in string
                    // form.
                    put("membershipStartDate", SimpleDateFormat("yyyy-MM-dd").parse(info.membershipStartDate)?.time.toString())
                }
            }
            accountData.apply {
                put("id", info.organization?.id.toString())
            }
        }
        return visitor
    }


    private fun initMarketo() {
        val marketo = Marketo.getInstance(applicationContext)
        val userId = Interactors.cacheManager.userInfo.id
        // A lead is associated only for a known user (id other than 0), and this happens before
        // `initializeSDK`.
        if (userId != 0) {
            associateMarketoLead()
        }
        marketo.initializeSDK("YOUR_MARKETO_MUNCHKIN_ID", "YOUR_MARKETO_SECRET_KEY")
        // Push messaging is registered with the project number taken from resources.
        marketo.initializeMarketoPush(resources.getString(R.string.push_google_project_number), "voxy general")

    }

    private fun associateMarketoLead() {
        val user = Interactors.cacheManager.userInfo
        val marketo = Marketo.getInstance(applicationContext)
        val lead = MarketoLead()
        lead.apply {
            email = user.email
            setCustomField("organization", user.organization?.id.toString())
        }
        marketo.associateLead(lead)
    }

    /**
     * Holds the data for a Pendo visitor; `getPendoVisitorInfo` fills the two maps after
     * construction.
     */
    class PendoVisitorInfo(
            val visitorId: String,
            val accountId: String,
            val userData: MutableMap<String, String> = mutableMapOf(),
            val accountData: MutableMap<String, String> = mutableMapOf()
    )

    override fun onCreate() {
        super.onCreate()

        /**
         * Assigned first so that `get()`, and `isExpired` through it, work for everything that
         * follows.
         */
        instance = this
        Realm.init(this)
        val config = RealmConfiguration.Builder()
            .name("voxy-realm")
            .deleteRealmIfMigrationNeeded()
            .build()

        Realm.setDefaultConfiguration(config)
        /**
         * The cache manager must exist before `preferences` or the language preference is read.
         */
        cacheManager = CacheManager.getInstance(this)
        realm = Realm.getDefaultInstance()

        dataHelper = DataHelper()

        /**
         * Crash reporting is disabled in debug builds.
         */
        Fabric.with(this, Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(BuildConfig.DEBUG).build()).build())
        // The Facebook SDK's init provider comes only with its merged manifest: initialise it here.
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)

        val resources = this.baseContext.resources
        val configuration = resources.configuration

        /**
         * An empty preference means no saved language. A saved language that differs from the
         * system one is applied, and the method returns early. Both exits subscribe to network
         * changes and API events.
         */
        val language = cacheManager.localePref
        if ("" != language) {
            if (configuration.getLocale().language != language) {
                locale = Locale(language)
                Locale.setDefault(locale)
                configuration.setLocale(locale)
                this.applicationContext.createConfigurationContext(configuration)
                NetworkHelper.subscribeOnNetworkChanges();
                VoxyApiHelper.subscribeEvents()
                return
            }
        }
        val systemLanguage = configuration.getLocale().language
        /**
         * With no override, `locale` just mirrors the system language and the default locale is
         * left unchanged.
         */
        locale = Locale(systemLanguage)
        NetworkHelper.subscribeOnNetworkChanges();
        VoxyApiHelper.subscribeEvents()
    }


    /**
     * Calls `Application.onCreate` directly, without any of the setup done in this class's
     * `onCreate`.
     */
    fun create() {
        super.onCreate()
    }

    override fun onTerminate() {
        // Closes a default Realm instance before the framework's termination step.
        Realm.getDefaultInstance().close()
        super.onTerminate()
    }

    fun terminate() {
        // Calls `Application.onTerminate` directly, skipping the Realm close above.
        super.onTerminate()
    }


    fun logout() {
        // Clears local data and cached session values, then resets both base URLs to null. On API
        // 21 and above it also logs out of Facebook.
        dataHelper.clearDB()
        cacheManager.clearCache()
        Vars.setBASE_URL(null)
        Vars.setOKTA_AUTH_URL(null)
        if (Build.VERSION.SDK_INT >= 21) {
            LoginManager.getInstance().logOut()
        }
    }

    fun setLanguage(languageCode: String) {
        val resources = this.baseContext.resources
        val configuration = resources.configuration

        // Same switch as in the `preferences` setter: empty or unchanged codes are ignored, and an
        // applied code is persisted.
        if ("" != languageCode) {
            if (configuration.getLocale().language != languageCode) {
                locale = Locale(languageCode)
                Locale.setDefault(locale)
                configuration.setLocale(locale)
                this.applicationContext.createConfigurationContext(configuration)
                cacheManager.setLanguagePref(languageCode)
            }
        }
    }

    val daysRemaining: Int
        get() {
            val exp = preferences.trialExpiration
            // Math requires you are dividing by double...conversion
            val now = Date()
            // A missing, empty or unparsable expiration yields 0 days.
            if (exp.isNullOrEmpty()) {
                return 0
            }
            val loc = get().locale
            val sdf = SimpleDateFormat("yyyy-MM-dd", loc)

            val expiration: Date
            try {
                expiration = sdf.parse(exp)
            } catch (e: ParseException) {

                return 0
            }

            val timeDiff = expiration.time - now.time

            // A double divisor makes the division floating point. Integer division would truncate
            // before `ceil`, so 36 hours ahead gives 1.5, which rounds up to 2 days.
            val milDays = 24 * 60 * 60 * 1000.toDouble()
            var days = Math.ceil(timeDiff / milDays).toInt()
            // A past expiration produces a negative count, which is clamped to 0.
            if (days < 0) {
                days = 0
            }
            return days
        }


    companion object {
        /**
         * Reading this before `onCreate` assigns it throws `UninitializedPropertyAccessException`.
         */
        lateinit var instance: AppController

        fun get(): AppController {
            return instance
        }

        // Whether a yyyy-MM-dd date has passed; a null or unparsable date counts as expired
        fun isExpired(date: String?): Boolean {
            if (date == null) {
                return true
            }
            val loc = get().locale
            // Parsing depends on `get().locale`, so it needs the instance to exist.
            val sdf = SimpleDateFormat("yyyy-MM-dd", loc)

            val expiration: Date
            try {
                expiration = sdf.parse(date)
            } catch (e: ParseException) {
                return true
            }
            // The date parses to local midnight at its start, so an expiration dated today already
            // counts as expired.
            return !expiration.after(Date())
        }
    }

}
