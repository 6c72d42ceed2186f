/*
 * Shows a paged, filterable list of group classes fetched through the Interactors client, with a
 * sliding filter sheet and optional collapsible help links. onCreate binds the views, wires the
 * scroll listener and filter controls, then starts the first load. load() requests one page using
 * the shared offset, day list, status and time window, and onLoadSuccess or onLoadFailed updates
 * the adapter and paging state. Apply rewrites that filter state and calls refresh(), which clears
 * the adapter and resets paging before loading again. A Timer started in onStart and cancelled in
 * onStop runs the adapter's task every three seconds.
 */
package com.fennotra.news.view.groupclass

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import belka.us.androidtoggleswitch.widgets.MultipleToggleSwitch
import belka.us.androidtoggleswitch.widgets.ToggleSwitch

import com.fennotra.news.AppController
import com.fennotra.news.BuildConfig
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.inAppBrowser
import com.fennotra.news.mixin.tryLaunch
import com.fennotra.news.model.GroupClass
import com.fennotra.news.view.activity.ActionBarFragmentActivity

import java.util.Timer

import org.jetbrains.anko.sdk27.coroutines.onClick

class GroupClassActivity : ActionBarFragmentActivity() {
    companion object {
        /**
         * Returns an explicit Intent for this activity; the caller is responsible for starting it.
         */
        fun newInstance(context: Context): Intent {
            return Intent(context, GroupClassActivity::class.java)
        }
    }

    lateinit var vClasses: RecyclerView
    lateinit var vRefresher: SwipeRefreshLayout
    lateinit var vHelpText: TextView
    lateinit var vHelpLink: TextView
    lateinit var vExampleText: TextView
    lateinit var vExampleLink: TextView

    lateinit var vFiltersContainer: View
    lateinit var vBackground: View
    lateinit var vBackButton: ImageButton
    lateinit var vClearAll: TextView
    lateinit var vClockIcon: ImageView
    lateinit var vType: ToggleSwitch
    lateinit var vDay: MultipleToggleSwitch
    lateinit var vFrom: Spinner
    lateinit var vTo: Spinner
    lateinit var vApply: Button

    lateinit var adapter: GroupClassAdapter

    /**
     * Paging state: offset grows by limit after each non-empty page, and isFull stops further
     * loads once a page comes back empty or null, until refresh() resets both.
     */
    private var offset = 0
    private val limit = 50
    private var isFull = false

    /**
     * Time window sent with each request; both stay null when no window applies, and onApplyClick
     * clears them together.
     */
    private var startTime: String? = null
    private var endTime: String? = null

    /**
     * Day codes 1..7, the same set onApplyClick produces when every day toggle is checked, so the
     * first load matches the initial toggle state.
     */
    private var days = (1..7).toList()
    /**
     * Either "available" or "all", chosen by the type toggle's position.
     */
    private var status = "available"

    private var timer: Timer? = null

    // Loads the next page once the last item is visible
    private fun onScrolled(recyclerView: RecyclerView, llm: LinearLayoutManager) {
        // Fires only when the last adapter item is visible; the isRefreshing check stops a second
        // request while one is running, because load() sets that flag.
        if (llm.findLastVisibleItemPosition() == llm.itemCount - 1) {
            if (!vRefresher.isRefreshing) {
                load()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skips view setup and loading when the activity is already finishing after the
        // superclass's onCreate.
        if (isFinishing) {
            return
        }

        val contentView = layoutInflater.inflate(R.layout.group_class_activity, null)
        setContentView(contentView)
        // Must run before any lateinit view field is used below.
        createView()

        title = getString(R.string.sidenav_group_classes)
        vRefresher.setOnRefreshListener { refresh() }

        val llm = LinearLayoutManager(baseContext)
        vClasses.layoutManager = llm
        adapter = GroupClassAdapter(this)
        vClasses.adapter = adapter

        vClasses.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                this@GroupClassActivity.onScrolled(recyclerView, llm)
            }
        })

        // The first page uses the default filter state set in the fields.
        load()

        // Filters
        val spinnerListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        vFrom.onItemSelectedListener = spinnerListener
        vTo.onItemSelectedListener = spinnerListener

        vApply.onClick { onApplyClick() }
        vBackButton.onClick { hideFilters() }

