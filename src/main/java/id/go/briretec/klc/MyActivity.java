/*
 * Profile screen with the shared navigation drawer and a tab strip over a ViewPager. The pager
 * adapter supplies a single tab, titled My Courses and backed by MyCoursesFragment, and the
 * TabLayout builds its tabs from the pager. The options menu adds logout, which clears the stored
 * session, opens LoginActivity with a fade, and finishes this activity.
 */
package id.go.briretec.klc;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.velderen.ganteng.Velderen;

import id.go.briretec.klc.course.MyCoursesFragment;

public final class MyActivity extends BaseDrawerActivity {

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private TabLayout mTablayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Profile");
        setSupportActionBar(mToolbar);


        mTablayout = findViewById(R.id.tabLayout);
        mViewPager = findViewById(R.id.view_pager);

        setupDrawer(mToolbar);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        mTablayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // The adapter is attached before setupWithViewPager, so the tabs are built from its titles
        // right away.
        mViewPager.setAdapter(adapter);
        mTablayout.setupWithViewPager(mViewPager);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_myactivity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item != null ? item.getItemId() : null;
        if (id != null && id == android.R.id.home) {
            onBackPressed();
        } else if (id != null && id == R.id.action_logout) {
            Velderen.Prefs.INSTANCE.setLogout(this);
            Velderen.Helper.INSTANCE.startActivityWithFadeIn(this, this, LoginActivity.class);
            // finish removes this screen from the back stack, so pressing Back on the login screen
            // cannot return to it.
            finish();
        } else {
            super.onOptionsItemSelected(item);
        }

        return true;
    }

    private static final class TabPagerAdapter extends FragmentStatePagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position){
            // Any position other than 0 gets an empty title; with a count of 1, only position 0 is
            // ever requested.
            switch (position){
                case 0:
                    return "My Courses";
                default:
                    return "";
            }
        }
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // Both branches create a MyCoursesFragment, and the pager requests only positions
            // below getCount.
            switch (i){
                case 0:
                    fragment = new MyCoursesFragment();
                    break;
                default:
                    fragment = new MyCoursesFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixes the pager to a single page; adding a tab means raising this count and adding
            // matching title and fragment cases.
            return 1;
        }
    }
}
