/*
 * Keeps a home-screen race widget filled from stored race data and refreshes that data either on a
 * background thread or through a scheduled job. Update broadcasts and refresh-button taps both
 * call schedule, which queues RefreshJob. refreshInApp fetches directly unless the stored data is
 * recent live data. Each successful path ends in render, which builds the same views for every
 * placed widget instance from one JSON object.
 */
package dev.elrinex.pocket;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class RaceWidget extends AppWidgetProvider {
    static final String REFRESH = "dev.elrinex.pocket.REFRESH";
    /**
     * Set while a foreground fetch thread runs, and cleared in its finally block so that a failed
     * fetch cannot block later refreshes.
     */
    private static final AtomicBoolean foregroundRefresh = new AtomicBoolean(false);

    static void refreshInApp(Context source) {
        Context app = source.getApplicationContext();
        JSONObject data = DataRepository.load(app);
        // Reuse live data with weather fetched within the last five minutes
        if ("live".equals(data.optString("source"))
                && data.has("weather")
                && System.currentTimeMillis() - DataRepository.millis(data.optString("fetchedAt")) < 300000) {
            render(app, data);
            return;
        }
        // compareAndSet lets only one caller start a thread. Callers that arrive while a fetch is
        // running return at once and rely on that thread's render.
        if (!foregroundRefresh.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                render(app, DataRepository.refresh(app));
            } catch (Exception exception) {
                // Details are logged only in debuggable builds. On failure render is not called,
                // so the widget keeps what it last showed.
                if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Log.w("ElrinexWidget", exception.getClass().getSimpleName() + ": " + exception.getMessage());
                }
            } finally {
                foregroundRefresh.set(false);
            }
        }, "elrinex-widget-foreground").start();
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        render(context, DataRepository.load(context));
        schedule(context);
    }

    @Override public void onReceive(Context context, Intent intent) {
        // super runs first so standard widget broadcasts still reach onUpdate. REFRESH is the
        // action sent by the refresh button's pending intent built in render.
        super.onReceive(context, intent);
        if (REFRESH.equals(intent.getAction())) schedule(context);
    }

    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // Because the job id is fixed, a new schedule call replaces any pending job with that id
        // instead of adding another. Zero latency with any network lets it run as soon as a
        // connection exists.
        scheduler.schedule(new JobInfo.Builder(2026, new ComponentName(context, RefreshJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .build());
    }

    static void render(Context context, JSONObject data) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, RaceWidget.class));
        JSONObject race = DataRepository.next(data);
        JSONObject session = DataRepository.nextSession(race);
        JSONArray standings = DataRepository.standings(data.optJSONObject("drivers"));

        String defaultFavorite = DataRepository.favorite(context);
        // The stored value is a comma-separated list of driver ids. When it is unset, the value
        // from DataRepository.favorite is used.
        String favorites = context.getSharedPreferences("elrinex", Context.MODE_PRIVATE)
                .getString("favorites", defaultFavorite);
        StringBuilder favoriteText = new StringBuilder();
        // Lines follow the favorites order, not the standings order. Each id uses its first
        // matching driver, and ids with no match are skipped: "a,b" with only b in the standings
        // gives one line.
        for (String id : favorites.split(",")) {
            for (int i = 0; i < standings.length(); i++) {
                JSONObject driver = standings.optJSONObject(i);
                if (driver == null || !driver.optString("driverId").equals(id)) continue;
                if (favoriteText.length() > 0) favoriteText.append("\n");
                favoriteText.append(driver.optString("driverName"))
                        .append(" P").append(driver.optString("position"))
                        .append(" · ").append(driver.optString("points")).append("分");
                break;
            }
        }
        String favoriteDisplay = favoriteText.length() > 0 ? favoriteText.toString() : "在 App 中关注你的车手";

        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.race_widget);
            views.setTextViewText(R.id.widget_title, race.optString("name", "暂无赛事数据"));
            views.setTextViewText(R.id.widget_session, DataRepository.sessionName(session));
            views.setViewVisibility(R.id.widget_countdown, session == null ? View.GONE : View.VISIBLE);
            if (session != null) {
                // Clamped at zero, so a session that has already started shows zero instead of a
                // negative count.
                long remaining = Math.max(0, DataRepository.millis(session.optString("startDate")) - System.currentTimeMillis());
                views.setChronometerCountDown(R.id.widget_countdown, true);
                // The chronometer base is on the elapsedRealtime clock, so the wall-clock gap is
                // added to it. A start 90 s away gives a base of elapsedRealtime plus 90000, and
                // the countdown ticks with no further updates.
                views.setChronometer(R.id.widget_countdown, SystemClock.elapsedRealtime() + remaining, "剩余 %s", true);
            }
            views.setTextViewText(R.id.widget_weather, DataRepository.weatherLabel(data));
            views.setTextViewText(R.id.widget_driver, favoriteDisplay);
            long fetchedAt = DataRepository.millis(data.optString("fetchedAt"));
            String when = fetchedAt == 0 ? "未知" : new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(fetchedAt));
            JSONObject forecast = data.optJSONObject("weather");
            JSONObject current = forecast == null ? null : forecast.optJSONObject("current");
            // The time is multiplied by 1000, so it is read as seconds since the epoch.
            String weatherAt = current == null ? "" : new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(current.optLong("time") * 1000));
            String source = "live".equals(data.optString("source")) ? "获取 " : "快照 ";
            views.setTextViewText(R.id.widget_updated, source + when + " · 设备时间"
                    + (weatherAt.isEmpty() ? "" : " · 天气 " + weatherAt));
            // Request codes 0 and 1 keep the two pending intents distinct. The second one
            // broadcasts REFRESH back to this provider's onReceive.
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, 1,
                    new Intent(context, RaceWidget.class).setAction(REFRESH),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            manager.updateAppWidget(id, views);
        }
    }
}
