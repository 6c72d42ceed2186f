/*
 * Routes each guide menu item. Explore, Goals and Skills replace the fragment in the guide
 * container under one shared tag. The unit catalog, group classes and tutoring start their own
 * activities. Test my level shows the popup under the tag the base class uses. Items it does not
 * handle go to the superclass handler.
 */
package com.fennotra.news.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.fennotra.news.R
import com.fennotra.news.view.fragment.ExploreContainerFragment
import com.fennotra.news.view.fragment.GoalsFragment
import com.fennotra.news.view.fragment.SkillsMasterFragment
import com.fennotra.news.view.fragment.VpaPopupFragment
import com.fennotra.news.view.groupclass.GroupClassActivity

/**
 * Where sign-in lands. Its menu (the side nav) shows Explore, Goals and Skills in the container,
 * and opens the unit catalog, group classes, tutoring and the "Test my level" popup.
 */
class GuideActivity : ActionBarFragmentActivity() {

    /**
     * No fragment is added here, so the container shows only the layout until a section item is
     * picked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        title = getString(R.string.app_name)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_guide, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.guide_explore -> showFragment(ExploreContainerFragment.newInstance())
            R.id.guide_goals -> showFragment(GoalsFragment())
            R.id.guide_skills -> showFragment(SkillsMasterFragment())
            R.id.guide_units -> startActivity(Intent(this, UnitCatalogActivity::class.java))
            R.id.guide_group_classes -> startActivity(GroupClassActivity.newInstance(this))
            R.id.guide_tutoring -> startActivity(TutoringActivity.newInstance(this))
            // Uses the same tag as the forced level test popup in the base class.
            R.id.guide_testmylevel -> VpaPopupFragment().show(supportFragmentManager, TAG_VPA_POPUP)
            else -> return super.onOptionsItemSelected(item)
        }
        // Every matched item is consumed; unmatched ones already returned the super result above.
        return true
    }

    /**
     * replace drops the previous section, and with no addToBackStack, Back does not return to it.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.guide_container, fragment, TAG_GUIDE_CONTENT)
            .commit()
    }

    companion object {
        /**
         * One tag for every section, so a lookup by this tag finds whichever section is shown.
         */
        const val TAG_GUIDE_CONTENT = "TAG_GUIDE_CONTENT"
    }
}
