package com.example.memo;

import app.widget.MemoRemoteViewsFactory;

import android.content.Context;

/** Supplies the views of the widget's note list. */
public final class MemoWidgetService extends android.widget.RemoteViewsService {
    
    @java.lang.Override()
    public final android.widget.RemoteViewsService.RemoteViewsFactory onGetViewFactory(android.content.Intent intent) {
        Context applicationContext = getApplicationContext();
        // The widget id from the intent selects which widget's data the factory serves.
        int widgetId = intent.getIntExtra("appWidgetId", -1);
        return new MemoRemoteViewsFactory(applicationContext, widgetId);
    }
    
    public MemoWidgetService() {
        super();
    }
}
