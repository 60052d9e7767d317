package vn.bribemex.gioyoutubebe

import kotlin.random.Random

/**
 * Các quy tắc thuần tuý của phần thi trắc nghiệm — không dùng Android.
 *
 * Bốc câu theo các bộ lọc:
 *  - Nếu có bản đồ nhóm (`groups`): chỉ bốc câu có môn thuộc nhóm của đúng nhóm độ tuổi của câu đó.
 *  - Không có bản đồ: lọc theo môn (`filterSubjects`), ưu tiên nhóm độ tuổi (`gradeGroup`),
 *    thiếu thì bù bằng câu của nhóm khác.
 */
object QuizLogic {

    /**
     * The position in this string sets the index, so A=0 through D=3.
     */
    const val LETTERS = "ABCD"

    /** Chữ cái A/B/C/D của phương án 0..3 (chuỗi rỗng nếu index ngoài 0..3). */
    fun letterFor(index: Int): String =
        if (index in 0..3) LETTERS[index].toString() else ""

    /** index 0..3 của chữ cái A/B/C/D (-1 nếu không hợp lệ). */
    fun indexFor(letter: String): Int =
        if (letter.length == 1) LETTERS.indexOf(letter[0]) else -1

    /** Một câu đạt khi đáp án chọn đúng ĐÚNG chữ cái của phương án chính xác. */
    fun isCorrect(letter: String, correctIndex: Int): Boolean =
        correctIndex in 0..3 && indexFor(letter) == correctIndex

    /**
     * Đếm câu đúng theo từng cặp chữ cái đã chọn (vd "C") và index đúng (0..3);
     * chỉ xét tới độ dài của danh sách ngắn hơn. Chữ cái để trống (chuỗi rỗng) tính là sai.
     */
    fun countCorrect(letters: List<String>, correctIndices: List<Int>): Int {
        var correct = 0
        val n = minOf(letters.size, correctIndices.size)
        for (i in 0 until n) {
            if (isCorrect(letters[i], correctIndices[i])) correct++
        }
        return correct
    }

    /**
     * Bốc ngẫu nhiên tối đa `needed` index câu hỏi theo các bộ lọc.
     * Trả về danh sách rỗng nếu `needed` <= 0 hoặc không có câu nào.
     */
    fun drawIndices(
        candidates: List<Candidate>,
        filterSubjects: Set<String>,
        groups: Map<String, Set<String>>?,
        gradeGroup: String?,
        needed: Int,
        random: Random,
    ): List<Int> {
        if (needed <= 0 || candidates.isEmpty()) return emptyList()
        if (groups.isNullOrEmpty()) {
            // An empty filterSubjects lets every subject through.
            val idx = candidates.indices.filter { filterSubjects.isEmpty() || candidates[it].subject in filterSubjects }
            return if (gradeGroup.isNullOrEmpty()) {
                idx.shuffled(random).take(minOf(needed, idx.size))
            } else {
                val inGrade = idx.filter { candidates[it].ageBand == gradeGroup }
                // Questions in gradeGroup come first, and any shortfall is filled from other age
                // bands. With 3 in-grade, 5 others and needed=6, that is 3 plus 3. The result is
                // shorter than needed only when idx is.
                val drawn = inGrade.shuffled(random).take(needed).toMutableList()
                if (drawn.size < needed) {
                    drawn += idx.filter { candidates[it].ageBand != gradeGroup }
                        .shuffled(random).take(needed - drawn.size)
                }
                drawn
            }
        }
        // With a group map, gradeGroup and filterSubjects are ignored. A question qualifies only
        // if its subject is listed under its own ageBand, and bands absent from the map match
        // nothing.
        val idx = candidates.indices.filter { i -> candidates[i].subject in groups[candidates[i].ageBand].orEmpty() }
        return idx.shuffled(random).take(minOf(needed, idx.size))
    }

    /** Một câu ứng viên để bốc: môn và nhóm độ tuổi. */
    data class Candidate(val subject: String, val ageBand: String)
}
