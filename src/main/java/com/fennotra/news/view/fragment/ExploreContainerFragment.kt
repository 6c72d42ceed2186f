/*
 * Shows a tabbed explore screen and swaps the child list fragment whenever the tab, the search
 * query or the connectivity changes. updateTabLayout builds the tabs from the network state and
 * loads a child through replaceFragment. replaceFragment records lastTab, so a submitted search
 * can reload the same category with userTextSearch. Bus events subscribed in onCreate rebuild the
 * tabs, move the tab indicator or launch lessons, and a click first checks the access flags on
 * AppController. onCreateView must run before any bus event reaches updateTabLayout or
 * onSwipeRealMedia, because both use the lateinit tabLayout.
 */
package com.fennotra.news.view.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.tabs.TabLayout
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.model.CatalogEvent
import com.fennotra.news.model.ExploreItemClicked
import com.fennotra.news.model.InternetStateChanged
import com.fennotra.news.view.activity.ActivitySequenceActivity
import com.fennotra.news.view.activity.ExploreSequenceActivity

class ExploreContainerFragment : VoxyFragment() {
    private lateinit var tabLayout: TabLayout
    /**
     * Tab titles in the order they were added; a selected tab's position indexes this list, so it
     * must match the tabs on screen.
     */
    var tabs: List<String> = listOf()
    /**
     * Holds a category string from getCategory, not a tab title, so it can go straight back into
     * replaceFragment.
     */
    private var lastTab = ""
    /**
     * Updated on every keystroke but handed to a child only when one is created, on submit or on a
     * tab change.
     */
    var userTextSearch = ""

