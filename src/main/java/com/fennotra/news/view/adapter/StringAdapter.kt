/*
 * Shows an expandable list with one group per string from the ResourceHelper. Each group's header
 * is the keyword, and its single child holds the definition, context, synonyms, translations and
 * an audio button. Both view methods reuse rows through holders kept in the view tag. Translations
 * are cached by group position in translations; a child with no entry is bound with empty fields
 * and sends a coroutine request. The adapter is also the click listener for every audio button and
 * drives one lazily created MediaPlayer, whose prepared and completion callbacks it handles too.
 */
package com.fennotra.news.view.adapter

import android.content.Context
import android.media.MediaPlayer
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.view.activity.ActivitySequenceActivity

import kotlinx.coroutines.launch

class StringAdapter(private val mContext: Context, private val resourceHelper: ResourceHelper?) : BaseExpandableListAdapter(), View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private val mLayoutInflater: LayoutInflater = LayoutInflater.from(mContext)
	private var mediaPlayer: MediaPlayer? = null
	/**
	 * Keyed by group position, each Pair holds the keyword's translation first and the context's
	 * translation second, as getChildView reads them.
	 */
	val translations = SparseArray<Pair<String, String>>()// Pair<Keyword, Context>

	override fun getChild(groupPosition: Int, childPosition: Int): Any {
		return ""
	}

	override fun getChildId(groupPosition: Int, childPosition: Int): Long {
		// Each group has one child, so an id is groupPosition times 1024 plus 0, e.g. group 2
		// gives 2048.
		return (groupPosition * 1024 + childPosition).toLong()
	}

	override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
		// strings is indexed by group position, the same index that getGroupView and translations
		// use.
		val string = resourceHelper!!.strings!![groupPosition]
		val childViewHolder: ChildViewHolder
		val rowView: View

		if (convertView == null) {
			rowView = mLayoutInflater.inflate(R.layout.expandablelist_string_child, parent, false)
			childViewHolder = ChildViewHolder()
			childViewHolder.definition = rowView.findViewById(R.id.txt_definition)
			childViewHolder.synonyms = rowView.findViewById(R.id.txt_synonyms)
			childViewHolder.context = rowView.findViewById(R.id.txt_context)
			childViewHolder.keywordTranslationHeader = rowView.findViewById(R.id.txt_keywordTranslationHeader)
			childViewHolder.keywordTranslation = rowView.findViewById(R.id.txt_keywordTranslation)
			childViewHolder.contextTranslationHeader = rowView.findViewById(R.id.txt_contextTranslationHeader)
			childViewHolder.contextTranslation = rowView.findViewById(R.id.txt_contextTranslation)
			childViewHolder.audio = rowView.findViewById(R.id.audioButton)
			rowView.tag = childViewHolder
		} else {
			rowView = convertView
			childViewHolder = rowView.tag as ChildViewHolder
		}

		childViewHolder.definition!!.text = string.definition
		// The same context text shown here is passed on to the translation request below.
		val context = resourceHelper.getContextForKeyword(string.text!!)
		childViewHolder.context!!.text = context

		// Cleared first, so a reused row does not keep another word's synonyms.
		childViewHolder.synonyms!!.text = ""
		if (!string.distractors.synonym.isEmpty()) {
			val synonymBuilder = StringBuffer()

			// Joins synonym texts with commas, e.g. "big" and "large" give "big, large".
			for (synonym in string.distractors.synonym) {
				if (synonymBuilder.isNotEmpty()) synonymBuilder.append(", ")
				synonymBuilder.append(synonym.text)
			}
			childViewHolder.synonyms!!.text = synonymBuilder
		}

		if (translations.get(groupPosition) != null) {
			childViewHolder.keywordTranslation!!.text = translations.get(groupPosition)!!.first
			childViewHolder.contextTranslation!!.text = translations.get(groupPosition)!!.second
		} else {
			// Cleared, so a reused row does not show another word's translations meanwhile.
			childViewHolder.keywordTranslation!!.text = ""
			childViewHolder.contextTranslation!!.text = ""
			// This runs again on each bind of this child until an entry for groupPosition is
			// stored in translations.
			sendTranslateRequest(string.text!!, context, groupPosition)
		}

		childViewHolder.audio!!.setOnClickListener(this)
		// The tag carries the audio URL to onClick, which reads it back as a String.
		childViewHolder.audio!!.tag = resourceHelper.getAudioUrlForString(string)
		return rowView
	}

	override fun getChildrenCount(groupPosition: Int): Int {
		return 1
	}

	override fun getGroup(groupPosition: Int): Any {
		return ""
	}

	override fun getGroupCount(): Int {
		// A null helper or string list makes the count 0, so the list shows no groups; the log
		// lines record the null checks before the size is read.
		try {
			Crashlytics.log("String List Fragment, resourceHelper is Null: " + if (resourceHelper == null) "True" else "False")
			Crashlytics.log("String List Fragment, string is Null: " + if (resourceHelper!!.strings == null) "True" else "False")
			return resourceHelper!!.strings!!.size
		} catch (npe: NullPointerException) {
			Crashlytics.logException(npe)
			return 0
		}
	}

	override fun getGroupId(groupPosition: Int): Long {
		return (groupPosition * 1024).toLong()
	}

	override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
		val parentViewHolder: ParentViewHolder
		val rowView: View

		if (convertView == null) {
			rowView = mLayoutInflater.inflate(R.layout.expandablelist_string_header, parent, false)
			parentViewHolder = ParentViewHolder()
			parentViewHolder.keyword = rowView.findViewById(R.id.txt_keyword)
			rowView.tag = parentViewHolder
		} else {
			rowView = convertView
			parentViewHolder = rowView.tag as ParentViewHolder
		}

		parentViewHolder.keyword!!.text = resourceHelper!!.strings!![groupPosition].text
		return rowView
	}

	override fun hasStableIds(): Boolean {
		return true
	}

	override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
		return true
	}

	override fun onClick(v: View) {
		// One player is created on the first click and shared by every row; reset lets a new click
		// replace whatever was playing or preparing.
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer()
			mediaPlayer!!.setOnPreparedListener(this)
			mediaPlayer!!.setOnCompletionListener(this)
		}

		val url: String
		try {
			url = v.tag as String
			mediaPlayer!!.reset()
			mediaPlayer!!.setDataSource(url)
			// prepareAsync returns at once, and playback begins in onPrepared.
			mediaPlayer!!.prepareAsync()
		} catch (ignored: Exception) {
		}

	}

	override fun onPrepared(mp: MediaPlayer) {
		mp.start()
	}

	private class ParentViewHolder {
		internal var keyword: TextView? = null
	}

	private class ChildViewHolder {
		internal var definition: TextView? = null
		internal var synonyms: TextView? = null
		internal var context: TextView? = null
		internal var keywordTranslationHeader: TextView? = null
		internal var keywordTranslation: TextView? = null
		internal var contextTranslationHeader: TextView? = null
		internal var contextTranslation: TextView? = null
		internal var audio: ImageButton? = null
	}

	/**
	 * The cast requires mContext to be an ActivitySequenceActivity, or it throws
	 * ClassCastException; the request runs as a coroutine launched on that activity with
	 * Interactors.iCoroutine.IO.
	 */
	private fun sendTranslateRequest(word: String, context: String, rowId: Int) {
		(mContext as ActivitySequenceActivity).launch(Interactors.iCoroutine.IO) { sendTranslateRequestBlock(this@StringAdapter, word, context, rowId) }
	}

	override fun onCompletion(mp: MediaPlayer) {
		// Rewinds the finished clip to its start.
		mp.seekTo(0)
	}
}
