/*
 * Runs the widget refresh as a scheduled job. Fetching and rendering happen on a worker thread,
 * then completion is reported on the main thread, and a failed fetch asks for a retry.
 */
package dev.elrinex.pocket;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

public class RefreshJob extends JobService {
    private volatile boolean stopped;

    @Override public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        new Thread(() -> {
            boolean retry = false;
            try {
                RaceWidget.render(this, DataRepository.refresh(this));
            } catch (Exception ignored) {
                retry = true;
            }
            boolean reschedule = retry;
            new Handler(Looper.getMainLooper()).post(() -> {
                // This call is skipped once onStopJob has run, because its true return already
                // requests a reschedule.
                if (!stopped) jobFinished(parameters, reschedule);
            });
        }, "elrinex-refresh").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        return true;
    }
}
