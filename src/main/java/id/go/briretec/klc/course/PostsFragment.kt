/*
 * Shows a paged list of posts, either all of them or those of one category, and opens a tapped
 * post in PostActivity. onCreateView inflates the layout, wires the list through setupRecyclerView
 * and requests page 1. loadPosts appends each successful page to the posts list, which the adapter
 * reads directly, then reports the inserted range. Binding the last row triggers a request for
 * page + 1, but only when pageCall shows no request in flight. onDestroyView cancels any pending
 * request.
 */
package id.go.briretec.klc.course

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import retrofit2.Call

import com.airbnb.lottie.LottieAnimationView
import com.velderen.ganteng.Velderen
import com.velderen.ganteng.Velderen.Helper
import com.velderen.ganteng.Velderen.Log
import com.velderen.ganteng.Velderen.Model.KCModel.Post
import com.velderen.ganteng.Velderen.WPLMSApiClient
import com.jude.easyrecyclerview.EasyRecyclerView

import id.go.briretec.klc.PostActivity
import id.go.briretec.klc.R

class PostsFragment : Fragment() {

    private var rootView: View? = null
    private var firstLoadAnim: LottieAnimationView? = null
    private var loadMoreAnim: LottieAnimationView? = null
    private lateinit var rv: EasyRecyclerView
    /**
     * The adapter holds this same list rather than a copy, so every change here must be followed
     * by a notify call. Items are only ever appended, which keeps earlier positions stable.
     */
    private val posts = mutableListOf<Post>()
    /**
     * Last page that loaded successfully. It starts at 1 to match the first request; after page 3
     * arrives, the next end-of-list event asks for page 4.
     */
    private var page: Long? = 1
    /**
     * Stays true until the first successful response hides the first-load animation.
     */
    private var firstLoad = true
    /**
     * The page request in flight, if any. The end of the list asks for the next page only when
     * none is.
     */
    private var pageCall: Call<List<Post>>? = null

    companion object {
        /**
         * A null or blank catId makes loadPosts fetch all posts instead of one category. The value
         * is stored with putSerializable and read back with getString.
         */
        fun newInstance(catId: String? = null): PostsFragment {
            val bundle = Bundle()
            bundle.putSerializable("catId", catId)
            val fragment = PostsFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Binds rows straight from the list it was given and reports to the touch-floor listener when
     * the last row is bound.
     */
    class PostsAdapter(private val list: List<Post>, private val customItemClickListener: Velderen.Interfaces.ChooseItemClickListener) : RecyclerView.Adapter<PostsAdapter.PostViewHolder>() {

        private var touchFloorListener: Velderen.Interfaces.TouchFloorListener? = null

        fun setTouchFloorListener(onTouchFloor: Velderen.Interfaces.TouchFloorListener) {
            touchFloorListener = onTouchFloor
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.posts_list, parent, false)
            return PostViewHolder(layout)
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
            val post = list[position]
            holder.title.text = Helper.stringFromHTML(post.title.rendered)
            holder.author.text = post._embedded?.author?.get(0)?.name
            holder.date.text = Helper.konversiTanggal(post.date)
            val featuredImg = post._embedded?.featured_media?.get(0)?.media_details?.sizes?.medium?.source_url ?: ""
            Helper.loadImage(featuredImg, holder.featuredImage, holder.itemView)
            holder.featuredImage.contentDescription = holder.title.text
            // The click handler captures the position from bind time. Because the list only grows,
            // that position still points to the same post when tapped.
            holder.itemView.findViewById<View>(R.id.post_view).setOnClickListener { v ->
                customItemClickListener.onItemClick(v, position)
            }
            // This fires every time the last row is bound, including when the user scrolls back to
            // it. Duplicate requests are stopped in the fragment by checking pageCall.
            if (position == list.size - 1) {
                touchFloorListener?.onTouchFloorListener(position)
            }

        }

        class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val featuredImage: ImageView = itemView.findViewById<View>(R.id.post_featuredimg) as ImageView
            val title: TextView = itemView.findViewById<View>(R.id.post_title) as TextView
            val author: TextView = itemView.findViewById<View>(R.id.post_author) as TextView
            val date: TextView = itemView.findViewById<View>(R.id.post_date) as TextView
        }

    }

