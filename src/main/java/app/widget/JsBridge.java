/*
 * Holds the methods that page JavaScript calls, on a thread other than the UI thread. Anything
 * that touches views is therefore handed to runOnUiThread, while preferences and storage are
 * written directly. Saving comes in two forms: saveImage writes one base64 image at once, and the
 * saveBegin, saveChunk and saveEnd trio streams data under an integer handle kept in streams. The
 * widget methods edit the note-id list held by WidgetStore and then refresh home-screen widgets
 * through WidgetUpdater.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.example.memo.MainActivity;
import com.example.memo.MemoWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import util.collect.CollectionUtilsKt;
import util.tuple.Pair;

public final class JsBridge {
    public final MainActivity activity;
    /**
     * Last handle issued. It starts at 0 and is incremented before use, so handles begin at 1 and
     * 0 can signal failure from saveBegin.
     */
    public int nextStreamId;
    /**
     * Maps each Integer handle to a Pair whose first is the MediaStore Uri (null below API 29) and
     * whose second is the open OutputStream. saveEnd removes the entries.
     */
    public final HashMap streams = new HashMap();

    public JsBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public final void openExternal(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new DeferredAction(mainActivity, url, 0));
    }

    /**
     * Only forwards the HTML and name to ActionTask mode 0 on the UI thread.
     */
    @JavascriptInterface
    public final void printHtml(String html, String name) {
        Intrinsics.checkNotNullParameter(html, "html");
        Intrinsics.checkNotNullParameter(name, "name");
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new ActionTask(mainActivity, html, name, 0));
    }

    /**
     * Starts a chunked save and returns its handle, or 0 on any exception. Characters that file
     * names cannot hold become spaces, so "a/b:c" becomes "a b c". If the result is blank,
     * "memo" is used as the name instead.
     */
    @JavascriptInterface
    public final int saveBegin(String name, String mime) {
        int intValue;
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mime, "mime");
        try {
            Pattern compile = Pattern.compile("[\\\\/:*?\"<>|]");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            String fileName = compile.matcher(name).replaceAll(" ");
            Intrinsics.checkNotNullExpressionValue(fileName, "replaceAll(...)");
            if (StringsKt.isBlank(fileName)) {
                fileName = "memo";
            }
            // Video MIME types go to Movies, image types to Pictures and everything else to
            // Download, each under the app's subfolder.
            boolean isVideo = mime.startsWith("video/");
            int i = Build.VERSION.SDK_INT;
            HashMap hashMap = this.streams;
            Context context = this.activity;
            // From API 29 a MediaStore row is inserted with is_pending set to 1, and saveEnd later
            // clears or deletes it. Older devices write a plain file.
            if (i >= 29) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", fileName);
                contentValues.put("mime_type", StringsKt.isBlank(mime) ? "application/octet-stream" : mime);
                contentValues.put("relative_path", (isVideo ? "Movies" : "Pictures") + "/超メモ");
                contentValues.put("is_pending", 1);
                boolean isImage = mime.startsWith("image/");
                // For a type that is neither video nor image, the relative_path set above is
                // replaced, because the row goes into the Downloads collection.
                if (!isVideo && !isImage) {
                    contentValues.put("relative_path", "Download/超メモ");
                }
                Uri uriInsert = context.getContentResolver().insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uriInsert == null) { throw new Exception("insert"); }
                // The counter moves only after the insert succeeds, so a failed insert uses no
                // handle.
                int i2 = this.nextStreamId + 1;
                this.nextStreamId = i2;
                Integer numValueOf = Integer.valueOf(i2);
                OutputStream outputStreamOpenOutputStream;
                try {
                    outputStreamOpenOutputStream = context.getContentResolver().openOutputStream(uriInsert);
                    Intrinsics.checkNotNull(outputStreamOpenOutputStream);
                } catch (Exception e) {
                    // A row whose stream can't be opened is deleted, so no pending item is left.
                    context.getContentResolver().delete(uriInsert, null, null);
                    throw e;
                }
                hashMap.put(numValueOf, new Pair(uriInsert, outputStreamOpenOutputStream));
                return this.nextStreamId;
            }
            // Before API 29 the same three-way folder choice is made under getExternalFilesDir.
            // The pair stores a null Uri, which tells saveEnd to skip the MediaStore steps.
            File externalFilesDir = context.getExternalFilesDir(isVideo ? "Movies" : mime.startsWith("image/") ? "Pictures" : "Download");
            File file = new File(externalFilesDir, "超メモ");
            file.mkdirs();
            int i3 = this.nextStreamId + 1;
            this.nextStreamId = i3;
            Integer numValueOf2 = Integer.valueOf(i3);
            File file2 = new File(file, fileName);
            // FileOutputStream truncates any existing file of the same name.
            FileOutputStream fileOutputStream = new FileOutputStream(file2);
            hashMap.put(numValueOf2, new Pair(null, fileOutputStream));
            return this.nextStreamId;
        } catch (Exception e) {
            intValue = 0;
        }
        return intValue;
    }

    /**
     * Decodes one base64 chunk and appends it to the handle's stream. It returns false for an
     * unknown handle (checkNotNull throws), invalid base64 or a write error, and the entry stays
     * open either way.
     */
    @JavascriptInterface
    public final boolean saveChunk(int handle, String b64) {
        boolean z;
        Intrinsics.checkNotNullParameter(b64, "b64");
        try {
            Object obj = this.streams.get(Integer.valueOf(handle));
            Intrinsics.checkNotNull(obj);
            ((OutputStream) ((Pair) obj).second).write(Base64.decode(b64, Base64.DEFAULT));
            z = true;
        } catch (Exception e) {
            z = false;
        }
        return z;
    }

    /**
     * Closes the handle and forgets it. With publish true a MediaStore item is published by
     * clearing is_pending; with publish false it is deleted. The method returns false for an unknown
     * handle or on any error, and otherwise returns publish.
     */
    @JavascriptInterface
    public final boolean saveEnd(int handle, boolean publish) {
        Uri uri;
        // The entry is removed before closing, so a handle can be ended once; a second call finds
        // nothing and returns false.
        Pair pair = (Pair) this.streams.remove(Integer.valueOf(handle));
        if (pair == null) {
            return false;
        }
        try {
            ((OutputStream) pair.second).close();
            uri = (Uri) pair.first;
            // A plain file has no Uri, so nothing follows the close and publish is returned as
            // given.
            if (uri == null) {
                return publish;
            }
        } catch (Exception e) {
            // A stream that fails to close may hold partial data, so its MediaStore row is deleted
            // below and false is returned.
            uri = (Uri) pair.first;
            if (uri == null) {
                return false;
            }
            publish = false;
        }
        Context context = this.activity;
        try {
            if (publish) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_pending", 0);
                context.getContentResolver().update(uri, contentValues, null, null);
                return publish;
            }
            context.getContentResolver().delete(uri, null, null);
            return publish;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Saves one base64 image in a single call, returning true once the bytes are written and false
     * on any exception. The fallback name is "memo.jpg", and image/jpeg is used when the MIME string is
     * blank.
     */
    @JavascriptInterface
    public final boolean saveImage(String b64, String name, String mime) {
        boolean z;
        Intrinsics.checkNotNullParameter(b64, "b64");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mime, "mime");
        try {
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            Pattern compile = Pattern.compile("[\\\\/:*?\"<>|]");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            String fileName = compile.matcher(name).replaceAll(" ");
            Intrinsics.checkNotNullExpressionValue(fileName, "replaceAll(...)");
            if (StringsKt.isBlank(fileName)) {
                fileName = "memo.jpg";
            }
            int i = Build.VERSION.SDK_INT;
            Context context = this.activity;
            // From API 29 the image is added to the Images collection under Pictures and the app
            // subfolder, pending until written.
            if (i >= 29) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", fileName);
                contentValues.put("mime_type", StringsKt.isBlank(mime) ? "image/jpeg" : mime);
                contentValues.put("relative_path", "Pictures/超メモ");
                contentValues.put("is_pending", 1);
                ContentResolver contentResolver = context.getContentResolver();
                Uri uriInsert = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (uriInsert == null) { throw new Exception("insert"); }
                OutputStream outputStreamOpenOutputStream;
                try {
                    outputStreamOpenOutputStream = contentResolver.openOutputStream(uriInsert);
                    Intrinsics.checkNotNull(outputStreamOpenOutputStream);
                } catch (Exception e) {
                    contentResolver.delete(uriInsert, null, null);
                    throw e;
                }
                // On failure the stream and the throwable are passed to CollectionUtilsKt.closeSuppressed before
                // rethrowing. On success closeSuppressed gets the stream and null.
                try {
                    outputStreamOpenOutputStream.write(bytes);
                } catch (Throwable th) {
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        CollectionUtilsKt.closeSuppressed(outputStreamOpenOutputStream, th);
                        // The pending row is deleted too, so a failed write leaves no hidden item.
                        contentResolver.delete(uriInsert, null, null);
                        throw th2;
                    }
                }
                CollectionUtilsKt.closeSuppressed(outputStreamOpenOutputStream, null);
                // The same ContentValues is reused, keeping only is_pending set to 0 for the
                // update that follows the write.
                contentValues.clear();
                contentValues.put("is_pending", 0);
                contentResolver.update(uriInsert, contentValues, null, null);
            } else {
                // Before API 29 the image goes into the app subfolder of the app's external
                // Pictures files directory.
                File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File file = new File(externalFilesDir, "超メモ");
                file.mkdirs();
                File file2 = new File(file, fileName);
                Intrinsics.checkNotNull(bytes);
                FileOutputStream fileOutputStream = new FileOutputStream(file2);
                try {
                    fileOutputStream.write(bytes);
                } catch (Throwable th3) {
                    try {
                        throw th3;
                    } catch (Throwable th4) {
                        CollectionUtilsKt.closeSuppressed(fileOutputStream, th3);
                        throw th4;
                    }
                }
                CollectionUtilsKt.closeSuppressed(fileOutputStream, null);
            }
            return true;
        } catch (Exception e) {
            z = false;
        }
        return z;
    }

    /**
     * Stores the theme in the "app" preferences with apply, then DeferredAction mode 1 applies it
     * and refreshes widgets on the UI thread.
     */
    @JavascriptInterface
    public final void setTheme(String theme) {
        Intrinsics.checkNotNullParameter(theme, "theme");
        MainActivity mainActivity = this.activity;
        mainActivity.getSharedPreferences("app", 0).edit().putString("theme", theme).apply();
        mainActivity.runOnUiThread(new DeferredAction(mainActivity, theme, 1));
    }

    /**
     * Stores the value returned by CollectionUtilsKt.coerceInRange(alpha, 255) as widgetAlpha, then runs WidgetTask mode 4
     * on the UI thread.
     */
    @JavascriptInterface
    public final void setWidgetAlpha(int alpha) {
        MainActivity mainActivity = this.activity;
        mainActivity.getSharedPreferences("app", 0).edit().putInt("widgetAlpha", CollectionUtilsKt.coerceInRange(alpha, 255)).apply();
        mainActivity.runOnUiThread(new WidgetTask(mainActivity, 4));
    }

    /**
     * Adds a note id to the widget list and reports what happened. It returns "full" when the id
     * is new and six ids are already listed, "added" when a widget exists, "pinned" after a pin
     * request, and "noplace" when pinning is unavailable. An id already present is not added
     * twice.
     */
    @JavascriptInterface
    public final String widgetAdd(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        Context context = this.activity;
        ArrayList widgetIds = WidgetStore.getIds(context);
        // Works on a copy, so the stored list changes only through saveIds.
        ArrayList arrayList = new ArrayList(widgetIds);
        if (!arrayList.contains(id)) {
            if (arrayList.size() >= 6) { return "full"; }
            arrayList.add(id);
            WidgetStore.saveIds(context, arrayList);
        }
        // The refresh runs even when the id was already listed.
        WidgetUpdater.updateAllWidgets(context, true);
        // A pin request is made only when no widget is placed.
        if (WidgetUpdater.getWidgetIds(context).length != 0) { return "added"; }
        AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService(AppWidgetManager.class);
        // A null manager, or a launcher that cannot pin, gives "noplace".
        if (appWidgetManager == null || !appWidgetManager.isRequestPinAppWidgetSupported()) { return "noplace"; }
        // No callback is passed, so "pinned" is returned as soon as the request is made, not when
        // the user accepts it.
        appWidgetManager.requestPinAppWidget(new ComponentName(context, (Class<?>) MemoWidget.class), null, null);
        return "pinned";
    }

    /**
     * The account is saved before widgetAdd runs, so it is stored even when the result is "full".
     */
    @JavascriptInterface
    public final String widgetAdd2(String id, String account) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(account, "account");
        MainActivity mainActivity = this.activity;
        WidgetStore.saveAccount(mainActivity, id, account);
        return widgetAdd(id);
    }

    /**
     * Parses a JSON array of note objects and saves each one with WidgetStore.saveNote, then
     * refreshes widgets through WidgetTask mode 3. Malformed JSON throws before any note is saved,
     * while a bad element partway through leaves the earlier notes saved and skips the refresh.
     */
    @JavascriptInterface
    public final void widgetData(String json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        JSONArray jSONArray = new JSONArray(json);
        for (int i = 0; i < jSONArray.length(); i++) {
            MainActivity mainActivity = this.activity;
            JSONObject jSONObject = jSONArray.getJSONObject(i);
            Intrinsics.checkNotNullExpressionValue(jSONObject, "getJSONObject(...)");
            WidgetStore.saveNote(mainActivity, jSONObject);
        }
        MainActivity mainActivity2 = this.activity;
        mainActivity2.runOnUiThread(new WidgetTask(mainActivity2, 3));
    }

    /**
     * Returns the stored ids as a JSON array string, such as ["a","b"].
     */
    @JavascriptInterface
    public final String widgetIds() {
        MainActivity mainActivity = this.activity;
        String string = new JSONArray(WidgetStore.getIds(mainActivity)).toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Removes every copy of the id from the list, deletes its note_ and acct_ entries from the
     * "widget" preferences, then refreshes widgets. An unknown id only rewrites the same list.
     */
    @JavascriptInterface
    public final void widgetRemove(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        Context context = this.activity;
        ArrayList widgetIds = WidgetStore.getIds(context);
        ArrayList arrayList = new ArrayList();
        for (Object obj : widgetIds) {
            if (!Intrinsics.areEqual((String) obj, id)) {
                arrayList.add(obj);
            }
        }
        WidgetStore.saveIds(context, arrayList);
        context.getSharedPreferences("widget", 0).edit().remove("note_".concat(id)).remove("acct_".concat(id)).apply();
        WidgetUpdater.updateAllWidgets(context, false);
    }
}
