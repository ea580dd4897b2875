/*
 * Positions and sizes a circular avatar according to where a sibling Toolbar sits inside a
 * CoordinatorLayout. Any Toolbar is treated as the dependency, and each time it changes,
 * computeOffsets first records the starting geometry of both views. After that, the toolbar's
 * current Y divided by its starting Y gives a progress ratio. Above scaleThreshold the avatar
 * keeps its full size and only slides vertically. Below it, the avatar also shrinks toward
 * collapsedSize and moves horizontally toward collapsedInset.
 */
package id.go.briretec.klc;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The cached geometry fields use 0 to mean "not yet measured", so a value that really measures 0
 * is read again on every change.
 */
public class AvatarImageBehavior extends CoordinatorLayout.Behavior<CircleImageView> {
    private Context context;
    private float marginStart;
    private float marginTop;
    private float marginEnd;
    private float marginBottom;
    private float collapsedSize;
    private float imageWidth;
    private float spacing;
    private int toolbarY;
    private int avatarHeight;
    private int toolbarHalfHeight;
    private int centerX;
    private int collapsedInset;
    private float toolbarStartY;
    private float scaleThreshold;

    /**
     * With null attrs every margin and collapsedSize stays 0, so below the threshold the avatar
     * shrinks to zero size.
     */
    public AvatarImageBehavior(Context context, AttributeSet attrs) {
        this.context = context;
        if (null!=attrs){
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatarImageBehavior);
            marginStart = a.getDimension(R.styleable.AvatarImageBehavior_avatarInsetStart,0);
            marginTop = a.getDimension(R.styleable.AvatarImageBehavior_avatarMarginTop,0);
            marginEnd = a.getDimension(R.styleable.AvatarImageBehavior_avatarMarginEnd,0);
            marginBottom = a.getDimension(R.styleable.AvatarImageBehavior_avatarMarginBottom,0);
            collapsedSize = a.getDimension(R.styleable.AvatarImageBehavior_avatarCollapsedSize,0);
            a.recycle();
        }
        init();
        spacing = context.getResources().getDimension(R.dimen.spacing_normal);
    }

    private void init() {
        loadImageWidth();

    }


    // Captures the starting geometry of the avatar and the toolbar once.
    private void computeOffsets(final CircleImageView avatar, final View toolbar) {
        // Each value is taken only the first time it reads non-zero, so the later calls keep the
        // first layout's start position while the toolbar moves.
        if (0 == toolbarY) {
            toolbarY = (int) toolbar.getY();
        }

        if (0 == toolbarHalfHeight) {
            toolbarHalfHeight = toolbar.getHeight() / 2;
        }

        if (0 == avatarHeight) {
            avatarHeight = avatar.getHeight();
        }

        if (0 == centerX) {
            centerX = (int) (avatar.getX() + avatar.getWidth() / 2);
        }

        if (0 == collapsedInset) {
            // The cast binds before the division, so an 81.0 collapsedSize gives 81 / 2 = 40
            // before the action bar content inset is added.
            collapsedInset = (int) collapsedSize / 2 + context.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_content_inset_material);
        }

        if (0 == toolbarStartY) {
            toolbarStartY = toolbar.getY();
        }

        if (0 == scaleThreshold) {

            // The threshold is the size to lose divided by twice the toolbar's travel; avatar 200,
            // collapsed 80, toolbarY 400 and half-height 50 give 120 / 700 ≈ 0.171.
            scaleThreshold = (float) (avatar.getHeight() - collapsedSize) / (2 * ((float) toolbarY - (float) toolbarHalfHeight));
        }
    }


    private void loadImageWidth() {
        imageWidth = context.getResources().getDimension(R.dimen.image_width);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CircleImageView child, View dependency) {
        // Every Toolbar sibling triggers onDependentViewChanged, not a specific one.
        return dependency instanceof Toolbar;
    }

    // Moves the avatar with the toolbar and shrinks it towards the collapsed size below the threshold.
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CircleImageView child, View dependency) {

        computeOffsets(child, dependency);
        // This int local shadows the field, so the ratio uses the whole-pixel start position; a
        // toolbar at Y 40 that started at 400 gives 0.1.
        int toolbarStartY = (int) this.toolbarStartY;
        float percentage =  dependency.getY() / (float)toolbarStartY;
        CoordinatorLayout.LayoutParams params;

        if (percentage<scaleThreshold){

            // With threshold 0.171 and percentage 0.1, scale ≈ 0.415, and it grows to 1 as the
            // toolbar's Y reaches 0.
            float scale = (scaleThreshold - percentage) / scaleThreshold;

            float targetX = centerX-collapsedInset;
            float targetY = toolbarY - toolbarHalfHeight;

            targetX *= scale;
            targetX = child.getHeight()/2+targetX;

            targetY =  targetY * (1f-percentage);
            targetY = child.getHeight()/2+targetY;

            // X works out to collapsedInset minus half the height at scale 1 and to the centred
            // start position at scale 0.
            child.setX(centerX-targetX);
            child.setY(toolbarY-targetY);

            // In the example the avatar loses 120 × 0.415 ≈ 49.8 pixels, giving (int) 150.2 = 150;
            // at scale 1 it is exactly collapsedSize.
            float targetSize = (avatarHeight- collapsedSize)*scale;

            params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            params.width = (int) (avatarHeight- targetSize);

            params.height = (int) (avatarHeight- targetSize);

        }else {
            float targetY = toolbarY - toolbarHalfHeight;
            targetY *= (1f - percentage);
            targetY = avatarHeight / 2 + targetY;

            child.setX(centerX - child.getWidth() / 2);
            // At percentage 1 the avatar's centre sits on the toolbar's starting Y; at 0 it sits
            // on the toolbar's half-height line.
            child.setY(toolbarY - targetY);

            params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            params.width = avatarHeight;
            params.height = avatarHeight;
        }

        child.setLayoutParams(params);

        // Returning true reports that the child's position or size changed.
        return true;
    }
}
