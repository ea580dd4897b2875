package id.go.briretec.klc.course

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velderen.ganteng.Velderen
import com.velderen.ganteng.klcapi.models.WPLMSCourse
import com.velderen.ganteng.klcapi.models.WPLMSUser
import com.jude.easyrecyclerview.EasyRecyclerView
import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import id.go.briretec.klc.R
import java.io.Serializable

class CurriculumFragment : Fragment() {

    companion object {
        /**
         * The list is saved under "curr". A null list, or one that is not Serializable, throws at
         * the cast.
         */
        fun newInstance(curriculum: List<WPLMSCourse.Course.Data.Curriculum>?): Fragment {
            val args = Bundle().apply {
                putSerializable("curr", curriculum as Serializable)
            }
            val fragment = CurriculumFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    private lateinit var rootView: View
    private lateinit var curriculumRecycler: EasyRecyclerView
    /**
     * Only one of these two adapters is created, depending on login. Reading the other one throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loggedInAdapter: RecyclerArrayAdapter<WPLMSUser.CourseStatus.courseItems>
    private lateinit var guestAdapter: RecyclerArrayAdapter<WPLMSCourse.Course.Data.Curriculum>

    private fun checkLogin() {
        Velderen.Prefs.isWplmsLogin(getContext()!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_course_detail_tab_curriculum, container, false)
        curriculumRecycler = rootView.findViewById(R.id.curriculum_rv)
        curriculumRecycler.setLayoutManager(LinearLayoutManager(rootView.context))

        // The login state is read once when the view is created. Logging in or out later does not
        // switch adapters until the view is recreated.
        val loggedIn = Velderen.Prefs.isWplmsLogin(getContext()!!)
        if (loggedIn) {
            loggedInAdapter = object : RecyclerArrayAdapter<WPLMSUser.CourseStatus.courseItems>(rootView.context) {
                override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<WPLMSUser.CourseStatus.courseItems> {
                    return UserCurriculumHolder(parent)
                }
            }
            checkLogin()
            curriculumRecycler.setAdapterWithProgress(loggedInAdapter)
            (arguments?.getSerializable("curr") as? List<WPLMSCourse.Course.Data.Curriculum>)?.let { loggedInAdapter.addAll(it.map { c -> WPLMSUser.CourseStatus.courseItems(c.key, c.id, c.type ?: "", c.title, c.duration ?: 0, "", null) }) }
        } else {
            guestAdapter = object : RecyclerArrayAdapter<WPLMSCourse.Course.Data.Curriculum>(rootView.context) {
                override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<WPLMSCourse.Course.Data.Curriculum> {
                    return CourseCurriculumHolder(parent)
                }
            }
            checkLogin()
            curriculumRecycler.setAdapterWithProgress(guestAdapter)
            (arguments?.getSerializable("curr") as? List<WPLMSCourse.Course.Data.Curriculum>)?.let { guestAdapter.addAll(it) }
        }

        return rootView
    }

    private var viewCache: HashMap<*, *>? = null

    fun clearViewCache() {
        if (viewCache != null)
            viewCache!!.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Both holders share the item_curriculum layout. A null item sets the title to null, which
     * displays as empty text.
     */
    class UserCurriculumHolder(parent: ViewGroup) : BaseViewHolder<WPLMSUser.CourseStatus.courseItems>(parent, R.layout.item_curriculum) {
        private val titleText: TextView = `$`(R.id.curr_title)

        override fun setData(item: WPLMSUser.CourseStatus.courseItems?) {
            titleText.text = item?.title
        }

    }

    class CourseCurriculumHolder(parent: ViewGroup) : BaseViewHolder<WPLMSCourse.Course.Data.Curriculum>(parent, R.layout.item_curriculum) {
        private val titleText: TextView = `$`(R.id.curr_title)

        override fun setData(item: WPLMSCourse.Course.Data.Curriculum?) {
            titleText.text = item?.title
        }
    }
}
