/*
 * Shows the detail screen for one course. It reads the course id, name and image URL from the
 * launching intent and shows the image at once. It then fetches the course detail and fills the
 * title, instructor, student count, rating stars, price text, short description and review list
 * from the first returned detail. Once that succeeds it sets the toolbar title and asks a second
 * endpoint which courses the logged-in user has subscribed to; that answer decides the enroll
 * button's label and click action. Static accessors let the anonymous callbacks reach private
 * fields, and a nested dialog fragment shows the full description as HTML.
 */
package id.go.briretec.klc;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velderen.ganteng.Velderen;
import com.velderen.ganteng.Velderen.Helper;
import com.velderen.ganteng.Velderen.Log;
import com.velderen.ganteng.Velderen.Model.Course.CourseDetail;
import com.velderen.ganteng.Velderen.Prefs;
import com.velderen.ganteng.KLCContentHTMLHelperView;
import com.velderen.ganteng.klcapi.ServiceGenerator;
import com.velderen.ganteng.klcapi.client.WPLMSApiClient;
import com.velderen.ganteng.klcapi.models.WPLMSUser;
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.mikepenz.iconics.view.IconicsTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every view field is bound in onCreate before loadCourse runs; the callbacks reach these fields
 * only through the static accessors below, which throw when a view is still unbound instead of
 * returning null.
 */
public final class CourseActivity extends AppCompatActivity {

    /**
     * Lazily created by findCachedView and maps a view id to its view; entries are never removed.
     */
    private HashMap viewCache;
    /**
     * Read from the "courseId" extra; it names the course for the detail request and is matched
     * against subscribed course ids.
     */
    private int courseId;
    /**
     * Starts as the "courseName" intent extra and is replaced by the server's name once the detail
     * arrives; setupToolbar and startCourseEnterActivity throw if it is null when they run.
     */
    private String courseName;
    /**
     * Starts as the "courseFeatImg" extra, then is replaced by the server's featured image, so the
     * image may load twice.
     */
    private String featuredImageUrl;
    private ImageView featuredImageView;
    private TextView courseTitleView;
    private TextView instructorView;
    private ImageView instructorAvatarView;
    private TextView totalStudentsView;
    private TextView descriptionText;
    private TextView courseTypeText;
    private Button readMoreButton;
    private Button enrollButton;
    private IconicsTextView iconTotalStudents;
    private TextView iconTotalRating;
    private IconicsTextView iconStarsTotalRating;
    private IconicsTextView iconTotalReviewer;
    /**
     * Holds every detail from the last successful response, in response order; the screen reads
     * only index 0.
     */
    private List<CourseDetail> courseDetails = (List) new ArrayList<CourseDetail>();
    /**
     * Reviews of all details flattened in response order; it is the source the review adapter is
     * refilled from.
     */
    private List<CourseDetail.Reviews> reviews = (List) new ArrayList<CourseDetail.Reviews>();
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private EasyRecyclerView reviewRecyclerView;
    /**
     * Created in onCreate with ReviewViewHolder rows; each successful load clears it and adds all
     * of reviews.
     */
    private RecyclerArrayAdapter<CourseDetail.Reviews> reviewAdapter;
    private Toolbar toolbar;

    /**
     * Full-screen dialog that renders a course description HTML string taken from its arguments;
     * build it through factory.newInstance so the string is present when onCreateView reads it.
     */
    public static final class CourseDescriptionDialog extends DialogFragment {

        private HashMap viewCache;
        private View dialogView;
        private ImageButton closeButton;
        private KLCContentHTMLHelperView descriptionView;
        /**
         * Shared factory instance; callers use it instead of constructing the dialog directly.
         */
        public static final CourseActivity.CourseDescriptionDialog.Factory factory = new CourseActivity.CourseDescriptionDialog.Factory(null);

        public static final class Factory {

            private Factory() {
            }

            /**
             * The marker argument is not read; it only selects this public constructor, and
             * callers pass null.
             */
            public Factory(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Stores the description in the fragment arguments under "catId", where onCreateView
             * reads it back, so the text also reaches a re-created fragment. A null description
             * throws at once.
             */
            public final CourseDescriptionDialog newInstance(String data) {
                Intrinsics.checkParameterIsNotNull(data, "data");
                Bundle bundle = new Bundle();
                bundle.putSerializable("catId", (Serializable) data);
                CourseDescriptionDialog dialog = new CourseDescriptionDialog();
                dialog.setArguments(bundle);
                return dialog;
            }
        }

