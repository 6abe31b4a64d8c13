/*
 * Shows notes in a home-screen widget with tabs and a body that can be hidden. Update and refresh
 * broadcasts hand off to WidgetUpdater. A tap broadcast either switches to another tab or, on
 * the current tab, toggles the hidden state. The per-widget tab and hidden flags live in
 * WidgetStore and are reset when a widget is removed.
 */
package com.example.memo;

import app.widget.WidgetStore;
import app.widget.WidgetUpdater;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;

/** Home screen widget showing notes in tabs. */
public final class MemoWidget extends android.appwidget.AppWidgetProvider {
    /** Per-appWidgetId time of the last toggle, so a rapid double-tap can't flip it twice. */
    public static final java.util.HashMap<java.lang.Integer, java.lang.Long> lastTapTimes = new HashMap<>();
    
    /** Tab button view ids. */
    public static final int[] tabIds = {com.example.memo.R.id.tab0, com.example.memo.R.id.tab1, com.example.memo.R.id.tab2, com.example.memo.R.id.tab3, com.example.memo.R.id.tab4, com.example.memo.R.id.tab5};
    
    @java.lang.Override()
    public final void onUpdate(android.content.Context c, android.appwidget.AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            WidgetUpdater.updateWidget(c, mgr, id);
        }
        WidgetUpdater.scheduleRefresh(c);
    }
    
    /** Handles refresh requests, tab switches and toggling the hidden state. */
    @java.lang.Override()
    public final void onReceive(android.content.Context c, android.content.Intent intent) {
        super.onReceive(c, intent);
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals("com.example.memo.WIDGET_REFRESH")) {
            WidgetUpdater.updateAllWidgets(c, intent.getBooleanExtra("fetch", false));
        } else if (action.equals("com.example.memo.WIDGET_TAB")) {
            int widgetId = intent.getIntExtra("appWidgetId", -1);
            int index = intent.getIntExtra("index", 0);
            // The -1 default means the broadcast had no widget id, and such a broadcast is
            // ignored.
            if (widgetId >= 0) {
                ArrayList<?> notes = WidgetStore.getIds(c);
                int storedTab = WidgetStore.getSelection(c, widgetId);
                // A stored tab past the end of the list counts as tab 0; e.g. with 3 notes, a
                // stored tab of 5 means a tap on tab 0 toggles.
                int currentTab = storedTab >= notes.size() ? 0 : storedTab;
                AppWidgetManager manager = AppWidgetManager.getInstance(c);
                // A negative index takes the toggle path.
                if (index != currentTab && index >= 0) {
                    WidgetStore.saveSelection(c, widgetId, index);
                    WidgetStore.setHidden(c, widgetId, false);
                    WidgetUpdater.updateWidget(c, manager, widgetId);
                    manager.notifyAppWidgetViewDataChanged(widgetId, R.id.list);
                    WidgetUpdater.scheduleRefresh(c);
                } else {
                    long now = SystemClock.uptimeMillis();
                    Long last = lastTapTimes.get(widgetId);
                    // Taps less than 350 ms after the previous accepted tap on the same widget are
                    // dropped.
                    if (now - (last != null ? last : 0L) < 350L) {
                        return;
                    }
                    lastTapTimes.put(widgetId, now);
                    // hidden holds the state before the toggle, so the views below show the new
                    // state: body visible exactly when it was hidden before.
                    boolean hidden = c.getSharedPreferences("widget", 0).getBoolean("hide_" + widgetId, false);
                    WidgetStore.setHidden(c, widgetId, !hidden);
                    // With no notes the flag still flips, but no views are pushed.
                    if (notes.isEmpty()) {
                        return;
                    }
                    RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget_memo);
                    views.setViewVisibility(R.id.body, !hidden ? View.GONE : View.VISIBLE);
                    views.setViewVisibility(R.id.hidden, hidden ? View.GONE : View.VISIBLE);
                    manager.partiallyUpdateAppWidget(widgetId, views);
                }
            }
        }
    }
    
    @java.lang.Override()
    public final void onDeleted(android.content.Context c, int[] ids) {
        for (int id : ids) {
            WidgetStore.saveSelection(c, id, 0);
            WidgetStore.setHidden(c, id, false);
        }
    }
    
    public MemoWidget() {
        super();
    }
}