    private fun loadPosts(page: Long) {

        // If arguments is null, nothing loads; newInstance always sets a bundle.
        if (arguments != null) {
            val api = Velderen.ServiceGenerator.serviceWordpress(WPLMSApiClient::class.java)
            val req = if (arguments?.getString("catId").isNullOrBlank())
                api.getAllPosts(page)
            else
                api.getPostsByCategory(arguments?.getString("catId").toString(), page)
            req.enqueue(object : retrofit2.Callback<List<Post>> {
                override fun onResponse(call: Call<List<Post>>?, response: retrofit2.Response<List<Post>>?) {
                    // Cleared before the outcome is checked, so the next end-of-list event can
                    // request again after both success and error.
                    pageCall = null
                    if (response?.isSuccessful!!) {
                        val result = response.body()!!
                        // Item count before appending: with 10 rows and 10 new posts, the range
                        // (10, 10) is reported as inserted.
                        val initPos = rv.adapter.itemCount
                        result.forEach {
                            posts.add(it)
                        }

                        if (firstLoad) {
                            firstLoadAnim?.pauseAnimation()
                            firstLoad = false
                            firstLoadAnim?.visibility = View.GONE
                        }

                        // The page number advances only here, so an error status or failure leaves
                        // it unchanged and the same page is requested again.
                        this@PostsFragment.page = page
                        rv.adapter.notifyItemRangeInserted(initPos, result.size)
                        loadMoreAnim?.pauseAnimation()
                        loadMoreAnim?.visibility = View.GONE
                    } else {
                        loadMoreAnim?.pauseAnimation()
                        loadMoreAnim?.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<List<Post>>?, t: Throwable?) {
                    pageCall = null
                    Log.w(t?.message)
                    // As after an error status: the dots stop and the next bottom-of-list event
                    // asks for the same page again.
                    loadMoreAnim?.pauseAnimation()
                    loadMoreAnim?.visibility = View.GONE
                }
            })
            // Set after enqueue. Retrofit on Android delivers callbacks on the main thread, so
            // this runs before either callback can clear it.
            pageCall = req

        }
    }

    private fun setupRecyclerView() {
        rv = rootView?.findViewById<View>(R.id.posts_rv) as EasyRecyclerView
        rv.layoutManager = LinearLayoutManager(activity)
        rv.isScrollbarFadingEnabled = true

        val rvAdapter = PostsAdapter(posts, object : Velderen.Interfaces.ChooseItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                val intentPost = Intent(context, PostActivity::class.java)
                // Reads from the fragment's list, which is the same list the adapter bound.
                val post = posts[position]
                intentPost.putExtra("postId", post.id)
                intentPost.putExtra("postTitle", Helper.stringFromHTML(post.title.rendered))
                // The image and author extras may be null when the embedded data is absent.
                intentPost.putExtra("postFeaturedImage", post._embedded?.featured_media?.get(0)?.media_details?.sizes?.medium?.source_url)
                intentPost.putExtra("postAuthor", post._embedded?.author?.get(0)?.name)
                intentPost.putExtra("postAuthorId", post._embedded?.author?.get(0)?.id)
                intentPost.putExtra("postDate", post.date)
                // The shared-element transition on the featured image needs API 21 or later; older
                // devices start the activity without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val options = ActivityOptions.makeSceneTransitionAnimation(context as Activity,
                            v.findViewById(R.id.post_featuredimg),
                            getString(R.string.picture_transition_name))
                    startActivity(intentPost, options.toBundle())
                } else
                    startActivity(intentPost)
            }
        })
        rv.adapter = rvAdapter
        // Reaching the last item loads the next page
        rvAdapter.setTouchFloorListener(object : Velderen.Interfaces.TouchFloorListener {
            override fun onTouchFloorListener(position: Int) {
                loadMoreAnim?.playAnimation()
                loadMoreAnim?.visibility = View.VISIBLE
                // Deferred until after the current bind pass, so the in-flight check and the
                // adapter notify happen outside onBindViewHolder.
                rv.post {
                    // With page 2 loaded this requests page 3, or nothing if a request is still
                    // pending.
                    if (pageCall == null) loadPosts((page)?.plus(1)!!)
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_posts, container, false)
        // The animations are looked up before setupRecyclerView and loadPosts, because both use
        // them.
        firstLoadAnim = rootView!!.findViewById(R.id.first_loadingdots)
        loadMoreAnim = rootView!!.findViewById(R.id.loadmore_animation)
        loadMoreAnim?.pauseAnimation()
        loadMoreAnim?.visibility = View.GONE
        firstLoadAnim?.scale = 0.5F

        // Must come before loadPosts, because the response handler reads rv.adapter and rv is
        // lateinit.
        setupRecyclerView()
        loadPosts(1)

        return rootView
    }

    override fun onDestroyView() {
        // Cancels the pending page request so it does not keep running once the view is gone.
        pageCall?.cancel()
        super.onDestroyView()
    }

}
