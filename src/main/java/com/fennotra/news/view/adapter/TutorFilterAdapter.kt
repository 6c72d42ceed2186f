package com.fennotra.news.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.fennotra.news.model.Tutor

/**
 * The available tutors: each row shows the name and, below it, the country (or the bio when no
 * country is known).
 */
class TutorFilterAdapter(private val tutors: List<Tutor>) : BaseAdapter() {

    override fun getCount(): Int = tutors.size

    override fun getItem(position: Int): Any = tutors[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        val tutor = tutors[position]
        view.findViewById<TextView>(android.R.id.text1).text = tutor.name.orEmpty()
        view.findViewById<TextView>(android.R.id.text2).text = (tutor.country ?: tutor.bio).orEmpty()
        return view
    }
}
