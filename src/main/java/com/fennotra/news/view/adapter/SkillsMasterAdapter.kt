/*
 * Feeds a list widget with one row per skill item, showing the skill's title with its icon on the
 * left and its score as a percentage. getView inflates a row only when no recycled one is passed
 * in, and keeps its two text views in a ParentViewHolder stored as the row's tag, so recycled rows
 * skip the lookups.
 */
package com.fennotra.news.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.view.fragment.SkillsMasterFragment

/**
 * mSkillsItem is public and is read on every call, so assigning a new list changes what getCount
 * and getView return from then on.
 */
class SkillsMasterAdapter(var mSkillsItem: List<SkillsMasterFragment.SkillsItem>) : BaseAdapter() {

	private val mContext: Context = AppController.get()
	private val mLayoutInflater: LayoutInflater = LayoutInflater.from(mContext)

	override fun getCount(): Int {
		return mSkillsItem.size
	}

	override fun getItem(position: Int): Any {
		return mSkillsItem[position]
	}

	override fun getView(row: Int, convertView: View?, parent: ViewGroup?): View {
		val parentItem = mSkillsItem[row]
		val rowView: View
		val parentViewHolder: ParentViewHolder

		if (convertView == null) {
			rowView = mLayoutInflater.inflate(R.layout.adapter_skills_master_parent_item, parent, false)
			parentViewHolder = ParentViewHolder()
			parentViewHolder.title = rowView.findViewById(R.id.txt_skills_master_title)
			parentViewHolder.score = rowView.findViewById(R.id.txt_skills_master_score)
			rowView.tag = parentViewHolder
		} else {
			rowView = convertView
			parentViewHolder = rowView.tag as ParentViewHolder
		}
		parentViewHolder.title!!.text = parentItem.mSkillTitle
		parentViewHolder.title!!.setCompoundDrawablesWithIntrinsicBounds(mContext.resources.getDrawable(parentItem.mSkillIcon), null, null, null)
		// A score of 75 is shown as "75%".
		parentViewHolder.score!!.text = "${parentItem.mScore}%"
		return rowView
	}

	override fun getItemId(position: Int): Long {
		// Ids are the position times 1024, e.g. row 3 gets 3072, so an id follows the row position
		// rather than the item.
		return (position * 1024).toLong()
	}

	override fun hasStableIds(): Boolean {
		return true
	}

	private class ParentViewHolder {
		var title: TextView? = null
		var score: TextView? = null
	}
}
