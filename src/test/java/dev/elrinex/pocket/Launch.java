/*
 * Starts the app the way the launcher would, reading the activity and the job service from the
 * manifest and the scheduler rather than naming them. It prints the first URL, the cover texts and
 * a newly placed widget. It then runs the pending refresh job to the end and prints the widget
 * again, so the output shows both the snapshot state and the fetched state.
 */
package dev.elrinex.pocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: with the stand-in site running, launches the app in Robolectric as a phone
 * would and prints what its user sees. Run by `mvn -q test -Dtest=Launch`; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Context phone = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so this follows whatever activity is declared
        // as the launcher.
        Intent launcher = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        Activity app = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("WebView 打开: " + shadowOf(Phone.find(app.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        System.out.println("启动封面: " + Phone.texts(app.getWindow().getDecorView()));
        int widget = shadowOf(AppWidgetManager.getInstance(phone)).createWidget(RaceWidget.class, R.layout.race_widget);
        System.out.println("桌面小组件（放下时）: " + Phone.texts(shadowOf(AppWidgetManager.getInstance(phone)).getViewFor(widget)));
        // The first pending job is the one the launch just scheduled.
        JobInfo job = phone.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        android.app.job.JobService refresh = (android.app.job.JobService) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(android.app.Service.class)).create().get();
        // Null parameters are enough here, since WidgetTest starts RefreshJob the same way.
        refresh.onStartJob(null);
        Phone.await(() -> shadowOf(refresh).getIsJobFinished());
        // A reschedule request means the site fetch failed and the job asked to retry.
        System.out.println("刷新任务 " + job.getService().getShortClassName() + " 完成" + (shadowOf(refresh).getIsRescheduleNeeded() ? "，需要重试" : ""));
        System.out.println("桌面小组件: " + Phone.texts(shadowOf(AppWidgetManager.getInstance(phone)).getViewFor(widget)));
    }
}
