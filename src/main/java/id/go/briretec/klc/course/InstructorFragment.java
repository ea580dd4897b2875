/*
 * Inflates the instructor tab layout for a course detail screen and sets nothing in it. Instances
 * come from the companion's newInstance, and onDestroyView clears an optional view cache.
 */
package id.go.briretec.klc.course;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderen.ganteng.Velderen;
import com.velderen.ganteng.klcapi.models.WPLMSCourse;

import id.go.briretec.klc.R;

import java.util.HashMap;

public final class InstructorFragment extends Fragment {

    private HashMap cachedViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");

        // Passing false leaves attaching the view to the fragment manager, which adds it to the
        // container itself.
        return inflater.inflate(R.layout.fragment_course_detail_tab_instructor, container, false);
    }

    public void clearCachedViews() {
        if(cachedViews != null) cachedViews.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCachedViews();
    }

    /**
     * Shared factory; callers use companion.newInstance instead of the constructor.
     */
    public static final InstructorFragmentCompanion companion = new InstructorFragmentCompanion(null);

    public static final class InstructorFragmentCompanion {
        private InstructorFragmentCompanion() {
        }

        public InstructorFragmentCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Rejects a null instructor. The fragment receives an empty argument bundle.
         */
        public final Fragment newInstance(WPLMSCourse.Course.Data.CourseDetailData.Instructor instructor) {
            Intrinsics.checkParameterIsNotNull(instructor, "instructor");
            // The instructor passed in is only null-checked; nothing from it is put into the
            // arguments.
            Bundle bundle = new Bundle();

            Fragment fragment = new InstructorFragment();
            fragment.setArguments(bundle);

            return fragment;
        }
    }
}
