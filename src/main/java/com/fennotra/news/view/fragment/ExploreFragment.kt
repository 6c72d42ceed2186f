/*
 * newInstance packs the category slug and search text into the arguments, and loadLessons reads
 * them back once the view exists, falling back to the all-lessons slug and an empty search.
 * Downloaded lessons are filtered locally by a case-insensitive title match, while other
 * categories send the search to the server and use its results as returned. Both paths end in
 * showLessons, which replaces mLessons and the adapter together, so a tapped row position maps to
 * the lesson shown there.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.ExploreItemClicked
import com.fennotra.news.model.Lesson

/**
 * Lists one explore category's lessons by title, matching the search text. The downloaded
 * category lists the stored lessons; the others ask the server. A tap posts ExploreItemClicked.
 */
class ExploreFragment : Fragment() {

    /**
     * Kept in the same order as the adapter's titles, because the click listener looks it up by
     * row position.
     */
    private var mLessons: List<Lesson> = emptyList()
    private lateinit var mListView: ListView
    private lateinit var mProgress: View
    private lateinit var mEmptyText: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_explore, container, false)
        mListView = view.findViewById(R.id.explore_list)
        mProgress = view.findViewById(R.id.explore_progress)
        mEmptyText = view.findViewById(R.id.explore_empty)
        mListView.setOnItemClickListener { _, _, position, _ -> RxBus.post(ExploreItemClicked(mLessons[position].id)) }
        return view
    }

    // Loads once the view is set, so a list known at once (downloaded) is not dropped
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = loadLessons()

    private fun loadLessons() {
        val category = arguments?.getString(KEY_CATEGORY) ?: EExploreCategory.ALL_LESSONS.stringValue
        val searchText = arguments?.getString(KEY_SEARCH_TEXT).orEmpty()

        if (category == EExploreCategory.DOWNLOADED.stringValue) {
            // An empty search keeps every stored lesson, since every title contains the empty
            // string.
            showLessons(AppController.get().dataHelper.getLessons().filter { it.title.contains(searchText, true) })
        } else {
            // A null body and a failed request both become an empty list, so in either case the
            // progress view gives way to the list or its empty text.
            executeRequest(
                Interactors.client.exploreLessons(category, searchText),
                { showLessons(it?.results.orEmpty()) },
                { showLessons(emptyList()) }
            )
        }
    }

    private fun showLessons(lessons: List<Lesson>) {
        // An answer for a view already gone (the tab was switched) is dropped.
        if (view == null) {
            return
        }
        mLessons = lessons
        mProgress.visibility = View.GONE
        // The empty view is attached only now, so the empty text does not appear beside the
        // progress view while loading.
        mListView.emptyView = mEmptyText
        mListView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, lessons.map { it.title })
    }

    companion object {
        private const val KEY_CATEGORY = "KEY_CATEGORY"
        private const val KEY_SEARCH_TEXT = "KEY_SEARCH_TEXT"

        /**
         * The arguments Bundle keeps the category and search text when the system recreates the
         * fragment.
         */
        fun newInstance(category: String, searchText: String): Fragment {
            val fragment = ExploreFragment()
            fragment.arguments = Bundle().apply {
                putString(KEY_CATEGORY, category)
                putString(KEY_SEARCH_TEXT, searchText)
            }
            return fragment
        }
    }
}
