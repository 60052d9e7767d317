package vn.bribemex.gioyoutubebe

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Button

// Hiện pane thứ `index`, ẩn các pane khác và tô đậm nút tab đang chọn.
internal class ShowTabAction(val panes: List<View>, val tabButtons: List<Button>) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // An index outside the pane range hides every pane and leaves no tab bold.
        panes.forEachIndexed { i, pane -> pane.visibility = if (i == index) View.VISIBLE else View.GONE }
        tabButtons.forEachIndexed { i, btn ->
            val active = i == index
            // Every button gets the same background. Only text colour and weight mark the active
            // tab.
            btn.setBackgroundResource(R.drawable.tab_bg)
            btn.setTextColor(Color.parseColor(if (active) "#E65100" else "#8D6E63"))
            btn.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