        val clear = getDrawable(android.R.drawable.ic_menu_close_clear_cancel)
        clear?.setColorFilter(ContextCompat.getColor(baseContext, R.color.tertiary), PorterDuff.Mode.MULTIPLY)
        vBackButton.setImageDrawable(clear)

        vClearAll.onClick { onClearAllClick() }

        val clock = getDrawable(R.drawable.ic_clock)
        clock?.setColorFilter(ContextCompat.getColor(baseContext, R.color.primary), PorterDuff.Mode.MULTIPLY)
        vClockIcon.setImageDrawable(clock)

        val labels = ArrayList<String>()
        labels.addAll(resources.getStringArray(R.array.day_of_week))
        vDay.setLabels(labels)
        // Checks all seven days so the toggles match the default days list.
        for (i in 0..6) {
            vDay.setCheckedTogglePosition(i)
        }

        applyHelpButtons()
        // Starts with the sheet moved down and the background transparent; onOptionsItemSelected
        // reads that alpha to decide whether to show or hide.
        hideFilters()
    }

    private fun applyHelpButtons() {
        // Help and example rows stay hidden unless the build flag enables them.
        if (!BuildConfig.allowWordbankHelp) {
            return
        }

        vHelpText.visibility = View.VISIBLE
        vExampleText.visibility = View.VISIBLE

        vHelpText.onClick { onHelpTextClick() }
        vExampleText.onClick { onExampleTextClick() }
        vHelpLink.onClick { inAppBrowser(getString(R.string.wordbank_help_url)) }
        vExampleLink.onClick { inAppBrowser(getString(R.string.wordbank_example_url)) }

        // performClick runs the toggle handler, so a saved expanded state reopens the link and
        // writes the same flag back.
        if (AppController.get().cacheManager.wordbankHelpExpanded) {
            vHelpText.performClick()
        }
        if (AppController.get().cacheManager.wordbankExampleExpanded) {
            vExampleText.performClick()
        }
    }

    private fun onExampleTextClick() {
        // Visibility of the link is the toggle state; each branch swaps the arrow icon and saves
        // the state in the cache manager so it survives the next launch.
        if (vExampleLink.visibility == View.GONE) {
            vExampleLink.visibility = View.VISIBLE
            vExampleText.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                getDrawable(R.drawable.ic_triangle_up),
                null
            )
            AppController.get().cacheManager.wordbankExampleExpanded = true
        } else {
            vExampleLink.visibility = View.GONE
            vExampleText.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                getDrawable(R.drawable.ic_triangle_down),
                null
            )
            AppController.get().cacheManager.wordbankExampleExpanded = false
        }
    }

    private fun onHelpTextClick() {
        // Same toggle pattern as the example row, saving to the help flag instead.
        if (vHelpLink.visibility == View.GONE) {
            vHelpLink.visibility = View.VISIBLE
            vHelpText.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                getDrawable(R.drawable.ic_triangle_up),
                null
            )
            AppController.get().cacheManager.wordbankHelpExpanded = true
        } else {
            vHelpLink.visibility = View.GONE
            vHelpText.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                getDrawable(R.drawable.ic_triangle_down),
                null
            )
            AppController.get().cacheManager.wordbankHelpExpanded = false
        }
    }

    /**
     * Resets only the controls; nothing reloads until Apply is pressed.
     */
    private fun onClearAllClick() {
        vType.setCheckedTogglePosition(0)
        for (i in 0..6) {
            vDay.setCheckedTogglePosition(i)
        }
        vFrom.setSelection(0)
        vTo.setSelection(0)
    }

    private fun onApplyClick() {
        // Maps toggle positions to day codes: positions 0..5 become 2..7 and position 6 becomes 1,
        // so checking positions 0 and 6 gives [2, 1].
        var selectedDayItems = vDay.checkedTogglePositions.map {
            if (it != 6) {
                it+2
            } else {
                1
            }
        }
        days = selectedDayItems

        startTime = vFrom.selectedItem.toString()
        endTime = vTo.selectedItem.toString()
        // The end-of-day label is rewritten before the comparison below.
        if (endTime == "24:00") {
            endTime = "00:00"
        }
        // Compares the labels as strings, which orders equal-length, zero-padded times such as
        // "09:00" < "17:00"; an equal or reversed pair drops the time filter entirely.
        if (startTime!! >= endTime!!) {
            startTime = null
            endTime = null
        }

        // Position 0 selects "available" and position 1 selects "all".
        status = listOf("available", "all")[vType.checkedTogglePosition]

        refresh()
        hideFilters()
    }

    private fun refresh() {
        // Clearing before load() keeps the new first page from being appended to old results.
        adapter.clean()
        offset = 0
        isFull = false
        load()
    }

    private fun showFilters() {
        vFiltersContainer.visibility = View.VISIBLE
        vFiltersContainer.animate().cancel()
        // Slides the sheet back to its resting position with a slight overshoot while dimming the
        // background to half opacity.
        vFiltersContainer.animate().translationY(0f).setInterpolator(OvershootInterpolator(0.5f)).setDuration(400).start()

        vBackground.animate().cancel()
        vBackground.animate().alpha(0.5f).setDuration(400).start()
    }

    private fun hideFilters() {
        vFiltersContainer.animate().cancel()
        // Moves the sheet down by its own height, which places it just below its resting position.
        vFiltersContainer.animate().translationY(vFiltersContainer.height.toFloat()).setInterpolator(
            DecelerateInterpolator()).setDuration(400).start()

        vBackground.animate().cancel()
        vBackground.animate().alpha(0f).setDuration(400).start()
    }

    private fun load() {
        if (isFull) {
            return
        }

        // Shows the spinner, which also blocks onScrolled from starting another request.
        vRefresher.isRefreshing = true

        // The first block runs the blocking execute() call and returns the page; the second block
        // hands the page to onLoadSuccess and the third calls onLoadFailed.
        tryLaunch({
            val req = Interactors.client.groupClasses(
                limit,
                offset,
                days.joinToString(","),
                status,
                startTime,
                endTime
            )
            val res = req.execute().body()
            // Throws a NullPointerException when the response has no body.
            res!!.results
        }, { res ->
            onLoadSuccess(res)
        }, {
            onLoadFailed()
        })
    }

    private fun onLoadSuccess(res: List<GroupClass>?) {
        vRefresher.isRefreshing = false

        // With limit 50, offset goes 0, 50, 100 as pages arrive; an empty or null page marks the
        // list full instead.
        if (res != null && res.isNotEmpty()) {
            offset += limit
            adapter.add(res)
        } else {
            isFull = true
        }
    }

    private fun onLoadFailed() {
        vRefresher.isRefreshing = false
        // The toast appears only when nothing is shown yet; failures on later pages leave the
        // existing list in place.
        if (adapter.isEmpty()) {
            val t = Toast.makeText(this, R.string.failedTryAgain, Toast.LENGTH_SHORT)
            t.show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_group_classes, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settings) {
            // Background alpha stands in for the sheet state: any non-zero value, including
            // mid-animation, counts as shown.
            if (vBackground.alpha != 0f) {
                hideFilters()
            } else {
                showFilters()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        // A cancelled java.util.Timer cannot schedule again, so each onStart creates a new one;
        // the task runs immediately and then every 3000 ms.
        timer = Timer()
        timer!!.schedule(adapter.createTimer(), 0, 3000)
    }

    override fun onStop() {
        // Cancelling in onStop keeps the adapter task from running while the activity is not
        // visible.
        timer!!.cancel()
        timer = null

        super.onStop()
    }

    private fun createView() {
        vClasses = findViewById(R.id.classes)
        vRefresher = findViewById(R.id.refresher)
        vHelpText = findViewById(R.id.wordbank_help_text)
        vHelpLink = findViewById(R.id.wordbank_help_link)
        vExampleText = findViewById(R.id.wordbank_example_text)
        vExampleLink = findViewById(R.id.wordbank_example_link)
        vFiltersContainer = findViewById(R.id.filters)
        vBackground = findViewById(R.id.background)
        vBackButton = findViewById(R.id.back_button)
        vClearAll = findViewById(R.id.clear_all)
        vClockIcon = findViewById(R.id.clock_icon)
        vType = findViewById(R.id.type)
        vDay = findViewById(R.id.day)
        vFrom = findViewById(R.id.spinner_from)
        vTo = findViewById(R.id.spinner_to)
        vApply = findViewById(R.id.apply)
    }
}
