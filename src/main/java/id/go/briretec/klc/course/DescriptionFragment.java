/*
 * Shows a course description, passed as an HTML string argument, in an HTML helper web view.
 * onCreateView inflates the layout, cleans the text through the helper's content cleaner and
 * configures the view. That setup adds a request header, disallows mixed content, sets a listener,
 * turns on JavaScript and installs the anchor-scrolling client, then loads the cleaned HTML. The
 * nested listener logs finished pages, external requests and downloads, and ignores errors and
 * page starts. Its companion keeps the context and view in static fields, which onDestroyView
 * resets to null.
 */
package id.go.briretec.klc.course;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.velderen.ganteng.Velderen;
import com.velderen.ganteng.KLCContentHTMLHelperView;

import id.go.briretec.klc.R;


import java.util.HashMap;

public final class DescriptionFragment extends Fragment {

    /**
     * Set in onCreateView. Each later use rechecks it and throws the uninitialized-property error
     * if it is null.
     */
    private KLCContentHTMLHelperView descView;
    private View rootView;

    private HashMap cachedViewMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");

        View fragment_description = inflater.inflate(R.layout.fragment_course_detail_tab_description, container, false);
        Intrinsics.checkExpressionValueIsNotNull(fragment_description, "inflater.inflate(R.layou…iption, container, false)");

