/*
 * Shows the course catalogue as scrollable tabs under a toolbar with a navigation drawer, each tab
 * holding a course list fragment. onCreate sets up the toolbar and drawer, marks the courses
 * drawer entry, then binds a ViewPager to the TabLayout. The pager adapter maps each of seven
 * positions to a fragment and a title: position 0 builds the list with no argument, the others
 * pass a fixed id string. The profile menu action opens MyActivity or LoginActivity depending on
 * the saved login flag.
 */
package id.go.briretec.klc

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import com.velderen.ganteng.Velderen
import id.go.briretec.klc.course.CourseListFragment

class CoursesActivity  : BaseDrawerActivity() {
    private lateinit var mToolbar : Toolbar

    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_courses)

        mToolbar = findViewById(R.id.toolbar)
        mToolbar.title = "Courses"
        setSupportActionBar(mToolbar)

        setupDrawer(mToolbar)
        setItemSelected(R.id.drawer_courses_identifier, false)

        mTabLayout = findViewById(R.id.tabLayout)
        mViewPager = findViewById(R.id.view_pager)

        val adapter = PagerAdapter(supportFragmentManager)

        // Scrollable mode lets seven tabs, some with long titles, fit by scrolling instead of
        // being squeezed.
        mTabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        mViewPager.adapter = adapter
        // A limit of 8 exceeds the 7 pages, so every fragment is created and kept alive; switching
        // tabs never recreates a list.
        mViewPager.offscreenPageLimit = 8
        // Called after the adapter is set, so the tabs take their labels from getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // The shared home menu is reused with its search action hidden on this screen.
        menu.findItem(R.id.action_search).isVisible = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_profile -> {
                // The saved login flag chooses the target: MyActivity when logged in,
                // LoginActivity otherwise.
                val activity: Class<*> = when (Velderen.Prefs.isWplmsLogin(this)) {
                    true -> MyActivity::class.java
                    else -> LoginActivity::class.java
                }

                startActivity(Intent(this, activity))
            }
        }

        // The profile case still falls through to super, so every item reaches the base handling.
        return super.onOptionsItemSelected(item)
    }

    private class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Must match the branches in getItem and getPageTitle; their else branches only run for
         * positions beyond 6.
         */
        override fun getCount() = 7

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Position 0 passes no argument, giving the "All" tab.
                0 -> CourseListFragment.newInstance()
                1 -> CourseListFragment.newInstance("24")
                2 -> CourseListFragment.newInstance("95")
                3 -> CourseListFragment.newInstance("33")
                4 -> CourseListFragment.newInstance("96")
                5 -> CourseListFragment.newInstance("51")
                6 -> CourseListFragment.newInstance("776")
                else -> CourseListFragment.newInstance()
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "All"
                1 -> "Anggaran & Perbendaharaan"
                2 -> "Bea dan Cukai"
                3 -> "Kekayaan Negara & Perimbangan Keuangan"
                4 -> "Keuangan Umum"
                5 -> "Pajak"
                6 -> "Pengembangan SDM"
                else -> ""
            }
        }
    }
}
