/*
 * Shows one list row per skill, plus a total row, each with the skill's score and its history of
 * answer percentages. onCreate builds the fixed SkillsItem list once and requests scores.
 * onCreateView requests progress history and preferences on first creation only, and binds the
 * list to SkillsMasterAdapter. Scores fill mScore, and updateProgresses turns per-day progress
 * into TimeSeries lists in mProgress; both then notify the adapter, which reads the same
 * mSkillsItem list.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Utility
import com.fennotra.news.model.ProgressResponse
import com.fennotra.news.model.Scores
import com.fennotra.news.view.adapter.SkillsMasterAdapter
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import org.achartengine.model.TimeSeries

class SkillsMasterFragment : VoxyFragment() {

    var adapter: SkillsMasterAdapter?=null
    private var listView: ListView? = null

    /**
     * Icons and slugs are matched by position to each other and to the two title string arrays;
     * position 0 is the total row, which gets the transparent icon.
     */
    private val mSkillIcons = intArrayOf(R.drawable.transparent, R.drawable.ic_skill_reading_bg, R.drawable.ic_skill_writing_bg, R.drawable.ic_skill_listening_bg, R.drawable.ic_skill_speaking_bg, R.drawable.ic_skill_vocab_bg, R.drawable.ic_skill_grammar_bg)
    private val slugs = arrayOf("total", "reading", "writing", "listening", "speaking", "vocabulary", "grammar")

    private val mSkillsItem = ArrayList<SkillsItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true

        val titles = resources.getStringArray(R.array.skill_titles)
        val titlesEng = resources.getStringArray(R.array.skill_titles_eng)

        // The guard keeps a second pass through onCreate from appending all seven rows again.
        if (mSkillsItem.isEmpty()) {
            var index = 0
            for (slug in slugs) {
                mSkillsItem.add(SkillsItem(slug, titles[index], titlesEng[index], mSkillIcons[index]))
                index++
            }
        }
        onGetScoresEvent()
    }

    private fun onGetScoresEvent(){
        Interactors.client.scores.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
            Observer<Scores> {
            override fun onSubscribe(d: Disposable) {}
            override fun onNext(scores: Scores) {
                val scoresMap = scores.scoresMap
                for (i in scoresMap.entries.indices) {
                    // Scores are matched by the lowercased English title, so the skill_titles_eng
                    // entries must lowercase to the scores map's keys; a missing key throws on the
                    // non-null assertion.
                    mSkillsItem[i].mScore = scoresMap[mSkillsItem[i].mSkillEngTitle.lowercase()]!!
                }
                // adapter is null until onCreateView runs, so scores that arrive first are only
                // stored, and they appear once the adapter is built.
                if (adapter != null) {
                    adapter!!.notifyDataSetInvalidated()
                }
            }

            override fun onError(e: Throwable) {}
            override fun onComplete() {}
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_skills_master, container, false)

        if (savedInstanceState == null) {
            // Progress history and preferences are only requested on first creation
            Interactors.client.progress.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ProgressResponse> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(response: ProgressResponse) {
                    // A response that arrives while the fragment is not visible is dropped and not
                    // requested again.
                    if (isVisible) {
                        updateProgresses(response)
                    }
                }

                override fun onError(e: Throwable) {}
                override fun onComplete() {}
            })

            VoxyApiHelper.requestPreferences()
        }

        listView = rootView.findViewById(R.id.list)
        listView!!.emptyView = rootView.findViewById(R.id.empty)
        adapter = SkillsMasterAdapter(mSkillsItem)
        listView!!.adapter = adapter
        return rootView
    }

    fun updateProgresses(progress: ProgressResponse) {
        // Copies each day's seven per-skill stats into its types map, keyed by the same strings as
        // slugs, so the loop below can look them up by skill.name.
        for (day in progress.days!!.values.iterator()) {
            day.types = HashMap()
            day.types!!["grammar"] = day.grammar!!
            day.types!!["reading"] = day.reading!!
            day.types!!["listening"] = day.listening!!
            day.types!!["vocabulary"] = day.vocabulary!!
            day.types!!["total"] = day.total!!
            day.types!!["speaking"] = day.speaking!!
            day.types!!["writing"] = day.writing!!
        }
        val fmt = SimpleDateFormat("yyyy-MM-dd")
        for (skill in mSkillsItem) {
            val allProgress: MutableList<TimeSeries?> = ArrayList()
            allProgress.add(TimeSeries("0"))
            var window: Calendar? = Utility.getCalendar()
            for (day in progress.days!!.values.iterator()) {
                val data = day.types!![skill.name]!!
                val activitiesCompleted = data.activitiesCompleted
                var parsedTime: Date? = null
                var cal: Calendar? = null
                try {
                    parsedTime = fmt.parse(data.lastModified)
                    cal = Utility.getCalendar()
                    cal.time = parsedTime
                } catch (e: Exception) {
                    // a day whose date does not parse is left out
                    continue
                }
                // A day with no activities ends the current series by starting a new, still empty
                // one.
                if (activitiesCompleted == 0) {
                    allProgress.add(TimeSeries("" + allProgress.size))
                    continue
                }
                // switch userActivity if we skipped any days in between
                if (window != null && window.compareTo(cal) != 0) { // switch userActivity series
                    allProgress.add(TimeSeries("" + allProgress.size))
                }
                // step back one day so the next entry is expected on the previous day
                cal!!.add(Calendar.DAY_OF_MONTH, -1)
                // Example: 7 correct answers out of 10 gives round(70.0) = 70.
                var percent = Math.round(data.correctAnswers / data.totalAnswers.toDouble() * 100).toInt()

                // restrict percentage
                if (percent > 100 || percent < 0) {
                    percent = 100
                }

                // add to userActivity series
                if (parsedTime != null) {
                    allProgress[allProgress.size - 1]!!.add(parsedTime, percent.toDouble())
                }
                // Only active days with a parsed date move window, so an inactive day leaves it
                // where it was.
                window = cal
            }
            // Series are named by their index at creation, from "0" upward; every skill gets at
            // least the first series, which may stay empty.
            skill.mProgress = allProgress
        }
        // notify adapter
        adapter!!.notifyDataSetChanged()
    }

    // Inner Class
    inner class SkillsItem(var name: String, var mSkillTitle: String, var mSkillEngTitle: String, var mSkillIcon: Int) {
        @JvmField
        var mScore: Long = 0
        // The progress series, one per run of consecutive active days
        @JvmField
        var mProgress: List<TimeSeries?> = emptyList()
    }
}
