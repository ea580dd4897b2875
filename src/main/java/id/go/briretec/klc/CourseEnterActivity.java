/*
 * Shows one course with a collapsing header and a curriculum list, using the course id and title
 * passed in the launching intent. onCreate binds the header views and starts the detail request.
 * It then builds the list adapter and starts the course-status request. Both Retrofit callbacks
 * write into those views and that adapter, so each request has to be started only after what its
 * callback touches exists. Tapping a curriculum row opens the unit screen for "unit" items or
 * shows a dialog for "quiz" items.
 */
package id.go.briretec.klc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import retrofit2.Response;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velderen.ganteng.Velderen;
import com.velderen.ganteng.klcapi.models.WPLMSUser;
import com.velderen.ganteng.klcapi.ServiceGenerator;
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.util.ArrayList;
import java.util.List;

public final class CourseEnterActivity extends AppCompatActivity {
  private int courseId;

  private CharSequence courseTitle;

  private String instructorName;

  private CollapsingToolbarLayout collapsingToolbar;

  private TextView courseNameView;

  private Toolbar toolbar;

  private TextView instructorNameView;

  private com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter<WPLMSUser.CourseStatus.courseItems> curriculumAdapter;

  private EasyRecyclerView curriculumRecycler;

  /**
   * Filled only by the course-status callback and then handed to the adapter in one addAll.
   */
  private List<WPLMSUser.CourseStatus.courseItems> courseItems;

  public CourseEnterActivity() {
    super();
    this.courseItems = new ArrayList<>();
  }

  // Fetches the course name and instructor and shows them in the header.
  private final void loadCourseDetail(final int courseId) {
    Context context = this;
    // The callback is raw, so the body is cast to a List of CourseDetail; the stored username is
    // passed for two of the arguments.
    ServiceGenerator.INSTANCE.serviceWplms(Velderen.WPLMSApiClient.class, context, Velderen.Prefs.INSTANCE.getAccessToken(context), Velderen.Prefs.INSTANCE.getUsername(context), Velderen.Prefs.INSTANCE.getUsername(context)).getCourseDetail(courseId).enqueue(new retrofit2.Callback() {
      @Override
      public void onResponse(retrofit2.Call call, Response response) {
        Boolean successful;
        if(response != null) {
          successful = response.isSuccessful();
        } else {
          successful = null;
        }

        // Only a successful response with HTTP 200 updates the header.
        if(successful.booleanValue() && response.code() == 200) {
          List list = (List)response.body();
          int size = list.size();

          // Each element overwrites courseTitle and instructorName, so with several elements the
          // header ends up showing the last one.
          for(int i = 0; i < size; i++) {
            courseTitle = ((Velderen.Model.Course.CourseDetail)list.get(i)).getData().getCourse().getName();
            instructorName = ((Velderen.Model.Course.CourseDetail)list.get(i)).getData().getCourse().getInstructor().getName();
            Velderen.Helper helper = Velderen.Helper.INSTANCE;
            String title;
            if(courseTitle != null) {
              title = courseTitle.toString();
            } else {
              title = null;
            }

            // Only the toolbar gets the HTML-converted title; the header text and collapsing title
            // get the raw CharSequence.
            toolbar.setTitle(helper.stringFromHTML(title));
            courseNameView.setText(courseTitle);
            collapsingToolbar.setTitle(courseTitle);
            instructorNameView.setText(instructorName);
          }

          // The action bar is set again after the titles change so its title matches the fetched
          // course name.
          CourseEnterActivity.this.setSupportActionBar(toolbar);
          CourseEnterActivity.this.setTitle(courseTitle);
          ActionBar actionBar = CourseEnterActivity.this.getSupportActionBar();
          if(actionBar != null) {
            actionBar.setTitle(courseTitle);
          }
        }

      }

      @Override
      public void onFailure(retrofit2.Call call, Throwable throwable) {
        Velderen.Log log = Velderen.Log.INSTANCE;
        String message;
        if(throwable != null) {
          message = throwable.getMessage();
        } else {
          message = null;
        }

        log.d(message);
      }
    });
  }