    // Lifecycle hooks
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true)

        // A connectivity change switches between the full category tabs and the single offline
        // tab.
        bus.subscribe(InternetStateChanged::class) { updateTabLayout() }
        bus.subscribe(ExploreItemClicked::class) { onExploreItemClicked(it) }
        bus.subscribe(CatalogEvent.SwipeRealMedia::class) { onSwipeRealMedia(it) }
        bus.subscribe(CatalogEvent.OpenLesson::class) { onOpenLesson(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_explore_container, container, false)
        tabLayout = view.findViewById(R.id.tab_layout)

        // Runs after tabLayout is assigned, so the first build has a view to fill.
        updateTabLayout()

        return view
    }

    private fun updateTabLayout() {
        // Online gives one tab per entry of the categories array; offline gives only the
        // downloaded tab.
        tabs = if (NetworkHelper.isOnline()) {
            resources.getStringArray(R.array.explore_categories).toMutableList()

        } else {
            mutableListOf(getString(R.string.resource_type_downloaded))
        }

        // Clears old tabs first so repeated rebuilds do not stack duplicates.
        tabLayout.removeAllTabs()
        for (i in tabs.indices) {
            val title = tabs[i]
            tabLayout.addTab(tabLayout.newTab()
                .setText(title)
                .setIcon(getIconToTab(title)))
        }

        // Unselected titles are gray and the selected one uses the primary color; activity!!
        // throws if the fragment is detached.
        tabLayout.setTabTextColors(
            Color.rgb(169, 169, 169),
            ContextCompat.getColor(activity!!, R.color.primary)
        )
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The title is turned into a category value first, because ExploreFragment
                // receives the category and not the label.
                replaceFragment(getCategory(tabs[tab.position]))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // The default child depends on connectivity: all lessons online, downloaded content
        // offline.
        if (NetworkHelper.isOnline()) {
            replaceFragment(EExploreCategory.ALL_LESSONS.stringValue)
        } else {
            replaceFragment(EExploreCategory.DOWNLOADED.stringValue)
        }
    }

    // Private methods
    private fun getIconToTab(tab: String): Int {
        var drawableIconId = R.drawable.ic_media_all
        if (tab != getString(R.string.resource_type_all)) {
            if (tab == getString(R.string.resource_type_conversation)) {
                drawableIconId = R.drawable.ic_media_conversation
            } else if (tab == getString(R.string.resource_type_image)) {
                drawableIconId = R.drawable.ic_media_image
            } else if (tab == getString(R.string.resource_type_news)) {
                drawableIconId = R.drawable.ic_media_article
            } else if (tab == getString(R.string.resource_type_video)) {
                drawableIconId = R.drawable.ic_media_video
            } else if (tab == getString(R.string.resource_type_downloaded)) {
                drawableIconId = R.drawable.ic_media_downloaded
            }
        }

        return drawableIconId
    }

    /**
     * Builds a new ExploreFragment each time with the current search text. commitAllowingStateLoss
     * lets the swap run even after state was saved, but the change may then be lost on restore.
     */
    private fun replaceFragment(tab: String) {
        val fragment = ExploreFragment.newInstance(tab, userTextSearch)

        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.container, fragment)
            .commitAllowingStateLoss()

        lastTab = tab
    }

    /**
     * Maps a localized title to its category value; the news title gives READ, and any unknown
     * title falls back to ALL_LESSONS.
     */
    private fun getCategory(tab: String): String {
        return when (tab) {
            getString(R.string.resource_type_all) -> EExploreCategory.ALL_LESSONS.stringValue
            getString(R.string.resource_type_popular) -> EExploreCategory.POPULAR.stringValue
            getString(R.string.resource_type_news) -> EExploreCategory.READ.stringValue
            getString(R.string.resource_type_image) -> EExploreCategory.IMAGES.stringValue
            getString(R.string.resource_type_conversation) -> EExploreCategory.CONVERSE.stringValue
            getString(R.string.resource_type_downloaded) -> EExploreCategory.DOWNLOADED.stringValue
            getString(R.string.resource_type_video) -> EExploreCategory.VIDEOS.stringValue
            else -> EExploreCategory.ALL_LESSONS.stringValue
        }
    }

    // Creating menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_explore, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The query listener is reattached each time the menu is prepared, capturing the current
     * searchView.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Implementing search logic
        val searchView = menu.findItem(R.id.explore_search)
            .actionView as SearchView? ?: return

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                hideKeyboard()
                // The query is stored first so that replaceFragment passes it to the reloaded
                // child of the same category.
                userTextSearch = query
                replaceFragment(lastTab)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Only records the text; the list reloads on submit or on a tab change.
                userTextSearch = newText
                return true
            }

            private fun hideKeyboard() {
                // The keyboard is dismissed using the search field's window token; activity!!
                // throws if the fragment is detached.
                val imm =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    searchView.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        })
    }

    // Event subscribers
    private fun onExploreItemClicked(e: ExploreItemClicked) {
        // Without lesson access, compareBan picks the paywall dialog; otherwise the trial-ended
        // dialog is shown.
        if (!AppController.get().canAccessLessons) {
            if (AppController.get().compareBan) {
                val dialog = VaguePaywallDialog()
                dialog.setStyle(DialogFragment.STYLE_NORMAL,
                    R.style.InstitutionalDialogFragmentStyle)
                dialog.show(fragmentManager!!.beginTransaction(), "dialog")
            } else {
                TrialExpiredDialog.newInstance(
                    getString(R.string.app_name),
                    resources.getString(R.string.trialEnded),
                    resources.getString(R.string.trialEndedCTA)
                ).show(fragmentManager!!, "push_dialog")
            }
        } else {
            // Looks up the resource by id and opens ExploreSequenceActivity with the lesson id;
            // the error callback does nothing, so a failed lookup opens nothing.
            AppController.get().dataHelper.getPracticeResource(e.resId)
                .subscribe({ lesson ->
                    val intent = Intent(activity, ExploreSequenceActivity::class.java)
                    intent.putExtra(ActivitySequenceActivity.EXTRA_GOAL, "Explore")
                    intent.putExtra(ActivitySequenceActivity.EXTRA_LESSON, lesson.id)
                    intent.putExtra("lessonOffset", 0)
                    intent.putExtra("explore", true)

                    startActivity(intent)
                }, {})
        }
    }

    private fun onSwipeRealMedia(e: CatalogEvent.SwipeRealMedia) {
        // Offline there is only the downloaded tab, so there is nothing to move to.
        if (!NetworkHelper.isOnline()) {
            return
        }

        // Maps the slug to a tab position; "image" gives 3, and any unknown slug gives 0.
        val tabIndex = when (e.slug) {
            "video" -> 1
            "conversation" -> 2
            "image" -> 3
            "article" -> 4
            else -> 0
        }

        // Moves the indicator and the highlighted title without selecting the tab, so the tab
        // listener does not swap the child.
        tabLayout.setScrollPosition(tabIndex, 0F, true)
    }

    /**
     * Opens the lesson the same way as a click but without the access check, and drops the result
     * if the fragment is no longer visible when it arrives.
     */
    private fun onOpenLesson(e: CatalogEvent.OpenLesson) {
        AppController.get().dataHelper.getPracticeResource(e.id)
            .subscribe({ lesson ->
                if (!isVisible) return@subscribe;

                val intent = Intent(activity, ExploreSequenceActivity::class.java)
                intent.putExtra(ActivitySequenceActivity.EXTRA_GOAL, "Explore")
                intent.putExtra(ActivitySequenceActivity.EXTRA_LESSON, lesson.id)
                intent.putExtra("lessonOffset", 0)
                intent.putExtra("explore", true)

                startActivity(intent)
            }, {})
    }

    companion object {
        fun newInstance(): ExploreContainerFragment {
            return ExploreContainerFragment()
        }
    }
}
