package id.go.briretec.klc;

/**
 * Callback for size changes. Note the order: height comes first, then width.
 */
public interface SizeChangeListener {
    public void onSizeChanged(int height, int width);
}
