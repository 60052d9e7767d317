package vn.bribemex.gioyoutubebe

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Màn giải đố: bóc đề từ pack, rút câu theo bộ môn/nhóm đã chọn, chấm điểm ở server. */
class QuizActivity : Activity() {

    private lateinit var tvProgress: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvQuestion: TextView
    private lateinit var imgQuestion: ImageView
    private lateinit var optionsGrid: GridLayout
    private lateinit var tvFeedback: TextView
    private lateinit var tvResultTitle: TextView
    private lateinit var tvResultScore: TextView
    private lateinit var tvResultReward: TextView
    private lateinit var tvResultExplanation: TextView
    private lateinit var quizContainer: View
    private lateinit var resultContainer: View

    /** Chia màn khi câu có ảnh (trên TV): ảnh đề bên trái, rightCol bên phải. */
    private lateinit var quizSplit: LinearLayout
    private lateinit var rightCol: LinearLayout
    private var optionButtons: List<Button> = emptyList()
    private var optionTextSizeSp = 18f

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var sounds: QuizSounds

    private var questions: List<JSONObject> = emptyList()
    private var index = 0
    private val answers = ArrayList<JSONObject>()   // {"q": id, "c": ABCD} tích luỹ từng câu
    private var attemptOver = false
    private var returnPackage: String? = null
    /** Mode "Đố vui cho vui". */
    private var funMode = false
    /** Hết lượt giải đố nhận thưởng: chỉ được chơi vui, không cộng phút. */
    private var practiceOnly = false
    /** blockKind lúc mở đề — dùng để ghi rõ lý do máy đang khoá bằng ngôn ngữ của bé. */
    private var blockKind = ""
    private var packVersion = 0

    // Đồng hồ đếm ngược cho từng câu (mốc thời gian hệ thống, không trừ bằng tick).
    private var timerRunning = false
    private var deadlineMs = 0L
    private var remainingMs = QUESTION_TIME_MS
    private var paused = false

    private val timerTick = object : Runnable {
        override fun run() {
            // A tick already queued can still run after the attempt ends; this guard turns it into
            // a no-op.
            if (!timerRunning || attemptOver) return
            // Time left comes from the fixed deadline, not from counting ticks, so late or skipped
            // ticks never stretch the question time.
            val left = deadlineMs - SystemClock.elapsedRealtime()
            if (left <= 0L) {
                tvTimer.text = "\u23f1 0"
                onTimeout()
                return
            }
            // Round up to whole seconds so the label shows 0 only at the deadline: 59 001 ms left
            // shows 60, 1 ms left shows 1.
            tvTimer.text = "\u23f1 ${(left + 999) / 1000}"
            handler.postDelayed(this, 250)
        }
    }

    /**
     * READY means questions holds at least one question; the other two values lead to exiting or
     * to the empty-selection screen.
     */
    private enum class PrepResult { READY, NO_QUESTIONS, EMPTY_TICKED_REGION }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        returnPackage = intent?.getStringExtra(EXTRA_RETURN_PACKAGE)
        funMode = intent?.getBooleanExtra(EXTRA_FUN_MODE, false) ?: false
        practiceOnly = intent?.getBooleanExtra(EXTRA_PRACTICE_ONLY, false) ?: false
        // Practice-only always forces fun mode, so the fun texts apply and the previous app is
        // never reopened.
        if (practiceOnly) funMode = true // hết lượt nhận thưởng thì chỉ chơi vui
        blockKind = intent?.getStringExtra(EXTRA_BLOCK_KIND) ?: ""
        setContentView(R.layout.activity_quiz)

        quizSplit = findViewById(R.id.quizSplit)
        rightCol = findViewById(R.id.rightCol)

        quizContainer = findViewById(R.id.quizContainer)
        resultContainer = findViewById(R.id.resultContainer)
        tvProgress = findViewById(R.id.tvProgress)
        tvTimer = findViewById(R.id.tvTimer)
        tvMeta = findViewById(R.id.tvMeta)
        tvQuestion = findViewById(R.id.tvQuestion)
        imgQuestion = findViewById(R.id.imgQuestion)
        optionsGrid = findViewById(R.id.optionsGrid)
        tvFeedback = findViewById(R.id.tvFeedback)
        tvResultTitle = findViewById(R.id.tvResultTitle)
        tvResultScore = findViewById(R.id.tvResultScore)
        sounds = QuizSounds(this)
        tvResultReward = findViewById(R.id.tvResultReward)
        tvResultExplanation = findViewById(R.id.tvResultExplanation)

