/*
 * Runs one of several main-activity or widget jobs, chosen by taskId, when it is posted as a
 * Runnable. Ids 0 to 4 cast the context to MainActivity and either focus the web view and raise
 * the keyboard, flush a pending edit or share, or redraw all widgets. Any other id refreshes every
 * stored widget's note from the server and saves the results through WidgetStore. When that
 * refresh succeeds, it posts an ActionTask in mode 2 to the main looper to redraw the widgets.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import com.example.memo.MainActivity
import org.json.JSONObject

internal class WidgetTask(private val context: Context, private val taskId: Int) : Runnable {
    override fun run() {

        when (taskId) {
            0 -> {
                val act = context as MainActivity
                // The web view is focused first because showSoftInput acts on the view that holds
                // input focus; SHOW_IMPLICIT makes the request a soft one.
                act.web.requestFocus()
                act.getSystemService(InputMethodManager::class.java)?.showSoftInput(act.web, InputMethodManager.SHOW_IMPLICIT)
            }

            1 -> {
                (context as MainActivity).sendPendingEdit()
            }

            2 -> {
                (context as MainActivity).sendPendingShare()
            }

            3 -> {
                // Tasks 3 and 4 do the same redraw, and the false flag is passed unchanged to
                // WidgetUpdater.
                WidgetUpdater.updateAllWidgets(context as MainActivity, false)
            }

    4 -> {
                WidgetUpdater.updateAllWidgets(context as MainActivity, false)
            }

    else -> {
            val ids = WidgetStore.getIds(context)
            // With no stored widget ids there is nothing to fetch, so ok starts true and the
            // redraw still runs.
            var ok = ids.isEmpty()
            if (!ids.isEmpty()) {
                // The cookie for the service host authenticates every request; if it is missing or
                // reading it throws, ok stays false and no redraw is posted.
                val cookie = try { CookieManager.getInstance().getCookie("https://" + MainActivity.appHost + "/") } catch (e: Exception) { null }
                if (cookie != null) {
                    ok = true
                    // Widget ids are fetched in one request per account
                    val groups = LinkedHashMap<String, MutableList<String?>>()
                    // Ids are grouped by account in first-seen order, for example w1 and w3 under
                    // account a and w2 under an empty account give two requests: ids=w1%2Cw3 with
                    // the account header and ids=w2 without it.
                    for (wid in ids) {
                        val acc = WidgetStore.getAccount(context, wid)
                        groups.getOrPut(acc) { mutableListOf() }.add(wid)
                    }
                    for ((acc, gids) in groups) {
                        try {
                            val q = java.net.URLEncoder.encode(gids.joinToString(","), "UTF-8")
                            val url = java.net.URL("https://${MainActivity.appHost}/api/widget?ids=$q")
                            val conn = url.openConnection() as java.net.HttpURLConnection
                            conn.connectTimeout = 8000
                            conn.readTimeout = 10000
                            conn.setRequestProperty("Cookie", cookie)
                            conn.setRequestProperty("Accept", "application/json")
                            if (acc.isNotEmpty()) conn.setRequestProperty("X-Memo-Account", acc)
                            // Any non-200 status or exception in any group clears ok, which skips
                            // the redraw even though notes saved by earlier groups stay stored.
                            if (conn.responseCode == 200) {
                                val json = conn.inputStream.bufferedReader().use { it.readText() }
                                conn.disconnect()
                                val arr = JSONObject(json).getJSONArray("notes")
                                for (i in 0 until arr.length()) WidgetStore.saveNote(context, arr.getJSONObject(i))
                            } else {
                                conn.disconnect()
                                ok = false
                            }
                        } catch (e: Exception) { ok = false }
                    }
                }
            }
            if (ok) {
                val manager = AppWidgetManager.getInstance(context)
                // Widget ids come from WidgetUpdater, not WidgetStore, so every placed widget
                // is redrawn, not only the ones just fetched.
                val widgetIds = WidgetUpdater.getWidgetIds(context)
                // Widgets are redrawn on the main thread
                Handler(Looper.getMainLooper()).post(ActionTask(widgetIds, context, manager, 2))
            }
        }
        }
    }
}
