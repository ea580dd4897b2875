/*
 * Shows a course item's quiz as a swipeable card stack, one question with four answer buttons per
 * card. onCreate reads the course and item ids from the launching intent, wires the adapter and
 * swipe listener, then calls loadQuestions, which requests the item detail and fills the adapter
 * when the response arrives. questionCount, set once questions load, is what the swipe listener
 * compares with the stack's top index to tell whether cards remain or the quiz has ended. Each
 * card is drawn by quizAdapter, which keeps a view holder in the tag of each recycled view.
 */
package id.go.briretec.klc

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.velderen.ganteng.Velderen
import com.velderen.ganteng.klcapi.ServiceGenerator
import com.yuyakaido.android.cardstackview.CardStackView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CourseItemQuizActivityOld : AppCompatActivity() {
    private lateinit var progressBar: ProgressBar
    private lateinit var quizView: CardStackView
    private lateinit var mQuizAdapter: quizAdapter

    private var duration: Int? = 0
    private var itemId: Int? = 0
    private var courseId: Int? = 0
    private var itemName: String? = ""
    /**
     * Stays 0 until questions load; onCardSwiped unwraps it, so it must never be set to null.
     */
    private var questionCount: Int? = 0
    /**
     * Index of the card on top after the latest swipe that still named a question.
     */
    private var currentIndex:Int=0

    // Called once the last question has been swiped away; nothing happens yet.
    private fun onQuizCompleted(){

    }

    /**
     * The stack stays hidden behind the progress bar until questions arrive; a response without
     * questions or body, or a failure, leaves it that way.
     */
    private fun loadQuestions(){
        quizView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        // Local list captured by the callback; it only collects this response's questions before
        // they go into the adapter.
        val questionList: MutableList<Velderen.Model.Course.CourseItem.QuizItem> = mutableListOf()
        questionList.clear()
        // Emptying the adapter first keeps a repeated load from stacking new cards on top of old
        // ones.
        mQuizAdapter.clear()
        ServiceGenerator.serviceWplms(
                Velderen.WPLMSApiClient::class.java, this,
                Velderen.Prefs.getAccessToken(this),
                Velderen.Prefs.getUsername(this),
                Velderen.Prefs.getUsername(this)
        ).getItemDetail(courseId!!, itemId!!).enqueue(object : Callback<Velderen.Model.Course.CourseItem> {
            // A null response or null body, such as from an unsuccessful call, is ignored and the
            // spinner keeps showing.
            override fun onResponse(call: Call<Velderen.Model.Course.CourseItem>?, response: Response<Velderen.Model.Course.CourseItem>?) { response?.body()?.let {
                // An empty question list is treated like no questions: the stack stays hidden.
                if (it.meta.questions is List<*> && it.meta.questions.size>0){
                    // Set before the cards become visible, so the first swipe already compares
                    // against the real count.
                    questionCount = it.meta.questions.size
                    questionList.addAll(it.meta.questions)

                    mQuizAdapter.addAll(questionList)
                    mQuizAdapter.notifyDataSetChanged()

                    // The views are swapped only after the adapter holds data, so the stack never
                    // shows empty.
                    quizView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            } }

            override fun onFailure(call: Call<Velderen.Model.Course.CourseItem>?, t: Throwable?) {
                // A failure is only logged; the progress bar stays visible and the stack hidden.
                Velderen.Log.e(t?.message)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching intent must carry extras; a missing key falls back to 0 or an empty
        // string.
        duration = intent.extras!!.getInt("duration", 0)
        itemId = intent.extras!!.getInt("item_id", 0)
        courseId = intent.extras!!.getInt("course_id", 0)
        itemName = intent.extras!!.getString("item_name", "")

        setContentView(R.layout.activity_course_item_quiz_old)

        progressBar = findViewById(R.id.quiz_progress_bar)

        quizView = findViewById(R.id.quiz_view)
        mQuizAdapter = quizAdapter()
        // The adapter is attached while empty; loadQuestions fills it later.
        quizView.adapter = mQuizAdapter

        quizView.setCardEventListener(object : CardStackView.CardEventListener {
            override fun onCardReversed() {
                Velderen.Log.d("reversed")
            }

            override fun onCardDragging(percentX: Float, percentY: Float) {
            }

            override fun onCardClicked(index: Int) {
                Velderen.Log.d("clicked $index")
            }

            override fun onCardSwiped(direction: com.yuyakaido.android.cardstackview.SwipeDirection?) {
                // With 5 questions, a topIndex of 4 still names a card, while 5 means every card
                // has been swiped and the quiz completes.
                if (quizView.topIndex<questionCount!!){
                    currentIndex = quizView.topIndex
                    Velderen.Log.d("swiped to $currentIndex")

                    // Adapter positions follow the order the questions arrived in, so the top
                    // index maps straight to a question.
                    val currentQuestion = mQuizAdapter.getItem(currentIndex)

                    Velderen.Log.d("Pertanyaan: ${currentQuestion!!.content}")
                } else {
                    //panggil method quiz selesai
                    onQuizCompleted()
                }
            }

            override fun onCardMovedToOrigin() {
                Velderen.Log.d("move to origin")
            }

        })

        loadQuestions()

    }

    /**
     * Inner class so it can pass the activity as the ArrayAdapter context.
     */
    inner class quizAdapter : ArrayAdapter<Velderen.Model.Course.CourseItem.QuizItem>(this@CourseItemQuizActivityOld, R.layout.item_quiz) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val currentItem = getItem(position)

            var contentView: View? = convertView
            val holder: ViewHolder

            // Inflation and view lookups happen only for a new view; a recycled view reuses the
            // holder stored in its tag.
            if (contentView == null) {
                contentView = LayoutInflater.from(context).inflate(R.layout.item_quiz, parent, false)
                holder = ViewHolder(contentView)

                contentView.tag = holder
            } else {
                holder = convertView!!.tag as ViewHolder
            }

            // Each question needs at least four options; indexes 0 to 3 fill buttons A to D in
            // order.
            val options = currentItem!!.options as ArrayList<*>

            holder.questionView.text = Velderen.Helper.stringFromHTML(currentItem.content!!)
            holder.optionA.text = Velderen.Helper.stringFromHTML(options[0].toString())
            holder.optionB.text = Velderen.Helper.stringFromHTML(options[1].toString())
            holder.optionC.text = Velderen.Helper.stringFromHTML(options[2].toString())
            holder.optionD.text = Velderen.Helper.stringFromHTML(options[3].toString())

            return contentView!!
        }

        private inner class ViewHolder(view: View) {
            val questionView: TextView
            val optionA: Button
            val optionB: Button
            val optionC: Button
            val optionD: Button

            init {
                questionView = view.findViewById(R.id.pertanyaan)
                optionA = view.findViewById(R.id.pilih_a)
                optionB = view.findViewById(R.id.pilih_b)
                optionC = view.findViewById(R.id.pilih_c)
                optionD = view.findViewById(R.id.pilih_d)

                // Typefaces are reset only when a holder is created, not each time a recycled view
                // is bound.
                resetButtonStyle(optionA)
                resetButtonStyle(optionB)
                resetButtonStyle(optionC)
                resetButtonStyle(optionD)
            }

            fun resetButtonStyle(button: Button) {
                button.setTypeface(null,Typeface.NORMAL)
            }

        }
    }
}
