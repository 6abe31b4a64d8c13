/*
 * Supplies the main activity's WebView with popup windows and a picker for image and video files.
 */
package app.widget

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.example.memo.MainActivity

internal class MemoChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: android.os.Message): Boolean {
        // Each popup is a new WebView handed back through the transport; sending the message
        // completes creation, and returning true reports that the window was made.
        val popup = WebView(activity)
        popup.webViewClient = MemoWebViewClient(activity, 1)
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        resultMsg.sendToTarget()
        return true
    }

    override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri?>?>, params: FileChooserParams): Boolean {
        // Any earlier pending callback is answered with null first, since WebView waits for each
        // callback to be answered before it opens another chooser; the new callback is then kept
        // on the activity.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = cb
        return try {
            // The type allows any openable file, and the extra MIME list narrows it to images and
            // videos; multiple selection follows the page's request.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
            // If launching throws, the stored callback is cleared, and returning false tells
            // WebView that no chooser was shown.
            activity.startActivityForResult(intent, 11)
            true
        } catch (e: Exception) { activity.filePathCallback = null; false }
    }
}
