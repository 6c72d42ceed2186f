/*
 * Stores app state in one private SharedPreferences file, either as primitives or as Gson JSON
 * strings, behind a single process-wide instance. Callers get it through getInstance(context), and
 * that call must come first because every accessor reads the shared lateinit miscPrefs. Object
 * values are serialized on write and parsed again on every read, so changing a returned object
 * does not persist until it is passed back to its setter. Writes use apply(), which updates the
 * in-memory preferences at once and commits to disk in the background. Absent keys fall back to
 * defaults that differ per member: null, a default-constructed object, "", false, 0 or built-in
 * JSON.
 */
package com.fennotra.news.mixin

import android.content.Context
import android.content.SharedPreferences
import android.util.SparseArray
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fennotra.news.model.ActiveUnit
import com.fennotra.news.model.ActivityConfigResponse
import com.fennotra.news.model.Features
import com.fennotra.news.model.Fue
import com.fennotra.news.model.Goal
import com.fennotra.news.model.Goals
import com.fennotra.news.model.Preferences
import com.fennotra.news.model.TrackSummary
import com.fennotra.news.model.UserInfo
import java.util.Locale

/**
 * The only way to reach this class is getInstance, because the constructor is private. The
 * instance keeps no data of its own; everything it reads and writes lives in miscPrefs.
 */
open class CacheManager private constructor() {

    /**
     * Snapshot of the stored credentials, returned by getUserData. A key that is missing arrives
     * here as an empty string, not as null.
     */
    class AuthData(
        val email: String = "",
        val pass: String = "",
        val authKey: String = "",
        val authToken: String = "",
        val fToken: String = "",
    )

    val preferences: Preferences?
        get() {
            val gson = Gson()
            val preference = miscPrefs.getString("prefs", null)
            /**
             * Unlike fue and features, a missing entry gives null here rather than a
             * default-constructed object.
             */
            return if (null != preference) gson.fromJson(
                preference,
                Preferences::class.java
            ) else null
        }

    fun setPreferences(prefs: Preferences?) {
        val gson = Gson()
        val prefsEdit = miscPrefs.edit()
        // Passing null stores the JSON text "null", which the getter parses back to null, so
        // callers see the same result as when nothing is stored.
        prefsEdit.putString("prefs", gson.toJson(prefs, Preferences::class.java))
        prefsEdit.apply()
    }

    val fue: Fue
        get() {
            val gson = Gson()
            val json = miscPrefs.getString("fue", null)
            // A no-argument Fue() is returned on every read until setFue has written a value.
            return if (null != json) gson.fromJson(json, Fue::class.java) else Fue()
        }

    fun setFue(fue: Fue) {
        val gson = Gson()
        val prefsEdit = miscPrefs.edit()
        prefsEdit.putString("fue", gson.toJson(fue, Fue::class.java))
        prefsEdit.apply()
    }

    val features: Features
        get() {
            val gson = Gson()
            val json = miscPrefs.getString("features", null)
            return if (null != json) gson.fromJson(json, Features::class.java) else Features()
        }

    fun setFeatures(value: Features) {
        val gson = Gson()
        val prefsEdit = miscPrefs.edit()
        prefsEdit.putString("features", gson.toJson(value, Features::class.java))
        prefsEdit.apply()
    }

    var isAppRated: Boolean
        get() = miscPrefs.getBoolean("app_rated", false)
        set(value) {
            val prefsEdit = miscPrefs.edit()
            prefsEdit.putBoolean("app_rated", value)
            prefsEdit.apply()
        }

    /**
     * Only holds the count a caller assigns; nothing in this class increments it, and it reads 0
     * until it is first set.
     */
    var finishedLessons: Int
        get() = miscPrefs.getInt("finished_lessons", 0)
        set(value) {
            val prefsEdit = miscPrefs.edit()
            prefsEdit.putInt("finished_lessons", value)
            prefsEdit.apply()
        }

    /**
     * Get the cached goals
     * @return stored Goals, or empty Goals when none are stored
     */
    val goals: Goals?
        get() {
            val gson = Gson()
            val json = miscPrefs.getString("goals", null)
            return if (null != json) gson.fromJson(json, Goals::class.java) else Goals()
        }

    /**
     * Store goals in the cache; null is ignored
     * @param goals goals to store
     */
    fun setGoals(goals: Goals?) {
        // A null argument therefore leaves the goals stored earlier in place rather than clearing
        // them.
        if (null != goals) {
            val gson = Gson()
            val prefsEdit = miscPrefs.edit()
            prefsEdit.putString("goals", gson.toJson(goals, Goals::class.java))
            prefsEdit.apply()
        }
    }

