// Stand-in for glide-slider's TextSliderView (com.glide.slider.library): a slide of a picture with
// its description written across the bottom, built in code; written from this app's calls.
package com.glide.slider.library.SliderTypes;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TextSliderView extends BaseSliderView {

    public TextSliderView(Context context) {
        super(context);
    }

    /**
     * glide-slider inflates its own layout for this slide; this stub builds the views in code, so
     * the colours, padding and progress bar placement are its own.
     */
    @Override
    public View getView() {
        Context context = getContext();
        FrameLayout slide = new FrameLayout(context);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        slide.addView(image, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        ProgressBar progressBar = new ProgressBar(context);
        slide.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView description = new TextView(context);
        description.setText(getDescription());
        description.setTextColor(Color.WHITE);
        description.setBackgroundColor(0x77000000);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        description.setPadding(padding, padding, padding, padding);
        slide.addView(description, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        bindEventAndShow(slide, image, progressBar);
        return slide;
    }
}
