/*
 * Builds the home screen: it sets up the toolbar and drawer, fills a slider with featured courses
 * from one API call, and fills a vertical list with the latest posts from another call. Both
 * requests are asynchronous. Their results arrive in Retrofit callbacks, which add slides or
 * append to the shared latestPosts list. PostsAdapter holds that same list by reference, so
 * notifyDataSetChanged shows the new rows. Tapping a post sends its id, title, image URL, author
 * and date to PostActivity, and on Lollipop and later animates the image as a shared element.
 */
package id.go.briretec.klc

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import retrofit2.Callback
import retrofit2.Response
import com.velderen.ganteng.Velderen
import com.glide.slider.library.SliderLayout
import com.mikepenz.iconics.view.IconicsImageButton
import java.io.Serializable

class MainActivity : BaseDrawerActivity(),SwipeRefreshLayout.OnRefreshListener {
    private lateinit var mToolbar: Toolbar
    private lateinit var mCollapsing: CollapsingToolbarLayout
    /**
     * This is the same list instance that is handed to PostsAdapter in initPosts, so appending
     * here is what the adapter draws. It starts empty, so the list shows no rows until
     * getLatestPosts returns.
     */
    private val latestPosts = mutableListOf<Velderen.Model.KCModel.Post>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        mToolbar.setTitle("Example Study Portal")
        setSupportActionBar(mToolbar)
        setupDrawer(mToolbar)
        setItemSelected(R.id.drawer_home_identifier, false)

