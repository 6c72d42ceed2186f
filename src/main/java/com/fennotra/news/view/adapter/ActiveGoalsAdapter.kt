/*
 * Backs an expandable list from two inputs: tracks gives the groups, and graphData, keyed by track
 * id, gives each group's children as the points of its XYSeries. Every per-group lookup goes
 * through seriesOf, so a track with no series, or a null graphData, shows zero children and a zero
 * count. Both row views reuse convertView and otherwise inflate stock one- or two-line layouts,
 * using the parent's context when activity is null.
 */
package com.fennotra.news.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fennotra.news.R
import com.fennotra.news.model.Track
import org.achartengine.model.XYSeries
import java.util.HashMap

/**
 * One group row per active track (its name and how many lessons have a score), and one child row
 * per scored lesson of that track's series in graphData. Null data lists nothing.
 */
class ActiveGoalsAdapter(
    private val activity: FragmentActivity?,
    private val graphData: HashMap<String, XYSeries>?,
    private val tracks: Array<Track>?
) : BaseExpandableListAdapter() {

    /**
     * Called only for positions below getGroupCount, which is nonzero only when tracks is set; an
     * id missing from graphData gives null rather than an error.
     */
    private fun seriesOf(groupPosition: Int): XYSeries? = graphData?.get(tracks!![groupPosition].id)

    override fun getGroupCount(): Int = tracks?.size ?: 0

    /**
     * getGroupView reuses this count as the number of scored lessons, so the header and the child
     * rows always agree.
     */
    override fun getChildrenCount(groupPosition: Int): Int = seriesOf(groupPosition)?.itemCount ?: 0

    override fun getGroup(groupPosition: Int): Any = tracks!![groupPosition]

    /** The lesson's percent correct. */
    override fun getChild(groupPosition: Int, childPosition: Int): Any = seriesOf(groupPosition)!!.getY(childPosition)

    /**
     * Ids are plain positions, which is why hasStableIds returns false.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(activity ?: parent.context).inflate(android.R.layout.simple_expandable_list_item_2, parent, false)
        val track = tracks!![groupPosition]
        val scored = getChildrenCount(groupPosition)
        // A track without a name shows its id instead.
        view.findViewById<TextView>(android.R.id.text1).text = track.name ?: track.id
        // scored both picks the plural form and fills in its number.
        view.findViewById<TextView>(android.R.id.text2).text =
            parent.resources.getQuantityString(R.plurals.active_goals_scored_lessons, scored, scored)
        return view
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {
        val view = convertView
            ?: LayoutInflater.from(activity ?: parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        // The list asks only for child positions below getChildrenCount, which is zero when there
        // is no series, so the series is non-null here; a point (2.0, 87.5) shows lesson 2 at 87.
        val series = seriesOf(groupPosition)!!
        // x counts the scored lessons from 1; y is the percent correct, shown truncated.
        view.findViewById<TextView>(android.R.id.text1).text = parent.resources.getString(
            R.string.active_goals_lesson_score, series.getX(childPosition).toInt(), series.getY(childPosition).toInt()
        )
        return view
    }

    /**
     * Child rows only display scores and cannot be selected.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false
}
