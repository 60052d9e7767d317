package vn.bribemex.gioyoutubebe

import android.content.Context
import android.content.Intent
import java.security.MessageDigest

/** Liệt kê ứng dụng có icon ở màn hình chính (và trên TV). */
object InstalledApps {

    /** → [(package, tên hiển thị)], bỏ chính app này, gộp LAUNCHER + LEANBACK_LAUNCHER. */
    fun list(context: Context): List<Pair<String, String>> {
        return try {
            val pm = context.packageManager
            val launcher = pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            val leanback = pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0)
            val seen = HashSet<String>()
            val out = ArrayList<Pair<String, String>>()
            for (ri in launcher + leanback) {
                val p = ri.activityInfo.packageName
                if (p != context.packageName && seen.add(p)) {
                    val label = try { ri.loadLabel(pm).toString() } catch (_: Exception) { p }
                    out.add(p to label)
                }
            }
            if (out.size > 1) out.sortBy { it.second.lowercase() }
            out
        } catch (_: Exception) { emptyList() }
    }

    /** Dấu vân tay SHA-256 của danh sách. */
    fun hashOf(apps: List<Pair<String, String>>): String {
        val s = apps.map { "${it.first}|${it.second}" }.sorted().joinToString("\n")
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
