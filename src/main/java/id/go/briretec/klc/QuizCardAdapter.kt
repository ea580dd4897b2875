/*
 * Shows quiz questions as cards in a stacked card view, one card per quiz item, each with a
 * number, a question and up to four answer buttons. The adapter inflates one layout for every
 * position and passes the shared colors list into each holder's bind. The holder fills in the
 * texts, hides answer buttons the item does not need, and keeps one selected answer per card. Each
 * click toggles that answer, tints the chosen button and reports the card position and choice to
 * the listener, which is held weakly so the holder does not keep it alive.
 */
package id.go.briretec.klc

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.velderen.ganteng.Velderen
import com.loopeer.cardstack.CardStackView
import com.loopeer.cardstack.StackAdapter
import com.mikepenz.iconics.view.IconicsTextView
import java.lang.ref.WeakReference

/**
 * colors is indexed by card position in bind, so it must hold at least one entry per item; a null
 * list throws there.
 */
class QuizCardAdapter(context: Context, private var colors: List<Int>?, listener: SizeChangeListener)
    : StackAdapter<Velderen.Model.Course.CourseItem.QuizItem?>(context) {

    private val listener = listener

    /**
     * Every position returns the same layout id as its view type, so any recycled holder can show
     * any card.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.quiz_card_item
    }

    /**
     * A holder that is not a QuizViewHolder is left unbound.
     */
    override fun bindView(data: Velderen.Model.Course.CourseItem.QuizItem?, position: Int, holder: CardStackView.ViewHolder) {
        if (holder is QuizViewHolder)
            holder.bind(data, position, colors)
    }

    override fun onCreateView(parent: ViewGroup, viewType: Int): CardStackView.ViewHolder? {
        val v = getLayoutInflater().inflate(R.layout.quiz_card_item, parent, false)
        return QuizViewHolder(v, listener)
    }

    class QuizViewHolder(v: View, listener: SizeChangeListener) : CardStackView.ViewHolder(v), View.OnClickListener{

        /**
         * 0 means no answer is chosen, and 1 to 4 stand for buttons A to D. It is only ever
         * assigned non-null values, which the !! in onClick depends on.
         */
        private var selected: Int? = 0

        /**
         * If the listener has been collected, clicks still update the card but nothing is
         * reported.
         */
        private var listener: WeakReference<SizeChangeListener> = WeakReference(listener)

        private var frame: View = v.findViewById(R.id.frame_list_card_item)

        private var content: View = v.findViewById(R.id.container_list_content)

        private var questionNumber: TextView = v.findViewById<View>(R.id.text_list_card_title) as TextView

        private var question: TextView = v.findViewById<View>(R.id.pertanyaan) as TextView

        private var answerA: AppCompatButton = v.findViewById<View>(R.id.pilih1) as AppCompatButton
        private var answerB: AppCompatButton = v.findViewById<View>(R.id.pilih2) as AppCompatButton
        private var answerC: AppCompatButton = v.findViewById<View>(R.id.pilih3) as AppCompatButton
        private var answerD: AppCompatButton = v.findViewById<View>(R.id.pilih4) as AppCompatButton

        private var markedText: IconicsTextView = v.findViewById<View>(R.id.icon_text_marked) as IconicsTextView

        private var position: Int = 0

        /**
         * Buttons are styled once per holder; the color reset also runs again on every bind.
         */
        init {
            initView(answerA)
            initView(answerB)
            initView(answerC)
            initView(answerD)

            initActiveButton()
        }

        /**
         * Collapsing a card hides its question and answers and leaves only the header visible.
         */
        override fun onItemExpand(expanded: Boolean) {
            content.visibility = if (expanded) View.VISIBLE else View.GONE
        }

        /**
         * This is the shared reset step: all four buttons are greyed with MULTIPLY over their
         * backgrounds and the marked icon is hidden.
         */
        @SuppressLint("RestrictedApi")
        private fun initActiveButton() {
            markedText.visibility = View.INVISIBLE

            answerA.background.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_grey_300), PorterDuff.Mode.MULTIPLY)
            answerB.background.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_grey_300), PorterDuff.Mode.MULTIPLY)
            answerC.background.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_grey_300), PorterDuff.Mode.MULTIPLY)
            answerD.background.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_grey_300), PorterDuff.Mode.MULTIPLY)
        }
        fun initView(button: Button) {
            button.setTypeface(null, Typeface.NORMAL)
            button.isAllCaps = false
            button.textSize = 12f
        }

        /**
         * Resetting first keeps exactly one button teal. The match is by view id, so a button that
         * is not one of the four leaves all of them grey.
         */
        private fun updateActiveButton(button: AppCompatButton) {
            // Reset button lain
            initActiveButton()

            // Set button yang dipilih
            when (button.id) {
                answerA.id -> {
                    answerA.background.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_deep_teal_200), PorterDuff.Mode.MULTIPLY)
                }
                answerB.id -> {
                    answerB.background.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_deep_teal_200), PorterDuff.Mode.MULTIPLY)
                }
                answerC.id -> {
                    answerC.background.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_deep_teal_200), PorterDuff.Mode.MULTIPLY)
                }
                answerD.id -> {
                    answerD.background.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_deep_teal_200), PorterDuff.Mode.MULTIPLY)
                }
            }
        }

        /**
         * Example: with nothing selected, tapping B sets selected to 2, tints B and shows the
         * mark. Tapping C next sets 3, and the reset inside updateActiveButton greys B. Tapping C
         * again sets 0, greys all buttons and hides the mark.
         */
        override fun onClick(view: View?) {
            val bt = view as Button
            if(bt == answerA) {
                if(selected == 1) {
                    selected = 0
                    initActiveButton()
                    markedText.visibility = View.INVISIBLE
                }
                else {
                    selected = 1
                    updateActiveButton(answerA)
                    markedText.visibility = View.VISIBLE
                }
            }
            else if(bt == answerB) {
                if(selected == 2) {
                    selected = 0
                    initActiveButton()
                    markedText.visibility = View.INVISIBLE
                }
                else {
                    selected = 2
                    updateActiveButton(answerB)
                    markedText.visibility = View.VISIBLE
                }
            }
            else if(bt == answerC) {
                if(selected == 3) {
                    selected = 0
                    initActiveButton()
                    markedText.visibility = View.INVISIBLE
                }
                else {
                    selected = 3
                    updateActiveButton(answerC)
                    markedText.visibility = View.VISIBLE
                }
            }
            else if(bt == answerD) {
                if(selected == 4) {
                    selected = 0
                    initActiveButton()
                    markedText.visibility = View.INVISIBLE
                }
                else {
                    selected = 4
                    updateActiveButton(answerD)
                    markedText.visibility = View.VISIBLE
                }
            }

            // The listener is notified on every click, including a deselect, which reports 0.
            val sizeChangeListener = listener.get()
            if (sizeChangeListener != null) {
                sizeChangeListener.onSizeChanged(this.position, selected!!)
            }
        }

        fun bind(data: Velderen.Model.Course.CourseItem.QuizItem?, position: Int, colors: List<Int>?) {
            val ctx = getContext()

            // SRC_IN replaces the frame color with this card's color rather than blending with it.
            frame.background.setColorFilter(ContextCompat.getColor(ctx, colors!![position]), PorterDuff.Mode.SRC_IN)
            // The number is 1-based, so position 0 shows "1".
            questionNumber.text = (position+1).toString()

            // Both the item and its content must be non-null; the content is converted from HTML
            // before display.
            question.text = Velderen.Helper.stringFromHTML(data!!.content!!)

            // A recycled holder may carry another card's selection and hidden buttons.
            selected = 0
            initActiveButton()
            // B to D are shown again before the size switch, so a card with four options bound
            // after one with fewer still shows all four buttons.
            answerB.visibility = View.VISIBLE
            answerC.visibility = View.VISIBLE
            answerD.visibility = View.VISIBLE

            // Sizes outside 1 to 4, including null and 0, match no branch, so the buttons keep
            // whatever text an earlier bind gave them.
            when(data.options?.size) {
                1 -> {
                    // Each option is turned into a string with toString and then converted from
                    // HTML.
                    answerA.text = Velderen.Helper.stringFromHTML(data.options!![0].toString())
                    answerB.visibility = View.GONE
                    answerC.visibility = View.GONE
                    answerD.visibility = View.GONE
                }
                2 -> {
                    answerA.text = Velderen.Helper.stringFromHTML(data.options!![0].toString())
                    answerB.text = Velderen.Helper.stringFromHTML(data.options!![1].toString())
                    answerC.visibility = View.GONE
                    answerD.visibility = View.GONE
                }
                3 -> {
                    answerA.text = Velderen.Helper.stringFromHTML(data.options!![0].toString())
                    answerB.text = Velderen.Helper.stringFromHTML(data.options!![1].toString())
                    answerC.text = Velderen.Helper.stringFromHTML(data.options!![2].toString())
                    answerD.visibility = View.GONE
                }
                4 -> {
                    answerA.text = Velderen.Helper.stringFromHTML(data.options!![0].toString())
                    answerB.text = Velderen.Helper.stringFromHTML(data.options!![1].toString())
                    answerC.text = Velderen.Helper.stringFromHTML(data.options!![2].toString())
                    answerD.text = Velderen.Helper.stringFromHTML(data.options!![3].toString())
                }
            }

            // The holder itself handles every button click, and onClick tells the buttons apart by
            // comparing them with the answer fields.
            answerA.setOnClickListener(this)
            answerB.setOnClickListener(this)
            answerC.setOnClickListener(this)
            answerD.setOnClickListener(this)

            // This position is stored last and is what onClick reports to the listener for this
            // card.
            this.position = position
        }
    }
}
