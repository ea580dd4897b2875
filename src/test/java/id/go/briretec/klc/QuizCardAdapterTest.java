/*
 * Checks QuizCardAdapter under Robolectric by making each card as a card stack would (onCreateView
 * for the position's view type, then bindView) and reading the views it bound. Every tap is
 * recorded in one shared list as "position:choice", so a single check covers both the order of the
 * taps and the choice each one carried. The test then binds one recycled holder twice, to make
 * sure nothing from the first binding stays on the card.
 */
package id.go.briretec.klc;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.*;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.loopeer.cardstack.CardStackView;
import com.velderen.ganteng.Velderen.Model.Course.CourseItem.QuizItem;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Quiz cards: numbers, questions, answers; a tap marks an answer, a second clears it, and the listener hears each choice. */
@RunWith(RobolectricTestRunner.class)
public class QuizCardAdapterTest {

    @Test
    public void cardsShowTheirAnswersAndTapsMarkClearAndMoveTheChoice() {
        // Wrapped in the app's theme, so the card layout is inflated with the theme an activity of
        // the app would give it, not with the bare application context.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        List<String> heard = new ArrayList<>();
        // The listener turns each (position, choice) pair into one string, so the list below can
        // be compared as a whole.
        QuizCardAdapter adapter = new QuizCardAdapter(context, List.of(R.color.colorPrimary, R.color.colorAccent),
                (position, choice) -> heard.add(position + ":" + choice));
        ViewGroup parent = new FrameLayout(context);
        // The first question is given as HTML; the check below expects its plain text with the
        // tags gone.
        View first = card(adapter, parent, 0, new QuizItem("<p>Siapa yang mengesahkan <b>APBN</b>?</p>", List.of("DPR", "MA", "BPK", "KPK")));
        View second = card(adapter, parent, 1, new QuizItem("Tahun anggaran dimulai pada bulan?", List.of("Januari", "April")));

        assertEquals("1", text(first, R.id.text_list_card_title));
        assertEquals("Siapa yang mengesahkan APBN?", text(first, R.id.pertanyaan));
        assertEquals(List.of("DPR", "MA", "BPK", "KPK"), List.of(text(first, R.id.pilih1), text(first, R.id.pilih2), text(first, R.id.pilih3), text(first, R.id.pilih4)));
        assertEquals("2", text(second, R.id.text_list_card_title));
        assertEquals("April", text(second, R.id.pilih2));
        // The second question has only two answers, so the third and fourth answer views must be
        // GONE, not just empty.
        assertEquals(View.GONE, second.findViewById(R.id.pilih3).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.pilih4).getVisibility());

        View marked = first.findViewById(R.id.icon_text_marked);
        // Before any tap the mark is INVISIBLE, which still keeps its space, rather than GONE.
        assertEquals(View.INVISIBLE, marked.getVisibility());
        first.findViewById(R.id.pilih1).performClick();
        assertEquals(View.VISIBLE, marked.getVisibility());
        // Tapping the chosen answer again clears it: the mark hides, and the listener hears choice
        // 0.
        first.findViewById(R.id.pilih1).performClick();
        assertEquals(View.INVISIBLE, marked.getVisibility());
        first.findViewById(R.id.pilih2).performClick();
        first.findViewById(R.id.pilih4).performClick();
        second.findViewById(R.id.pilih2).performClick();
        // Moving from answer 2 to answer 4 keeps the first card marked, and a tap on the second
        // card leaves the first card's mark alone.
        assertEquals(View.VISIBLE, marked.getVisibility());
        // Trace: card 0 gets 1, then 0 (cleared), 2 and 4, and card 1 gets 2; answers count from
        // 1, with 0 meaning none.
        assertEquals(List.of("0:1", "0:0", "0:2", "0:4", "1:2"), heard);

        // a recycled card bound to another question shows all its answers, unmarked, and a tap chooses afresh
        CardStackView.ViewHolder holder = adapter.onCreateView(parent, adapter.getItemViewType(1));
        // Bound first to the two-answer question, which hides answers 3 and 4, and then tapped, so
        // the holder carries a hidden view and a choice into its next binding.
        adapter.bindView(new QuizItem("Tahun anggaran dimulai pada bulan?", List.of("Januari", "April")), 1, holder);
        holder.itemView.findViewById(R.id.pilih2).performClick();
        adapter.bindView(new QuizItem("Siapa yang mengesahkan APBN?", List.of("DPR", "MA", "BPK", "KPK")), 0, holder);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.pilih3).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.pilih4).getVisibility());
        assertEquals(View.INVISIBLE, holder.itemView.findViewById(R.id.icon_text_marked).getVisibility());
        // Because the rebinding dropped the earlier choice of 2, this tap reports choosing answer
        // 2 (0:2), not clearing it (0:0).
        holder.itemView.findViewById(R.id.pilih2).performClick();
        assertEquals("0:2", heard.get(heard.size() - 1));
    }

    /** A card as a card stack makes and binds it. */
    private static View card(QuizCardAdapter adapter, ViewGroup parent, int position, QuizItem item) {
        CardStackView.ViewHolder holder = adapter.onCreateView(parent, adapter.getItemViewType(position));
        adapter.bindView(item, position, holder);
        return holder.itemView;
    }

    /**
     * Reads the text of a TextView on a card as a plain String.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
