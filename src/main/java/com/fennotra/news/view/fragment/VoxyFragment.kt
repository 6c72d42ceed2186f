/*
 * Base fragment that retains its instance, reports a screen view and a page-view event each time
 * it starts, and stays registered with BusProvider only between onResume and onPause.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.gms.analytics.HitBuilders
import com.fennotra.news.AppController
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.RxBusSubscriber
import com.fennotra.news.model.UserEventPageView

open class VoxyFragment : Fragment() {

    protected var bus: RxBusSubscriber = RxBusSubscriber()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    /**
     * Takes the class name after the last '$' if nested, or else after the last '.', and removes
     * "Fragment"; for example, SkillsMasterFragment becomes "SkillsMaster".
     */
    open val fragmentName: String
        get() {
            val i1 = javaClass.name.lastIndexOf(".")
            val i2 = javaClass.name.lastIndexOf("$")
            return (if (i2 > i1) javaClass.name.substring(i2 + 1) else javaClass.name.substring(i1 + 1)).replace("Fragment", "")
        }

    override fun onStart() {
        super.onStart()
        val fragmentName = fragmentName
        val t = AppController.get().getTracker()
        t.setScreenName(fragmentName)
        t.send(HitBuilders.ScreenViewBuilder().build())
        // The fragment must be attached when it starts, or activity!! throws.
        VoxyApiHelper.firePageViewEvent(UserEventPageView(activity!!, fragmentName))
    }

    override fun onResume() {
        super.onResume()
        BusProvider.register(this)
        Log.d("navigation", this.javaClass.simpleName + " fragment onResume")
    }

    override fun onPause() {
        super.onPause()
        BusProvider.unregister(this)
    }

    override fun onDestroy() {
        // Subscriptions held in bus end here, when the fragment is destroyed.
        bus.unsubscribe()
        super.onDestroy()
    }
}
