/*
 * Performs a main-thread action whose three untyped arguments are cast according to mode: 0
 * renders HTML in an offscreen WebView, 1 prints a WebView, and any other mode redraws the given
 * app widgets. Callers must pass the matching types or the casts throw ClassCastException. For
 * example, WidgetTask passes an IntArray, a Context and an AppWidgetManager with mode 2.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.webkit.WebView
import com.example.memo.MainActivity
import com.example.memo.R

internal class ActionTask(private val primary: Any?, private val secondary: Any?,
                          private val tertiary: Any?, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val act = primary as MainActivity
                val html = secondary as String
                val title = tertiary as String
                val view = WebView(act)
                // Scripts are disabled, so the HTML is rendered as static markup, and the view is
                // never attached to a layout.
                view.settings.javaScriptEnabled = false
                view.webViewClient = LinkWebViewClient(act, title)
                val base = try {
                    val u = android.net.Uri.parse(act.web.url)
                    "${u.scheme}://${u.authority}/"
                } catch (e: Exception) {
                    "https://${MainActivity.appHost}/"
                }
                view.loadDataWithBaseURL(base, html, "text/html", "utf-8", null)
            }
            1 -> {
                val ctx = primary as MainActivity
                val t = secondary as String
                val v = tertiary as WebView
                try {
                    val pm = ctx.getSystemService("print") as android.print.PrintManager
                    // A blank title falls back to a fixed job name, the paper is fixed to A4, and
                    // any printing failure is ignored.
                    val jobName = if (t.isBlank()) "メモ" else t
                    pm.print(jobName, v.createPrintDocumentAdapter(jobName), android.print.PrintAttributes.Builder().setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4).build())
                } catch (e: Exception) {}
            }
            else -> {
                var ids = primary as IntArray
                var mgr = tertiary as AppWidgetManager
                for (id in ids) { WidgetUpdater.updateWidget(secondary as Context, mgr, id) }
                // The list collection is told its data changed so its rows are rebuilt; this is
                // skipped when there are no ids.
                if (ids.size != 0) mgr.notifyAppWidgetViewDataChanged(ids, R.id.list)
            }
        }
    }
}
