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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.velderen.ganteng.Velderen
import com.velderen.ganteng.klcapi.models.WPLMSCourse
import com.jude.easyrecyclerview.EasyRecyclerView
import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter

import id.go.briretec.klc.CourseActivity
import id.go.briretec.klc.R

import java.io.IOException

/**
 * Lists the courses of one category, one page per request; swipe-to-refresh, and a tap on the
 * network-error animation, restart from page 1.
 */
class CourseListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, RecyclerArrayAdapter.OnLoadMoreListener {

    private var categoryId: Int = 0
    private var page: Int = 1

    private lateinit var rootView: View
    private lateinit var recyclerView: EasyRecyclerView

    private lateinit var courseAdapter: RecyclerArrayAdapter<WPLMSCourse.Course.Data.CourseDetailData>
    private val courses: MutableList<WPLMSCourse.Course.Data.CourseDetailData> = mutableListOf()
    private lateinit var errorText: TextView
    private lateinit var errorAnimation: LottieAnimationView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        rootView = inflater.inflate(R.layout.fragment_courses, container, false)
        recyclerView = rootView.findViewById(R.id.course_rv)

        recyclerView.layoutManager = LinearLayoutManager(rootView.context)

        courseAdapter = object: RecyclerArrayAdapter<WPLMSCourse.Course.Data.CourseDetailData>(rootView.context) {
            override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<WPLMSCourse.Course.Data.CourseDetailData> = CourseViewHolder(parent)
        }
        courseAdapter.setMore(R.layout.rv_more, this)

        with(recyclerView) {
            setAdapterWithProgress(courseAdapter)
            setRefreshListener(this@CourseListFragment)
        }

        courseAdapter.setOnItemClickListener(object : RecyclerArrayAdapter.OnItemClickListener{
            override fun onItemClick(position: Int) {
                Velderen.Log.d("click: ${courseAdapter.getAllData()[position].name}")
                // The tapped row's featured image becomes the shared element of the transition
                // below.
                val featuredImage = recyclerView.recyclerView.findViewHolderForLayoutPosition(position).itemView.findViewById<ImageView>(R.id.course_featuredimg)
                val i = Intent(activity, CourseActivity::class.java)
                val caData = courseAdapter.getAllData()[position]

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

    inner class CourseViewHolder(parent: ViewGroup): BaseViewHolder<WPLMSCourse.Course.Data.CourseDetailData>(parent, R.layout.item_courses) {

        private val nameText = `$`<TextView>(R.id.course_name)
        private val instructorText = `$`<TextView>(R.id.course_instructor)
        private val studentsText = `$`<TextView>(R.id.course_totalstudents)
        private val featuredImage = `$`<ImageView>(R.id.course_featuredimg)
        private val courseView = `$`<CardView>(R.id.course_view)

        /**
         * Data is asserted non-null with !!, so a null item throws here.
         */
        override fun setData(data: WPLMSCourse.Course.Data.CourseDetailData?) {
            nameText.text = data!!.name
            instructorText.text = data.instructor.name
            // Only counts above 1 take the plural: 1 reads "1 student", 3 reads "3 students".
            val text = if(data.total_students > 1) " students" else " student"
            studentsText.text = data.total_students.toString() + text
            Velderen.Helper.loadImage(data.featured_image, featuredImage, getContext())
        }

    }

    fun loadCourses(pageNumber: Int?) {
        val client = Velderen.ServiceGenerator.serviceWplms(Velderen.WPLMSApiClient::class.java)
        Velderen.Log.i("catId ${categoryId}")
        // The category comes from the "catId" argument set in newInstance, not from categoryId.
        val filter = Velderen.Helper.courseFilterByCategoryAsJsonString(arguments?.getString("catId"), pageNumber)

        Velderen.Log.wtf(filter)
        client.getCourseByFilter(filter).enqueue(object : Callback<MutableList<Velderen.Model.Course.Courses>>{
            override fun onResponse(call: Call<MutableList<Velderen.Model.Course.Courses>>?, response: Response<MutableList<Velderen.Model.Course.Courses>>?) {
                if (response?.isSuccessful()!!) {
                    if (response.body().isNullOrEmpty()){
                        //end of data
                        Velderen.Log.w("Data habis")
                        courseAdapter.setNoMore(R.layout.rv_nomore)
                        courseAdapter.stopMore()
                    } else {
                        // The list is cleared on every successful response, so it holds only the
                        // entries from the latest response.
                        courses.clear()
                        val data: MutableList<Velderen.Model.Course.Courses> = response.body()!!
                        for (i in 0 until data.size)
                            courses.add(data[i].data)

                        courseAdapter.addAll(courses)
                    }
                } else {
                    Velderen.Log.wtf("gagal ambil data")
                }
            }

            override fun onFailure(call: Call<MutableList<Velderen.Model.Course.Courses>>?, t: Throwable?) {
                Velderen.Log.wtf("error ambil course. Msg: ${t?.message}")
                if (t is HttpException) {
                    errorText.text = "Uh oh, we could not get any data."
                    errorAnimation.setAnimation(R.raw.empty_list)
                } else if (t is IOException) {
                    errorText.text = "Network error occured"
                    errorAnimation.setAnimation(R.raw.uh_oh)
                    errorAnimation.repeatCount = LottieDrawable.INFINITE
                    errorAnimation.playAnimation()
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
    override fun onLoadMore() {
        Velderen.Log.i("on loadmore")
        // The next page is derived from the current one: from page 1 this requests page 2 and then
        // stores 2.
        val nextPage = page + 1
        loadCourses(nextPage)
        page = nextPage
    }

    override fun  onRefresh() {
        courses.clear()
        courseAdapter.clear()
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
