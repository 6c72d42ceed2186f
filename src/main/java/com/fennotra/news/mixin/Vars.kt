/*
 * String constants for explore, resource and activity slugs, plus fixed URLs. Two URLs can be
 * overridden at runtime: the setters store a value, and each getter returns it, or a built-in
 * default while it is null, so setting null restores the default. The enums turn server slugs into
 * types: EResourceType.parse returns null for an unknown slug, while EActivityType.getTypeForSlug
 * always returns a type, reporting an unknown slug before falling back.
 */
package com.fennotra.news.mixin

import android.util.Log
import com.crashlytics.android.Crashlytics

/**
 * Being an object, the URL overrides below are one copy shared by every caller in the process.
 */
object Vars {
    const val GA_DEBUG = "development"
    const val EVENT_PREV_SCREEN = "previous screen"
    /**
     * Several names differ from their values, such as IMAGES being "view" and DOWNLOADED being
     * "cached", so compare against the value.
     */
    const val EXPLORE_TYPE_SLUG_ALL_LESSONS = "all"
    const val EXPLORE_TYPE_SLUG_LISTEN = "listen"
    const val EXPLORE_TYPE_SLUG_READ = "read"
    const val EXPLORE_TYPE_SLUG_IMAGES = "view"
    const val EXPLORE_TYPE_SLUG_CONVERSE = "converse"
    const val EXPLORE_TYPE_SLUG_VIDEO = "watch"
    const val EXPLORE_TYPE_SLUG_POPULAR = "popular"
    const val EXPLORE_TYPE_SLUG_DOWNLOADED = "cached"

    //item/resource types
    const val ARTICLE_TYPE_SLUG = "ArticleResource"
    /**
     * These values reappear as literals in EResourceType and its parse, so a change here has to be
     * made there as well.
     */
    const val VIDEO_TYPE_SLUG = "VideoResource"
    const val POI_TYPE_SLUG = "POIResource"
    const val IMAGE_TYPE_SLUG = "ImageResource"
    const val MUSIC_TYPE_SLUG = "MusicResource"

    /* Game Types, as slugs */
    const val ACTIVITY_TYPE_SLUG_WORDMATCH = "wordmatch"
    /**
     * Repeated as literals in EActivityType and getTypeForSlug; names and values differ, e.g.
     * VOCAB is "flashcard" and COMPREHENSION is "quiz".
     */
    const val ACTIVITY_TYPE_SLUG_WORDSCRAMBLE = "wordscramble"
    const val ACTIVITY_TYPE_SLUG_VOCAB = "flashcard"
    const val ACTIVITY_TYPE_SLUG_COMPREHENSION = "quiz"
    const val ACTIVITY_TYPE_SLUG_VOXYTALKY = "pronunciationpractice"
    const val ACTIVITY_TYPE_SLUG_MISSINGWORDS = "missingwords"
    const val ACTIVITY_TYPE_SLUG_ARTICLE = "news"
    const val ACTIVITY_TYPE_SLUG_SOUNDDROP = "audiowordmatch"
    const val ACTIVITY_TYPE_SLUG_POPQUIZ = "popquiz"
    const val ACTIVITY_TYPE_SLUG_SENTENCEMIX = "sentencejumble"
    const val ACTIVITY_TYPE_SLUG_LISTENING_COMP = "listeningcomprehension"
    const val ACTIVITY_TYPE_SLUG_MEMORYGAME = "memorygame"
    const val ACTIVITY_TYPE_SLUG_IMAGE_TAGGER = "imagetagger"
    const val ACTIVITY_TYPE_SLUG_TIMESTAMP_QUIZ = "timestampquiz"
    const val ACTIVITY_TYPE_SLUG_TIMESTAMP_QUIZ_ADVANCED = "timestampquiz-advanced"
    const val ACTIVITY_TYPE_SLUG_BUBBLE_GAME = "bubblegame"
    const val ACTIVITY_TYPE_SLUG_BUBBLE_GAME_DEF = "bubblegame-def"

    const val EVENT_URL = "http://event.api.example"

    private const val DEFAULT_WEB_URL = "http://app.institution.example/"
    private const val DEFAULT_OKTA_AUTH_URL = ""

    /**
     * Null means no override; the getters read these on every call, so a set takes effect for the
     * next caller.
     */
    private var BASE_URL: String? = null
    private var OKTA_AUTH_URL: String? = null

    fun setOKTA_AUTH_URL(s: String?) {
        OKTA_AUTH_URL = s
    }

    fun getOKTA_AUTH_URL(): String {
        return OKTA_AUTH_URL ?: DEFAULT_OKTA_AUTH_URL
    }

