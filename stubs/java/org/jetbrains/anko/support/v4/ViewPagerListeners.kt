// Stand-in for the Anko support-v4 listeners (anko-support-v4), which are not served; only the members this app calls.
// Targets the androidx ViewPager.
package org.jetbrains.anko.support.v4

import androidx.viewpager.widget.ViewPager

/**
 * Adds a page-change listener configured by the [init] block.
 */
fun ViewPager.onPageChangeListener(init: __ViewPager_OnPageChangeListener.() -> Unit) {
    val listener = __ViewPager_OnPageChangeListener()
    listener.init()
    addOnPageChangeListener(listener)
}

/**
 * Page-change listener whose callbacks are set with the DSL functions; unset ones do nothing.
 */
@Suppress("ClassName")
class __ViewPager_OnPageChangeListener : ViewPager.OnPageChangeListener {

    private var scrolled: ((Int, Float, Int) -> Unit)? = null
    private var selected: ((Int) -> Unit)? = null
    private var stateChanged: ((Int) -> Unit)? = null

    fun onPageScrolled(listener: (Int, Float, Int) -> Unit) {
        scrolled = listener
    }

    fun onPageSelected(listener: (Int) -> Unit) {
        selected = listener
    }

    fun onPageScrollStateChanged(listener: (Int) -> Unit) {
        stateChanged = listener
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        scrolled?.invoke(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        selected?.invoke(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        stateChanged?.invoke(state)
    }
}
