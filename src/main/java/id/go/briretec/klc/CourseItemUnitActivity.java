/*
 * Shows one course unit: the item id, course id and title come from the launching intent, and the
 * item detail is fetched asynchronously through the Retrofit client. The content HTML decides how
 * the unit is shown. A linked .pdf is rendered in the PDFView from the app cache, and
 * PdfDownloadTask downloads it there first if it is missing. Otherwise the first video URL plays
 * in the VideoView, or the first iframe URL opens in a fullscreen landscape dialog. The
 * PlayerManager singleton receives configuration changes and back presses before the activity, so
 * a playing video can react to them first.
 */
package id.go.briretec.klc;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velderen.ganteng.Velderen;
import com.velderen.ganteng.Velderen.Model.Course.CourseItem;
import com.velderen.ganteng.KLCContentHTMLHelperView;
import com.velderen.ganteng.klcapi.ServiceGenerator;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tcking.github.com.giraffeplayer2.Option;
import tcking.github.com.giraffeplayer2.PlayerManager;
import tcking.github.com.giraffeplayer2.VideoView;

public final class CourseItemUnitActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private PDFView mPdfView;

    /**
     * Set once in onCreate and never changed; courseId and itemId together key the item-detail
     * request.
     */
    private int itemId;
    private int courseId;
    private String itemName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_item_unit);
        // The launching intent must carry extras; a missing item_id or course_id reads as 0, and a
        // missing item_name as null.
        itemId = getIntent().getExtras().getInt("item_id");
        courseId = getIntent().getExtras().getInt("course_id");
        itemName = getIntent().getExtras().getString("item_name");

        mPdfView = findViewById(R.id.pdfView);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(itemName);
        setSupportActionBar(mToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // Called last because the asynchronous callback uses mPdfView and the video view, which
        // must already be bound by then.
        loadItemDetail();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwarded so the player singleton can adjust any active video to the new configuration.
        PlayerManager playerManager = PlayerManager.getInstance();
        playerManager.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection is reported as handled by returning true, including items passed on to
        // the superclass.
        Integer id = item != null ? item.getItemId() : null;
        if (id != null && id == android.R.id.home) {
            onBackPressed();
        } else {
            super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // The player singleton gets the first chance at the back press; the activity only closes
        // if the player did not consume it.
        if(PlayerManager.getInstance().onBackPressed()){
            return;
        }
        super.onBackPressed();
    }

    private void showIframe(Velderen.Model.Course.CourseItem unit){
        // Only a List value is shown, and only its first element's string form is used as the URL,
        // so the list must be non-empty.
        if(unit.getMeta().getIframes() instanceof List){
            final Context context = this;
            KLCContentHTMLHelperView videoWebView = new KLCContentHTMLHelperView(context);
            videoWebView.loadUrl(String.valueOf(((List) unit.getMeta().getIframes()).get(0)));
            videoWebView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.addContentView(videoWebView, rlp);
            // Landscape is requested before the dialog shows; DismissListener switches back to
            // portrait, destroys the web view and leaves this screen when the dialog closes.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            dialog.show();

            dialog.setOnDismissListener(new DismissListener(this, videoWebView));
        }
    }

    private void renderPdf(File pdfFile){

        // Pages are separated by 16 units of spacing, and each page change is handed to
        // PageChangeListener.
        mPdfView.fromFile(pdfFile).enableSwipe(true).enableDoubletap(true).spacing(16).onPageChange(new PageChangeListener()).load();

        mPdfView.setBackgroundColor(Color.GRAY);
        mPdfView.setVerticalScrollBarEnabled(true);
    }

    private boolean playVideo(Velderen.Model.Course.CourseItem unit){
        if(unit.getMeta().getVideo() instanceof List) {
            PlayerManager playerManager = PlayerManager.getInstance();
            // The option is added to the manager's default video info before the path is set on
            // the view.
            playerManager.getDefaultVideoInfo().addOption(Option.create(1, "multiple_requests", 1L));
            VideoView videoPlayer = findViewById(R.id.video_view);
            videoPlayer.setVideoPath(String.valueOf(((List) unit.getMeta().getVideo()).get(0)));
            videoPlayer.setVisibility(View.VISIBLE);
            // Returning true tells loadItemDetail that a video was found, so no iframe dialog is
            // opened.
            return true;
        }
        return false;
    }

    public boolean loadPdfFromHtml(String content){
        final Context context = this;

        Document doc = Jsoup.parse(content);
        // The selector matches anchors whose href ends in .pdf; only the first match is used.
        Elements elements = doc.select("a[href$=.pdf]");
        if (elements.size() > 0) {
            Element link = doc.selectFirst("a[href$=.pdf]");
            String pdfURL = link.attr("href");
            String safe_url;
            try {
                // The whole URL becomes one flat file name; for example, files/a b.pdf encodes to
                // files%2Fa+b.pdf, with no slash left. Because the encoding is reversible,
                // distinct URLs never share a cache file.
                safe_url = URLEncoder.encode(pdfURL, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
                throw new IllegalStateException(e);
            }
            final File cacheDir = new File(context.getCacheDir(), "pdf");
            if (!cacheDir.exists()) {
                // A failed mkdirs is only logged; the file check or download below then finds no
                // directory and shows nothing.
                if(!cacheDir.mkdirs()) {
                    Velderen.Log.INSTANCE.e("cache dir of pdfs could not created");
                }
            }
            final File pdfFile = new File(cacheDir, safe_url);
            // A cached copy renders at once with no network request; a copy that was not complete
            // never stays in the cache, because the download deletes it.
            if (pdfFile.exists()) {
                renderPdf(pdfFile);
            } else {
                new PdfDownloadTask(this, pdfURL, safe_url).execute();
            }
            // True means a PDF link was found, even when its rendering still waits on the download
            // and that download may fail.
            return true;
        }

        return false;
    }

    /**
     * Downloads sourceUrl to cache/pdf/safeFileName on a worker thread, then renders that file on
     * the main thread if the download succeeded.
     */
    public final class PdfDownloadTask extends AsyncTask<Void, Long, Boolean> {
        /**
         * Stays null until the cache file is opened, which is why the save error handler checks it
         * before deleting.
         */
        private File outputFile;
        private final AppCompatActivity activity;
        private final String sourceUrl;
        private final String safeFileName;

        public PdfDownloadTask(AppCompatActivity activity, String inputFrom, String outputTo) {
            this.activity = activity;
            this.sourceUrl = inputFrom;
            this.safeFileName = outputTo;
        }

        /**
         * Runs on the AsyncTask worker thread through doInBackground; the OkHttp call blocks until
         * the response arrives.
         */
        protected Boolean downloadFile(Void... params) {
            OkHttpClient client = new OkHttpClient();
            Request request = (new okhttp3.Request.Builder()).url(sourceUrl).get().build();
            InputStream input = (InputStream)null;
            FileOutputStream output = null;

            try {
                okhttp3.Response response = client.newCall(request).execute();
                // Only status 200 or 201 proceeds to saving; any other status closes the response
                // and returns false without creating a file.
                if (response.code() == 200 || response.code() == 201) {
                    Headers headers = response.headers();
                    int headerCount = headers.size();

                    int finalLength;
                    // finalLength first serves as the header index here, then later holds 1 for a
                    // complete download or 0 for a failed or cancelled one.
                    for(finalLength = 0; finalLength < headerCount; ++finalLength) {
                        Log.d("KLC DEBUG", headers.name(finalLength) + ": " + headers.value(finalLength));
                    }

                    // Failures while saving the body yield a false result and remove the partial file
                    try {
                        ResponseBody body = response.body();

                        input = body.byteStream();
                        byte[] data = new byte[4096];
                        long total = 0L;
                        body = response.body();

                        // Success requires the bytes read to equal this length. For example, a
                        // 10000-byte body is read as 4096, 4096 and 1808 bytes before -1, so total
                        // reaches 10000 and the flag becomes 1.
                        long fileLength = body.contentLength();
                        File cacheDir = new File(this.activity.getCacheDir(), "pdf");
                        if (!cacheDir.exists()) {
                            if (!cacheDir.mkdirs()) {
                                Velderen.Log.INSTANCE.e("cache dir of pdfs could not created");
                            }
                        }

                        this.outputFile = new File(cacheDir, this.safeFileName);
                        output = new FileOutputStream(this.outputFile);
                        // An initial (0, length) update announces the expected size before any
                        // data is written.
                        this.publishProgress(0L, fileLength);

                        while(true) {
                            int count = input.read(data);
                            if (count == -1) {
                                output.flush();
                                output.close();
                                finalLength = total == fileLength?1:0;
                                break;
                            }

                            output.write(data, 0, count);
                            total += (long)count;
                            this.publishProgress(total, fileLength);
                            // Cancellation is checked after each chunk is written; a cancelled
                            // task stops with flag 0, so its partial file is deleted.
                            if(!this.isCancelled()){
                                continue;
                            }

                            finalLength = 0;
                            break;
                        }

                        Boolean result = finalLength == 1;
                        // An incomplete file is removed so that loadPdfFromHtml never finds and
                        // renders a truncated cache entry.
                        if (!result) this.outputFile.delete();
                        return result;
                    } catch (IOException e) {
                        if (this.outputFile != null) this.outputFile.delete();
                        return false;
                    }
                }

                response.close();
                return false;

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }finally {
                // The response stream and the file are closed on every path. A failed close
                // replaces the result with false.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

        }

        /**
         * Runs on the main thread with the worker's result. It rebuilds the same cache path from
         * safeFileName and renders only on success, so a failure leaves the PDF view empty.
         */
        protected void openDownloadedPdf(Boolean result) {
            super.onPostExecute(result);
            Log.d("KLC DEBUG", "selesaaiiiii");
            Velderen.Log.INSTANCE.d("selesai download pdf, sekarang buka filenya");
            final File cacheDir = new File(activity.getCacheDir(), "pdf");
            if (!cacheDir.exists()) {
                if(!cacheDir.mkdirs()) {
                    Velderen.Log.INSTANCE.e("cache dir of pdfs could not created");
                }
            }
            final File pdfFile = new File(cacheDir, safeFileName);
            if (result) {
                renderPdf(pdfFile);
            }
        }

        protected void reportProgress(Long... values) {
            super.onProgressUpdate((Long[])Arrays.copyOf(values, values.length));
            // values[0] is the number of bytes written so far and values[1] the expected total
            // taken from contentLength.
            Log.d("KLC DEBUG", String.valueOf((int)values[0].longValue()) + " -- " + String.valueOf((int)values[1].longValue()));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The AsyncTask callbacks only delegate: this one runs on the worker thread, and the
            // post-execute and progress callbacks run on the main thread.
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            openDownloadedPdf(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            reportProgress(values);
        }
    }

    public void loadItemDetail(){
        // The client is built with the access token and username stored in preferences.
        Velderen.WPLMSApiClient serviceApp = ServiceGenerator.INSTANCE
                .serviceWplms(
                        Velderen.WPLMSApiClient.class,
                        (Context) this,
                        Velderen.Prefs.INSTANCE.getAccessToken((Context) this),
                        Velderen.Prefs.INSTANCE.getUsername((Context) this),
                        Velderen.Prefs.INSTANCE.getUsername((Context) this)
                );

        // The request is enqueued, so onCreate returns at once; Retrofit on Android delivers both
        // callbacks on the main thread, where views may be changed.
        serviceApp.getItemDetail(courseId, itemId).enqueue(new Callback<CourseItem>() {
            @Override
            public void onResponse(Call<CourseItem> call, Response<CourseItem> response) {
                if(response.isSuccessful()){
                    // The body of a successful response is used without a null check.
                    CourseItem unit = response.body();
                    // Prefer a linked PDF, then a video, then the iframe
                    if(!loadPdfFromHtml(unit.getContent())){
                        // The PDF view is hidden only when the content has no PDF link, which
                        // leaves the screen to the video or iframe.
                        mPdfView.setVisibility(View.GONE);
                        if(!playVideo(unit)){
                            showIframe(unit);
                            return;
                        }
                    }
                }else{
                    // An unsuccessful response is only logged; the screen keeps showing its
                    // initial layout.
                    Velderen.Log.INSTANCE.wtf("gagal karena : " + response.raw());
                }

            }

            @Override
            public void onFailure(Call<CourseItem> call, Throwable t) {
                // A network or conversion failure is likewise only logged.
                Velderen.Log.INSTANCE.wtf(t.getMessage());
            }
        });
    }
}