        /**
         * Inflates the layout, binds the close button and HTML view, then loads the cleaned
         * description into the HTML view and wires the close button to dismiss. Views must be
         * bound before the null checks that follow, or those checks throw.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Intrinsics.checkParameterIsNotNull(inflater, "inflater");
            View view = inflater.inflate(id.go.briretec.klc.R.layout.dialog_coursedescription, container, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou\u2026iption, container, false)");
            this.dialogView = view;
            view = this.dialogView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dialogView");
            }

            view = view.findViewById(id.go.briretec.klc.R.id.dialog_close);
            Intrinsics.checkExpressionValueIsNotNull(view, "dialogView.findViewById(R.id.dialog_close)");
            this.closeButton = (ImageButton)view;
            view = this.dialogView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dialogView");
            }

            view = view.findViewById(id.go.briretec.klc.R.id.description_full);
            Intrinsics.checkExpressionValueIsNotNull(view, "dialogView.findViewById(R.id.description_full)");
            this.descriptionView = (KLCContentHTMLHelperView)view;

            Helper helper = Helper.INSTANCE;
            Bundle arguments = getArguments();
            // Missing arguments or a missing "catId" entry give null here, and throwNpe then
            // raises NullPointerException.
            String rawDescription = arguments != null ? arguments.getString("catId") : null;
            if (rawDescription == null) {
                Intrinsics.throwNpe();
            }
            // contentCleaner returns a two-part value; only the first part is used as the HTML to
            // show, and the second part is read and dropped.
            Velderen.Helper.VelderenGanteng cd = helper.contentCleaner(rawDescription);
            String courseDescription = cd.component1();
            cd.component2();

            KLCContentHTMLHelperView htmlView = this.descriptionView;
            if(htmlView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDescriptionView");
            }

            // The header is set before loadHtml, together with the settings below, so the load
            // made by loadHtml already carries it.
            htmlView.addHttpHeader("X-Requested-With", "Aplikasi KLC Mobile by Sample Developer developer@mail.example");
            htmlView = this.descriptionView;
            if (htmlView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDescriptionView");
            }
            htmlView.setMixedContentAllowed(false);
            htmlView = this.descriptionView;
            if (htmlView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDescriptionView");
            }
            // The client is installed before loading so its onPageFinished runs for this page and
            // adds smooth scrolling to in-page links.
            htmlView.setWebViewClient((WebViewClient)(new DescriptionWebViewClient()));
            htmlView = this.descriptionView;
            if (htmlView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDescriptionView");
            }
            htmlView.loadHtml(courseDescription);

            ImageButton close = this.closeButton;
            if (close == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDialogClose");
            }

            // Dismissing removes the dialog; onDestroyView then clears the view cache.
            close.setOnClickListener((OnClickListener)(new OnClickListener() {
                @Override
                public final void onClick(View it) {
                    CourseActivity.CourseDescriptionDialog.this.dismiss();
                }
            }));
            view = this.dialogView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dialogView");
            }
            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Empties the view cache; does nothing while the map has not been created.
         */
        public void clearCache() {
            if(viewCache != null) {
                viewCache.clear();
            }
        }

        /**
         * After super.onStart the dialog window exists, so its size can be set to fill the screen
         * in both directions; when there is no dialog the resize is skipped.
         */
        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if(dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        /**
         * Clearing the cache after the view hierarchy is torn down drops any references to views
         * that no longer exist.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            this.clearCache();
        }


    }

    /**
     * Returns the activity's own list rather than a copy, so the callback's clear and add calls
     * change the activity's data directly.
     */
    public static final List getCourseDetails(CourseActivity activity) {
        return activity.courseDetails;
    }

    public static final void setCourseName(CourseActivity activity, String name) {
        activity.courseName = name;
    }

    public static final List getReviews(CourseActivity activity) {
        return activity.reviews;
    }

    public static final void setFeaturedImageUrl(CourseActivity activity, String url) {
        activity.featuredImageUrl = url;
    }

    public static final String getCourseName(CourseActivity activity) {
        return activity.courseName;
    }

    public static final String getFeaturedImageUrl(CourseActivity activity) {
        return activity.featuredImageUrl;
    }

    /**
     * Like the other view getters below, this throws an uninitialized-property exception when
     * onCreate has not yet bound the view.
     */
    public static final ImageView getFeaturedImageView(CourseActivity activity) {
        ImageView view = activity.featuredImageView;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseFeaturedImage");
        }
        return view;
    }

    public static final TextView getCourseTitleView(CourseActivity activity) {
        TextView view = activity.courseTitleView;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseTitle");
        }
        return view;
    }

    public static final TextView getInstructorView(CourseActivity activity) {
        TextView view = activity.instructorView;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseInstructor");
        }

        return view;
    }

    public static final TextView getCourseTypeText(CourseActivity activity) {
        TextView view = activity.courseTypeText;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseTypeText");
        }

