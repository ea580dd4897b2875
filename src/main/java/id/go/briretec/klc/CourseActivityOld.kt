/*
 * Shows one course: the launching intent supplies the course id and the featured image URL, the
 * image is shown at once, and the course details are fetched from the WPLMS service. Until the
 * fetch succeeds, the ViewPager shows three progress pages. A successful response swaps in
 * CourseDetailPagerAdapter, which builds the Description, Curriculum and Instructors fragments
 * from the first detail element. Separately, Glide loads the image as a bitmap into BitmapTarget,
 * which asks Palette for colours; PaletteColorListener then tints the status bar, the collapsing
 * toolbar and the tabs.
 */
package id.go.briretec.klc

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.graphics.Palette
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.velderen.ganteng.Velderen
import com.velderen.ganteng.Velderen.Model.Course.CourseDetail
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import id.go.briretec.klc.course.CurriculumFragment
import id.go.briretec.klc.course.DescriptionFragment
import id.go.briretec.klc.course.InstructorFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CourseActivityOld : BaseDrawerActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var featuredImage: ImageView
    private lateinit var tabLayout: TabLayout
    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var viewPager: ViewPager

    private var courseId: Int = 0
    private var courseName: String? = ""
    private var courseFeatImg: String? = ""
    /**
     * Filled only by the fetch callback; CourseDetailPagerAdapter keeps a reference to this same
     * list, not a copy.
     */
    private var courseDetails: MutableList<CourseDetail> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_old)

        // The launching intent must carry extras; getInt gives 0 when "courseId" is absent.
        courseName = intent.extras.getString("courseName")
        courseFeatImg = intent.extras.getString("courseFeatImg")
        courseId = intent.extras.getInt("courseId")

        collapsingToolbar = findViewById(R.id.main_collapsing)
        featuredImage = findViewById(R.id.featured_image)

        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.view_pager)

        tabLayout.tabMode = TabLayout.MODE_FIXED

        toolbar = findViewById(R.id.toolbar)
        setupDrawer(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Non-null assertion: throws if the intent had no "courseFeatImg" string.
        Velderen.Helper.loadImageFromCache(
            courseFeatImg!!,
            featuredImage,
            this
        )

        featuredImage.setDrawingCacheEnabled(true)
        // Hold the enter transition until the featured image is about to draw
        supportPostponeEnterTransition()
        // The listener removes itself on the first pre-draw, so the postponed transition starts
        // exactly once; returning true lets that frame draw.
        featuredImage.getViewTreeObserver()
            ?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {

                    featuredImage.getViewTreeObserver()?.removeOnPreDrawListener(this)
                    supportStartPostponedEnterTransition()

                    return true
                }
            })

        // ALL caches both the source and the resized bitmap on disk, so repeat loads of this URL
        // can skip the network.
        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)

        // A second, independent load of the same URL, at 512x384, used only for colour extraction.
        Glide.with(this)
            .asBitmap()
            .apply(options)
            .load(courseFeatImg)
            .into(BitmapTarget(this, 512, 384))

        val service = Velderen.ServiceGenerator.serviceWplms(Velderen.WPLMSApiClient::class.java)

        // The callback runs after onCreate returns, because Retrofit on Android delivers it on the
        // main thread, so the progress adapter set below is always in place first.
        service.getCourseDetail(courseId).enqueue(object : Callback<List<CourseDetail>> {
            override fun onResponse(
                call: Call<List<CourseDetail>>,
                response: Response<List<CourseDetail>>
            ) {

                // An empty or missing body leaves the progress pages in place, as the detail
                // pages read element 0.
                if (response.isSuccessful && !response.body().isNullOrEmpty()) {
                    val data = response.body()!!
                    var i = 0
                    // Copies every element in order.
                    while (i < data.size) {
                        courseDetails.add(data[i])
                        i++
                    }

                    // Replaces the progress adapter; setupWithViewPager's auto-refresh rebuilds
                    // the tabs from this adapter's titles.
                    viewPager.adapter = CourseDetailPagerAdapter(supportFragmentManager, courseDetails)
                    viewPager.adapter?.notifyDataSetChanged()
                    // Only logs tab events; page switching still follows the pager link made in
                    // setupWithViewPager.
                    tabLayout.setOnTabSelectedListener(TabSelectionLogger)
                }
            }

            override fun onFailure(call: Call<List<CourseDetail>>, t: Throwable) {
                // On failure only the message is logged; the progress pages stay with no retry.
                Velderen.Log.e(t.message)
            }
        })

        viewPager.adapter = ProgressPagerAdapter(this)
        // The true argument makes the TabLayout follow later adapter swaps on this pager.
        tabLayout.setupWithViewPager(viewPager, true)
    }

    /**
     * Returns true for every item, including ones passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when(item?.itemId){
            android.R.id.home -> onBackPressed()
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Fixes the decoded bitmap size at 512x384 and hands each loaded bitmap to Palette.
     */
    inner class BitmapTarget(activity: CourseActivityOld,
                             targetWidth: Int, targetHeight: Int) : SimpleTarget<Bitmap>(targetWidth, targetHeight) {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

            val paletteListener = PaletteColorListener(this@CourseActivityOld)
            // generate with a listener works off the main thread and calls onGenerated back on it,
            // so the view updates there are made on the UI thread.
            Palette.from(resource).generate(paletteListener)
        }



    }

    inner class PaletteColorListener(activity: CourseActivityOld) :
        Palette.PaletteAsyncListener {

        private val activity: CourseActivityOld

        init {
            this.activity = activity
        }

        override fun onGenerated(palette: Palette) {

            // Each getter returns the given fallback when the palette has no swatch of that kind:
            // colorPrimaryDark for vibrant, the platform primary_text_dark for dark vibrant.
            val vibarantColor = palette.getVibrantColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
            val vibrantDarkColor = palette.getDarkVibrantColor(ContextCompat.getColor(activity,
                android.R.color.primary_text_dark
            ))

            // setStatusBarColor needs API 21; system bar backgrounds must be drawn and translucent
            // status cleared, or the colour has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                activity.getWindow().setStatusBarColor(vibarantColor)
            }

            // The scrims show when the toolbar is collapsed, so collapsed bar and status bar match
            // the tabs.
            activity.collapsingToolbar.setStatusBarScrimColor(vibarantColor)
            activity.collapsingToolbar.setContentScrimColor(vibarantColor)
            activity.tabLayout.setBackgroundColor(vibarantColor)
            // The same colour for normal and selected text, so the tab text does not mark the
            // selection.
            activity.tabLayout.setTabTextColors(vibrantDarkColor, vibrantDarkColor)
        }
    }


    /**
     * Placeholder pages shown while details load; titles match CourseDetailPagerAdapter so tab
     * labels do not change on the swap.
     */
    inner class ProgressPagerAdapter : PagerAdapter {

        private val context: Context
        private val inflater: LayoutInflater

        constructor(context: Context) : super() {
            this.context = context
            this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getCount(): Int {
            return 3
        }

        override fun isViewFromObject(v: View, `object`: Any): Boolean {
            // The cast needs view_progress's root to be a LinearLayout; any other root throws
            // ClassCastException here and in destroyItem.
            return v == `object` as LinearLayout
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val root = inflater.inflate(R.layout.view_progress, container, false)
            // PagerAdapter leaves attaching to instantiateItem, so the view is added here and
            // removed in destroyItem.
            container.addView(root)

            return root
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {

            container.removeView(`object` as LinearLayout)
        }

        override fun getPageTitle(position: Int): CharSequence {

            when (position) {
                0 -> return "Description"
                1 -> return "Curriculum"
                2 -> return "Instructors"
                else -> return ""
            }
        }
    }

    /**
     * Nested, not inner, so it keeps no reference to the activity; it reads the shared detail list
     * when each page is built.
     */
    class CourseDetailPagerAdapter(
        fm: FragmentManager,
        private val courseDetails: List<CourseDetail>
    ) : FragmentPagerAdapter(fm) {

        /**
         * Every page reads element 0, so the list must not be empty; the callback sets this
         * adapter only after a non-empty body.
         */
        override fun getItem(position: Int): Fragment {

            var curFragment: Fragment

            when (position) {
                0 -> {
                    curFragment =  DescriptionFragment.companion.newInstance(courseDetails[0].data
                        .description)
                }
                1 -> {
                    curFragment =  CurriculumFragment.newInstance(courseDetails[0].data
                        .curriculum)
                }
                2 -> {
                    curFragment =  InstructorFragment.companion.newInstance(courseDetails[0].data
                        .course.instructor)
                }
                else -> {
                    // With getCount at 3 the ViewPager asks only for positions 0 to 2, so this
                    // branch is not reached from the pager.
                    curFragment = DescriptionFragment()
                }
            }

            return curFragment
        }

        override fun getCount(): Int {
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence {

            when (position) {
                0 -> return "Description"
                1 -> return "Curriculum"
                2 -> return "Instructors"
                else -> return ""
            }
        }
    }

    /**
     * A single stateless instance; it only writes each tab's position and text to the debug log.
     */
    private object TabSelectionLogger : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
            Velderen.Log.d("Tab reselected ${tab?.position}: ${tab?.text}")
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            Velderen.Log.d("Tab unselected ${tab?.position}: ${tab?.text}")
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            Velderen.Log.d("Tab selected ${tab?.position}: ${tab?.text}")
        }
    }
}
