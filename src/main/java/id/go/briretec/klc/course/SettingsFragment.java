/*
 * Shows the fragment_settings layout as a fragment. Apart from inflating it, the only logic clears
 * viewCache when the view is destroyed.
 */
package id.go.briretec.klc.course;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.go.briretec.klc.R;

import java.util.HashMap;

public final class SettingsFragment extends Fragment {
    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    public void clearViewCache() {
        if(viewCache != null) {
            viewCache.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public SettingsFragment() {

    }

    /**
     * Shared factory holder, whose private constructor allows only this one instance.
     */
    public static final Companion Companion = new Companion();


    public static final class Companion {
        /**
         * Returns a new fragment on each call.
         */
        public final SettingsFragment newInstance() {
            return new SettingsFragment();
        }

        private Companion() {

        }
    }
}