        mCollapsing = findViewById(R.id.main_collapsing)
        // A transparent expanded title hides the toolbar title while the collapsing layout is
        // expanded. It shows only once the layout collapses.
        mCollapsing.setExpandedTitleColor(resources.getColor(android.R.color.transparent))
        // Both calls only start network requests and return at once. Slides and rows appear later,
        // from their callbacks.
        initFeaturedSlider()
        initPosts()
    }

    override fun onRefresh() {
    }

    //region Featured Slider
    private lateinit var sliderLayout: SliderLayout
    private fun initFeaturedSlider() {
        sliderLayout = findViewById(R.id.featured_slider)
        Velderen.ServiceGenerator.serviceWplms(Velderen.WPLMSApiClient::class.java)
                .getFeaturedCourse()
                .enqueue(object: Callback<List<Velderen.Model.Course.Featured>>{
                    override fun onResponse(call: retrofit2.Call<List<Velderen.Model.Course.Featured>>?, response: Response<List<Velderen.Model.Course.Featured>>?) {
                        // Slides are added only for a successful response. On any other response,
                        // or in onFailure, the slider is left empty.
                        if(response?.isSuccessful()!!) {
                            val featured = response.body()
                            // One slide is added per featured course, in list order. For example,
                            // three courses give indices 0, 1 and 2, and three slides.
                            for(_i in 0 until featured?.size!!) {
                                val slide = com.glide.slider.library.SliderTypes.TextSliderView(this@MainActivity)
                                slide.description(featured[_i].data.name)
                                        .image(featured[_i].data.featured_image)
                                        .setProgressBarVisible(true)
                                        .setOnSliderClickListener(object: com.glide.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener {
                                            override fun onSliderClick(slider: com.glide.slider.library.SliderTypes.BaseSliderView?) {
                                                // The listener captures its own _i, so each slide
                                                // passes the id of its own course, widened to Long.
                                                handleId(featured[_i].data.id.toLong())
                                            }
                                        })
                                sliderLayout.addSlider(slide)
                            }
                        }
                    }

                    override fun onFailure(call: retrofit2.Call<List<Velderen.Model.Course.Featured>>?, t: Throwable?) {

                    }

                })

    }

    private fun handleId(id: Long) {

    }
    //endregion

    //region Latest Posts
    private lateinit var postsContainer: RelativeLayout
    private lateinit var loadmorePostsButton: IconicsImageButton
    private lateinit var postsRv: RecyclerView
    private fun initPosts() {
        loadmorePostsButton = findViewById(R.id.posts_cardview_container_loadmore)
        // The load-more button and the whole posts container both open PostsActivity.
        loadmorePostsButton.setOnClickListener { startActivity(Intent(this@MainActivity, PostsActivity::class.java)) }
        postsContainer = findViewById(R.id.posts_container)
        postsContainer.setOnClickListener { startActivity(Intent(this@MainActivity, PostsActivity::class.java)) }

        postsRv = findViewById(R.id.posts_rv)
        postsRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        postsRv.setHasFixedSize(true)
        // With nested scrolling off, the list does not scroll on its own, and scrolling is left to
        // the enclosing layout.
        postsRv.isNestedScrollingEnabled = false

        val adapter = PostsAdapter(latestPosts, object: Velderen.Interfaces.ChooseItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                val intent = Intent(this@MainActivity, PostActivity::class.java)
                // position indexes latestPosts, the same list the adapter displays, so it names
                // the tapped post.
                val post = latestPosts[position]
                intent.putExtra("postId", post.id)
                intent.putExtra("postTitle", Velderen.Helper.stringFromHTML(post.title.rendered))
                var url : String?
                url = post._embedded?.featured_media?.get(0)?.media_details?.sizes?.medium?.source_url
                intent.putExtra("postFeaturedImage", url)
                intent.putExtra("postAuthor", post._embedded?.author?.get(0)?.name)
                // The cast to Serializable? picks that putExtra overload. The value is null when
                // the post has no embedded author.
                intent.putExtra("postAuthorId", post._embedded?.author?.get(0)?.id as Serializable?)
                intent.putExtra("postDate", post.date)
                // Scene transitions need API 21. The row's post_featuredimg view is paired with
                // PostActivity through the picture_transition_name string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val options = ActivityOptions.makeSceneTransitionAnimation(this@MainActivity,
                            v.findViewById(R.id.post_featuredimg), getString(R.string.picture_transition_name))
                    startActivity(intent, options.toBundle())
                } else {
                    startActivity(intent)
                }
            }
        })
        postsRv.adapter = adapter

        Velderen.ServiceGenerator.serviceWordpress(Velderen.WPLMSApiClient::class.java)
                .getLatestPosts()
                .enqueue(object : Callback<List<Velderen.Model.KCModel.Post>> {
            override fun onResponse(call: retrofit2.Call<List<Velderen.Model.KCModel.Post>>?, response: Response<List<Velderen.Model.KCModel.Post>>?) {
                if (response?.isSuccessful()!!) {
                    // Each successful response is appended after any posts already held, not put
                    // in their place.
                    val data = response.body()!!
                    for (i in 0 until data.size)
                        latestPosts.add(data[i])
                    // The full refresh is needed because the adapter reads the shared list
                    // directly and is not told which rows were added.
                    postsRv.adapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: retrofit2.Call<List<Velderen.Model.KCModel.Post>>?, t: Throwable?) {
                // On failure, only the throwable's message is logged and the list stays as it was.
                Velderen.Log.wtf(t?.message!!)
            }

        })
    }

    /**
     * The adapter does not copy posts. It shows whatever the caller's list holds and forwards row
     * taps to clickListener.
     */
    class PostsAdapter(private val posts: MutableList<Velderen.Model.KCModel.Post>
                       , private val clickListener: Velderen.Interfaces.ChooseItemClickListener): RecyclerView.Adapter<PostsAdapter.PostViewHolder>() {

        override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
            val post = posts[position]
            holder.getTitleView().text = Velderen.Helper.stringFromHTML(post.title.rendered)
            holder.getAuthorView().text = post._embedded?.author?.get(0)?.name
            holder.getDateView().text = Velderen.Helper.konversiTanggal(post.date)
            val url = post._embedded?.featured_media?.get(0)?.media_details?.sizes?.medium?.source_url
            var sUrl = ""
            // A null url leaves sUrl as the empty string. Any other value is passed on as its
            // string form.
            if (!url.isNullOrBlank() || !url.isNullOrEmpty())
                sUrl = url.toString()
            Velderen.Helper.loadImage(sUrl, holder.getImageView(), holder.itemView)
            // The listener is set again on every bind, replacing the one from the row's previous
            // use, and reports the position it was bound with.
            holder.itemView.findViewById<View>(R.id.post_view).setOnClickListener {
                clickListener.onItemClick(it, position)
            }
        }

        override fun getItemCount(): Int {
            return posts.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            val row = LayoutInflater.from(parent.context).inflate(R.layout.posts_list, parent, false)
            return PostViewHolder(row)
        }

        /**
         * The four views are looked up once per holder, so each bind reuses the stored references.
         */
        class PostViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val titleView: TextView = itemView.findViewById(R.id.post_title)
            private val authorView: TextView = itemView.findViewById(R.id.post_author)
            private val dateView: TextView = itemView.findViewById(R.id.post_date)
            private val imageView: ImageView = itemView.findViewById(R.id.post_featuredimg)

            fun getTitleView(): TextView {return titleView}
            fun getAuthorView(): TextView {return authorView}
            fun getDateView(): TextView {return dateView}
            fun getImageView(): ImageView {return imageView}

        }
    }
    //endregion

}