    /**
     * Get the cached active units
     * @return list of ActiveUnits, empty when none are stored
     */
    val activeUnits: List<ActiveUnit>
        get() {
            val gson = Gson()
            val json = miscPrefs.getString("activeUnits", null)

            if (json != null) {
                // The anonymous TypeToken subclass keeps the ArrayList<ActiveUnit> element type at
                // runtime, so Gson builds ActiveUnit objects instead of generic maps.
                val type = object : TypeToken<ArrayList<ActiveUnit>>() {

                }.getType()

                return gson.fromJson(json, type);
            }

            return emptyList()
        }

    /**
     * Store active units in the cache
     * @param units list of active units
     */
    fun setActiveUnits(units: List<ActiveUnit>) {
        val gson = Gson()
        val prefsEdit = miscPrefs.edit()
        // Serialized from the runtime class of units; the getter reads it back as an ArrayList
        // whichever List implementation was stored.
        prefsEdit.putString("activeUnits", gson.toJson(units))
        prefsEdit.apply()
    }

    // Goals grouped by the organization they are private to
    val groupedGoals: SparseArray<MutableList<Goal>>
        get() {
            val array = SparseArray<MutableList<Goal>>()
            // Reads and parses the goals cache once per call. Empty goals, or a null goals list,
            // give an empty SparseArray.
            val currentGoals = goals
            if (currentGoals?.goals != null) {
                for (goal in currentGoals.goals!!) {
                    // indexOfKey returns a negative value for an absent key, so each organization
                    // id gets its list the first time it appears and later goals with that id
                    // append to it. For example, ids 5, 5, 7 give key 5 with two goals and key 7
                    // with one, in stored order.
                    if (array.indexOfKey(goal.privateToOrganizationId) < 0)
                        array.put(goal.privateToOrganizationId, ArrayList())
                    array[goal.privateToOrganizationId]?.add(goal)
                }
            }
            return array
        }

    var cookieSession: String
        get() = miscPrefs.getString("sessionid", "")!!
        set(sessionId) {
            val prefsEdit = miscPrefs.edit()
            prefsEdit.putString("sessionid", sessionId)
            prefsEdit.apply()
        }

    val localePref: String
        get() = miscPrefs.getString("localeprefs", "")!!

    /**
     * The code is lowercased with the default locale before lookup, so "USD" reads the key "usd".
     * A code with no stored entry returns "".
     */
    fun getPrice(code: String): String = miscPrefs.getString(code.lowercase(Locale.getDefault()), "")!!

    fun clearCache() {
        val prefsEdit = miscPrefs.edit()
        // Wipes every key in misc_data in one edit, including credentials, user id, tokens, cached
        // goals and first-run flags, so every getter returns its default afterwards.
        prefsEdit.clear().apply()
    }

    fun setFinishedFue() {
        val prefsEdit = miscPrefs.edit()
        // This flag uses a key separate from the "fue" JSON written by setFue; neither one updates
        // the other.
        prefsEdit.putBoolean("finishednewfue", true)
        prefsEdit.apply()
    }

    fun getFinishedNewFue(): Boolean = miscPrefs.getBoolean("finishednewfue", false)

    fun setLanguagePref(languageCode: String) {
        val prefsEdit = miscPrefs.edit()
        prefsEdit.putString("localeprefs", languageCode)
        prefsEdit.apply()
    }

    open val isBookingFirstTime: Boolean
        get() = miscPrefs.getBoolean("isBookingFirstTime", true)

    open fun setFirstBooking() {
        val prefsEdit = miscPrefs.edit()
        prefsEdit.putBoolean("isBookingFirstTime", false)
        prefsEdit.apply()
    }

    fun setUserData(
        email: String?,
        pass: String?,
        authKey: String,
        authToken: String,
        fToken: String?,
    ) {
        val prefsEdit = miscPrefs.edit()
        // On Android, putString with null removes the key, so a null email or fToken leaves that
        // key absent and getUserData then reads it as "".
        prefsEdit.putString("email", email)
        // The password itself is never stored (the tokens keep the session); an earlier one is dropped.
        prefsEdit.remove("pass")
        prefsEdit.putString("authKey", authKey)
        prefsEdit.putString("authToken", authToken)
        prefsEdit.putString("fToken", fToken)
        prefsEdit.apply()
    }

