/*
 * The widget's refresh: notes fetched from the stand-in server in stubs/, as the app host's
 * https requests reach it in the start, and the refresh alarm.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.widget.TextView;

import app.widget.WidgetStore;
import app.widget.WidgetUpdater;

import com.example.memo.MemoWidget;
import com.example.memo.R;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
  private HttpServer server;
  private String address;
  private int widget;

  @Before
  public void serve() throws Exception {
    server = NotesServer.start(0, Path.of("stubs/notes.properties"));
    address = "http://localhost:" + server.getAddress().getPort();
    Start.signIn(address, "session=signed-in");
    widget = shadowOf(manager).createWidget(MemoWidget.class, R.layout.widget_memo);
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private void refresh(boolean fetch) throws InterruptedException {
    int threads = Thread.activeCount();
    app.sendBroadcast(new Intent(app, MemoWidget.class).setAction("com.example.memo.WIDGET_REFRESH").putExtra("fetch", fetch));
    Start.settle(threads);
  }

  private String tab(int index) {
    return ((TextView) shadowOf(manager).getViewFor(widget).findViewById(MemoWidget.tabIds[index])).getText().toString();
  }

  @Test
  public void fetchGetsEachAccountsNotesFromTheServerAndRedraws() throws Exception {
    WidgetTest.store(app, "{id:shop,account:'alice@example.com',title:'古い',body:''}",
        "{id:work,account:'bob@example.com',title:'前の',body:''}", "{id:trip}", "{id:gone}");
    refresh(true);
    assertEquals("買い物", WidgetStore.getNote(app, "shop").title);
    assertEquals("# 今日\n- [ ] 牛乳\n- [x] パン\n  - 全粒粉\n1. 八百屋に寄る", WidgetStore.getNote(app, "shop").body);
    // work belongs to alice, so bob's request doesn't return it and the stored one stays.
    assertEquals("前の", WidgetStore.getNote(app, "work").title);
    assertEquals("旅行", WidgetStore.getNote(app, "trip").title);
    assertEquals("bob@example.com", WidgetStore.getAccount(app, "trip"));
    assertEquals(true, WidgetStore.getNote(app, "gone").missing);
    assertEquals("買い物", tab(0));
    assertEquals("旅行", tab(2));
  }

  @Test
  public void withoutFetchOrSignInOrAnAnswerTheStoredNotesAreKept() throws Exception {
    WidgetTest.store(app, "{id:shop,title:'古い',body:''}", "{id:trip}");
    refresh(false);
    assertEquals("古い", tab(0));
    assertEquals("古い", WidgetStore.getNote(app, "shop").title);

    System.setProperty("memo.server", address + "/nowhere");
    refresh(true);
    assertEquals("古い", WidgetStore.getNote(app, "shop").title);
    assertNull(WidgetStore.getNote(app, "trip"));

    System.setProperty("memo.server", address);
    CookieManager.getInstance().removeAllCookies(null);
    refresh(true);
    assertEquals("古い", WidgetStore.getNote(app, "shop").title);
  }

  @Test
  public void aFetchedMissingNoteDoesNotReplaceAPresentOne() throws JSONException {
    WidgetTest.store(app, "{id:a,title:'ある',body:'x'}", "{id:b,missing:true}");
    WidgetTest.store(app, "{id:a,missing:true}", "{id:b,title:'戻った',body:'y'}");
    assertEquals("ある", WidgetStore.getNote(app, "a").title);
    assertEquals(false, WidgetStore.getNote(app, "b").missing);
  }

  @Test
  public void aRefreshIsScheduledOnceAndReplacedByTheNext() {
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    WidgetUpdater.scheduleRefresh(app);
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
    assertEquals(1, scheduled.size());
    assertEquals(SystemClock.elapsedRealtime() + WidgetUpdater.REFRESH_DELAY_MS, scheduled.get(0).getTriggerAtMs());
    Intent refresh = shadowOf(scheduled.get(0).operation).getSavedIntent();
    assertEquals("com.example.memo.WIDGET_REFRESH", refresh.getAction());
    assertEquals(true, refresh.getBooleanExtra("fetch", false));
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES);
    WidgetUpdater.scheduleRefresh(app);
    assertEquals(1, alarms.getScheduledAlarms().size());
  }
}
