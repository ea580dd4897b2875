// Stand-in for glide-slider's BaseSliderView (com.glide.slider.library): one slide's description,
// image address and click listener; the image is loaded with Glide; written from this app's calls.
package com.glide.slider.library.SliderTypes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public abstract class BaseSliderView {

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    private final Context mContext;
    private String mDescription;
    private String mUrl;
    private boolean mProgressBarVisible;
    private OnSliderClickListener mOnSliderClickListener;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public BaseSliderView description(String description) {
        mDescription = description;
        return this;
    }

    protected String getDescription() {
        return mDescription;
    }

    public BaseSliderView image(String url) {
        mUrl = url;
        return this;
    }

    /**
     * Shows the progress bar until the image has loaded.
     */
    public BaseSliderView setProgressBarVisible(boolean visible) {
        mProgressBarVisible = visible;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        mOnSliderClickListener = listener;
        return this;
    }

    /**
     * The slide's view, made anew on each call.
     */
    public abstract View getView();

    // A tap on v goes to the click listener; the image is loaded into target, and progressBar is
    // shown while it loads.
    protected void bindEventAndShow(View v, ImageView target, final View progressBar) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSliderClickListener != null) {
                    mOnSliderClickListener.onSliderClick(BaseSliderView.this);
                }
            }
        });
        progressBar.setVisibility(mProgressBarVisible ? View.VISIBLE : View.GONE);
        Glide.with(mContext).load(mUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(target);
    }
}