    // Returns null when no credentials are stored
    fun getUserData(): AuthData? {
        val email = miscPrefs.getString("email", "")!!
        val pass = miscPrefs.getString("pass", "")!!
        val authKey = miscPrefs.getString("authKey", "")!!
        val authToken = miscPrefs.getString("authToken", "")!!
        val fToken = miscPrefs.getString("fToken", "")!!
        // authKey is not part of this check, so with only authKey stored the result is still null.
        // Any one of the other four being non-empty yields AuthData.
        return if (email.isEmpty() && pass.isEmpty() && authToken.isEmpty() && fToken.isEmpty()) {
            null
        } else {
            AuthData(
                email,
                pass,
                authKey,
                authToken,
                fToken
            )
        }
    }

    /**
     * The JvmName annotations fix the accessor names that Java callers see.
     */
    @get:JvmName("getUserToken")
    var userToken: String
        get() = miscPrefs.getString("userToken", "")!!
        set(value) {
            val prefsEdit = miscPrefs.edit()
            prefsEdit.putString("userToken", value)
            prefsEdit.apply()
        }

    @JvmName("setUserId")
    fun setUserId(id: Int) {
        val prefsEdit = miscPrefs.edit()
        prefsEdit.putInt("userId", id)
        prefsEdit.apply()
    }

    @JvmName("getUserId")
    fun getUserId(): Int {
        // Returns 0 when no id has been stored.
        return miscPrefs.getInt("userId", 0)
    }

    @get:JvmName("getNeedsAnalysisId")
    var needsAnalysisId: Int?
        get() = if (miscPrefs.contains("analysisId")) miscPrefs.getInt("analysisId", 0) else null
        set(value) {
            // Assigning null removes the key instead of storing a sentinel; that removal is what
            // lets the getter report null.
            if (value == null) {
                miscPrefs.edit().remove("analysisId").apply()
            } else {
                miscPrefs.edit().putInt("analysisId", value).apply()
            }
        }

    @get:JvmName("getWordbankHelpExpanded")
    @set:JvmName("setWordbankHelpExpanded")
    var wordbankHelpExpanded: Boolean
        get() = miscPrefs.getBoolean("wordbankHelpExpanded", false)
        set(value) {
            miscPrefs.edit().putBoolean("wordbankHelpExpanded", value).apply()

        }

    @get:JvmName("getWordbankExampleExpanded")
    @set:JvmName("setWordbankExampleExpanded")
    var wordbankExampleExpanded: Boolean
        get() = miscPrefs.getBoolean("wordbankExampleExpanded", false)
        set(value) {
            miscPrefs.edit().putBoolean("wordbankExampleExpanded", value).apply()
        }

    @get:JvmName("getUserInfo")
    @set:JvmName("setUserInfo")
    var userInfo: UserInfo
        get() {
            val gson = Gson()
            // With no user stored yet, an empty user (id 0) stands for none.
            val json: String? = miscPrefs.getString("userInfo", "{}")
            return gson.fromJson(json, UserInfo::class.java)
        }
        set(value) {
             // Replaces the whole stored user; fields are not merged with the previous value.
             miscPrefs.edit().putString("userInfo", Gson().toJson(value)).apply()
        }