    /**
     * Builds on the fixed DEFAULT_WEB_URL, so setBASE_URL does not affect it. Only one leading
     * slash is removed: "/news" and "news" both give the base plus news, while "//news" keeps a
     * slash.
     */
    fun getInstitutionalWebURL(partialURL: String?): String {
        // Null gives an empty string and an empty part gives the base URL alone. A part is
        // appended to DEFAULT_WEB_URL, which ends with the one slash between them.
        return if (partialURL != null) DEFAULT_WEB_URL + partialURL.removePrefix("/") else ""
    }

    fun setBASE_URL(s: String?) {
        BASE_URL = s
    }

    /**
     * Any non-null value, even a blank one, replaces the default.
     */
    fun getBASE_URL(): String {
        return BASE_URL ?: "https://android.api.example/"
    }

    /* Resource / Activity Type for slug values */
    enum class EResourceType constructor(private val value: String) {
        /**
         * Each constant carries its server slug, which toString returns, so string templates give
         * the slug rather than the constant name.
         */
        ARTICLE("ArticleResource"),
        MUSIC("MusicResource"),
        POI("POIResource"),
        IMAGE("ImageResource"),
        VIDEO("VideoResource");

        override fun toString(): String {
            return this.value
        }

        companion object {
            /**
             * Exact, case-sensitive match against the five slugs: "VideoResource" gives VIDEO,
             * while "videoresource" or any other string gives null, which callers must handle.
             */
            fun parse(s: String): EResourceType? {
                if (s == "ArticleResource") {
                    return ARTICLE
                }

                if (s == "MusicResource") {
                    return MUSIC
                }

                if (s == "POIResource") {
                    return POI
                }

                if (s == "VideoResource") {
                    return VIDEO
                }

                return if (s == "ImageResource") {
                    IMAGE
                } else null
            }
        }
    }

    enum class EActivityType constructor(
            private val stringValue: String) {
        AUDIO_MATCH("audiowordmatch"),
        ARTICLE("news"),
        WORDMATCH("wordmatch"),
        VOXYTALKY("pronunciationpractice"),
        MISSINGWORDS("missingwords"),
        VOCABQUIZ("flashcard"),
        READING_COMPREHENSION("quiz"),
        SENTENCE_MIX("sentencejumble"),
        WORDSCRAMBLE("wordscramble"),
        MEMORYGAME("memorygame"),
        POPQUIZ("popquiz"),
        LISTENINGCOMP("listeningcomprehension"),
        IMAGETAGGER("imagetagger"),
        TIMESTAMPQUIZ("timestampquiz"),
        TIMESTAMPQUIZ_ADVANCED("timestampquiz-advanced"),
        BUBBLEGAME("bubblegame"),
        BUBBLEGAMEDEF("bubblegame-def");

        /**
         * Every constant's slug has a branch in getTypeForSlug, so getTypeForSlug(x.toString())
         * returns x for each of them.
         */
        override fun toString(): String {
            return stringValue
        }

        companion object {

            /**
             * Matching is exact and case-sensitive, so "Quiz" takes the fallback too. Since the
             * fallback is VOCABQUIZ, the result alone can't tell a real flashcard slug from an
             * unknown one, and a new constant needs its own branch here.
             */
            fun getTypeForSlug(slug: String): EActivityType {
                return when (slug) {
                    "wordmatch" -> WORDMATCH
                    "wordscramble" -> WORDSCRAMBLE
                    "missingwords" -> MISSINGWORDS
                    "audiowordmatch" -> AUDIO_MATCH
                    "pronunciationpractice" -> VOXYTALKY
                    "flashcard" -> VOCABQUIZ
                    "quiz" -> READING_COMPREHENSION
                    "news" -> ARTICLE
                    "sentencejumble" -> SENTENCE_MIX
                    "popquiz" -> POPQUIZ
                    "listeningcomprehension" -> LISTENINGCOMP
                    "memorygame" -> MEMORYGAME
                    "imagetagger" -> IMAGETAGGER
                    "timestampquiz" -> TIMESTAMPQUIZ
                    "timestampquiz-advanced" -> TIMESTAMPQUIZ_ADVANCED
                    "bubblegame" -> BUBBLEGAME
                    "bubblegame-def" -> BUBBLEGAMEDEF
                    else -> {
                        //unknown slug: report it and fall back to the vocab quiz
                        Crashlytics.log(Log.ERROR, "voxy", "unknown slug: $slug")
                        // Also recorded as a non-fatal report, not only logged at error priority,
                        // so unknown slugs surface in crash reports.
                        Crashlytics.logException(Exception("unknown slug: $slug"))
                        VOCABQUIZ
                    }
                }
            }
        }


    }
}