  // Fetches the curriculum items and fills the list.
  private final void loadCourseStatus() {
    Velderen.Prefs prefs = Velderen.Prefs.INSTANCE;
    Context context = this;
    String username = prefs.getUsername(context);
    String accessToken = Velderen.Prefs.INSTANCE.getAccessToken(context);
    ServiceGenerator.INSTANCE.serviceWplms(Velderen.WPLMSApiClient.class, context, accessToken, username, username).getCourseDetailInCourseStatus(this.courseId).enqueue(new retrofit2.Callback<WPLMSUser.CourseStatus>() {
      @Override
      public void onResponse(retrofit2.Call<WPLMSUser.CourseStatus> call, Response<WPLMSUser.CourseStatus> response) {
        Boolean successful;
        if(response != null) {
          successful = response.isSuccessful();
        } else {
          successful = null;
        }

        // On success every item is appended to courseItems before the adapter gets them;
        // courseItems is not cleared, so it keeps what earlier responses added.
        if(successful.booleanValue()) {
          WPLMSUser.CourseStatus data = response.body();
          int size = data.getCourseitems().size();

          for(int i = 0; i < size; i++) {
            courseItems.add(data.getCourseitems().get(i));
          }

          curriculumAdapter.addAll(courseItems);
          curriculumAdapter.notifyDataSetChanged();
          return;
        }

        // A non-successful response only logs the raw response and its message; the list stays
        // empty.
        Velderen.Log.INSTANCE.d("gagal " + response.raw());
        Velderen.Log.INSTANCE.d("gagal " + response.message());
      }

      @Override
      public void onFailure(retrofit2.Call<WPLMSUser.CourseStatus> call, Throwable throwable) {
        Velderen.Log log = Velderen.Log.INSTANCE;
        String message;
        if(throwable != null) {
          message = throwable.getMessage();
        } else {
          message = null;
        }

        log.wtf(message);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_course_enter);
    Intent intent = this.getIntent();
    // Bundle.getInt returns 0 when "course_id" is absent, and getString returns null for a missing
    // title.
    this.courseId = intent.getExtras().getInt("course_id");
    intent = this.getIntent();
    CharSequence title = intent.getExtras().getString("course_title");
    this.courseTitle = title;
    this.collapsingToolbar = (CollapsingToolbarLayout)this.findViewById(R.id.main_collapsing);
    // A colour of 0 is fully transparent, so the collapsing title is hidden while expanded and
    // shows only once collapsed.
    this.collapsingToolbar.setExpandedTitleColor(0);
    this.courseNameView = (TextView)this.findViewById(R.id.course_name);
    this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
    this.instructorNameView = (TextView)this.findViewById(R.id.instructor_name);
    Context context = this;
    this.setSupportActionBar(this.toolbar);
    // The detail request starts once the header views above are bound, because its callback writes
    // into them.
    this.loadCourseDetail(this.courseId);
    // The intent's title is shown until the detail response replaces it.
    this.toolbar.setTitle(this.courseTitle);
    this.courseNameView.setText(this.courseTitle);
    this.curriculumRecycler = (EasyRecyclerView)this.findViewById(R.id.curriculum_rv);
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    this.curriculumRecycler.setLayoutManager(layoutManager);
    this.curriculumRecycler.getRecyclerView().setHasFixedSize(false);
    // Scroll events from the list are not passed to ancestors as nested scrolling.
    this.curriculumRecycler.getRecyclerView().setNestedScrollingEnabled(false);
    // Every view type gets a CurriculumViewHolder, so section headers and items share one row
    // layout.
    this.curriculumAdapter = new com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter<WPLMSUser.CourseStatus.courseItems>(context) {
      @Override
      public com.jude.easyrecyclerview.adapter.BaseViewHolder<WPLMSUser.CourseStatus.courseItems> OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new CurriculumViewHolder(parent);
      }
    };
    this.curriculumRecycler.setAdapter(this.curriculumAdapter);
    this.curriculumAdapter.setOnItemClickListener(new com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter.OnItemClickListener() {
      @Override
      public final void onItemClick(int position) {
        Bundle data = new Bundle();
        // Passes the item's id, the course id, its HTML-converted title and its duration to the
        // next screen.
        data.putInt("item_id", curriculumAdapter.getAllData().get(position).getId());
        data.putInt("course_id", courseId);
        data.putString("item_name", Velderen.Helper.INSTANCE.stringFromHTML(curriculumAdapter.getAllData().get(position).getTitle()));
        data.putInt("duration", curriculumAdapter.getAllData().get(position).getDuration());
        String type = curriculumAdapter.getAllData().get(position).getType();
        // Rows of any other type, such as sections, do nothing when tapped.
        switch(type) {
          case "quiz":
            // Quizzes are only available in the browser
            new SweetAlertDialog(CourseEnterActivity.this).setContentText("Sorry, for a while the quiz can not be accessed through the application. You can still use the browser on your computer.").show();
            break;
          case "unit":
            Velderen.Helper.INSTANCE.startActivityWithFadeIn(CourseEnterActivity.this, CourseEnterActivity.this, CourseItemUnitActivity.class, data);
            break;
        }

      }
    });
    // Started only after the adapter exists, because its callback calls addAll on
    // curriculumAdapter.
    this.loadCourseStatus();
    this.setSupportActionBar(this.toolbar);
    ActionBar actionBar = this.getSupportActionBar();
    if(actionBar != null) {
      // Enables the up arrow, which onOptionsItemSelected turns into a back press.
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Integer itemId;
    if(item != null) {
      itemId = Integer.valueOf(item.getItemId());
    } else {
      itemId = null;
    }

    // A null item or any id other than home falls through to the superclass.
    if(itemId != null && itemId.intValue() == android.R.id.home) {
      this.onBackPressed();
    } else {
      super.onOptionsItemSelected(item);
    }

    // True is returned in every case, whatever the superclass returned.
    return true;
  }

  /**
   * Binds one curriculum entry; the same layout is used for section headers and for items.
   */
  public final class CurriculumViewHolder extends com.jude.easyrecyclerview.adapter.BaseViewHolder<WPLMSUser.CourseStatus.courseItems> {
    private TextView headerView;
    private TextView titleView;
    private IconicsImageView checkIcon;

    public CurriculumViewHolder(ViewGroup parent) {
      super(parent, R.layout.item_curriculum);
      this.titleView = this.$(R.id.curr_title);
      this.headerView = this.$(R.id.header_text);
      this.checkIcon = this.$(R.id.icon_check);
    }

    @Override
    public void setData(WPLMSUser.CourseStatus.courseItems data) {
      IconicsImageView icon;
      IconicsDrawable drawable;
      int color;
      // Section rows show only the header, other rows only the title and check icon
      if("section".equals(data.getType())) {
        this.titleView.setVisibility(View.GONE);
        this.checkIcon.setVisibility(View.GONE);
        this.headerView.setVisibility(View.VISIBLE);
      } else {
        this.headerView.setVisibility(View.GONE);
        this.titleView.setVisibility(View.VISIBLE);
        this.checkIcon.setVisibility(View.VISIBLE);
      }

      // Status 1 colours the check icon with colorPrimaryDark, and null or any other status leaves
      // it gray, both at 12 dp.
      Integer status = data.getStatus();
      if(status == null || status.intValue() != 1) {
        icon = this.checkIcon;
        drawable = new IconicsDrawable(CourseEnterActivity.this).icon(MaterialDesignIconic.Icon.gmi_check_circle);
        color = Color.GRAY;
      } else {
        icon = this.checkIcon;
        drawable = new IconicsDrawable(CourseEnterActivity.this).icon(MaterialDesignIconic.Icon.gmi_check_circle);
        color = CourseEnterActivity.this.getResources().getColor(R.color.colorPrimaryDark);
      }

      icon.setIcon(drawable.color(color).sizeDp(12));
      // Both text views get the title whichever one is visible, so switching a row's type needs no
      // rebinding of text.
      this.titleView.setText(Velderen.Helper.INSTANCE.stringFromHTML(data.getTitle()));
      this.headerView.setText(Velderen.Helper.INSTANCE.stringFromHTML(data.getTitle()));
    }
  }
}