    var activityConfig: ActivityConfigResponse
        get() {
            val gson = Gson()
            // The long literal is the fallback configuration, parsed only while no
            // "activity_configuration" entry exists. A stored value replaces it entirely rather
            // than being merged key by key.
            val json = miscPrefs.getString("activity_configuration", "{\"sentencejumble\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {\"distractorCount\": 4,\"stringsToShow\": 7},\"hard\": {\"distractorCount\": 4,\"stringsToShow\": 9},\"easy\": {\"distractorCriteria\": [\"distractorItem\", \"syntactic\"],\"distractorCount\": 3,\"stringsToShow\": 5},\"defaults\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"syntactic\"],\"strikes\": 2,\"stringPOSCriteria\": [\"VB\", \"VBD\", \"VBG\", \"VBN\", \"VBP\", \"VBZ\"],\"answerWordLength\": 6},\"diagnostic\": {\"distractorCriteria\": [\"syntactic\", \"syntactic\", \"syntactic\"],\"distractorCount\": 3,\"strikes\": 1}}},\"quizzes\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {},\"defaults\": {\"answersVisible\": true,\"strikes\": 2,\"continueWhenReady\": false,\"blurPassage\": false,\"transcriptDisplayMode\": \"transcript\",\"questionVisible\": true},\"hard\": {\"strikes\": 1},\"diagnostic\": {\"disableAudioOnStart\": false,\"playAudioOnStart\": true,\"strikes\": 1},\"vpa\": {},\"easy\": {}}},\"wordmatch\": {\"disabledPanes\": [\"words\", \"translate\"],\"difficultyLevels\": {\"medium\": {\"stringsToShow\": 9},\"defaults\": {\"distractorCriteria\": [\"random\", \"distractorItem\", \"syntactic\"],\"shuffleSegments\": true,\"mediaModeInActivity\": \"segment-locked\",\"transcriptDisplayMode\": \"transcript\",\"stringsSource\": \"text\",\"strikes\": 2,\"stringsToShow\": 9},\"hard\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"syntactic\", \"syntactic\"],\"stringsToShow\": 12},\"diagnostic\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"distractorItem\"],\"strikes\": 1},\"vpa\": {\"distractorCriteria\": [\"default\", \"default\", \"default\"],\"strikes\": 1,\"shuffleSegments\": false,\"stringsToShow\": 1000},\"easy\": {\"distractorCriteria\": [\"random\", \"random\", \"random\"],\"stringsToShow\": 7}}},\"audiowordmatch\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {\"stringsToShow\": 9},\"defaults\": {\"distractorCriteria\": [\"random\", \"distractorItem\", \"syntactic\"],\"mediaModeInActivity\": \"segment-locked\",\"strikes\": 2,\"stringsToShow\": 9,\"transcriptDisplayMode\": \"transcript\"},\"hard\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"syntactic\", \"syntactic\"],\"stringsToShow\": 12},\"diagnostic\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"distractorItem\"],\"strikes\": 1},\"vpa\": {\"strikes\": 1,\"shuffleSegments\": false},\"easy\": {\"distractorCriteria\": [\"random\", \"random\", \"random\"],\"stringsToShow\": 7}}},\"wordscramble\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"distractorCharacters\": 3,\"stringsToShow\": 8},\"easy\": {\"preFilled\": 30},\"defaults\": {\"mediaModeInActivity\": \"segment-locked\",\"strikes\": 2,\"stringsToShow\": 6,\"transcriptDisplayMode\": \"transcript\"},\"diagnostic\": {\"strikes\": 1}}},\"flashcard\": {\"disabledPanes\": [\"words\", \"translate\"],\"difficultyLevels\": {\"medium\": {\"distractorCriteria\": [\"antonym\", \"random\", \"distractorItem\"],\"distractorCount\": 3,\"stringsToShow\": 7},\"hard\": {\"distractorCount\": 4,\"stringsToShow\": 9},\"easy\": {\"distractorCriteria\": [\"antonym\", \"random\"],\"distractorCount\": 2,\"stringsToShow\": 5},\"defaults\": {\"transcriptDisplayMode\": \"transcript\",\"distractorCriteria\": [\"antonym\", \"random\", \"distractorItem\", \"distractorItem\"],\"strikes\": 2,\"requireDefinition\": true},\"diagnostic\": {\"distractorCriteria\": [\"distractorItem\", \"distractorItem\", \"distractorItem\"],\"distractorCount\": 3,\"strikes\": 1,\"stringsToShow\": 5}}},\"imagetagger\": {\"disabledPanes\": [\"words\", \"summary\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {},\"easy\": {},\"defaults\": {\"transcriptDisplayMode\": \"transcript\",\"stringsSource\": \"image\",\"strikes\": 2,\"hints\": 0},\"diagnostic\": {\"strikes\": 1}}},\"missingwords\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"simpleVocabStrings\": true,\"stringsToShow\": 8},\"easy\": {\"preFilled\": 30,\"stringsToShow\": 4},\"defaults\": {\"requireAllSegments\": true,\"mediaModeInActivity\": \"segment-locked\",\"strikes\": 2,\"stringsToShow\": 6,\"transcriptDisplayMode\": \"transcript\"},\"diagnostic\": {\"strikes\": 1}}},\"memorygame\": {\"disabledPanes\": [\"words\", \"translate\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"strikes\": 0,\"stringsToShow\": 12},\"easy\": {\"strikes\": 0,\"stringsToShow\": 8},\"defaults\": {\"stringsToShow\": 12,\"previewDuration\": 10,\"transcriptDisplayMode\": \"transcript\",\"strikes\": 1,\"requireDefinition\": true},\"diagnostic\": {\"strikes\": 1}}},\"timestampquiz\": {\"disabledPanes\": [\"words\", \"summary\"],\"difficultyLevels\": {\"medium\": {},\"easy\": {},\"defaults\": {\"mediaModeInActivity\": \"timestamp-quiz\",\"hideAudioOnQuestionShow\": false,\"answersVisible\": false,\"strikes\": 2,\"hideResourceBody\": true,\"continueWhenReady\": false,\"hideResourceInstructions\": true,\"disableAudioOnStart\": false,\"blurPassage\": true,\"questionVisible\": false,\"transcriptDisplayMode\": \"subtitle\",\"hideVideoPreActivity\": true}}},\"timestampquiz-advanced\": {\"disabledPanes\": [\"words\", \"summary\"],\"difficultyLevels\": {\"medium\": {},\"easy\": {},\"defaults\": {\"mediaModeInActivity\": \"timestamp-quiz\",\"hideAudioOnQuestionShow\": false,\"answersVisible\": false,\"strikes\": 2,\"hideResourceBody\": true,\"continueWhenReady\": false,\"hideResourceInstructions\": true,\"disableAudioOnStart\": false,\"blurPassage\": true,\"questionVisible\": false,\"transcriptDisplayMode\": \"no-subtitles\",\"hideVideoPreActivity\": true}}},\"quiz\": {\"disabledPanes\": [\"words\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"strikes\": 1},\"easy\": {},\"defaults\": {\"answersVisible\": true,\"strikes\": 2,\"continueWhenReady\": false,\"blurPassage\": false,\"transcriptDisplayMode\": \"transcript\",\"questionVisible\": true},\"diagnostic\": {\"disableAudioOnStart\": false,\"playAudioOnStart\": true,\"strikes\": 1}}},\"listeningcomprehension\": {\"disabledPanes\": [\"words\", \"summary\"],\"difficultyLevels\": {\"medium\": {},\"hard\": {\"hideAudioOnQuestionShow\": true,\"strikes\": 1},\"easy\": {},\"defaults\": {\"disableAudioOnStart\": false,\"continueWhenReady\": false,\"strikes\": 2,\"hideAudioOnQuestionShow\": false,\"answersVisible\": true,\"transcriptDisplayMode\": \"transcript\",\"blurPassage\": true,\"questionVisible\": true},\"diagnostic\": {\"strikes\": 1}}}}")
            // Parses on every read, so each access returns a new ActivityConfigResponse that is
            // not tied to the stored copy.
            return gson.fromJson(json, ActivityConfigResponse::class.java)
        }
        set(activityConfig) {
            val gson = Gson()
            val prefsEdit = miscPrefs.edit()
            prefsEdit.putString("activity_configuration", gson.toJson(activityConfig,
                ActivityConfigResponse::class.java))
            prefsEdit.apply()
        }

