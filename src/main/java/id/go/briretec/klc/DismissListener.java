/*
 * Undoes the fullscreen iframe dialog when it closes. It restores portrait orientation, destroys
 * the web view that held the iframe, and leaves the unit screen through the activity's own back
 * handling.
 */
package id.go.briretec.klc;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.velderen.ganteng.KLCContentHTMLHelperView;

class DismissListener implements DialogInterface.OnDismissListener {

    final CourseItemUnitActivity activity;
    final KLCContentHTMLHelperView view;

    DismissListener(CourseItemUnitActivity activity, KLCContentHTMLHelperView view){
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view.destroy();
        activity.onBackPressed();
    }
}
