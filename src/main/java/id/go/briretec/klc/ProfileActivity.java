/*
 * Shows the signed-in user's profile: onCreate reads the stored user, sends a logged-out user to
 * the login screen, binds the views, loads the avatar and fills a two-tab pager with a courses
 * page and a settings page. The activity listens to its own app bar's scroll offset and turns each
 * change into a collapsed fraction from 0 to 1. That fraction drives two fades: the large title
 * block fades out from 0.3, and the toolbar title fades in from 0.9. Two flags hold the current
 * state, so each fade runs only when a threshold is crossed.
 */
package id.go.briretec.klc;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velderen.ganteng.Velderen;

import id.go.briretec.klc.course.MyCoursesFragment;
import id.go.briretec.klc.course.SettingsFragment;

public final class ProfileActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    private TextView mTitle;
    private Toolbar mToolbar;
    /**
     * Fade length in milliseconds, shared by both fades.
     */
    private final long animationDuration;
    /**
     * With these two thresholds, a fraction between 0.3 and 0.9 shows neither the title block nor
     * the toolbar title.
     */
    private final float titleHideThreshold;
    private final float titleShowThreshold;
    /**
     * Fade state flags, false and true from the constructor; they make each fade fire once per
     * threshold crossing instead of on every offset callback.
     */
    private boolean titleShown;
    private boolean titleContainerShown;
    private LinearLayout mTitleContainer;
    private AppBarLayout mAppBarLayout;
    private ImageView mProfileImage;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    public ProfileActivity() {
        this.titleShowThreshold = 0.9f;
        this.titleHideThreshold = 0.3f;
        this.animationDuration = 200L;
        this.titleContainerShown = true;
    }

    // Fades the toolbar title in once the app bar is nearly collapsed, and out again otherwise
    private final void updateTitleVisibility(final float collapsedFraction) {
        // Example: a 400px scroll range and an offset of -360 give 0.9, so the title fades in
        // once; any later fraction below 0.9 fades it out once.
        if (collapsedFraction >= this.titleShowThreshold) {
            if (!this.titleShown) {
                final TextView mTitle = this.mTitle;
                if (mTitle == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mTitle");
                }
                this.fadeView(mTitle, this.animationDuration, View.VISIBLE);
                this.titleShown = true;
            }
            return;
        }
        if (this.titleShown) {
            final TextView mTitle = this.mTitle;
            if (mTitle == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTitle");
            }
            this.fadeView(mTitle, this.animationDuration, View.INVISIBLE);
            this.titleShown = false;
        }
    }

    // Fades the expanded title block out as soon as the app bar starts collapsing
    private final void updateTitleContainerVisibility(final float collapsedFraction) {
        // At 0.3 or above the block fades out once, below 0.3 it fades back in once; with a 400px
        // range the switch falls at an offset of -120.
        if (collapsedFraction >= this.titleHideThreshold) {
            if (!this.titleContainerShown) {
                return;
            }
            final LinearLayout mTitleContainer = this.mTitleContainer;
            if (mTitleContainer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTitleContainer");
            }
            this.fadeView(mTitleContainer, this.animationDuration, View.INVISIBLE);
            this.titleContainerShown = false;
        }
        else {
            if (this.titleContainerShown) {
                return;
            }
            final LinearLayout mTitleContainer = this.mTitleContainer;
            if (mTitleContainer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTitleContainer");
            }
            this.fadeView(mTitleContainer, this.animationDuration, View.VISIBLE);
            this.titleContainerShown = true;
        }
    }

    private final void setupViewPager() {
        final TabLayout mTabLayout = this.mTabLayout;
        if (mTabLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTabLayout");
        }
        // In fixed mode the two tabs share the bar's width.
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The adapter holds the tab pages through the support fragment manager; it is set on the
        // pager before setupWithViewPager, so the tabs are built from its page titles.
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "supportFragmentManager");
        final TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(fragmentManager);
        final ViewPager mViewPager = this.mViewPager;
        if (mViewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
        }
        mViewPager.setAdapter((PagerAdapter) tabPagerAdapter);
        final TabLayout mTabLayout2 = this.mTabLayout;
        if (mTabLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTabLayout");
        }
        final ViewPager mViewPager2 = this.mViewPager;
        if (mViewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mViewPager");
        }
        mTabLayout2.setupWithViewPager(mViewPager2);
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        final AppBarLayout mAppBarLayout = this.mAppBarLayout;
        if (mAppBarLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAppBarLayout");
        }
        // verticalOffset is 0 when expanded and negative while collapsing, so its absolute value
        // over the range gives 0 to 1; if range and offset are both 0 the fraction is NaN, every
        // comparison is false and both updates take their below-threshold paths.
        final float collapsedFraction = Math.abs(verticalOffset) / (float)mAppBarLayout.getTotalScrollRange();
        this.updateTitleContainerVisibility(collapsedFraction);
        this.updateTitleVisibility(collapsedFraction);
    }

    // A visibility of 0 fades the view in, anything else fades it out
    public final void fadeView(final View view, final long duration, final int visibility) {
        Intrinsics.checkParameterIsNotNull(view, "v");
        AlphaAnimation alphaAnimation;
        if (visibility == View.VISIBLE) {
            alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        }
        else {
            alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        }
        // setFillAfter keeps the final alpha once the animation ends; the view's visibility
        // property itself is never changed, as the argument only picks the direction.
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        view.startAnimation((Animation) alphaAnimation);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Of the stored user, only the login flag and the avatar address are used here.
        final Velderen.Prefs.UserWplms user = Velderen.Prefs.INSTANCE.getUser((Context)this);
        final boolean loggedIn = user.component1();
        user.component2();
        user.component3();
        user.component4();
        final String avatarUrl = user.component5();
        // Without a login, the login screen is opened and this activity is finished.
        if (!loggedIn) {
            this.startActivity(new Intent((Context)this, (Class) LoginActivity.class));
            this.finish();
        }
        this.setContentView(R.layout.activity_profile);
        final View viewById = this.findViewById(R.id.toolbar);
        Intrinsics.checkExpressionValueIsNotNull(viewById, "findViewById(R.id.toolbar)");
        this.mToolbar = (Toolbar)viewById;
        final View viewById2 = this.findViewById(R.id.main_appbar);
        Intrinsics.checkExpressionValueIsNotNull(viewById2, "findViewById(R.id.main_appbar)");
        this.mAppBarLayout = (AppBarLayout)viewById2;
        // The activity registers itself, so onOffsetChanged runs as the app bar scrolls.
        this.mAppBarLayout.addOnOffsetChangedListener(this);
        final View viewById3 = this.findViewById(R.id.view_pager);
        Intrinsics.checkExpressionValueIsNotNull(viewById3, "findViewById(R.id.view_pager)");
        this.mViewPager = (ViewPager)viewById3;
        final View viewById4 = this.findViewById(R.id.tabLayout);
        Intrinsics.checkExpressionValueIsNotNull(viewById4, "findViewById(R.id.tabLayout)");
        this.mTabLayout = (TabLayout)viewById4;
        final View viewById5 = this.findViewById(R.id.profile_image);
        Intrinsics.checkExpressionValueIsNotNull(viewById5, "findViewById(R.id.profile_image)");
        this.mProfileImage = (ImageView)viewById5;
        final Toolbar mToolbar = this.mToolbar;
        if (mToolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
        }
        // The toolbar title is blanked; the header's mTitle and title block show the title
        // instead.
        mToolbar.setTitle((CharSequence)"");
        final View viewById6 = this.findViewById(R.id.main_textview_title);
        Intrinsics.checkExpressionValueIsNotNull(viewById6, "findViewById(R.id.main_textview_title)");
        this.mTitle = (TextView)viewById6;
        final View viewById7 = this.findViewById(R.id.main_linearlayout_title);
        Intrinsics.checkExpressionValueIsNotNull(viewById7, "findViewById(R.id.main_linearlayout_title)");
        this.mTitleContainer = (LinearLayout)viewById7;
        final Toolbar mToolbar2 = this.mToolbar;
        if (mToolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
        }
        this.setSupportActionBar(mToolbar2);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final Velderen.Helper helper = Velderen.Helper.INSTANCE;
        final ImageView mProfileImage = this.mProfileImage;
        if (mProfileImage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mProfileImage");
        }
        // The avatar loads once the views are bound, and the pager is set up last.
        helper.loadImageAsAvatar(avatarUrl, mProfileImage, this);
        this.setupViewPager();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Integer value;
        if (menuItem != null) {
            value = menuItem.getItemId();
        }
        else {
            value = null;
        }
        if (value != null && value == android.R.id.home) {
            this.onBackPressed();
        }
        else {
            super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Fixed two-page adapter; FragmentStatePagerAdapter may drop a page's fragment when it leaves
     * and call getItem again for a fresh one.
     */
    private static final class TabPagerAdapter extends FragmentStatePagerAdapter {
        @Override
        public Fragment getItem(final int n) {
            // getCount limits n to 0 or 1, so the pager never reaches the null default.
            switch (n) {
                case 0:
                    return MyCoursesFragment.Companion.newInstance();
                case 1:
                    return (Fragment)SettingsFragment.Companion.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int n) {
            switch (n) {
                default:
                    return (CharSequence)"";
                case 0:
                    return (CharSequence)"My Courses";
                case 1:
                    return (CharSequence)"Settings";
            }
        }

        public TabPagerAdapter(final FragmentManager fm) {
            super(fm);
            Intrinsics.checkParameterIsNotNull(fm, "fm");
        }
    }
}