    companion object {
        private const val CACHE_MISC = "misc_data"

        private const val CACHE_NONUSER = "non_user_specific_data"

        /**
         * Created on first access and shared by all callers; getInstance hands out this same
         * object on every call.
         */
        private val instance: CacheManager by lazy { CacheManager() }
        /**
         * Shared by the single instance and public, so code elsewhere can read or write the same
         * file directly.
         */
        lateinit var miscPrefs: SharedPreferences

        fun getInstance(ctx: Context): CacheManager {
            // Each call reassigns miscPrefs from the given context, so this must run before any
            // accessor. Touching a member earlier throws UninitializedPropertyAccessException from
            // the lateinit field.
            this.miscPrefs = ctx.getSharedPreferences(CACHE_MISC, Context.MODE_PRIVATE)
            return instance
        }
    }

    fun getActiveTrackSummaries() : List<TrackSummary>{
        val gson = Gson()
        val json = miscPrefs.getString("activeTrackSummaries",null)
        // When nothing is stored, returns a new empty ArrayList, so a missing key does not surface
        // as null.
        return if (null != json) gson.fromJson(json, object : TypeToken<List<TrackSummary>>() {}.type)
        else ArrayList()
    }

    fun setActiveTrackSummaries(trackSummaries: List<TrackSummary>){
        val gson = Gson()
        val prefsEdit = miscPrefs.edit()
        // Uses the same explicit List<TrackSummary> type token as the getter, so what is written
        // here parses back into TrackSummary objects.
        prefsEdit.putString("activeTrackSummaries",gson.toJson(trackSummaries, object : TypeToken<List<TrackSummary>>() {}.type))
        prefsEdit.apply()

    }
}
