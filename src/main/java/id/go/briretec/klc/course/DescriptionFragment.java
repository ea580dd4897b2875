package id.go.briretec.klc.course;

import a.c.b.d;
import a.c.b.f;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.velderen.ganteng.Velderen;
import com.velderen.ganteng.KLCContentHTMLHelperView;

import id.go.briretec.klc.R;

import im.delight.android.webview.AdvancedWebView;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Course tab that renders the HTML description passed in the "desc" argument in a web view, with
 * JavaScript on and mixed content off.
 */
public final class DescriptionFragment extends i {

    private KLCContentHTMLHelperView cachedViews;
    private View rootView;

    private HashMap cachedViewMap;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        f.b(inflater, "inflater");

        // Inflated without attaching, since the returned view is attached by the fragment host.
        View fragment_description = inflater.inflate(R.layout.fragment_course_detail_tab_description, container, false);
        f.a(fragment_description, "inflater.inflate(R.layou…iption, container, false)");

        rootView = fragment_description;
        View view = rootView;
        if (view == null) {
            f.b("rootView");
        }

        View findViewById = view.findViewById(R.id_2.course_desc);

        f.a(findViewById, "rootView.findViewById(R.id.course_desc)");
        cachedViews = (KLCContentHTMLHelperView) findViewById;

        // The "desc" argument is required. newInstance stores it under this key.
        String descArgument = k() == null ? null : k().getString("desc");
        if (descArgument == null) {
            f.a();
        }
        Velderen.Helper.VelderenGanteng velderenGanteng = Velderen.Helper.INSTANCE
                .contentCleaner(descArgument);

        // Only the cleaned HTML is used; the second cleaned value is dropped.
        String desc = velderenGanteng.component1();
        velderenGanteng.component2();

        KLCContentHTMLHelperView klcContentHTMLHelperView;

        klcContentHTMLHelperView = cachedViews;
        if (klcContentHTMLHelperView == null) {
            f.b("desc");
        }

        // This header is sent as-is with the requests this view makes.
        klcContentHTMLHelperView.addHttpHeader("X-Requested-With", "Aplikasi KLC Mobile by Budi Santoso budi.santoso@mail.example");

        klcContentHTMLHelperView = cachedViews;
        if (klcContentHTMLHelperView == null) {
            f.b("desc");
        }

        // Keeps http resources from loading inside https pages.
        klcContentHTMLHelperView.setMixedContentAllowed(false);

        klcContentHTMLHelperView = cachedViews;
        if (klcContentHTMLHelperView == null) {
            f.b("desc");
        }

        // The listener stores the context and view in static fields, so the view created most
        // recently replaces any earlier one.
        WebHelperListener.ListenerCompanion listenerCompanion = WebHelperListener.companion;
        Context context = m();
        if (context == null) {
            f.a();
        }
        f.a(context, "context!!");

        klcContentHTMLHelperView.setListener(
                (Activity) o(),
                (AdvancedWebView.a_2) listenerCompanion
                .createListener(
                    context,
                        cachedViews
                )
        );

        klcContentHTMLHelperView = cachedViews;
        if (klcContentHTMLHelperView == null) {
            f.b("desc");
        }

        WebSettings webSettings = klcContentHTMLHelperView.getSettings();
        f.a(webSettings, "desc.settings");
        // The anchor-scrolling script injected by AnchorScrollWebViewClient needs JavaScript.
        webSettings.setJavaScriptEnabled(true);

        klcContentHTMLHelperView = cachedViews;
        if (klcContentHTMLHelperView == null) {
            f.b("desc");
        }

        klcContentHTMLHelperView.setWebViewClient(new AnchorScrollWebViewClient());

        klcContentHTMLHelperView = cachedViews;
        if (klcContentHTMLHelperView == null) {
            f.b("desc");
        }

        // Loaded last, so the header, the mixed-content rule, JavaScript and the client are all in
        // place for the first page.
        klcContentHTMLHelperView.loadHtml(desc);

        view = rootView;
        if (view == null) {
            f.b("rootView");
        }

        return view;
    }

    public void clearCachedViews() {
        if(cachedViewMap != null) cachedViewMap.clear();
    }

    @Override
    public void i() {
        super.i();
        clearCachedViews();
    }

    public static final FragmentCompanion companion = new FragmentCompanion(null);

    /**
     * Factory that builds the fragment with its description argument.
     */
    public static final class FragmentCompanion {
        private FragmentCompanion() {
        }

        /**
         * The marker is ignored; it only selects this constructor.
         */
        public FragmentCompanion(d marker) {
            this();
        }

        public final i newInstance(String desc) {
            Bundle bundle = new Bundle();
            // Stored under "desc", the key the view setup reads back.
            bundle.putSerializable("desc", (Serializable) desc);

            i fragment = new DescriptionFragment();
            fragment.g(bundle);

            return fragment;
        }
    }

    /**
     * Listener that only logs page finishes, external requests and download requests. The empty
     * callbacks ignore their events.
     */
    public static final class WebHelperListener implements KLCContentHTMLHelperView.Listener {

        /**
         * Static, so it is shared by every instance and overwritten by each createListener call.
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
        public void a(int i, String s, String s2) {}

        @Override
        public void a(String url, Bitmap bitmap) {}

        @Override
        public void a(String url) {
            Velderen.Log log = Velderen.Log.INSTANCE;
            StringBuilder sb = new StringBuilder()
                    .append("Finish :");
            if (url == null) {
                f.a();
            }

            log.w(sb.append(url).toString());
        }

        @Override
        public void b(String url) {
            Velderen.Log.INSTANCE.w("External request: " + url);
        }

        @Override
        public void a(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent){
            Velderen.Log log = Velderen.Log.INSTANCE;
            StringBuilder sb = new StringBuilder()
                    .append("Download request :");
            String str2 = null;

            if (url != null) {
                str2 = url.toString();
            }
            if (str2 == null) {
                f.a();
            }

            log.w(sb.append(str2).toString());
        }

        public static final class ListenerCompanion {
            private ListenerCompanion() {
            }

            public ListenerCompanion(d marker) {
                this();
            }

            private final void saveWebHelperView(KLCContentHTMLHelperView webHelperView) {
                DescriptionFragment.WebHelperListener.setWebHelperView(webHelperView);
            }

            private final void saveContext(Context context) {
                DescriptionFragment.WebHelperListener.setAppContext(context);
            }

            /**
             * Both arguments must be non-null. They are stored statically before a new listener is
             * returned.
             */
            public final KLCContentHTMLHelperView.Listener createListener(Context context, KLCContentHTMLHelperView webHelperView) {
                f.b(context, "context");
                f.b(webHelperView, "webHelperView");
                saveWebHelperView(webHelperView);
                saveContext(context);

                return (KLCContentHTMLHelperView.Listener) new WebHelperListener();
            }
        }
    }
}
