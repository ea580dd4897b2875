/*
 * Shows posts in nine category tabs and lets the user swap those tabs for a search results list
 * opened from the toolbar. Tapping search reveals a second toolbar with a circular animation and
 * hides the tabs; collapsing it or pressing its navigation button runs the reverse animation and
 * brings the tabs back. A submitted query goes out as one network call whose posts fill
 * searchPosts, a list shared with the results adapter, and the loading, error and list views are
 * switched to match the answer. clearSearchResults runs on every switch and every new query, so
 * old results and calls never carry over.
 */
package id.go.briretec.klc

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.MenuItemCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velderen.ganteng.Velderen
import com.velderen.ganteng.Velderen.Interfaces.ChooseItemClickListener
import com.velderen.ganteng.Velderen.Model.KCModel.Post
import com.transitionseverywhere.Slide
import com.transitionseverywhere.TransitionManager

import id.go.briretec.klc.course.PostsFragment

import io.codetail.animation.ViewAnimationUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostsActivity : BaseDrawerActivity() {

    private lateinit var toolbar: Toolbar

    private var searchMenu: Menu? = null
    private var searchMenuItem: MenuItem? = null

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var searchToolbar: Toolbar
    private lateinit var searchResultContainer: LinearLayout
    private lateinit var activityPostContainer: CoordinatorLayout

    private lateinit var searchResultRv: RecyclerView
    private lateinit var searchErrorContainer: LinearLayout
    private lateinit var searchLoadingContainer: LinearLayout

    /**
     * Same list instance is handed to SearchResultsAdapter in onCreate, so adding or clearing here
     * followed by notifyDataSetChanged is what updates the results list.
     */
    private val searchPosts: MutableList<Post> = mutableListOf()

    /**
     * The search request last sent; a new query, opening or closing search cancels it, and only its
     * answer is shown.
     */
    private var searchCall: Call<List<Post>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_posts)

        toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.setTitle("Knowledge Center")
        activityPostContainer = findViewById(R.id.activity_posts_container)

        setSupportActionBar(toolbar)
        setupSearchToolbar()

        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.view_pager)

        val adapter = CategoryPagerAdapter(supportFragmentManager)
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        viewPager.adapter = adapter
        // With nine pages, a limit of 9 keeps every category page alive once created instead of
        // recreating it on swipe.
        viewPager.offscreenPageLimit = 9
        tabLayout.setupWithViewPager(viewPager)

        searchResultContainer = findViewById(R.id.search_result_container)

        setupDrawer(toolbar)
        setItemSelected(R.id.drawer_posts_identifier, false)

        // search cycle
        searchResultRv = findViewById(R.id.search_result_rv)
        searchResultRv.layoutManager = LinearLayoutManager(this@PostsActivity)
        // Builds the post screen intent from the tapped search result; featured image and author
        // extras go through safe calls, so they are null when the post has no embedded data.
        val listener = object : ChooseItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                val detailIntent = Intent(this@PostsActivity, PostActivity::class.java)
                val selectedPost = searchPosts[position]

                detailIntent.putExtra("postId", selectedPost.id)
                detailIntent.putExtra("postTitle", Velderen.Helper.stringFromHTML(selectedPost.title.rendered))
                detailIntent.putExtra("postFeaturedImage", selectedPost._embedded?.featured_media?.get(0)?.media_details?.sizes?.medium?.source_url)
                detailIntent.putExtra("postAuthor", selectedPost._embedded?.author?.get(0)?.name)
                detailIntent.putExtra("postAuthorId", selectedPost._embedded?.author?.get(0)?.id)
                detailIntent.putExtra("postDate", selectedPost.date)

                // Shared element transitions need Lollipop or later; older devices get a plain
                // start with the same extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The row's icon view is the shared element, matched to the detail screen by
                    // the picture_transition_name string.
                    val options = ActivityOptions
                            .makeSceneTransitionAnimation(this@PostsActivity, v.findViewById(R.id.search_iconpost),
                                    getString(R.string.picture_transition_name))
                    startActivity(detailIntent, options.toBundle())
                } else {
                    startActivity(detailIntent)
                }
            }
        }
        searchResultRv.adapter = SearchResultsAdapter(searchPosts, listener)
        searchErrorContainer = findViewById(R.id.error_container)
        searchLoadingContainer = findViewById(R.id.loading_container)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Profile action opens MyActivity when Velderen.Prefs reports a login, otherwise
            // LoginActivity.
            R.id.action_profile -> if (Velderen.Prefs.isWplmsLogin(this)) {
                startActivity(Intent(this, MyActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            // Opens search: the reveal shows the search toolbar and hides the tabs, then expanding
            // the item gives the SearchView focus; collapsing it later is what triggers the
            // closing path.
            R.id.action_search -> {
                circularReveal(R.id.searchtoolbar, 1, true, true)
                searchMenuItem?.expandActionView()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Positions 0 to 8 map one to one onto fragment and title; position 0 is built with no
     * argument, the rest with a fixed id string.
     */
    private class CategoryPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment? {
            var frag : Fragment? = null
            when (position) {
                0 -> frag = PostsFragment.newInstance()
                1 -> frag = PostsFragment.newInstance("109")
                2 -> frag = PostsFragment.newInstance("113")
                3 -> frag = PostsFragment.newInstance("291")
                4 -> frag = PostsFragment.newInstance("287")
                5 -> frag = PostsFragment.newInstance("289")
                6 -> frag = PostsFragment.newInstance("295")
                7 -> frag = PostsFragment.newInstance("286")
                8 -> frag = PostsFragment.newInstance("288")
            }

            // Null only for a position outside 0 to 8, which getCount keeps the pager from asking
            // for.
            return frag
        }

        override fun getCount(): Int {
            return 9
        }

        override fun getPageTitle(position: Int): CharSequence {
            when (position) {
                0 -> return "All"
                1 -> return "Anggaran"
                2 -> return "Bea Cukai"
                3 -> return "Fiskal"
                4 -> return "Kekayaan Negara"
                5 -> return "Pajak"
                6 -> return "Pengembangan SDM"
                7 -> return "Perbendaharaan"
                8 -> return "Perimbangan Keuangan"
            }
            return ""
        }
    }

    /**
     * Must run after toolbar setup in onCreate, since it fills searchMenu and searchMenuItem,
     * which onOptionsItemSelected and setupSearchView read.
     */
    private fun setupSearchToolbar() {
        searchToolbar = findViewById(R.id.searchtoolbar) as Toolbar
        searchToolbar!!.inflateMenu(R.menu.menu_search)

        searchMenu = searchToolbar.getMenu()
        // Navigation button runs the closing reveal directly, whose end handler restores the tabs.
        searchToolbar!!.setNavigationOnClickListener {
            circularReveal(R.id.searchtoolbar, 1, true, false)
        }

        searchMenuItem = searchMenu?.findItem(R.id.action_filter_search)

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                object : MenuItemCompat.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true
                    }

                    // Returning true lets the collapse go ahead while the closing animation runs.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        circularReveal(R.id.searchtoolbar, 1, true, false)
                        return true
                    }
                })

        setupSearchView()
    }

    private fun setupSearchView() {
        // Cast fails if the menu item has no SearchView as its action view.
        val searchView = searchMenu?.findItem(R.id.action_filter_search)?.actionView as SearchView
        searchView.setSubmitButtonEnabled(false)

        val searchClose = searchView.findViewById(R.id.search_close_btn) as ImageView
        searchClose.setImageResource(R.drawable.ic_close)

        val txtSearch = searchView.findViewById(R.id.search_src_text) as EditText

        txtSearch.hint = "Search.."
        txtSearch.setHintTextColor(Color.DKGRAY)
        txtSearch.setTextColor(resources.getColor(R.color.colorPrimary))
        val view = searchView.findViewById(R.id.search_src_text) as AutoCompleteTextView
        // Reflection sets TextView's private cursor drawable field; any failure is printed and the
        // default cursor stays.
        try {
            val mCursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            mCursorDrawableRes.isAccessible = true
            mCursorDrawableRes.set(view, R.drawable.search_cursor) // use the custom search cursor drawable
        } catch (e: Exception) {
            e.printStackTrace()
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                search(s)
                searchView.clearFocus()
                return true
            }

            // Typing alone starts no request; only a submit calls search.
            override fun onQueryTextChange(s: String): Boolean {
                return true
            }
        })
    }

    /**
     * Puts the screen in its loading state, then sends one query and fills searchPosts from the
     * answer.
     */
    private fun search(query: String) {
        // Must come before searchCall is reassigned: it cancels the previous request and empties
        // the list, so a slow earlier answer is dropped rather than mixed in.
        clearSearchResults()

        searchLoadingContainer!!.visibility = View.VISIBLE
        searchErrorContainer!!.visibility = View.GONE
        searchResultRv!!.visibility = View.GONE

        val call = Velderen.ServiceGenerator.serviceWordpress(Velderen.WPLMSApiClient::class.java).getSearchPosts(query)
        searchCall = call
        call.enqueue(object : Callback<List<Post>> {
            override fun onResponse(call: Call<List<Post>>?, response: Response<List<Post>>?) {

                if (response?.isSuccessful!!) {
                    // Posts are appended one by one in response order to the shared list.
                    val posts = response.body()
                    (0..posts!!.size - 1)
                            .asSequence()
                            .forEach { searchPosts.add(posts[it]) }
                } else {
                    Velderen.Log.d("Cari tidak sukses")
                }

                // Runs for failed responses too, so an unsuccessful answer ends on the error
                // container because searchPosts stayed empty.
                searchResultRv!!.adapter.notifyDataSetChanged()
                if (searchPosts.isEmpty()) {
                    Velderen.Log.d("Data tidak ketemu")
                    searchResultRv!!.visibility = View.GONE
                    searchErrorContainer!!.visibility = View.VISIBLE
                } else {
                    Velderen.Log.d("Data ketemu" + searchPosts.size)
                    searchErrorContainer!!.visibility = View.GONE
                    searchResultRv!!.visibility = View.VISIBLE
                }

                searchLoadingContainer!!.visibility = View.GONE
            }

            override fun onFailure(call: Call<List<Post>>?, t: Throwable?) {
                Velderen.Log.wtf(t?.message)
                // A failure shows the error container as a failed response does; a call cancelled
                // for a newer one leaves the screen to that one.
                if (call == searchCall) {
                    searchErrorContainer.visibility = View.VISIBLE
                    searchLoadingContainer.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Called when the search toolbar opens; clears stale results first, then slides the tabs and
     * pager out and the results container in.
     */
    private fun showSearchResults() {
        clearSearchResults()

        // beginDelayedTransition must precede the visibility changes so they are animated as a
        // slide from the top.
        TransitionManager.beginDelayedTransition(activityPostContainer, Slide(Gravity.TOP))
        tabLayout!!.visibility = View.GONE
        viewPager!!.visibility = View.GONE
        searchResultContainer!!.visibility = View.VISIBLE
    }

    /**
     * Reverse of showSearchResults, reached only from the end of the closing reveal; the final
     * clear also cancels any request still running.
     */
    private fun showTabs() {
        TransitionManager.beginDelayedTransition(activityPostContainer, Slide(Gravity.BOTTOM))
        tabLayout!!.visibility = View.VISIBLE
        viewPager!!.visibility = View.VISIBLE
        searchResultContainer!!.visibility = View.GONE

        clearSearchResults()
    }

    private fun clearSearchResults() {
        searchCall?.cancel()
        searchPosts.clear()
        searchResultRv!!.adapter.notifyDataSetChanged()
    }

    /**
     * Animates the view with viewRootId as a circle that opens (showResults true) or
     * closes from the right-hand action area, over 220 ms.
     */
    fun circularReveal(viewRootId: Int, items: Int, hasOverflowButton: Boolean, showResults: Boolean) {
        // Reveal centre sits at the right, left of the reserved action buttons, and vertically in
        // the middle.
        val myView = findViewById<View>(viewRootId)

        var width = myView.width

        if (items > 0) {
            // Takes away one action button width per item less half a button, so the centre lands
            // mid button. Example: with a 1080 px view, 144 px buttons and a 96 px overflow, one
            // item gives 1080 - (144 - 72) = 1008, then 1008 - 96 = 912 for cx and the radius.
            width -= (items * resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) -
                    resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) / 2)
        }

        if (hasOverflowButton) {
            width -= resources.getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material)
        }

        val cx = width
        val cy = myView.height / 2

        val anim: Animator
        // Opening grows the circle from radius 0 to width; closing shrinks it from width to 0
        // around the same centre.
        if (showResults) {
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0f, width.toFloat())
        } else {
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, width.toFloat(), 0f)
        }

        anim.duration = 220

        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only closing acts at the end: the view is hidden after the circle shrinks to
                // nothing, then the tabs come back.
                if (!showResults) {
                    super.onAnimationEnd(animation)
                    myView.visibility = View.INVISIBLE
                    showTabs()
                }
            }
        })

        // Opening makes the view visible before start so the growing circle is seen, and swaps in
        // the results at once.
        if (showResults) {
            myView.visibility = View.VISIBLE
            showSearchResults()
        }
        anim.start()
    }

    /**
     * Reads the list it is given on every bind and count, so it shows whatever the activity has
     * put in searchPosts at the last notify.
     */
    class SearchResultsAdapter(private val posts: List<Post>,
                               private val listener: ChooseItemClickListener) : RecyclerView.Adapter<SearchResultsAdapter.SearchResultViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
            val row = LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_list, parent, false)
            return SearchResultViewHolder(row)
        }

        override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
            val post = posts[position]

            val title = Velderen.Helper.stringFromHTML(post.title.rendered)
            holder.titleView.text = title
            // Safe calls give a null author or image when the post has no embedded data; get(0)
            // takes the first entry.
            val author = post._embedded?.author?.get(0)?.name
            holder.authorView.text = author
            val date = post.date
            holder.dateView.text = Velderen.Helper.konversiTanggal(date)
            val featuredImage = post._embedded?.featured_media?.get(0)?.media_details?.sizes?.medium?.source_url
            // Image URL falls back to the empty string when the post has no medium featured image.
            var imageUrl = ""
            if (!featuredImage.isNullOrBlank() || !featuredImage.isNullOrEmpty()) {
                imageUrl = featuredImage.toString()
            }
            Velderen.Log.d(imageUrl)
            Velderen.Helper.loadImageAsAvatar(imageUrl, holder.imageView, holder.itemView)

            // implements listener in this search view
            holder.itemView.findViewById<View>(R.id.search_view)
                    .setOnClickListener { v -> listener.onItemClick(v, position) }
        }

        override fun getItemCount(): Int {
            return posts.size
        }

        /**
         * Looks up the four row views once per inflated row, and the adapter reuses them on every
         * rebind.
         */
        class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.search_posttitle)
            val authorView: TextView = itemView.findViewById(R.id.search_postauthor)
            val dateView: TextView = itemView.findViewById(R.id.search_postdate)
            val imageView: ImageView = itemView.findViewById(R.id.search_iconpost)
        }
    }
}