        rootView = fragment_description;
        View view = rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
        }

        View courseDesc = view.findViewById(R.id.course_desc);

        Intrinsics.checkExpressionValueIsNotNull(courseDesc, "rootView.findViewById(R.id.course_desc)");
        descView = (KLCContentHTMLHelperView) courseDesc;

        // A missing arguments bundle or a missing "desc" entry both throw a NullPointerException,
        // so the fragment has to be built through newInstance.
        String descArgument = getArguments() == null ? null : getArguments().getString("desc");
        if (descArgument == null) {
            Intrinsics.throwNpe();
        }
        // The first component of the cleaner's result is the HTML that is loaded below.
        Velderen.Helper.VelderenGanteng velderenGanteng = Velderen.Helper.INSTANCE
                .contentCleaner(descArgument);

        String desc = velderenGanteng.component1();
        velderenGanteng.component2();

        KLCContentHTMLHelperView klcContentHTMLHelperView;

        klcContentHTMLHelperView = descView;
        if (klcContentHTMLHelperView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("desc");
        }

        klcContentHTMLHelperView.addHttpHeader("X-Requested-With", "Aplikasi KLC Mobile by Budi Santoso budi.santoso@mail.example");

        klcContentHTMLHelperView = descView;
        if (klcContentHTMLHelperView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("desc");
        }

        // With mixed content off, a page loaded over HTTPS cannot pull in resources over plain
        // HTTP.
        klcContentHTMLHelperView.setMixedContentAllowed(false);

        klcContentHTMLHelperView = descView;
        if (klcContentHTMLHelperView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("desc");
        }

        // The listener stores the context and view in static fields, so the view created most
        // recently replaces any earlier one; onDestroyView clears them.
        WebHelperListener.ListenerCompanion listenerCompanion = WebHelperListener.companion;
        // getContext returns null when the fragment is not attached; here that case throws instead
        // of being passed on.
        Context context = getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");

        // createListener stores the view and context in the static fields before returning a new
        // listener. The listener itself holds neither.
        klcContentHTMLHelperView.setListener(
                getActivity(),
                listenerCompanion
                .createListener(
                    context,
                        descView
                )
        );

        klcContentHTMLHelperView = descView;
        if (klcContentHTMLHelperView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("desc");
        }

        WebSettings webSettings = klcContentHTMLHelperView.getSettings();
        Intrinsics.checkExpressionValueIsNotNull(webSettings, "desc.settings");
        // JavaScript has to be on for the script injected by AnchorScrollWebViewClient to run.
        webSettings.setJavaScriptEnabled(true);

        klcContentHTMLHelperView = descView;
        if (klcContentHTMLHelperView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("desc");
        }

        // Installs the client that adds anchor scrolling whenever a page finishes loading.
        klcContentHTMLHelperView.setWebViewClient(new AnchorScrollWebViewClient());

        klcContentHTMLHelperView = descView;
        if (klcContentHTMLHelperView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("desc");
        }

        // Loads the cleaned text, not the raw argument.
        klcContentHTMLHelperView.loadHtml(desc);

        view = rootView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
        }

        return view;
    }

    /**
     * Empties the view cache only if it exists; onDestroyView calls this.
     */
    public void clearCachedViews() {
        if(cachedViewMap != null) cachedViewMap.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCachedViews();
        // Lets the activity go; a view created later stores its own.
        WebHelperListener.setWebHelperView(null);
        WebHelperListener.setAppContext(null);
    }

    /**
     * Shared factory. Callers use companion.newInstance(desc) rather than the constructor, so the
     * arguments onCreateView needs are present.
     */
    public static final FragmentCompanion companion = new FragmentCompanion(null);

    public static final class FragmentCompanion {
        private FragmentCompanion() {
        }

        public FragmentCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The text is stored with putSerializable and read back in onCreateView with getString,
         * which works because the stored object is a String. A null desc is accepted here but then
         * fails in onCreateView.
         */
        public final Fragment newInstance(String desc) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("desc", desc);

            Fragment fragment = new DescriptionFragment();
            fragment.setArguments(bundle);

            return fragment;
        }
    }

    /**
     * Page callbacks for the helper view. Error and page-start events are ignored, and the other
     * events only write warnings to the log.
     */
    public static final class WebHelperListener implements KLCContentHTMLHelperView.Listener {

        /**
         * Static, so there is one slot for all instances; it is written only through the setters
         * below.
         */
        private static KLCContentHTMLHelperView webHelperView;
        private static Context appContext;

        public static final void setAppContext(Context appContext) {
            DescriptionFragment.WebHelperListener.appContext = appContext;
        }

        public static final void setWebHelperView(KLCContentHTMLHelperView webHelperView) {
            DescriptionFragment.WebHelperListener.webHelperView = webHelperView;
        }

        public static final ListenerCompanion companion = new ListenerCompanion(null);

        @Override
        public void onPageError(int errorCode, String description, String failingUrl) {}

        @Override
        public void onPageStarted(String url, Bitmap bitmap) {}

        @Override
        public void onPageFinished(String url) {
            Velderen.Log log = Velderen.Log.INSTANCE;
            StringBuilder sb = new StringBuilder()
                    .append("Finish :");
            // A null address throws before the log line is built.
            if (url == null) {
                Intrinsics.throwNpe();
            }

            log.w(sb.append(url).toString());
        }

        @Override
        public void onExternalPageRequest(String url) {
            Velderen.Log.INSTANCE.w("External request: " + url);
        }

        @Override
        public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent){
            Velderen.Log log = Velderen.Log.INSTANCE;
            StringBuilder sb = new StringBuilder()
                    .append("Download request :");
            String urlText = null;

            // toString on a String returns the same text. A null url therefore stays null and
            // throws below rather than logging the word null.
            if (url != null) {
                urlText = url.toString();
            }
            if (urlText == null) {
                Intrinsics.throwNpe();
            }

            log.w(sb.append(urlText).toString());
        }

        public static final class ListenerCompanion {
            private ListenerCompanion() {
            }

            public ListenerCompanion(DefaultConstructorMarker marker) {
                this();
            }

            private final void saveWebHelperView(KLCContentHTMLHelperView webHelperView) {
                DescriptionFragment.WebHelperListener.setWebHelperView(webHelperView);
            }

            private final void saveContext(Context context) {
                DescriptionFragment.WebHelperListener.setAppContext(context);
            }

            /**
             * Both arguments must be non-null. The view and context are saved before the listener
             * is created, so a later call overwrites what an earlier fragment stored.
             */
            public final KLCContentHTMLHelperView.Listener createListener(Context context, KLCContentHTMLHelperView webHelperView) {
                Intrinsics.checkParameterIsNotNull(context, "context");
                Intrinsics.checkParameterIsNotNull(webHelperView, "webHelperView");
                saveWebHelperView(webHelperView);
                saveContext(context);

                return new WebHelperListener();
            }
        }
    }
}
