package com.fennotra.news.view.custom.bubbles

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

/**
 * The area the bubbles float in. Children are placed by their top and left margins
 * (RelativeLayout.LayoutParams); a bubble taken out stops its animations.
 */
class BubbleContainerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        (child as? BubbleView)?.cancelAnimations()
    }
}
