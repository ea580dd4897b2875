package id.go.briretec.klc.course;

import a.c.b.d;
import a.c.b.f;

import android.os.Bundle;
import android.support.v4.app.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderen.ganteng.Velderen;

import id.go.briretec.klc.R;

import java.util.HashMap;

/**
 * Course tab that shows the instructor layout. It reads no arguments.
 */
public final class InstructorFragment extends i {

    private HashMap cachedViews;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        f.b(inflater, "inflater");

        return inflater.inflate(R.layout.fragment_course_detail_tab_instructor, container, false);
    }

    /**
     * Does nothing when the map was never created.
     */
    public void clearCachedViews() {
        if(cachedViews != null) cachedViews.clear();
    }

    @Override
    public void i() {
        super.i();
        clearCachedViews();
    }

    public static final InstructorFragmentCompanion companion = new InstructorFragmentCompanion(null);

    public static final class InstructorFragmentCompanion {
        private InstructorFragmentCompanion() {
        }

        public InstructorFragmentCompanion(d marker) {
            this();
        }

        /**
         * Rejects a null instuctor. The fragment receives an empty argument bundle.
         */
        public final i newInstance(Velderen.Model.Course.Courses.instructor instuctor) {
            f.b(instuctor, "instuctor");
            Bundle bundle = new Bundle();

            i fragment = new InstructorFragment();
            fragment.g(bundle);

            return fragment;
        }
    }
}