        return view;
    }

    public static final ImageView getInstructorAvatarView(CourseActivity activity) {
        ImageView view = activity.instructorAvatarView;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseInstructorAvatar");
        }

        return view;
    }

    public static final TextView getTotalStudentsView(CourseActivity activity) {
        TextView view = activity.totalStudentsView;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseTotalStudents");
        }

        return view;
    }

    public static final IconicsTextView getIconTotalStudents(CourseActivity activity) {
        IconicsTextView view = activity.iconTotalStudents;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseIconTotalStudents");
        }

        return view;
    }

    public static final IconicsTextView getIconTotalReviewer(CourseActivity activity) {
        IconicsTextView view = activity.iconTotalReviewer;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseIconTotalReviewer");
        }

        return view;
    }

    public static final TextView getIconTotalRating(CourseActivity activity) {
        TextView view = activity.iconTotalRating;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseIconTotalRating");
        }

        return view;
    }

    /**
     * Reads the three intent extras, shows the intent's image, then fetches the course detail
     * asynchronously; the response callback fills the screen and then starts the subscription
     * check. It runs from both onCreate and onResume.
     */
    private final void loadCourse() {
        Intent intent = this.getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        // getExtras() is dereferenced directly, so an intent without extras throws
        // NullPointerException; a missing "courseId" gives 0.
        this.courseId = intent.getExtras().getInt("courseId");
        intent = this.getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        this.courseName = intent.getExtras().getString("courseName");
        intent = this.getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        this.featuredImageUrl = intent.getExtras().getString("courseFeatImg");
        // The image is loaded only while the activity is not finishing, because the loader is
        // given this activity as its context. A null "courseFeatImg" throws here.
        if(!this.isFinishing()) {
            Helper helper = Helper.INSTANCE;
            String imageUrl = this.featuredImageUrl;
            if(imageUrl == null) {
                Intrinsics.throwNpe();
            }

            ImageView imageView = this.featuredImageView;
            if(imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCourseFeaturedImage");
            }
            helper.loadImage(imageUrl, imageView, (Context)this);
        }


        // The request is queued asynchronously; onResponse or onFailure runs later, and nothing on
        // the screen changes until then.
        Velderen.ServiceGenerator.INSTANCE.serviceWplms(Velderen.WPLMSApiClient.class).getCourseDetail(this.courseId).enqueue((Callback)(new Callback() {

            @Override
            @SuppressLint({"SetTextI18n"})
            public void onResponse(Call call, Response response) {
                Log log = Log.INSTANCE;
                // A null response throws; a response that is not successful skips all screen
                // updates and only logs its error body.
                Boolean successful = response != null?response.isSuccessful():null;
                if(successful == null) {
                    Intrinsics.throwNpe();
                }
                boolean isSuccessful = successful.booleanValue();
                if(isSuccessful) {
                    Object body = response.body();
                    if(body == null) {
                        Intrinsics.throwNpe();
                    }
                    // The body is treated as a list of CourseDetail; a null body throws before the
                    // lists are touched.
                    List details = (List)body;
                    int size = details.size();

                    // each load replaces the previous data instead of appending to it
                    CourseActivity.getCourseDetails(CourseActivity.this).clear();
                    CourseActivity.getReviews(CourseActivity.this).clear();

                    // Each detail is appended, and its reviews are copied one by one into reviews.
                    // A detail whose review list is null throws. Example: two details with 3 and 2
                    // reviews give courseDetails of size 2 and reviews of size 5, detail 0's
                    // first.
                    for(int i = 0; i < size; ++i) {
                        CourseActivity.getCourseDetails(CourseActivity.this).add(details.get(i));
                        List detailReviews = ((CourseDetail)details.get(i)).getData().getReviews();
                        Integer reviewCount = detailReviews != null?Integer.valueOf(detailReviews.size()):null;
                        if(reviewCount == null) {
                            Intrinsics.throwNpe();
                        }

                        int count = reviewCount.intValue();

                        for(int j = 0; j < count; ++j) {
                            List reviewList = CourseActivity.getReviews(CourseActivity.this);
                            detailReviews = ((CourseDetail)details.get(i)).getData().getReviews();
                            if(detailReviews == null) {
                                Intrinsics.throwNpe();
                            }

                            reviewList.add(detailReviews.get(j));
                        }
                    }

                    // The screen is driven by detail 0 only, so the response must hold at least
                    // one detail or get(0) throws IndexOutOfBoundsException. The server's name and
                    // image replace the values from the intent.
                    CourseActivity.setCourseName(CourseActivity.this, ((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getCourse().getName());
                    CourseActivity.setFeaturedImageUrl(CourseActivity.this, ((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getCourse().getFeatured_image());
                    if(!CourseActivity.this.isFinishing()) {
                        Helper helper = Helper.INSTANCE;
                        String imageUrl = CourseActivity.getFeaturedImageUrl(CourseActivity.this);
                        if(imageUrl == null) {
                            Intrinsics.throwNpe();
                        }

                        ImageView imageView = CourseActivity.getFeaturedImageView(CourseActivity.this);
                        helper.loadImage(imageUrl, imageView, (Context)CourseActivity.this);
                    }

                    TextView titleView = CourseActivity.getCourseTitleView(CourseActivity.this);
                    CharSequence title = (CharSequence)CourseActivity.getCourseName(CourseActivity.this);
                    if(title == null) {
                        Intrinsics.throwNpe();
                    }

                    titleView.setText(title);
                    CourseActivity.getInstructorView(CourseActivity.this).setText((CharSequence)((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getCourse().getInstructor().getName());
                    // A null total_students is shown as 0.
                    Integer totalStudents = ((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getCourse().getTotal_students();
                    int totalStudentsNumber;
                    if(totalStudents != null) {
                        totalStudentsNumber = totalStudents.intValue();
                    } else {
                        totalStudentsNumber = 0;
                    }

                    // String.valueOf turns a null rating count or average into the text "null".
                    String ratingCount = String.valueOf(((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getCourse().getRating_count());
                    String averageRatingText = String.valueOf(((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getCourse().getAverage_rating());
                    Object averageRating = ((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getCourse().getAverage_rating();
                    double avgRating = 0.0D;

                    List contentFiles = (List)(new ArrayList());
                    Object priceHtml = ((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getCourse().getPrice_html();
                    new com.google.gson.Gson();
                    // A String price_html is shown as it is; any other value, null included, shows
                    // "Private".
                    if((priceHtml instanceof String)) {
                        Log.INSTANCE.d("String: " + priceHtml);
                        CourseActivity.getCourseTypeText(CourseActivity.this).setText(priceHtml.toString());
                    } else {
                        CourseActivity.getCourseTypeText(CourseActivity.this).setText((CharSequence)"Private");
                    }


                    // average_rating may arrive as a String or an Integer; a String is parsed (a
                    // non-numeric one throws NumberFormatException) and any other type leaves 0.0,
                    // which draws five empty stars. Example: "4.5" gives 4.5, drawn as four full
                    // stars and a half.
                    if((averageRating instanceof String)) {
                        avgRating = Double.parseDouble((String)averageRating);
                    } else if((averageRating instanceof Integer)) {
                        avgRating = (double)((Number)averageRating).intValue();
                    }

                    String stars = CourseActivity.this.ratingToStars(avgRating);
                    Helper helper;
                    if(!CourseActivity.this.isFinishing()) {
                        helper = Helper.INSTANCE;
                        String instructorAvatarUrl = ((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getCourse().getInstructor().getAvatar();
                        ImageView instructorAvatarView = CourseActivity.getInstructorAvatarView(CourseActivity.this);
                        helper.loadImage(instructorAvatarUrl, instructorAvatarView, (Context)CourseActivity.this);
                    }

                    TextView totalStudentsView;
                    String totalStudentsText;

                    // Counts below 2 use the singular: 0 gives "0 student", 1 gives "1 student", 2
                    // gives "2 students".
                    if(totalStudentsNumber < 2) {
                        totalStudentsView = CourseActivity.getTotalStudentsView(CourseActivity.this);
                        totalStudentsText = String.valueOf(totalStudentsNumber) + " student";
                    } else {
                        totalStudentsView = CourseActivity.getTotalStudentsView(CourseActivity.this);
                        totalStudentsText = String.valueOf(totalStudentsNumber) + " students";
                    }
                    totalStudentsView.setText((CharSequence)totalStudentsText);
                    // The "{gmd-group}" token in the text is drawn by IconicsTextView as an icon
                    // after the number.
                    CourseActivity.getIconTotalStudents(CourseActivity.this).setText((CharSequence)(String.valueOf(totalStudentsNumber) + " {gmd-group}"));
                    CourseActivity.getIconTotalReviewer(CourseActivity.this).setText((CharSequence)(ratingCount + " {gmd-group}"));
                    CourseActivity.getIconTotalRating(CourseActivity.this).setText((CharSequence)averageRatingText);
                    CourseActivity.getIconStarsTotalRating(CourseActivity.this).setText((CharSequence)stars);
                    // Clearing before addAll keeps repeated loads from duplicating rows;
                    // notifyDataSetChanged redraws the list.
                    CourseActivity.getReviewAdapter(CourseActivity.this).clear();
                    CourseActivity.getReviewAdapter(CourseActivity.this).addAll(CourseActivity.getReviews(CourseActivity.this));
                    CourseActivity.getReviewAdapter(CourseActivity.this).notifyDataSetChanged();
                    helper = Helper.INSTANCE;
                    String description = ((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getDescription();
                    if(description == null) {
                        Intrinsics.throwNpe();
                    }
                    // The short view shows the cleaned description turned from HTML into display
                    // text, while Read more passes the uncleaned description, which the dialog
                    // cleans itself.
                    String courseDescription = helper.contentCleaner(description).component1();
                    CourseActivity.getDescriptionText(CourseActivity.this).setText((CharSequence)Helper.INSTANCE.stringFromHTML(courseDescription));
                    // The listener is replaced on every load and reads detail 0 when clicked, so
                    // it opens whatever description was loaded last; a null description throws at
                    // click time.
                    CourseActivity.getReadMoreButton(CourseActivity.this).setOnClickListener((OnClickListener)(new OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            CourseActivity.CourseDescriptionDialog.Factory factory = CourseActivity.CourseDescriptionDialog.factory;
                            String fullDescription = ((CourseDetail)CourseActivity.getCourseDetails(CourseActivity.this).get(0)).getData().getDescription();
                            if(fullDescription == null) {
                                Intrinsics.throwNpe();
                            }

                            factory.newInstance(fullDescription).show(CourseActivity.this.getSupportFragmentManager(), "dsa");
                            Log.INSTANCE.d("Click");
                        }
                    }));
                    Log reviewLog = Log.INSTANCE;
                    RecyclerView.Adapter adapter = CourseActivity.getReviewRecyclerView(CourseActivity.this).getAdapter();
                    Intrinsics.checkExpressionValueIsNotNull(adapter, "mReviewRv.adapter");
                    reviewLog.d("count review: " + String.valueOf(adapter.getItemCount()));
                    CourseActivity activity = CourseActivity.this;
                    // The toolbar is set up only now, after courseName holds the server's name, so
                    // the title shows it; a null name throws here.
                    CourseActivity.invokeSetupToolbar(activity);
                    // The subscription check starts only after a successful detail load, and only
                    // its successful response enables the enroll button.
                    CourseActivity.this.checkUserSubscription((Context)CourseActivity.this, CourseActivity.getCourseId(CourseActivity.this));
                } else {
                    log.wtf("error: " + response.errorBody());
                }

            }

            @Override
            public void onFailure(Call call, Throwable throwable) {
                Log log = Log.INSTANCE;
                // A throwable with no message is logged by its class name.
                String message = throwable != null?throwable.getMessage():null;
                if(message == null) {
                    message = String.valueOf(throwable);
                }

                log.wtf(message);
            }
        }));
    }

    /**
     * Throws when onCreate has not yet bound the star rating view.
     */
    public static final IconicsTextView getIconStarsTotalRating(CourseActivity activity) {
        IconicsTextView view = activity.iconStarsTotalRating;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseIconStarsTotalRating");
        }
        return view;
    }

    /**
     * Passes the id and name under "course_id" and "course_title". courseName must be non-null.
     */
    private final void startCourseEnterActivity() {
        Bundle bundle = new Bundle();
        bundle.putInt("course_id", this.courseId);
        String name = this.courseName;
        if(name == null) {
            Intrinsics.throwNpe();
        }
        bundle.putString("course_title", name);

        Helper helper = Helper.INSTANCE;
        Context context = (Context)this;
        AppCompatActivity activity = (AppCompatActivity)this;
        Class target = CourseEnterActivity.class;
        helper.startActivityWithFadeIn(context, activity, target, bundle);
    }

    /**
     * Throws when onCreate has not yet created the adapter.
     */
    public static final RecyclerArrayAdapter getReviewAdapter(CourseActivity activity) {
        RecyclerArrayAdapter<CourseDetail.Reviews> adapter = activity.reviewAdapter;
        if(adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mReviewAdapter");
        }
        return adapter;
    }

    /**
     * Sets the toolbar title from courseName, installs the toolbar as the action bar and shows the
     * up arrow, which onOptionsItemSelected turns into a back press. Needs onCreate to have bound
     * the toolbar.
     */
    private final void setupToolbar() {
        Toolbar bar = this.toolbar;
        if(bar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
        }

        String title = courseName;
        if(title == null) {
            Intrinsics.throwNpe();
        }
        bar.setTitle((CharSequence)title);
        bar = this.toolbar;
        if(bar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
        }
        setSupportActionBar(bar);
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static final TextView getDescriptionText(CourseActivity activity) {
        TextView view = activity.descriptionText;
        if(view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseDescriptionText");
        }

        return view;
    }

    public static final Button getReadMoreButton(CourseActivity activity) {
        Button button = activity.readMoreButton;
        if(button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCourseDescriptionReadmore");
        }

        return button;
    }

    public static final EasyRecyclerView getReviewRecyclerView(CourseActivity activity) {
        EasyRecyclerView recyclerView = activity.reviewRecyclerView;
        if(recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mReviewRv");
        }

        return recyclerView;
    }

    /**
     * Static bridge so the anonymous callback can call the private setupToolbar.
     */
    public static final void invokeSetupToolbar(CourseActivity activity) {
        activity.setupToolbar();
    }

    public static final int getCourseId(CourseActivity activity) {
        return activity.courseId;
    }

    public static final Button getEnrollButton(CourseActivity activity) {
        Button button = activity.enrollButton;
        if(button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mButtonEnroll");
        }

        return button;
    }

    /**
     * Static bridge so the click listeners can call the private startCourseEnterActivity.
     */
    public static final void openCourseEnter(CourseActivity activity) {
        activity.startCourseEnterActivity();
    }

    /**
     * Maps a rating to five star icon tokens. A whole number n from 1 to 5 gives n full stars; a
     * value strictly between n and n+1 gives n full stars and a half. Example: 3.7 gives three
     * full stars, a half and one border. Values of 0 or below, above 5 or NaN fail every test and
     * give five borders.
     */
    public final String ratingToStars(double Rating) {
        return Rating == 5.0D?"{gmd-star}{gmd-star}{gmd-star}{gmd-star}{gmd-star}":(Rating < 5.0D && Rating > 4.0D?"{gmd-star}{gmd-star}{gmd-star}{gmd-star}{gmd-star-half}":(Rating == 4.0D?"{gmd-star}{gmd-star}{gmd-star}{gmd-star}{gmd-star-border}":(Rating < 4.0D && Rating > 3.0D?"{gmd-star}{gmd-star}{gmd-star}{gmd-star-half}{gmd-star-border}":(Rating == 3.0D?"{gmd-star}{gmd-star}{gmd-star}{gmd-star-border}{gmd-star-border}":(Rating < 3.0D && Rating > 2.0D?"{gmd-star}{gmd-star}{gmd-star-half}{gmd-star-border}{gmd-star-border}":(Rating == 2.0D?"{gmd-star}{gmd-star}{gmd-star-border}{gmd-star-border}{gmd-star-border}":(Rating < 2.0D && Rating > 1.0D?"{gmd-star}{gmd-star-half}{gmd-star-border}{gmd-star-border}{gmd-star-border}":(Rating == 1.0D?"{gmd-star}{gmd-star-border}{gmd-star-border}{gmd-star-border}{gmd-star-border}":(Rating < 1.0D && Rating > 0.0D?"{gmd-star-half}{gmd-star-border}{gmd-star-border}{gmd-star-border}{gmd-star-border}":"{gmd-star-border}{gmd-star-border}{gmd-star-border}{gmd-star-border}{gmd-star-border}")))))))));
    }


    /**
     * Reads the stored access token and username, builds a user-scoped service with them (the
     * username is passed twice) and fetches the user's subscribed courses; the callback then sets
     * the enroll button's label, click action and enabled state.
     */
    public final void checkUserSubscription(Context context, final int courseId) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        String accessToken = Prefs.INSTANCE.getAccessToken(context);
        String username = Prefs.INSTANCE.getUsername(context);

        ServiceGenerator.INSTANCE.serviceWplms(WPLMSApiClient.User.Profile.Course.class, context, accessToken, username, username).getUserCourseSubscibed().enqueue((Callback)(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

                Log log = Log.INSTANCE;
                Boolean successful = response != null?response.isSuccessful():null;
                if(successful == null) {
                    Intrinsics.throwNpe();
                }

                if(successful) {
                    Object body = response.body();
                    if(body == null) {
                        Intrinsics.throwNpe();
                    }

                    List progressList = (List)body;
                    int size = progressList.size();
                    String userStatus = "";

                    // Keeps the user_status of the last entry whose id equals courseId; with no
                    // match it stays "".
                    for(int i = 0; i < size; ++i) {
                        if(((WPLMSUser.CourseSubscribed)progressList.get(i)).getId() == courseId) {
                            userStatus = ((WPLMSUser.CourseSubscribed)progressList.get(i)).getUser_status();
                        }
                    }

                    // A second pass sets isEnroll true at the first matching id; an empty list
                    // leaves it false, so isEnroll is true exactly when some entry matches.
                    Iterable iterable = (Iterable)progressList;
                    boolean isEnroll = false;
                    if(!(iterable instanceof Collection) || !((Collection)iterable).isEmpty()) {
                        Iterator iterator = iterable.iterator();

                        while(iterator.hasNext()) {
                            if(((WPLMSUser.CourseSubscribed)iterator.next()).getId() == courseId) {
                                isEnroll = true;
                                break;
                            }
                        }
                    }

                    CourseActivity.UserSubscriptionStatus subscription = new CourseActivity.UserSubscriptionStatus(isEnroll, userStatus);
                    boolean subscribed = subscription.isSubscribed();
                    String status = subscription.getUserStatus();
                    OnClickListener listener;
                    Button button;
                    // For a subscribed user the label starts as "Start"; a status other than "1"
                    // or "2", null included, keeps that label and sets no listener here.
                    if(subscribed) {
                        CourseActivity.getEnrollButton(CourseActivity.this).setText((CharSequence)"Start");
                        if(status != null) {
                            // Switching on hashCode narrows the status to the "1" or "2" branch,
                            // and each case confirms it with equals before acting.
                            switch(status.hashCode()) {
                                case 49:
                                    if(status.equals("1")) {
                                        CourseActivity.getEnrollButton(CourseActivity.this).setText((CharSequence)"Start");
                                        button = CourseActivity.getEnrollButton(CourseActivity.this);
                                        listener = (OnClickListener)(new OnClickListener() {
                                            @Override
                                            public final void onClick(View it) {
                                                CourseActivity.openCourseEnter(CourseActivity.this);
                                            }
                                        });
                                        button.setOnClickListener(listener);
                                    }
                                    break;
                                // Status "2" differs from "1" only in its label; both open the
                                // course screen.
                                case 50:
                                    if(status.equals("2")) {
                                        CourseActivity.getEnrollButton(CourseActivity.this).setText((CharSequence)"Continue");
                                        button = CourseActivity.getEnrollButton(CourseActivity.this);
                                        listener = (OnClickListener)(new OnClickListener() {
                                            @Override
                                            public final void onClick(View it) {
                                                CourseActivity.openCourseEnter(CourseActivity.this);
                                            }
                                        });
                                        button.setOnClickListener(listener);
                                    }
                            }
                        }
                    } else {
                        // A user who is not subscribed sees "Enroll", and a click only shows an
                        // alert telling them to enroll through the browser.
                        CourseActivity.getEnrollButton(CourseActivity.this).setText((CharSequence)"Enroll");
                        button = CourseActivity.getEnrollButton(CourseActivity.this);
                        listener = (OnClickListener)(new OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                new SweetAlertDialog(CourseActivity.this).setContentText("Sorry, for a while you can only enroll through the browser.").show();
                            }
                        });
                        button.setOnClickListener(listener);
                    }

                    // The button is enabled only on a successful response; the failure branch
                    // below changes its label and listener but never calls setEnabled.
                    CourseActivity.getEnrollButton(CourseActivity.this).setEnabled(true);
                } else {
                    // On an unsuccessful response the message is logged, the label becomes
                    // "Enroll" and a click shows a snackbar whose Login action opens
                    // LoginActivity.
                    String message = response.message();
                    Intrinsics.checkExpressionValueIsNotNull(message, "response.message()");
                    log.e(message);
                    CourseActivity.getEnrollButton(CourseActivity.this).setText((CharSequence)"Enroll");
                    Button button = CourseActivity.getEnrollButton(CourseActivity.this);
                    OnClickListener loginListener = (OnClickListener)(new OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // The snackbar is attached to the view with id container, fetched
                            // through findCachedView and cast to CoordinatorLayout.
                            Snackbar.make((CoordinatorLayout)CourseActivity.this.findCachedView(R.id.container), "You must login", Snackbar.LENGTH_SHORT).setAction("Login", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent loginIntent = new Intent((Context)CourseActivity.this, LoginActivity.class);
                                    CourseActivity.this.startActivity(loginIntent);
                                }
                            }).show();
                        }
                    });
                    button.setOnClickListener(loginListener);
                }

            }

            @Override
            public void onFailure(Call call, Throwable throwable) {}
        }));
    }

    /**
     * Returns the view for an id, calling findViewById only on a cache miss. The map is created on
     * first use. A null lookup result is stored too, but get then returns null, so that id is
     * looked up again on the next call.
     */
    public View findCachedView(int viewId) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(Integer.valueOf(viewId));
        if(view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    /**
     * Binds every view and sets up the review list before calling loadCourse, whose image load and
     * callbacks write into these views and would throw if they were unbound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(id.go.briretec.klc.R.layout.activity_course);

        View view = this.findViewById(id.go.briretec.klc.R.id.main_collapsing);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.main_collapsing)");
        this.collapsingToolbar = (CollapsingToolbarLayout)view;

        view = this.findViewById(id.go.briretec.klc.R.id.main_appbar);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.main_appbar)");
        this.appBarLayout = (AppBarLayout)view;


        CollapsingToolbarLayout collapsing = this.collapsingToolbar;
        if(collapsing == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCollapsingToolbar");
        }

        // Color 0 is fully transparent in ARGB, which hides the title while the toolbar is
        // expanded.
        collapsing.setExpandedTitleColor(0);
        view = this.findViewById(id.go.briretec.klc.R.id.featured_image);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.featured_image)");
        this.featuredImageView = (ImageView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.course_title);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.course_title)");
        this.courseTitleView = (TextView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.course_instructor);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.course_instructor)");
        this.instructorView = (TextView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.course_instructor_avatar);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.course_instructor_avatar)");
        this.instructorAvatarView = (ImageView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.course_totalstudents);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.course_totalstudents)");
        this.totalStudentsView = (TextView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.description_text);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.description_text)");
        this.descriptionText = (TextView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.buttonReadmore);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.buttonReadmore)");
        this.readMoreButton = (Button)view;

        view = this.findViewById(id.go.briretec.klc.R.id.btnEnroll);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.btnEnroll)");
        this.enrollButton = (Button)view;

        view = this.findViewById(id.go.briretec.klc.R.id.icon_totalStudents);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.icon_totalStudents)");
        this.iconTotalStudents = (IconicsTextView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.icon_TotalRating);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.icon_TotalRating)");
        this.iconTotalRating = (TextView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.icon_StarsTotalRating);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.icon_StarsTotalRating)");
        this.iconStarsTotalRating = (IconicsTextView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.icon_totalReviewer);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.icon_totalReviewer)");
        this.iconTotalReviewer = (IconicsTextView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.course_type);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.course_type)");
        this.courseTypeText = (TextView)view;

        view = this.findViewById(id.go.briretec.klc.R.id.review_rv);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.review_rv)");
        this.reviewRecyclerView = (EasyRecyclerView)view;

        EasyRecyclerView recyclerView = this.reviewRecyclerView;
        if(recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mReviewRv");
        }

        // A LinearLayoutManager shows the reviews as a vertical list.
        recyclerView.setLayoutManager((android.support.v7.widget.RecyclerView.LayoutManager)(new LinearLayoutManager((Context)this)));
        // Each row is a ReviewViewHolder, given this activity for image loading and star
        // rendering.
        this.reviewAdapter = (RecyclerArrayAdapter)(new RecyclerArrayAdapter<CourseDetail.Reviews>((Context)this) {
            @Override
            public BaseViewHolder<CourseDetail.Reviews> OnCreateViewHolder(ViewGroup parent, int viewType) {
                Intrinsics.checkParameterIsNotNull(parent, "parent");
                ReviewViewHolder holder = new ReviewViewHolder(parent, (AppCompatActivity)CourseActivity.this);
                return (BaseViewHolder)holder;
            }
        });
        recyclerView = this.reviewRecyclerView;
        if(recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mReviewRv");
        }

        RecyclerArrayAdapter<CourseDetail.Reviews> adapter = this.reviewAdapter;
        if(adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mReviewAdapter");
        }

        // The adapter is attached while still empty; loadCourse fills it later.
        recyclerView.setAdapter((android.support.v7.widget.RecyclerView.Adapter)adapter);

        view = this.findViewById(id.go.briretec.klc.R.id.toolbar);
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar)view;

        this.loadCourse();
    }

    /**
     * The up arrow (android.R.id.home) acts as a back press; a null item or any other id goes to
     * the superclass. It always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer itemId = item != null?Integer.valueOf(item.getItemId()):null;
        if(itemId == null || itemId.intValue() != android.R.id.home) {
            super.onOptionsItemSelected(item);
        } else {
            this.onBackPressed();
        }

        return true;
    }

    /**
     * Reloading here refreshes the screen each time the activity returns to the foreground, so the
     * first launch runs loadCourse from both onCreate and here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.loadCourse();
    }

    /**
     * Renders one review row; as an inner class it calls the activity's ratingToStars for the
     * stars.
     */
    public final class ReviewViewHolder extends BaseViewHolder<CourseDetail.Reviews> {

        private final AppCompatActivity activity;
        private final TextView nameView;
        private final ImageView avatarView;
        private final TextView titleView;
        private final TextView contentView;
        private final IconicsTextView ratingView;

        /**
         * Fills the row from one review; a null review throws. The member must be non-null because
         * its name and avatar are read.
         */
        @Override
        public void setData(CourseDetail.Reviews review) {
            TextView title = this.titleView;
            if(review == null) {
                Intrinsics.throwNpe();
            }

            title.setText((CharSequence)review.getTitle());
            // Only an exactly empty title hides the view; any other title, null too, shows it
            // again, as a recycled row may have hidden it.
            if(Intrinsics.areEqual((Object)review.getTitle(), (Object)"")) {
                title = this.titleView;
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
            }

            this.nameView.setText((CharSequence)review.getMember().getName());
            this.contentView.setText((CharSequence)review.getContent());
            // The review's rating goes through the same star mapping as the course average.
            this.ratingView.setText((CharSequence)CourseActivity.this.ratingToStars(review.getRating()));
            Helper helper = Helper.INSTANCE;
            String avatarUrl = review.getMember().getAvatar();
            ImageView avatar = this.avatarView;
            Context context = (Context)this.activity;
            // The avatar is loaded with the activity the holder was created with as context.
            helper.loadImage(avatarUrl, avatar, context);
        }


        /**
         * super inflates the review row layout; each child view is found once here so setData does
         * not search the row on every bind. A null parent or activity throws.
         */
        public ReviewViewHolder(ViewGroup parent, AppCompatActivity activity) {
            super(parent, id.go.briretec.klc.R.layout.item_coursereviews);
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            Intrinsics.checkParameterIsNotNull(activity, "activity");
            this.activity = activity;
            View view = this.$(id.go.briretec.klc.R.id.review_name);
            Intrinsics.checkExpressionValueIsNotNull(view, "`$`(R.id.review_name)");
            this.nameView = (TextView)view;
            view = this.$(id.go.briretec.klc.R.id.review_avatar);
            Intrinsics.checkExpressionValueIsNotNull(view, "`$`(R.id.review_avatar)");
            this.avatarView = (ImageView)view;
            view = this.$(id.go.briretec.klc.R.id.review_title);
            Intrinsics.checkExpressionValueIsNotNull(view, "`$`(R.id.review_title)");
            this.titleView = (TextView)view;
            view = this.$(id.go.briretec.klc.R.id.review_content);
            Intrinsics.checkExpressionValueIsNotNull(view, "`$`(R.id.review_content)");
            this.contentView = (TextView)view;
            view = this.$(id.go.briretec.klc.R.id.review_rating);
            Intrinsics.checkExpressionValueIsNotNull(view, "`$`(R.id.review_rating)");
            this.ratingView = (IconicsTextView)view;
        }
    }

    /**
     * Immutable pair of whether the user is subscribed to this course and their status string for
     * it; checkUserSubscription builds one and reads both values back.
     */
    public static final class UserSubscriptionStatus {

        private final boolean subscribed;
        private final String status;

        public final boolean isSubscribed() {
            return this.subscribed;
        }

        public final String getUserStatus() {
            return this.status;
        }

        public UserSubscriptionStatus(boolean subscribed, String status) {
            this.subscribed = subscribed;
            this.status = status;
        }

        @Override
        public String toString() {
            return "UserSubsribedInThisCourse(subscribed=" + this.subscribed + ", status=" + this.status + ")";
        }

        @Override
        public int hashCode() {
            int subscribed = this.subscribed?1:0;
            int result = (subscribed != 0 ? 1 : subscribed) * 31;
            String status = this.status;
            return result + (status != null?status.hashCode():0);
        }

        /**
         * Equal when it is the same instance, or another UserSubscriptionStatus with the same flag
         * and an equal status, where two null statuses count as equal.
         */
        @Override
        public boolean equals(Object other) {
            if(this != other) {
                if(other instanceof CourseActivity.UserSubscriptionStatus) {
                    CourseActivity.UserSubscriptionStatus that = (CourseActivity.UserSubscriptionStatus)other;
                    if(this.subscribed == that.subscribed && Intrinsics.areEqual((Object)this.status, (Object)that.status)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }


    }
}
