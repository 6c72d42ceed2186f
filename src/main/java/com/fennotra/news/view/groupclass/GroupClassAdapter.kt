package com.fennotra.news.view.groupclass

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennotra.news.R
import com.fennotra.news.model.GroupClass
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimerTask

/**
 * The listed group classes: title, teacher, start time and a text that follows the clock ("Starts
 * in 5 min", "Live now"); the activity's timer refreshes that text.
 */
class GroupClassAdapter(private val context: Context) : RecyclerView.Adapter<GroupClassAdapter.ViewHolder>() {

    private val items = ArrayList<GroupClass>()
    private val mainHandler = Handler(Looper.getMainLooper())

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txt_group_class_title)
        val teacher: TextView = view.findViewById(R.id.txt_group_class_teacher)
        val start: TextView = view.findViewById(R.id.txt_group_class_start)
        val status: TextView = view.findViewById(R.id.txt_group_class_status)
    }

    fun add(newItems: List<GroupClass>) {
        val from = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(from, newItems.size)
    }

    fun clean() {
        items.clear()
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean = items.isEmpty()

    /**
     * A task for a Timer thread: each run redraws the rows on the main thread, so their
     * time-dependent text is current.
     */
    fun createTimer(): TimerTask = object : TimerTask() {
        override fun run() {
            mainHandler.post { notifyDataSetChanged() }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_group_class, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val start = parseStart(item.startTime)
        holder.title.text = item.title.orEmpty()
        holder.teacher.text = item.teacher.orEmpty()
        holder.start.text = if (start != null) {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start)
        } else {
            item.startTime.orEmpty()
        }
        holder.status.text = statusText(context.resources, item, System.currentTimeMillis())
    }

    companion object {
        private const val START_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
        private const val MINUTE = 60_000L

        fun parseStart(startTime: String?): Date? {
            if (startTime == null) {
                return null
            }
            return try {
                SimpleDateFormat(START_FORMAT, Locale.US).parse(startTime)
            } catch (e: ParseException) {
                null
            }
        }

        /**
         * The class's state at nowMillis: "Starts in N min" (N rounded up) under an hour ahead,
         * then whole hours, then whole days; "Live now" from the start until the end of its
         * duration; "Ended" after. Empty when the start cannot be read.
         */
        fun statusText(resources: Resources, item: GroupClass, nowMillis: Long): String {
            val start = parseStart(item.startTime)?.time ?: return ""
            val end = start + item.duration * MINUTE
            val minutes = (start - nowMillis + MINUTE - 1) / MINUTE
            return when {
                nowMillis >= end -> resources.getString(R.string.group_class_ended)
                nowMillis >= start -> resources.getString(R.string.group_class_live_now)
                minutes < 60 -> resources.getString(R.string.group_class_starts_in_min, minutes.toInt())
                minutes < 24 * 60 -> resources.getString(R.string.group_class_starts_in_hours, (minutes / 60).toInt())
                else -> resources.getString(R.string.group_class_starts_in_days, (minutes / (24 * 60)).toInt())
            }
        }
    }
}
