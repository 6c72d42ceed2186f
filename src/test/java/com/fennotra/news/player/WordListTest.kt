/*
 * Robolectric tests of the word list in ExploreSequenceActivity. A MockWebServer serves lesson L1
 * with three strings and answers translation requests, recording each text>target pair in asked.
 * setUp sets the native language to es and stores the lesson through
 * dataHelper.getPracticeResource before the activity starts. It then takes the ExpandableListView
 * whose group rows are keywords and whose child rows hold the definition, synonyms, context and
 * translations. The dispatcher fails only the keyword plum with 500, so the tests can check that a
 * failed part stays blank and is not asked again.
 */
package com.fennotra.news.player

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.json
import com.fennotra.news.model.Preferences
import com.fennotra.news.startMockApi
import com.fennotra.news.view.activity.ExploreSequenceActivity
import com.fennotra.news.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WordListTest {
    private lateinit var server: MockWebServer
    private lateinit var list: ExpandableListView
    /**
     * Appended on the server's dispatch threads and read on the test thread, hence the
     * synchronized add.
     */
    private val asked = mutableListOf<String>()

    @Before fun setUp() {
        // Every translation request is expected to carry this native language as its target, so
        // each asked entry ends in >es.
        AppController.get().cacheManager.setPreferences(Preferences(lang = mapOf("native" to "es")))
        server = startMockApi()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // Any path other than /api/translate gets the lesson: apple has a definition,
                // audio, context and two synonym distractors, pear has no context, and plum has no
                // audio.
                if (url.encodedPath() != "/api/translate") return json("""{"id":"L1","title":"Fruit","type":"ArticleResource","strings":[
                    {"id":"1","text":"apple","definition":"a round fruit","audio":"/audio/apple.mp3","context":"I eat an apple.","distractors":{"synonym":[{"text":"pome"},{"text":"malus"}]}},
                    {"id":"2","text":"pear","definition":"a sweet fruit","audio":"/audio/pear.mp3"},
                    {"id":"3","text":"plum","definition":"a stone fruit","context":"A plum tree."}]}""")
                val text = url.queryParameter("text")!!
                synchronized(asked) { asked.add("$text>${url.queryParameter("target")}") }
                // Successful replies are es: followed by the text, which is the form the
                // assertions compare against.
                return if (text == "plum") json("{}", 500) else json("""{"translation":"es:$text"}""")
            }
        }
        var stored = false
        // The test waits on stored, which the subscribe callback sets, so the lesson is stored
        // before the activity opens with only the id L1 as an extra.
        AppController.get().dataHelper.getPracticeResource("L1").subscribe { _ -> stored = true }
        waitFor { stored }
        val activity = Robolectric.buildActivity(ExploreSequenceActivity::class.java,
            Intent(AppController.get(), ExploreSequenceActivity::class.java).putExtra("lesson", "L1")).setup().get()
        list = activity.findViewById(R.id.sequence_string_list)
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Only attached children, so expanded child rows appear alongside the group rows.
     */
    private fun views() = (0 until list.childCount).map { list.getChildAt(it) }

    /** Taps the keyword row of [group]. */
    private fun tap(group: Int) {
        // Turns the group index into a flat list position, then into a child index by subtracting
        // firstVisiblePosition, because getChildAt counts only attached views; for example, with
        // group 0 expanded to one child row, group 1 is flat position 2.
        val pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
        list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition), pos, 0)
        // Clicking toggles the group; idling the main looper lets the adapter's updates land
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single requires exactly one attached view with this id, so at most one row may be expanded
     * when this is called.
     */
    private fun child(id: Int) = views().mapNotNull { it.findViewById<TextView>(id) }.single().text.toString()

    // Keyword rows; a row opens to definition, synonyms, context and the translations; the audio button plays the word.
    @Test fun wordListOpensARowWithTranslationsAndPlaysTheWord() {
        // Registers this server's apple audio URL with the shadow MediaPlayer: 1000 ms long,
        // prepared with no delay.
        val url = server.url("audio/apple.mp3").toString()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        var player: MediaPlayer? = null
        // Keeps the player the app creates, so its state and data source can be checked after the
        // click.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        assertEquals(listOf("apple", "pear", "plum"), views().map { it.findViewById<TextView>(R.id.txt_keyword).text.toString() })
        tap(0)
        assertEquals("a round fruit", child(R.id.txt_definition))
        assertEquals("pome, malus", child(R.id.txt_synonyms))
        assertEquals("I eat an apple.", child(R.id.txt_context))
        // Translations arrive asynchronously, so the test waits for the context translation before
        // reading both fields.
        waitFor { child(R.id.txt_contextTranslation).isNotEmpty() }
        assertEquals("es:apple", child(R.id.txt_keywordTranslation))
        assertEquals("es:I eat an apple.", child(R.id.txt_contextTranslation))
        // One request per part, keyword first, both with target es.
        assertEquals(listOf("apple>es", "I eat an apple.>es"), asked)
        views().firstNotNullOf { it.findViewById<View>(R.id.audioButton) }.performClick()
        waitFor { player != null && shadowOf(player).state == ShadowMediaPlayer.State.STARTED }
        assertEquals(DataSource.toDataSource(url), shadowOf(player).dataSource)
    }

    // Translation cached per row: asked once per row (also on reopening, and after a failed part); a reused row view shows only its new word's parts.
    @Test fun translationIsAskedOncePerRow() {
        tap(0)
        waitFor { child(R.id.txt_contextTranslation).isNotEmpty() }
        // Closing and reopening row 0 shows the cached translation at once, without waiting and
        // without a new request.
        tap(0); tap(0)
        assertEquals("es:apple", child(R.id.txt_keywordTranslation))
        // Binds group 1's child into the attached child view of group 0, passed as convertView the
        // way a recycled view would be.
        val reused = list.expandableListAdapter.getChildView(1, 0, true, views().first { it.findViewById<View>(R.id.txt_synonyms) != null }, list)
        // pear has no synonyms or context and its translation is not loaded yet, so these fields
        // must be blank instead of keeping apple's text.
        assertEquals(listOf("a sweet fruit", "", "", ""), listOf(R.id.txt_definition, R.id.txt_synonyms, R.id.txt_context, R.id.txt_keywordTranslation).map { reused.findViewById<TextView>(it).text.toString() })
        tap(0); tap(1)
        waitFor { child(R.id.txt_keywordTranslation) == "es:pear" }
        // pear has no context, so nothing is asked or shown for it.
        assertEquals("", child(R.id.txt_contextTranslation))
        tap(1); tap(2)
        waitFor { child(R.id.txt_contextTranslation) == "es:A plum tree." }
        // The plum keyword translation failed with 500 and stays empty, while its context
        // succeeds.
        assertEquals("", child(R.id.txt_keywordTranslation))
        tap(2); tap(2)
        // Reopening row 2 after its failed keyword asks nothing new: each text appears exactly
        // once overall.
        assertEquals(listOf("apple>es", "I eat an apple.>es", "pear>es", "plum>es", "A plum tree.>es"), asked)
    }
}
