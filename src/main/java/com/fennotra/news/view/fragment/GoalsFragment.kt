/*
 * Loads the active tracks once when created and shows them, with per-lesson score series, in an
 * expandable list. retainInstance keeps the fragment and its loaded fields across configuration
 * changes, so onCreateView builds an adapter from the kept data without fetching again. The
 * response is handled on the main thread, where getGraphData derives the series and a new adapter
 * replaces the current one. Every adapter comes from adapterForView, which reads both data fields
 * at the moment it is called, and they stay null until the first response.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.model.Track
import com.fennotra.news.model.TrackListResponse
import com.fennotra.news.view.adapter.ActiveGoalsAdapter
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.achartengine.model.XYSeries
import java.util.HashMap

/**
 * Displays score stats for the active goals
 *
 */
class GoalsFragment : VoxyFragment() {

    /**
     * Null until the first response; getGraphData reads it with !!, so it must be set before that
     * call.
     */
    private var mTrackData: Array<Track>? = null
    /**
     * Series keyed by track id, built from mTrackData.
     */
    private var mGraphData: HashMap<String, XYSeries>? = null
    private var mExpandableListView: ExpandableListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        retainInstance = true
        getTrackData()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_goals, container, false)
        // The list view is recreated with each view, while the data fields above survive.
        mExpandableListView = view.findViewById(R.id.list)

        // The empty view appears whenever the adapter reports no groups.
        mExpandableListView!!.setEmptyView(view.findViewById(R.id.empty))
        mExpandableListView!!.setAdapter(adapterForView)
        return view
    }

    fun getTrackData() {
        // The fetch runs on the io scheduler and the results come back on the main thread, where
        // the list can be updated.
        Interactors.client.activeTracks.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TrackListResponse> {
                override fun onNext(trackListResponse: TrackListResponse) {
                    mTrackData = trackListResponse.tracks
                    // Computed before the adapter is rebuilt, because the adapter reads both
                    // fields.
                    mGraphData = getGraphData()
                    mExpandableListView!!.setAdapter(adapterForView)
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {

                }
            })
    }

    /**
     * Each track gets one point per lesson that has activities. x counts only those lessons,
     * starting at 1. y is the percent correct summed over activities. For example, 3/4 and 1/4
     * give 4/8, which is 50.0; activities with no answers give 0.0. Results are keyed by track id.
     */
    fun getGraphData(): HashMap<String, XYSeries> {
        val dataMap = HashMap<String, XYSeries>()
            for(track in mTrackData!!) {
                val trackDataSet = XYSeries("scores")
                // Only lessons with activities advance this counter, so x values stay consecutive.
                var i = 0
                for(lesson in track.lessons) {
            if(lesson.activities != null && lesson.activities.size > 0) {
                        var correctAnswers = 0.0
                        var totalAnswers = 0.0
                for(activity in lesson.activities) {
                    totalAnswers += activity.totalAnswers
                    correctAnswers += activity.correctAnswers
                }
                        i++
                        trackDataSet.add(
                            i.toDouble(),
                            if (totalAnswers > 0) correctAnswers / totalAnswers * 100 else 0.0
                        )
                    }
                }
                // If two tracks share an id, the later series replaces the earlier one.
                dataMap[track.id] = trackDataSet
            }
        return dataMap

    }

    /**
     * The custom getter builds a new adapter on every access instead of caching one.
     */
    val adapterForView: BaseExpandableListAdapter
        get() = ActiveGoalsAdapter(activity, mGraphData, mTrackData)
}