        // TV: nới lề màn giải đố + phóng to chữ để mắt xem trên ti vi rõ hơn.
        try {
            if (RemoteConfig.isTvDevice(this)) {
                val root = findViewById<LinearLayout>(R.id.quizRoot)
                val sw = resources.displayMetrics.widthPixels
                // Side padding is 13% of screen width on each side: 1920 px gives 249 px per side.
                val side = (sw * 0.13f).toInt()
                root.setPadding(side, root.paddingTop, side, root.paddingBottom)
                tvQuestion.textSize = 26f
                tvProgress.textSize = 18f
                tvTimer.textSize = 18f
                optionTextSizeSp = 20f
            }
        } catch (_: Exception) {}

        // attemptOver is set first, so any pending advance or timeout does nothing; answers are
        // neither sent nor saved.
        findViewById<Button>(R.id.btnQuit).setOnClickListener {
            attemptOver = true
            stopTimer()
            Toast.makeText(this, "Đã bỏ lượt giải đố này.", Toast.LENGTH_SHORT).show()
            exitQuiz(relaunch = false)
        }
        findViewById<Button>(R.id.btnDone).setOnClickListener { completeAndExit() }

        when (prepareAttempt()) {
            PrepResult.NO_QUESTIONS -> {
                Toast.makeText(this, "Chưa có câu hỏi nào sẵn sàng, thử lại sau nhé.", Toast.LENGTH_LONG).show()
                exitQuiz(relaunch = false)
            }
            PrepResult.EMPTY_TICKED_REGION -> showNoTickedQuestions()
            PrepResult.READY -> {
                preloadImages()
                showQuestion()
            }
        }
    }

    /** Bóc pack, lọc câu hỏi hợp lệ, rút câu theo nhóm đã tick. */
    private fun prepareAttempt(): PrepResult {
        // A missing pack, bad JSON or a missing questions array all count as having no questions.
        val raw = QuizStore.packJson(this) ?: return PrepResult.NO_QUESTIONS
        val pack = try { JSONObject(raw) } catch (e: Exception) { return PrepResult.NO_QUESTIONS }
        // The pack's own version wins when present; a non-integer value falls back to the stored
        // version.
        packVersion = if (pack.has("version")) pack.optInt("version", QuizStore.packVersion(this))
                      else QuizStore.packVersion(this)
        val arr = pack.optJSONArray("questions") ?: return PrepResult.NO_QUESTIONS

        val valid = ArrayList<JSONObject>()
        val candidates = ArrayList<QuizLogic.Candidate>()
        for (i in 0 until arr.length()) {
            val q = arr.optJSONObject(i) ?: continue
            if (q.optString("question", "").isBlank()) continue
            val opts = q.optJSONArray("options")
            // Only questions with exactly 4 options are kept, because the buttons, "ABCD" and
            // optionImages all assume indices 0..3.
            if (opts == null || opts.length() != 4) continue
            valid.add(q)
            // candidates stays parallel to valid, so the indices drawIndices returns can index
            // valid directly.
            candidates.add(QuizLogic.Candidate(q.optString("subject", ""), q.optString("age_band", "")))
        }
        if (valid.isEmpty()) return PrepResult.NO_QUESTIONS

        val needed = QuizStore.questionsPerAttempt(this)
        val groups = QuizStore.groups(this)
        val drawn = QuizLogic.drawIndices(
            candidates,
            QuizStore.subjects(this),
            groups,
            RemoteStore.gradeGroup(this),
            needed,
            Random.Default
        )
        if (drawn.isEmpty()) {
            // Ba mẹ đã tick nhóm câu nhưng rút được 0 câu = vùng tick không khớp.
            // Báo riêng để ba mẹ kiểm tra lại trên web.
            return if (groups != null) PrepResult.EMPTY_TICKED_REGION
            else PrepResult.NO_QUESTIONS
        }
        questions = drawn.map { valid[it] }
        return PrepResult.READY
    }

    /** Tải trước ảnh đề/ảnh đáp án vào cache. */
    private fun preloadImages() {
        try {
            val files = ArrayList<String>()
            for (q in questions) files.addAll(QuizImages.filesOf(q))
            if (files.isNotEmpty()) QuizImages.prefetch(this, files)
        } catch (_: Exception) {}
    }

    /** Pack sẵn sàng nhưng không rút được câu nào trong vùng ba mẹ đã tick. */
    private fun showNoTickedQuestions() {
        // attemptOver stops onResume from starting a timer on this screen.
        attemptOver = true
        stopTimer()
        quizContainer.visibility = View.GONE
        resultContainer.visibility = View.VISIBLE
        tvResultTitle.text = "Chưa có đề phù hợp \uD83D\uDCDA"
        tvResultScore.visibility = View.GONE
        tvResultReward.visibility = View.GONE
        tvResultExplanation.text =
            "Chưa có đề phù hợp — nhờ ba mẹ kiểm tra lại cấu hình trắc nghiệm trên web"
        findViewById<Button>(R.id.btnDone).requestFocus()
    }

    private fun showQuestion() {
        val q = questions[index]
        tvProgress.text = "Câu ${index + 1}/${questions.size}"
        tvMeta.text = listOf(q.optString("subject", ""), q.optString("difficulty", ""))
                .filter { it.isNotBlank() }.joinToString("  •  ")
        tvQuestion.text = q.optString("question", "")

        val qImg = q.optString("image", "")
        bindQuestionImage(qImg)
        applySplitMode(qImg.isNotEmpty())

        val opts = q.optJSONArray("options")
        val optImgs = q.optJSONObject("optionImages")
        // optionImages is keyed by the letters "A".."D"; a missing key or object means no image
        // for that option.
        val optFiles = (0..3).map { optImgs?.optString(QuizLogic.letterFor(it), "") ?: "" }
        val hasOptImg = optFiles.any { it.isNotEmpty() }

        rebuildOptionButtons(hasOptImg)
        val dp = resources.displayMetrics.density
        optionButtons.forEachIndexed { i, b ->
            b.text = "${QuizLogic.LETTERS[i]}. ${opts?.optString(i, "") ?: ""}"
            b.isEnabled = true
            b.setTextColor(Color.parseColor("#4E342E"))
            try { b.backgroundTintList = null } catch (_: Exception) {}
            // Có ảnh đáp án: nút cao thêm, ảnh nằm TRÊN chữ A/B/C/D.
            b.minHeight = ((if (hasOptImg) 132 else 56) * dp).toInt()
            bindOptionImage(b, optFiles[i])
        }
        tvFeedback.text = ""
        // Shown while the screen is paused, the question waits with its full time for onResume.
        if (paused) remainingMs = QUESTION_TIME_MS else startTimer(QUESTION_TIME_MS)
        // Focus starts on option A so a TV remote can pick an answer without first finding the
        // buttons.
        optionButtons[0].requestFocus()
    }

    /** Dựng 4 nút đáp án trong optionsGrid theo chế độ nút có ảnh hay không. */
    private fun rebuildOptionButtons(hasOptImg: Boolean) {
        // Buttons are rebuilt for every question because the column count depends on whether that
        // question has option images.
        optionsGrid.removeAllViews()
        optionsGrid.columnCount = if (hasOptImg) 2 else 1
        val dp = resources.displayMetrics.density
        val margin = (4 * dp).toInt()
        val rebuilt = ArrayList<Button>(4)
        for (i in 0..3) {
            val b = Button(this)
            val lp = GridLayout.LayoutParams()
            // Width 0 with weight 1 makes the buttons in a row share its width equally.
            lp.width = 0
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            lp.setMargins(margin, margin, margin, margin)
            b.layoutParams = lp
            b.gravity = Gravity.CENTER
            b.setBackgroundResource(R.drawable.quiz_option_bg)
            b.setOnFocusChangeListener { v, hasFocus ->
                v.scaleX = if (hasFocus) 1.04f else 1.0f
                v.scaleY = if (hasFocus) 1.04f else 1.0f
                b.setTypeface(null, if (hasFocus) Typeface.BOLD else Typeface.NORMAL)
            }
            b.textSize = optionTextSizeSp
            // Each button captures its own i, so it always reports its own position 0..3.
            b.setOnClickListener { onOptionPicked(i) }
            optionsGrid.addView(b)
            rebuilt.add(b)
        }
        optionButtons = rebuilt
    }

    /**
     * TV và câu có ảnh: chia ngang — ảnh đề bên trái, cột phải cao hết màn cho
     * câu hỏi + đáp án. Còn lại xếp dọc, ảnh đề nằm trên.
     */
    private fun applySplitMode(hasQuestionImage: Boolean) {
        try {
            val dp = resources.displayMetrics.density
            val imgLp = imgQuestion.layoutParams as LinearLayout.LayoutParams
            val rightLp = rightCol.layoutParams as LinearLayout.LayoutParams
            val tvSplit = RemoteConfig.isTvDevice(this) && hasQuestionImage
            if (tvSplit) {
                quizSplit.orientation = LinearLayout.HORIZONTAL
                imgLp.width = 0
                imgLp.height = LinearLayout.LayoutParams.MATCH_PARENT
                // Width 0 with weights 1.05 : 1 makes the image column slightly wider than the
                // answers.
                imgLp.weight = 1.05f
                imgLp.rightMargin = (16 * dp).toInt()
                imgLp.bottomMargin = 0
                // Neo chiều cao tối đa của ảnh theo chiều cao màn hình.
                imgQuestion.maxHeight = (resources.displayMetrics.heightPixels * 0.80f).toInt()
                rightLp.width = 0
                rightLp.height = LinearLayout.LayoutParams.MATCH_PARENT
                rightLp.weight = 1f
            } else {
                quizSplit.orientation = LinearLayout.VERTICAL
                imgLp.width = LinearLayout.LayoutParams.MATCH_PARENT
                imgLp.height = LinearLayout.LayoutParams.WRAP_CONTENT
                imgLp.weight = 0f
                imgLp.rightMargin = 0
                imgLp.bottomMargin = (10 * dp).toInt()
                imgQuestion.maxHeight = (240 * dp).toInt()
                rightLp.width = LinearLayout.LayoutParams.MATCH_PARENT
                // Height 0 with weight 1 lets the answer column fill the space left under the
                // image.
                rightLp.height = 0
                rightLp.weight = 1f
            }
            imgQuestion.layoutParams = imgLp
            rightCol.layoutParams = rightLp
        } catch (_: Exception) {}
    }

    /** Ảnh đã có trong cache thì hiện ngay; chưa có thì tải rồi hiện nếu vẫn đang ở câu đó. */
    private fun bindQuestionImage(file: String) {
        // The tag records which file this view should show, so a slow load for an earlier question
        // is dropped when it arrives.
        imgQuestion.tag = file
        if (file.isEmpty()) { imgQuestion.setImageDrawable(null); imgQuestion.visibility = View.GONE; return }
        QuizImages.cachedBitmap(this, file)?.let {
            imgQuestion.setImageBitmap(it); imgQuestion.visibility = View.VISIBLE; return
        }
        imgQuestion.visibility = View.GONE
        QuizImages.load(this, file) { bmp ->
            if (bmp != null && imgQuestion.tag == file && !attemptOver) {
                imgQuestion.setImageBitmap(bmp)
                imgQuestion.visibility = View.VISIBLE
            }
        }
    }

    private fun bindOptionImage(btn: Button, file: String) {
        btn.tag = file
        if (file.isEmpty()) {
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            return
        }
        QuizImages.cachedBitmap(this, file)?.let { setOptionImage(btn, it); return }
        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        QuizImages.load(this, file) { bmp ->
            if (bmp != null && btn.tag == file) setOptionImage(btn, bmp)
        }
    }

    /** Ảnh đáp án thu nhỏ tối đa 88dp, nằm trên chữ A/B. */
    private fun setOptionImage(btn: Button, bitmap: android.graphics.Bitmap) {
        val dp = resources.displayMetrics.density
        val max = (88 * dp).toInt()
        // Shrink only, never enlarge: at density 2 the limit is 176 px, so a 352×264 image becomes
        // 176×132 and a 100×80 image stays as it is.
        val scale = max.toFloat() / maxOf(bitmap.width, bitmap.height)
        val shown = if (scale < 1f) {
            android.graphics.Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap
        btn.setCompoundDrawablesWithIntrinsicBounds(null, BitmapDrawable(resources, shown), null, null)
        btn.compoundDrawablePadding = (6 * dp).toInt()
    }

    private fun tintOption(btn: Button, hex: String) {
        try { btn.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor(hex)) } catch (_: Exception) {}
    }

    private fun onOptionPicked(picked: Int) {
        // The timer stops after a pick, a timeout or a pause, so a second press on the same
        // question, or a press while paused, is ignored.
        if (attemptOver || !timerRunning) return
        stopTimer()
        // A missing "correct" gives -1, which never equals a picked index 0..3, so the pick is
        // shown as wrong and no right answer is highlighted.
        val correct = questions[index].optInt("correct", -1)
        recordAnswer(picked)
        for (b in optionButtons) b.isEnabled = false

        if (picked == correct) {
            sounds.playCorrect()
            tintOption(optionButtons[picked], "#C8E6C9")
            tvFeedback.text = "Đúng rồi! \uD83C\uDF89"
            tvFeedback.setTextColor(Color.parseColor("#2E7D32"))
        } else {
            sounds.playWrong()
            tintOption(optionButtons[picked], "#FFCDD2")
            val haveCorrect = correct in 0..3
            if (haveCorrect) {
                tintOption(optionButtons[correct], "#C8E6C9")
                optionButtons[correct].setTextColor(Color.parseColor("#2E7D32"))
            }
            tvFeedback.text = if (haveCorrect)
                "Chưa đúng rồi, cố lên nhé! Đáp án đúng là ${QuizLogic.LETTERS[correct]}."
            else "Chưa đúng rồi, cố lên nhé!"
            tvFeedback.setTextColor(Color.parseColor("#C62828"))
        }
        // advance() checks attemptOver, so quitting during this delay drops the pending step.
        handler.postDelayed({ advance() }, FEEDBACK_DELAY_MS)
    }

    /** Hết giờ mà bé không chọn — tính là sai, báo vì sao rồi sang câu tiếp. */
    private fun onTimeout() {
        if (attemptOver) return
        stopTimer()
        recordAnswer(-1)   // không chọn gì → khi gửi chấm điểm vẫn tính là sai
        sounds.playWrong()
        tvFeedback.text = "Hết giờ câu này rồi!"
        tvFeedback.setTextColor(Color.parseColor("#C62828"))
        for (b in optionButtons) b.isEnabled = false
        handler.postDelayed({ advance() }, FEEDBACK_DELAY_MS)
    }

    private fun recordAnswer(picked: Int) {
        val q = questions[index]
        answers.add(JSONObject().apply {
            put("q", q.opt("id") ?: JSONObject.NULL)
            put("c", QuizLogic.letterFor(picked))     // -1 = hết giờ, không chọn
        })
    }

    private fun advance() {
        if (attemptOver) return
        index++
        if (index >= questions.size) finishAttempt() else showQuestion()
    }

    private fun finishAttempt() {
        attemptOver = true
        stopTimer()
        quizContainer.visibility = View.GONE
        resultContainer.visibility = View.VISIBLE
        tvResultTitle.text = "\uD83C\uDF89 Hoàn thành!"
        tvResultScore.visibility = View.VISIBLE
        tvResultReward.visibility = View.VISIBLE

        val answersArr = JSONArray()
        for (a in answers) answersArr.put(a)

        // Điểm tính ngay tại máy, hiện lúc vừa xong.
        val localCorrect = QuizLogic.countCorrect(
            questions.indices.map { answers.getOrNull(it)?.optString("c", "") ?: "" },
            questions.map { it.optInt("correct", -1) })
        tvResultScore.text = "Đúng $localCorrect/${questions.size} câu"

        findViewById<Button>(R.id.btnDone).requestFocus()

        // Đố vui cho vui: không mạng, không cộng phút, không lưu — chỉ đúng/sai rồi thôi.
        if (practiceOnly) { showPracticeResult(); return }

        val deviceId = RemoteStore.deviceId(this)
        val deviceToken = RemoteStore.deviceToken(this)

        // Without device credentials nothing is sent; the attempt is stored as pending.
        if (deviceId.isNullOrEmpty() || deviceToken.isNullOrEmpty()) {
            savePending(answersArr)
            showPendingResult()
            return
        }

        tvResultReward.text = "Đang chấm bài…"
        // The version is read once here, so the background thread submits the same value that
        // savePending would store.
        val version = packVersion
        // The network call runs off the main thread; its result is posted back to the UI thread.
        Thread {
            val r = QuizSync.submitAttempt(this, deviceId, deviceToken, version, answersArr)
            runOnUiThread {
                // On failure the answers are saved for the next sync, so a finished attempt is not
                // lost, even if the activity is already closing.
                if (r == null) savePending(answersArr)
                // Nothing more is shown if the activity is closing or already gone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (r != null) showGradedResult(r) else showPendingResult()
            }
        }.start()
    }

    /** Hiện kết quả server đã chấm. */
    private fun showGradedResult(r: JSONObject) {
        // Có số câu đúng do server chấm thì hiện theo số đó.
        val serverCorrect = r.optInt("correct_count", -1)
        // The server's count replaces the local one; -1 means the field is missing, and the local
        // score stays.
        if (serverCorrect >= 0) tvResultScore.text = "Đúng $serverCorrect/${questions.size} câu"
        val min = r.optInt("earned_minutes", 0)
        // -1 means the server sent no count, and the line about attempts left is left out.
        val left = r.optInt("attempts_left", -1)
        tvResultReward.text = if (funMode) {
            if (min > 0) "Giỏi lắm! Phút thưởng đã để dành vào kênh thưởng hôm nay \uD83C\uDF1F"
            else "Chưa được cộng phút lần này — chơi vui là chính nhé!"
        } else if (min > 0) {
            "+$min phút xem! \uD83C\uDF89"
        } else {
            "Chưa được cộng phút lần này."
        }
        if (min > 0) sounds.playCelebration()
        val lines = ArrayList<String>()
        // Quy tắc đổi thưởng ba mẹ đang đặt — cho con biết đúng bao nhiêu câu thì được bao nhiêu phút.
        val settings = QuizStore.quizSettings(this)
        val perPoint = settings?.optInt("correct_per_reward", 0) ?: 0
        val minutesPer = settings?.optInt("minutes_per_reward", 0) ?: 0
        // The rule line appears only when both settings are positive.
        if (perPoint > 0 && minutesPer > 0)
            lines.add("Cứ đúng $perPoint câu là được +$minutesPer phút.")
        if (left >= 0)
            lines.add(if (left > 0) "Hôm nay còn $left lượt giải đố." else "Hôm nay đã hết lượt giải đố rồi.")
        if (funMode) {
            lines.add(funLockedNote())
        } else if (min > 0 && Store.remainingSeconds(this) > 0) {
            lines.add("Đã đủ giờ — màn hình khóa sẽ tự mở, xem tiếp thôi!")
        }
        tvResultExplanation.text = lines.joinToString("\n")
    }

    /** Mode đố vui: không tính phút, không gọi mạng — chơi xong chỉ là chơi. */
    private fun showPracticeResult() {
        tvResultReward.text = "Đố vui cho vui thôi — hôm nay đã hết lượt nhận thưởng nên lần này không cộng phút nhé."
        val lines = ArrayList<String>()
        lines.add("Mai sẽ có lượt giải đố nhận thưởng mới — chơi tiếp thoải mái!")
        // The lock note is added only for these four kinds; other kinds get no note here.
        if (blockKind in listOf("REMOTE_LOCK", "TIMED_LOCK", "QUIET", "BREAK"))
            lines.add(funLockedNote())
        tvResultExplanation.text = lines.joinToString("\n")
    }

    private fun savePending(answers: JSONArray) {
        try { QuizStore.addPendingAttempt(this, packVersion, answers) } catch (_: Exception) {}
    }

    private fun showPendingResult() {
        tvResultReward.text = "Bài làm sẽ được chấm khi có mạng \uD83D\uDCF6"
        tvResultExplanation.text =
            "Máy đang không liên lạc được với máy chủ. Bài làm đã được lưu trên máy " +
            "và sẽ tự gửi đi ở lần đồng bộ tới — phút thưởng (nếu có) sẽ được cộng khi máy chủ chấm xong." +
            if (funMode) "\n" + funLockedNote() else ""
    }

    // ─── Đồng hồ câu ───

    private fun startTimer(durationMs: Long) {
        remainingMs = durationMs
        deadlineMs = SystemClock.elapsedRealtime() + durationMs
        timerRunning = true
        // The full time is shown at once instead of waiting for the first tick.
        tvTimer.text = "\u23f1 ${(durationMs + 999) / 1000}"
        // Clearing any queued tick first keeps a single tick chain running.
        handler.removeCallbacks(timerTick)
        handler.postDelayed(timerTick, 250)
    }

    private fun stopTimer() {
        timerRunning = false
        handler.removeCallbacks(timerTick)
    }

    override fun onPause() {
        try { LiveStatus.quizMode = null } catch (_: Exception) {}
        super.onPause()
        paused = true
        // Rời khỏi màn đố (ấn Home) khi đang làm câu — lưu lại quãng còn lại, quay về làm tiếp.
        if (timerRunning) {
            // Time left is frozen on pause; if it already ran out, the resumed timer times out on
            // its first tick.
            remainingMs = (deadlineMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            stopTimer()
        }
    }

    override fun onResume() {
        super.onResume()
        paused = false
        try { LiveStatus.quizMode = if (funMode) "fun" else "earn" } catch (_: Exception) {}
        // Empty feedback means the current question is still unanswered. After a pick or a
        // timeout, the queued advance moves on instead of restarting the timer.
        if (!attemptOver && questions.isNotEmpty() && index < questions.size
            && !timerRunning && tvFeedback.text.isNullOrEmpty()) {
            startTimer(remainingMs)   // chạy tiếp quãng thời gian còn lại của câu đang làm
        }
    }

    override fun onDestroy() {
        stopTimer()
        // Also removes any queued advance(), so nothing runs on views after destroy.
        handler.removeCallbacksAndMessages(null)
        if (::sounds.isInitialized) sounds.release()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Chỉ cho thoát khi đã xong lượt; đang làm thì bỏ qua nút Back.
        if (attemptOver) completeAndExit()
    }

    /** Giải thích vì sao máy vẫn đang khoá, theo blockKind. */
    private fun funLockedNote(): String {
        return when (blockKind) {
            "SESSIONS_DONE" -> "Hôm nay đã hết các đợt xem — ngày mai mình xem tiếp nhé."
            "BREAK" -> "Đang giờ nghỉ — đợt xem sau mở là xem tiếp được nhé."
            "QUIET" -> "Đang trong giờ cấm — hết giờ cấm là xem tiếp được nhé."
            "REMOTE_LOCK" -> "Máy đang do ba mẹ khóa từ xa — ba mẹ mở khóa là xem tiếp được nhé."
            "TIMED_LOCK" -> "Máy đang khóa tạm — tới giờ hẹn máy tự mở lại nhé."
            else -> "Máy vẫn đang khóa — ba mẹ mở khóa là xem tiếp được nhé."
        }
    }

    /** Thoát màn đố: nếu bé đang được xem thì mở lại app cũ, rồi finish cả task. */
    private fun completeAndExit() {
        var relaunch = false
        // Đố vui cho vui không mở lại app cũ cho bé.
        if (!funMode) {
            try {
                // Reopen the previous app only if it is not remotely locked today, there is time
                // left or the day is unlocked, and watching is allowed right now.
                if (!Store.remoteLockedToday(this)
                    && (Store.unlockedToday(this) || Store.remainingSeconds(this) > 0)
                    && SessionStore.mayWatchNow(this)
                ) relaunch = true
            } catch (_: Exception) {}
        }
        exitQuiz(relaunch)
    }

    private fun exitQuiz(relaunch: Boolean) {
        if (relaunch) {
            val pkg = returnPackage
            // Never relaunch this app itself.
            if (!pkg.isNullOrEmpty() && pkg != packageName) {
                try {
                    val intent = packageManager.getLaunchIntentForPackage(pkg)
                    if (intent != null) {
                        // It opens in its own task because this task is removed right after.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                } catch (_: Exception) {}
            }
        }
        // If finishAndRemoveTask throws, only this activity is finished.
        try { finishAndRemoveTask() } catch (_: Exception) { finish() }
    }

    companion object {
        const val EXTRA_RETURN_PACKAGE = "return_package"
        const val EXTRA_FUN_MODE = "fun_mode"
        const val EXTRA_PRACTICE_ONLY = "practice_only"
        const val EXTRA_BLOCK_KIND = "block_kind"
        private const val QUESTION_TIME_MS = 60_000L   // 1 phút mỗi câu
        /** Thời gian hiện đúng/sai trước khi sang câu tiếp. */
        private const val FEEDBACK_DELAY_MS = 1400L
    }
}
