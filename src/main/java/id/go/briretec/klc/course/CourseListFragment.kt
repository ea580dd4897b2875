package id.go.briretec.klc.course

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import c.b_2
import c.d
import c.h
import c.m

import com.airbnb.lottie.LottieAnimationView
import com.velderen.ganteng.Velderen
import com.jude.easyrecyclerview.EasyRecyclerView
import com.jude.easyrecyclerview.a.a_2
import com.jude.easyrecyclerview.a.e

import id.go.briretec.klc.CourseActivity
import id.go.briretec.klc.R

import java.io.IOException

/**
 * Lists the courses of one category, one page per request; swipe-to-refresh, and a tap on the
 * network-error animation, restart from page 1.
 */
class CourseListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, e.e_2 {

    private var categoryId: Int = 0
    private var page: Int = 1

    private lateinit var rootView: View
    private lateinit var recyclerView: EasyRecyclerView

    private lateinit var courseAdapter: e<Velderen.Model.Course.Courses.courseData>
    private val courses: MutableList<Velderen.Model.Course.Courses.courseData> = mutableListOf()
    private lateinit var errorText: TextView
    private lateinit var errorAnimation: LottieAnimationView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        rootView = inflater.inflate(R.layout.fragment_courses, container, false)
        recyclerView = rootView.findViewById(R.id.course_rv)

        recyclerView.layoutManager = LinearLayoutManager(rootView.context)

        courseAdapter = object: e<Velderen.Model.Course.Courses.courseData>(rootView.context) {
            override fun b(parent: ViewGroup, viewType: Int): a_2<Velderen.Model.Course.Courses.courseData> = CourseViewHolder(parent)
        }
        courseAdapter.a(R.layout.rv_more, this)

        with(recyclerView) {
            setAdapterWithProgress(courseAdapter)
            setRefreshListener(this@CourseListFragment)
        }

        courseAdapter.a(object : e.c_2{
            override fun a(position: Int) {
                Velderen.Log.d("click: ${courseAdapter.h()[position].name}")
                // The tapped row's featured image becomes the shared element of the transition
                // below.
                val featuredImage = recyclerView.recyclerView.findViewHolderForLayoutPosition(position).itemView.findViewById<ImageView>(R.id.course_featuredimg)
                val i = Intent(activity, CourseActivity::class.java)
                val caData = courseAdapter.h()[position]

                /*
                * For course view
                */
                i.putExtra("courseId", caData.id.toInt())
                i.putExtra("courseName", Velderen.Helper.stringFromHTML(caData.name))
                i.putExtra("courseFeatImg", caData.featured_image)
                i.putExtra("courseInstName", caData.instructor.name)
                i.putExtra("courseInstId", caData.instructor.id)
                i.putExtra("courseInstAvatar", caData.instructor.avatar)

                // Scene transitions need API 21 (Lollipop); older devices open the course screen
                // without the shared-element animation.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    val activityOptions = ActivityOptions.makeSceneTransitionAnimation(
                            activity,
                            featuredImage, activity?.getString(R.string.picture_transition_name))
                    startActivity(i, activityOptions.toBundle())
                } else {
                    startActivity(i)
                }
            }
        })

        errorText = recyclerView.findViewById(R.id.text_error)
        errorAnimation = recyclerView.findViewById(R.id.lottie_error)
        // The first load runs only after errorText and errorAnimation are bound, because the
        // failure callback writes to both.
        onRefresh()

        return rootView
    }

    inner class CourseViewHolder(parent: ViewGroup): a_2<Velderen.Model.Course.Courses.courseData>(parent, R.layout.item_courses) {

        private val nameText = a<TextView>(R.id.course_name)
        private val instructorText = a<TextView>(R.id.course_instructor)
        private val studentsText = a<TextView>(R.id.course_totalstudents)
        private val featuredImage = a<ImageView>(R.id.course_featuredimg)
        private val courseView = a<CardView>(R.id.course_view)

        /**
         * Data is asserted non-null with !!, so a null item throws here.
         */
        override fun a(data: Velderen.Model.Course.Courses.courseData?) {
            nameText.text = data!!.name
            instructorText.text = data.instructor.name
            // Only counts above 1 take the plural: 1 reads "1 student", 3 reads "3 students".
            val text = if(data.total_students > 1) " students" else " student"
            studentsText.text = data.total_students.toString() + text
            Velderen.Helper.loadImage(data.featured_image, featuredImage, a())
        }

    }

    fun loadCourses(pageNumber: Int?) {
        val client = Velderen.ServiceGenerator.serviceWplms(Velderen.WPLMSApiClient::class.java)
        Velderen.Log.i("catId ${categoryId}")
        // The category comes from the "catId" argument set in newInstance, not from categoryId.
        val filter = Velderen.Helper.courseFilterByCategoryAsJsonString(arguments?.getString("catId"), pageNumber)

        Velderen.Log.wtf(filter)
        client.getCourseByFilter(filter).a(object : d<MutableList<Velderen.Model.Course.Courses>>{
            override fun a(call: b_2<MutableList<Velderen.Model.Course.Courses>>?, response: m<MutableList<Velderen.Model.Course.Courses>>?) {
                if (response?.d()!!) {
                    if (response.e() == null){
                        //end of data
                        Velderen.Log.w("Data habis")
                        courseAdapter.a(R.layout.rv_nomore)
                        courseAdapter.a()
                    } else {
                        // The list is cleared on every successful response, so it holds only the
                        // entries from the latest response.
                        courses.clear()
                        val data: MutableList<Velderen.Model.Course.Courses> = response.e()!!
                        for (i in 0 until data.size)
                            courses.add(data[i].data)

                        courseAdapter.a(courses)
                    }
                } else {
                    Velderen.Log.wtf("gagal ambil data")
                }
            }

            override fun a(call: b_2<MutableList<Velderen.Model.Course.Courses>>?, t: Throwable?) {
                Velderen.Log.wtf("error ambil course. Msg: ${t?.message}")
                if (t is h) {
                    errorText.text = "Uh oh, we could not get any data."
                    errorAnimation.setAnimation(R.raw.empty_list)
                } else if (t is IOException) {
                    errorText.text = "Network error occured"
                    errorAnimation.setAnimation(R.raw.uh_oh)
                    errorAnimation.repeatMode = -1
                    errorAnimation.b()
                    // tapping the animation retries the request
                    errorAnimation.setOnClickListener { onRefresh() }
                } else {
                    errorText.text = "Something error :("
                    errorAnimation.setAnimation(R.raw.uh_oh)
                }
                recyclerView.showError()
            }
        })
    }

    // load the next page when the list reaches its end
    override fun b() {
        Velderen.Log.i("on loadmore")
        // The next page is derived from the current one: from page 1 this requests page 2 and then
        // stores 2.
        val nextPage = page + 1
        loadCourses(nextPage)
        page = nextPage
    }

    override fun  onRefresh() {
        courses.clear()
        courseAdapter.f()
        // Resetting to 1 makes the next load-more request page 2 again.
        page = 1
        loadCourses(1)
        courseAdapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(catId: String? = "0"): CourseListFragment {
            val bundle = Bundle()
            // Stored under "catId", the key loadCourses reads with getString; when the caller
            // passes nothing it defaults to "0".
            bundle.putSerializable("catId", catId)
            val fragment = CourseListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
