/*
 * These Robolectric tests drive MainActivity through the WebViewClient, WebChromeClient and
 * DownloadListener it installs, calling them as WebView would. They then check what the user would
 * get: visible texts, started intents, toasts, dialogs and evaluated scripts. launch builds a
 * fresh activity for each test, and open sends a synthetic main-frame request with or without a
 * user gesture. Delayed work on the main thread is advanced with idle, while results that come
 * back from the app's background threads are waited for with Phone.await.
 */
package dev.elrinex.pocket;

import static dev.elrinex.pocket.MainActivity.SITE;
import static dev.elrinex.pocket.Phone.await;
import static dev.elrinex.pocket.Phone.request;
import static dev.elrinex.pocket.Phone.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's jobs, driven as the WebView drives its clients. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Reset for every test by launch; client is whatever WebViewClient MainActivity installed.
     */
    ActivityController<MainActivity> controller; MainActivity activity; View screen; WebView web; ShadowWebView page; WebViewClient client;

    @Before public void launch() {
        // setup runs create, start and resume, so the first load and the job scheduling have
        // already happened when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); screen = activity.getWindow().getDecorView();
        web = Phone.find(screen, WebView.class); page = shadowOf(web); client = page.getWebViewClient();
    }
    /**
     * The result is the client's answer: true means the WebView must not load the URL itself.
     */
    boolean open(String url, boolean gesture) { return client.shouldOverrideUrlLoading(web, request(url, gesture)); }
    /** The one download enqueued so far. */
    DownloadManager.Request download() { DownloadManager downloads = activity.getSystemService(DownloadManager.class); Cursor cursor = downloads.query(new DownloadManager.Query()); cursor.moveToFirst(); return shadowOf(downloads).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))); }
    /**
     * Advances the paused main looper's clock, running every delayed task that falls due within
     * the given time.
     */
    void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    @Test public void launchShowsCoverLoadsSiteAndSchedulesRefresh() {
        assertEquals(SITE + "/", page.getLastLoadedUrl());
        assertTrue(texts(screen).containsAll(List.of("围场口袋", "正在准备你的比赛周末…")));
        // 2026 is the same job id that WidgetTest expects for RefreshJob.
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(2026));
        // The web cache is cleared on the first launch of a versionCode only.
        assertTrue(page.wasClearCacheCalled());
        // A second launch in the same test shares the app's preferences, so the versionCode is
        // already recorded and the cache is left alone.
        assertFalse(shadowOf(Phone.find(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView(), WebView.class)).wasClearCacheCalled());
    }

    @Test public void readyOrAnotherSitePageHidesCover() {
        // One second after the home page starts, the cover is still up.
        client.onPageStarted(web, SITE + "/", null); idle(1000);
        assertTrue(texts(screen).contains("围场口袋"));
        // The ready link is consumed rather than loaded, and it hides the cover.
        assertTrue(open("elrinex://ready", false)); idle(1000);
        assertFalse(texts(screen).contains("围场口袋"));
        // After the cover is hidden, five more seconds of waiting trigger no recovery load, so the
        // last loaded URL is still the home page.
        client.onPageStarted(web, SITE + "/", null); client.onPageStarted(web, SITE + "/calendar", null); idle(5000);
        assertFalse(texts(screen).contains("围场口袋"));
        assertEquals(SITE + "/", page.getLastLoadedUrl());
    }

    @Test public void startupFailureLoadsBundledPageThenRecoveryScreen() throws Exception {
        // With no ready signal, 4000 ms after the home page starts the activity reloads it with
        // the recovery query.
        client.onPageStarted(web, SITE + "/", null); idle(4000);
        assertEquals(SITE + "/?app_recovery=1", page.getLastLoadedUrl());
        // The recovery URL is answered from the bundled index page, which carries the ready link,
        // so the cover can still close offline.
        WebResourceResponse bundled = client.shouldInterceptRequest(web, request(SITE + "/?app_recovery=1", false));
        assertEquals("text/html", bundled.getMimeType());
        assertTrue(DataRepository.read(bundled.getData()).contains("elrinex://ready"));
        // A 503 for the main frame shows the recovery screen with its retry, live and browser
        // buttons.
        client.onReceivedHttpError(web, request(SITE + "/", false), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertTrue(texts(screen).containsAll(List.of("连接暂时中断", "重新连接", "观看五星体育", "在浏览器打开")));
        Phone.button(screen, "观看五星体育").performClick();
        assertEquals(LiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Retrying loads the site again, and its next failure may use the bundled page once more.
        Phone.button(screen, "重新连接").performClick();
        assertFalse(texts(screen).contains("连接暂时中断"));
        // A load error with a null error object is also enough to trigger the bundled reload.
        client.onReceivedError(web, request(SITE + "/", false), null);
        assertEquals(SITE + "/?app_recovery=1", page.getLastLoadedUrl());
    }

    @Test public void bundledWebAnswersOnlyTheRecoveryHomeAndBundledFiles() {
        assertNotNull(BundledWeb.response(activity.getAssets(), "/", true));
        assertNull(BundledWeb.response(activity.getAssets(), "/", false));
        assertNull(BundledWeb.response(activity.getAssets(), "/calendar", true));
        // The plain home URL without the recovery query is not intercepted, so it goes to the
        // network.
        assertNull(client.shouldInterceptRequest(web, request(SITE + "/", false)));
    }

    @Test public void linksStayLeaveOrAreDropped() {
        // Site pages stay inside the WebView.
        assertFalse(open(SITE + "/drivers", false));
        assertTrue(open("https://v.qq.com/x/live", false));
        assertEquals(Uri.parse("https://v.qq.com/x/live"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(open("javascript:alert(1)", false));
        assertTrue(open("http://elrinex.example/", false));
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getScheme());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With checkActivities on, starting an intent that nothing resolves fails, which makes the
        // app show its install-an-app toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        open("txvideo://v.qq.com/live", false);
        assertEquals("请先安装可打开此链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test public void actionsNeedASitePageAndAGesture() {
        // Without a gesture the action link is swallowed and nothing starts.
        assertTrue(open("elrinex://smg-live", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        open("elrinex://smg-live", true);
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        // Once the page is on another origin, the same link with a gesture is refused.
        web.loadUrl("https://example.org/");
        open("elrinex://smg-live", true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The live screen plays the channel's stream.
        ShadowVideoView video = shadowOf(Phone.find(Robolectric.buildActivity(LiveActivity.class, live).setup().get().getWindow().getDecorView(), VideoView.class));
        assertEquals(LiveActivity.STREAM, video.getVideoURIString());
        // START means playback was requested as soon as the activity was created.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test public void updateCheckOffersNewerBuildAndSaysWhenCurrent() throws Exception {
        // Finishing a site page starts the update check off the main thread, so its dialog has to
        // be awaited.
        client.onPageFinished(web, SITE + "/");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("围场口袋有新版本", shadowOf(dialog).getTitle().toString());
        // idle(0) runs what the click posted, which includes enqueueing the download.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0);
        assertEquals(Uri.parse(SITE + "/downloads/Elrinex-Pocket-1.1.0.apk"), shadowOf(download()).getUri());
        // Raising the installed versionCode to 2 turns the same check into the up-to-date toast.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        open("elrinex://check-updates", true);
        await(() -> "当前安装包已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void apkDownloadIsNotStartedTwice() {
        // An APK link with a gesture is handed to DownloadManager instead of being loaded.
        assertTrue(open(SITE + "/downloads/Elrinex-Pocket-1.2.3.apk", true));
        ShadowDownloadManager shadow = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, shadow.getRequestCount());
        // Marking the first download as running makes the listener's second request, from another
        // URL, be refused with a toast.
        shadowOf(download()).setStatus(DownloadManager.STATUS_RUNNING);
        page.getDownloadListener().onDownloadStart(SITE + "/download/android", "", "", "", 0);
        assertEquals(1, shadow.getRequestCount());
        assertEquals("安装包正在下载，请查看系统下载通知", ShadowToast.getTextOfLatestToast());
    }

    @Test public void pickedPhotoOrNothingGoesBackToThePage() {
        Uri[][] answer = new Uri[2][];
        ValueCallback<Uri[]> first = uris -> answer[0] = uris, second = uris -> answer[1] = uris;
        assertTrue(page.getWebChromeClient().onShowFileChooser(web, first, null));
        // 31 is the request code the chooser's activity result must come back with.
        assertEquals(31, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        page.getWebChromeClient().onShowFileChooser(web, second, null);
        // Opening a second chooser leaves the first callback without any non-null answer.
        assertNull(answer[0]);
        Intent picked = new Intent().setData(Uri.parse("content://media/photo/7"));
        // The result for the latest chooser intent reaches only the second callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{picked.getData()}, answer[1]);
    }

    @Test public void calendarExportTokenWorksOnce() throws Exception {
        // A calendar blob download makes the app evaluate a script that embeds a 36-character
        // one-time token.
        page.getDownloadListener().onDownloadStart("blob:" + SITE + "/0b6f5c1e", "", "", "text/calendar", 0);
        Matcher token = Pattern.compile("encodeURIComponent\\(\"([0-9a-f-]{36})\"\\)").matcher(page.getLastEvaluatedJavascript());
        assertTrue(token.find());
        String save = "elrinex://save-file?token=" + token.group(1) + "&data=" + Uri.encode(Base64.encodeToString("BEGIN:VCALENDAR".getBytes(), Base64.NO_WRAP));
        // A wrong token is swallowed and opens no save dialog.
        assertTrue(open("elrinex://save-file?token=wrong&data=QQ==", false));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        open(save, false);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The token has been used up, so the same link opens nothing.
        open(save, false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Uri file = Uri.parse("content://documents/race.ics"); ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(file, written);
        // The chosen file receives the decoded Base64 data, written off the main thread.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));
        await(() -> written.toString().equals("BEGIN:VCALENDAR"));
        // A provider that fails the write is told to the user, not taken as saved.
        page.getDownloadListener().onDownloadStart("blob:" + SITE + "/0b6f5c1e", "", "", "text/calendar", 0);
        Matcher again = Pattern.compile("encodeURIComponent\\(\"([0-9a-f-]{36})\"\\)").matcher(page.getLastEvaluatedJavascript()); again.find();
        open("elrinex://save-file?token=" + again.group(1) + "&data=QQ==", false);
        Uri broken = Uri.parse("content://documents/full.ics");
        // An output stream that fails on every write.
        shadowOf(activity.getContentResolver()).registerOutputStream(broken, new OutputStream() { @Override public void write(int b) throws IOException { throw new IOException("no space"); } });
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(broken));
        await(() -> "文件暂时无法保存，请重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void followingSyncWritesFavourites() {
        // The sync link runs FOLLOWING_SCRIPT, and the page's answer arrives through its callback.
        assertTrue(open("elrinex://sync-following", false));
        assertEquals(MainActivity.FOLLOWING_SCRIPT, page.getLastEvaluatedJavascript());
        String ids = "1c7a6d2f-4d2b-4e6a-8b4a-7a2e3b8f9d02,0b6f5c1e-3c1a-4d59-9a39-6f1d2a7e8c01";
        // The callback gets a JSON-quoted string; the stored value is the unquoted comma-separated
        // ids.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + ids + "\"");
        assertEquals(ids, activity.getSharedPreferences("elrinex", 0).getString("favorites", null));
        assertEquals("1c7a6d2f-4d2b-4e6a-8b4a-7a2e3b8f9d02", DataRepository.favorite(activity));
        // Anything but one to three ids leaves the favourites as they were.
        open("elrinex://sync-following", false);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"not-an-id\"");
        assertEquals(ids, activity.getSharedPreferences("elrinex", 0).getString("favorites", null));
    }

    @Test public void backClosesPageDialogFirst() {
        // The back handler first asks the page through BACK_SCRIPT. An answer of "true" means the
        // page handled it, so there is no goBack.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(MainActivity.BACK_SCRIPT, page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, page.getGoBackInvocations());
        activity.onBackPressed(); page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        // With no history and the page declining, back finishes the activity.
        activity.onBackPressed(); page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void lifecycleSavesSyncsAndCleansUp() {
        // Puts a second entry in the history, so the saved state points at the drivers page.
        page.pushEntryToHistory(SITE + "/drivers");
        // Pausing also syncs the following list and pauses the WebView.
        Bundle state = new Bundle(); controller.pause().saveInstanceState(state);
        assertEquals(MainActivity.FOLLOWING_SCRIPT, page.getLastEvaluatedJavascript());
        assertTrue(page.wasOnPauseCalled());
        ValueCallback<Uri[]> chooser = uris -> web.setTag("answered");
        // A chooser still pending when the activity is destroyed gets an answer, as the tag shows.
        page.getWebChromeClient().onShowFileChooser(web, chooser, null);
        controller.stop().destroy();
        assertTrue(page.wasDestroyCalled());
        assertEquals("answered", web.getTag());
        // A restored activity loads the saved page rather than the home page.
        WebView restored = Phone.find(Robolectric.buildActivity(MainActivity.class).setup(state).get().getWindow().getDecorView(), WebView.class);
        assertEquals(SITE + "/drivers", shadowOf(restored).getLastLoadedUrl());
    }
}
