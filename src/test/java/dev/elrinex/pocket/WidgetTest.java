/*
 * These tests check the home-screen widget. Each one places a fresh widget and reads its visible
 * texts. Data comes either from RaceWidget.render with hand-built JSON, or from RefreshJob and
 * DataRepository fetching from the local site under stubs. Files are renamed away there to imitate
 * a lost page, and every test shares the app's preferences file and widget.json cache within its
 * run.
 */
package dev.elrinex.pocket;

import static dev.elrinex.pocket.Phone.await;
import static dev.elrinex.pocket.Phone.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.view.View;

import java.io.File;
import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget's jobs, against the stand-in site in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Application app; ShadowAppWidgetManager home; int widget;

    /**
     * createWidget gives the widget id that shown and the click lookups use.
     */
    @Before public void place() { app = RuntimeEnvironment.getApplication(); home = shadowOf(AppWidgetManager.getInstance(app)); widget = home.createWidget(RaceWidget.class, R.layout.race_widget); }
    List<String> shown() { return texts(home.getViewFor(widget)); }
    /**
     * onStartJob returns right away and finishes on another thread, hence the await.
     */
    RefreshJob runJob() throws Exception { RefreshJob job = Robolectric.buildService(RefreshJob.class).create().get(); job.onStartJob(null); await(() -> shadowOf(job).getIsJobFinished()); return job; }
    /** Takes a stand-in file away for the length of a call, as if the server had lost it. */
    <T> T without(String file, java.util.concurrent.Callable<T> call) throws Exception {
        // Paths are relative to the working directory, so this only works when tests run from the
        // project root.
        File served = new File("stubs/site/" + file), away = new File(served.getPath() + ".away");
        assertTrue(served.renameTo(away));
        try { return call.call(); } finally { away.renameTo(served); }
    }
    /**
     * An ISO instant offset from now; negative offsets lie in the past.
     */
    static String in(long millis) { return Instant.ofEpochMilli(System.currentTimeMillis() + millis).toString(); }

    @Test public void newWidgetShowsBundledSnapshot() {
        // Before any refresh the widget shows the bundled snapshot, with no weather and the prompt
        // to follow a driver.
        assertTrue(shown().containsAll(List.of("澳大利亚大奖赛", "一练", "天气暂不可用", "在 App 中关注你的车手")));
        assertTrue(shown().stream().anyMatch(text -> text.startsWith("快照 ")));
    }

    @Test public void renderShowsNextSessionWeatherAndFavouritesInOrder() throws Exception {
        // "unknown" matches no driver and is skipped, and the lines follow the favourites order, b
        // then a, not the standings order.
        app.getSharedPreferences("elrinex", 0).edit().putString("favorites", "b,unknown,a").apply();
        // The first race has only a past session, so it is skipped. In the second race the
        // practice is past and qualifying starts in 90 s, so qualifying is shown. Code 61 and 7.6
        // give "雨 8°C".
        JSONObject data = new JSONObject().put("source", "live").put("fetchedAt", "2026-12-16T08:30:00Z")
            .put("races", new org.json.JSONArray()
                .put(new JSONObject().put("name", "已结束").put("sessions", new org.json.JSONArray().put(new JSONObject().put("name", "正赛").put("startDate", in(-60000)))))
                .put(new JSONObject().put("name", "巴林大奖赛").put("sessions", new org.json.JSONArray()
                    .put(new JSONObject().put("name", "一练").put("startDate", in(-60000))).put(new JSONObject().put("name", "排位赛").put("startDate", in(90000))))))
            .put("drivers", new JSONObject().put("standings", new org.json.JSONArray()
                .put(new JSONObject().put("driverId", "a").put("driverName", "林岚").put("position", 2).put("points", 398))
                .put(new JSONObject().put("driverId", "b").put("driverName", "周默").put("position", 1).put("points", 412))))
            .put("weather", new JSONObject().put("current", new JSONObject().put("time", 1797000000).put("temperature_2m", 7.6).put("weather_code", 61)));
        RaceWidget.render(app, data);
        assertTrue(shown().containsAll(List.of("巴林大奖赛", "排位赛", "雨 8°C", "周默 P1 · 412分\n林岚 P2 · 398分")));
        assertTrue(shown().stream().anyMatch(text -> text.startsWith("获取 ") && text.contains(" · 天气 ")));
        home.getViewFor(widget).findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With no session ahead, the countdown hides and the widget says so.
        RaceWidget.render(app, new JSONObject().put("fetchedAt", "later"));
        assertTrue(shown().containsAll(List.of("暂无赛事数据", "暂无后续赛程", "天气暂不可用")));
        assertEquals(View.GONE, home.getViewFor(widget).findViewById(R.id.widget_countdown).getVisibility());
        // A fetchedAt that is not an ISO instant is shown as unknown.
        assertTrue(shown().contains("快照 未知 · 设备时间"));
    }

    @Test public void refreshButtonSchedulesJobThatFetchesAndRenders() throws Exception {
        // Cancelling first makes sure the pending job found below is the one the button scheduled.
        app.getSystemService(JobScheduler.class).cancelAll();
        home.getViewFor(widget).findViewById(R.id.widget_refresh).performClick();
        // Runs the broadcast that the click sent to the widget.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(RefreshJob.class.getName(), app.getSystemService(JobScheduler.class).getPendingJob(2026).getService().getClassName());
        assertFalse(shadowOf(runJob()).getIsRescheduleNeeded());
        // The served forecast has weather code 0 and rounds to 21°C.
        assertTrue(shown().containsAll(List.of("澳大利亚大奖赛", "晴 21°C")));
        assertTrue(shown().stream().anyMatch(text -> text.startsWith("获取 ")));
    }

    @Test public void siteFailureAsksForRetryAndWeatherFailureKeepsSiteData() throws Exception {
        // With the site file gone, the fetch gets a 404, refresh throws, and the job asks to be
        // rescheduled.
        assertTrue(without("elrinex.example/api/widget.json", () -> shadowOf(runJob()).getIsRescheduleNeeded()));
        // With the forecast gone, refresh still succeeds and writes site data without weather.
        JSONObject data = without("api.open-meteo.com/v1/forecast", () -> DataRepository.refresh(app));
        assertFalse(data.has("weather"));
        assertEquals("澳大利亚大奖赛", DataRepository.next(data).optString("name"));
        // load now returns the cache written by that refresh, not the snapshot.
        assertEquals("live", DataRepository.load(app).optString("source"));
    }

    @Test public void inAppRefreshUsesFreshDataAtOnceElseFetches() throws Exception {
        // The first call has no fresh cache, so it fetches in the background.
        RaceWidget.refreshInApp(app);
        await(() -> shown().contains("晴 21°C"));
        app.getSharedPreferences("elrinex", 0).edit().putString("favorites", "1c7a6d2f-4d2b-4e6a-8b4a-7a2e3b8f9d02").apply();
        RaceWidget.refreshInApp(app);
        // Checked without awaiting: with fresh data cached, the second call renders at once and
        // picks up the new favourite.
        assertTrue(shown().contains("周默 P1 · 412分"));
    }

    @Test public void weatherWordsFollowWmoCodes() throws Exception {
        // Each code lies inside or at the top of one range in weatherLabel; -2.6 rounds to -3.
        int[] codes = {0, 3, 45, 53, 65, 75, 81, 95};
        String[] words = {"晴", "多云", "雾", "毛毛雨", "雨", "雪", "阵雨", "雷暴"};
        for (int i = 0; i < codes.length; i++)
            assertEquals(words[i] + " -3°C", DataRepository.weatherLabel(new JSONObject().put("weather", new JSONObject().put("current", new JSONObject().put("weather_code", codes[i]).put("temperature_2m", -2.6)))));
    }
}
