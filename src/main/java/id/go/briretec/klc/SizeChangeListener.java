package id.go.briretec.klc;

/**
 * Reports a quiz card's position and its chosen answer: 0 none, 1 to 4 answers A to D.
 */
public interface SizeChangeListener {
    public void onSizeChanged(int position, int answer);
}
