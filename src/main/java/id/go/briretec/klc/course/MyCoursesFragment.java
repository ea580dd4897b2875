/*
 * Shows the subscribed courses for the user saved in Velderen.Prefs in a pull-to-refresh list, and
 * opens a course screen when a row is tapped. onCreateView sets up the list, its adapter and the
 * error views, then calls onRefresh, which runs loadCourses. That request fills the shared adapter
 * later, from a Retrofit callback. On failure the callback writes into textError and lottieError,
 * so those fields must be looked up before the first refresh. CourseViewHolder binds each row, and
 * Companion offers a factory method.
 */
package id.go.briretec.klc.course;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.velderen.ganteng.Velderen;
import com.velderen.ganteng.klcapi.ServiceGenerator;
import com.velderen.ganteng.klcapi.client.WPLMSApiClient;
import com.velderen.ganteng.klcapi.models.WPLMSUser;
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;

import id.go.briretec.klc.CourseActivity;
import id.go.briretec.klc.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public final class MyCoursesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private EasyRecyclerView myCoursesRv;
    private RecyclerArrayAdapter<WPLMSUser.CourseSubscribed> mCourseAdapter;
    /**
     * Both views are filled by onFailure before showError makes the recycler's error layout
     * visible.
     */
    private TextView textError;
    private LottieAnimationView lottieError;
    private HashMap viewCache;

    private View rootView;

    /**
     * Sends one asynchronous request and returns before any data reaches the adapter. The username
     * from preferences is passed as both of the last two arguments of serviceWplms.
     */
    private void loadCourses() {
        Call<List<WPLMSUser.CourseSubscribed>> call;
        // A new list is made on each call and captured by the callback, and it is cleared before
        // refilling, so it holds only the latest response.
        final List<WPLMSUser.CourseSubscribed> items = new ArrayList<WPLMSUser.CourseSubscribed>();

        ServiceGenerator generator = ServiceGenerator.INSTANCE;
        Context context = getContext();
        call = generator
                .serviceWplms(
                        WPLMSApiClient.User.Profile.Course.class,
                        context,
                        Velderen.Prefs.INSTANCE.getAccessToken(getContext()),
                        Velderen.Prefs.INSTANCE.getUsername(getContext()),
                        Velderen.Prefs.INSTANCE.getUsername(getContext())
                )
                .getUserCourseSubscibed();

        call.enqueue(new Callback<List<WPLMSUser.CourseSubscribed>>() {
            @Override
            public void onResponse(Call<List<WPLMSUser.CourseSubscribed>> call, Response<List<WPLMSUser.CourseSubscribed>> response)
            {
                if (response.isSuccessful()) {


                    // A successful response with no body is treated as the end of the data: the
                    // adapter shows the rv_nomore footer, load-more stops, and existing rows are
                    // kept.
                    if(response.body() == null) {
                        Velderen.Log.INSTANCE.w("Data habis");

                        getCourseAdapter().setNoMore(R.layout.rv_nomore);
                        getCourseAdapter().stopMore();

                        return;
                    }

                    List<WPLMSUser.CourseSubscribed> newItems = response.body();

                    items.clear();

                    for (int i = 0; i < newItems.size(); i++) {
                        items.add(newItems.get(i));
                    }

                    // Clearing before addAll replaces the rows instead of appending, so a second
                    // refresh that returns 3 courses leaves exactly 3 rows, not 6.
                    getCourseAdapter().clear();
                    getCourseAdapter().addAll(items);
                }
                else {
                    // A non-success status is only logged, so the list keeps its previous content
                    // and no error view is shown.
                    Velderen.Log.INSTANCE.wtf("gagal ambil data");
                }
            }

            @Override
            public void onFailure(Call<List<WPLMSUser.CourseSubscribed>> call, Throwable t)
            {
                Velderen.Log.INSTANCE.wtf("error ambil course. Msg: " + t.getMessage());

                // An HttpException gets the empty_list animation, with no looping and no retry
                // handler.
                if(t instanceof HttpException) {
                    getTextError().setText("Uh oh, we could not get any data.");
                    getLottieError().setAnimation(R.raw.empty_list);
                }
                else if(t instanceof IOException) {
                    // Only the IOException branch loops the animation and turns it into a retry
                    // button.
                    getTextError().setText("Network error occured");

                    getLottieError().setAnimation(R.raw.uh_oh);
                    getLottieError().setRepeatCount(LottieDrawable.INFINITE);
                    getLottieError().playAnimation();

                    // Tapping the animation retries the request
                    getLottieError().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            MyCoursesFragment.this.onRefresh();
                        }
                    });
                }
                else {
                    // Any other throwable gets the generic message and the uh_oh animation,
                    // without looping or retry.
                    getTextError().setText("Something error :(");
                    getLottieError().setAnimation(R.raw.uh_oh);
                }


                // Switches the recycler to its error layout, which holds the text and animation
                // set above.
                getMyCoursesRv().showError();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_courses, container, false);
        this.rootView = view;

        this.myCoursesRv = this.rootView.findViewById(R.id.mycoursesrv);

        myCoursesRv.setLayoutManager(new LinearLayoutManager(getContext()));

        // The anonymous adapter only creates a CourseViewHolder for each row, and binding happens
        // in CourseViewHolder.setData.
        mCourseAdapter = new RecyclerArrayAdapter<WPLMSUser.CourseSubscribed>(this.rootView.getContext()) {
            @Override
            public BaseViewHolder<WPLMSUser.CourseSubscribed> OnCreateViewHolder(ViewGroup parent, int viewType) {
                return new CourseViewHolder(parent);
            }
        };

        // The adapter must exist before this call, which shows a progress view until data or an
        // error arrives.
        myCoursesRv.setAdapterWithProgress(this.getCourseAdapter());

        // A swipe calls onRefresh on this fragment, which reloads the whole list.
        myCoursesRv.setRefreshListener(this);

        getCourseAdapter().setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), CourseActivity.class);
                // Gets the tapped row's featured image through its view holder so that it can be
                // the shared element of the transition.
                ImageView view = (ImageView) MyCoursesFragment.this.getMyCoursesRv().getRecyclerView().findViewHolderForLayoutPosition(position).itemView.findViewById(R.id.course_featuredimg);
                // Each extra is read from the adapter data at the same position. The course name
                // is converted from HTML to plain text, and the instructor fields come from the
                // nested instructor object.
                intent.putExtra("courseId", ((WPLMSUser.CourseSubscribed) MyCoursesFragment.this.getCourseAdapter().getAllData().get(position)).getId());
                intent.putExtra("courseName", Velderen.Helper.INSTANCE.stringFromHTML(((WPLMSUser.CourseSubscribed) MyCoursesFragment.this.getCourseAdapter().getAllData().get(position)).getName()));
                intent.putExtra("courseFeatImg", ((WPLMSUser.CourseSubscribed) MyCoursesFragment.this.getCourseAdapter().getAllData().get(position)).getFeatured_image());
                intent.putExtra("courseInstName", ((WPLMSUser.CourseSubscribed) MyCoursesFragment.this.getCourseAdapter().getAllData().get(position)).getInstructor().getName());
                intent.putExtra("courseInstId", ((WPLMSUser.CourseSubscribed) MyCoursesFragment.this.getCourseAdapter().getAllData().get(position)).getInstructor().getId());
                intent.putExtra("courseInstAvatar", ((WPLMSUser.CourseSubscribed) MyCoursesFragment.this.getCourseAdapter().getAllData().get(position)).getInstructor().getAvatar());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Shared element transition of the course image
                    FragmentActivity activity = MyCoursesFragment.this.getActivity();
                    // Shared elements are matched by transition name, which comes from a string
                    // resource. A null activity gives a null name.
                    ActivityOptions transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation((Activity) MyCoursesFragment.this.getActivity(), view, activity != null ? activity.getString(R.string.picture_transition_name) : null);
                    Bundle bundle = transitionActivityOptions.toBundle();
                    MyCoursesFragment.this.startActivity(intent, bundle);
                } else {
                    MyCoursesFragment.this.startActivity(intent);
                }

            }
        });

        // Looked up inside the recycler, whose error layout holds these views. They must be
        // assigned before onRefresh below, because onFailure uses them.
        this.textError = myCoursesRv.findViewById(R.id.text_error);

        this.lottieError = myCoursesRv.findViewById(R.id.lottie_error);

        // Starts the first load as soon as the view exists.
        onRefresh();

        return this.rootView;

    }

    /**
     * Empties viewCache only if the map exists, and leaves a null field alone.
     */
    public void clearViewCache() {
        if(viewCache != null) {
            viewCache.clear();
        }

    }

    /**
     * Called by the swipe gesture, by the retry click and once from onCreateView.
     */
    @Override
    public void onRefresh() {

        loadCourses();
    }

    @Override
    public void onDestroyView() {
        // The superclass teardown runs first, then the cached entries are dropped.
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * These accessors give the anonymous callbacks and listeners the fields set in onCreateView,
     * and they return null before it runs.
     */
    public final EasyRecyclerView getMyCoursesRv() {
        return myCoursesRv;
    }

    public final RecyclerArrayAdapter<WPLMSUser.CourseSubscribed> getCourseAdapter() {
        return mCourseAdapter;
    }

    public final TextView getTextError() {
        return textError;
    }

    public final LottieAnimationView getLottieError() {
        return lottieError;
    }

    /**
     * Row for one subscribed course, inflated from item_courses. Its views are found once in the
     * constructor and reused on every bind.
     */
    public final class CourseViewHolder extends BaseViewHolder<WPLMSUser.CourseSubscribed> {
        private final TextView nameText;
        private final TextView instructorText;
        private final TextView totalStudentsText;
        private final ImageView featuredImageView;
        private final CardView courseCard;

        @Override
        public void setData(WPLMSUser.CourseSubscribed data) {
            nameText.setText(data.getName());
            instructorText.setText(data.getInstructor().getName());

            totalStudentsText.setVisibility(View.GONE);

            Velderen.Helper.INSTANCE.loadImage(data.getFeatured_image(), featuredImageView, getContext());
        }

        public CourseViewHolder(ViewGroup parent) {
            super(parent, R.layout.item_courses);

            View v = this.$(R.id.course_name);

            this.nameText = (TextView)v;

            v = this.$(R.id.course_instructor);

            this.instructorText = (TextView)v;

            v = this.$(R.id.course_totalstudents);

            this.totalStudentsText = (TextView)v;

            v = this.$(R.id.course_featuredimg);

            this.featuredImageView = (ImageView)v;

            v = this.$(R.id.course_view);

            this.courseCard = (CardView)v;
        }
    }

    public MyCoursesFragment() {

    }

    /**
     * A single shared holder, so callers write MyCoursesFragment.Companion.newInstance().
     */
    public static final MyCoursesFragment.Companion Companion = new MyCoursesFragment.Companion();


    public static final class Companion {
        public final MyCoursesFragment newInstance() {
            return new MyCoursesFragment();
        }

        /**
         * Private, so the static field above is the only instance.
         */
        private Companion() {
        }
    }
}
