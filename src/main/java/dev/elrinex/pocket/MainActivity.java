/*
 * Hosts the site in one full-screen WebView inside a FrameLayout, and lays a startup cover and a
 * recovery panel over it as separate child views. Each navigation is routed by its URL. Pages on
 * the site's https host stay in the WebView, elrinex: URLs are run as commands from the page,
 * recognised APK paths go to DownloadManager, and anything else is handed to another app. The
 * startup timer, the ready flag and fallbackAttempted together decide when a failed home page
 * retries with the bundled home page and when it shows the recovery panel. The page's following
 * list is read through JavaScript into shared preferences for the widget, and calendar exports
 * pass from a blob through a one-time token to the system save dialog.
 */
package dev.elrinex.pocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    /**
     * SITE builds every load and download URL, while trusted() checks only HOST, so the two must
     * name the same host.
     */
    static final String SITE = "https://elrinex.example";
    static final String HOST = "elrinex.example";
    /**
     * Returns up to the first three ids that are 36-character strings of hex digits and dashes,
     * joined by commas. A missing key, a non-array or any parse error gives an empty string.
     * evaluateJavascript hands this back JSON-encoded, and syncFollowing decodes it.
     */
    static final String FOLLOWING_SCRIPT = "(function(){try{var raw=localStorage.getItem('elrinex-following-v1');"
        + "var ids=raw?JSON.parse(raw).driverIds:[];if(!Array.isArray(ids))return '';"
        + "return ids.slice(0,3).filter(function(id){return typeof id==='string'&&/^[a-f0-9-]{36}$/i.test(id);}).join(',');}"
        + "catch(e){return '';}})()";
    /**
     * Returns true whenever an open dialog exists. The last one in document order closes only if
     * its cancel event was not prevented, but back is consumed either way.
     */
    static final String BACK_SCRIPT =
        "(function(){var dialogs=document.querySelectorAll('dialog[open]');if(!dialogs.length)return false;"
            + "var dialog=dialogs[dialogs.length-1];if(dialog.dispatchEvent(new Event('cancel',{cancelable:true})))dialog.close();return true;})()";
    /**
     * chooser holds the pending file-chooser callback until onActivityResult, a newer chooser or
     * onDestroy answers it.
     */
    private FrameLayout root; private WebView web; private ValueCallback<Uri[]> chooser;
    /**
     * exportToken pairs one exportBlob call with its save-file command. exportBytes carries the
     * decoded file from saveFile to the request-32 result.
     */
    private long lastUpdateCheck; private View recovery; private String exportToken; private byte[] exportBytes;
    private View startupCover; private final Handler startup = new Handler(Looper.getMainLooper());
    /**
     * bundledHome is volatile because shouldInterceptRequest reads it on a WebView worker thread.
     * activeDownload is -1 until the first APK is enqueued.
     */
    private volatile boolean bundledHome; private boolean ready, fallbackAttempted; private long activeDownload = -1L;
    private final Runnable startupTimeout = () -> { if (!ready && !isFinishing()) recover(true); };
    /**
     * matches() must cover the whole path: e.g. /downloads/Elrinex-Pocket-1.2.3.apk or exactly
     * /download/android.
     */
    boolean apkUrl(Uri uri) { String path = uri.getPath(); return trusted(uri.toString()) && path != null && (path.matches("/downloads/Elrinex-Pocket-[0-9.]+\\.apk") || "/download/android".equals(path)); }
    boolean trusted(String value) { if (value == null) return false; Uri uri = Uri.parse(value); return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443); }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xFF0D1017); getWindow().setNavigationBarColor(0xFF0D1017);
        root = new FrameLayout(this); root.setBackgroundColor(0xFF0D1017); setContentView(root);
        // Pads the root by the system bars and the display cutout, so the WebView and both
        // overlays stay clear of them. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        web = new WebView(this); root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); web.setBackgroundColor(0xFF0D1017);
        // JavaScript and DOM storage are needed for the page itself and for the localStorage read
        // in FOLLOWING_SCRIPT.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setTextZoom(100); settings.setMediaPlaybackRequiresUserGesture(true);
        // Appends ElrinexPocket/ and the version name to the default agent, or "unknown" when the
        // package lookup fails.
        settings.setUserAgentString(settings.getUserAgentString() + " ElrinexPocket/" + getVersionName());
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Drop cached web content once after each app update
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // A missing cacheVersion reads as 0. For example, with 12 stored and version 13 installed,
        // the cache is cleared and 13 is stored. If getVersionCode fails it returns 0, so nothing
        // is cleared.
        if (preferences.getInt("cacheVersion", 0) < getVersionCode()) { web.clearCache(true); preferences.edit().putInt("cacheVersion", getVersionCode()).apply(); }
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are never intercepted here.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                // elrinex: URLs are in-page commands and are always consumed, even when ignored.
                // They act only while the current page is on the site. ready, save-file and
                // sync-following run without a user gesture; any other action needs one.
                if ("elrinex".equals(uri.getScheme())) {
                    // view.getUrl() is the page that issued the command, not the command URL, so
                    // off-site pages cannot trigger actions.
                    if (trusted(view.getUrl())) {
                        if ("ready".equals(uri.getHost())) markReady();
                        else if ("save-file".equals(uri.getHost())) saveFile(uri);
                        else if ("sync-following".equals(uri.getHost())) syncFollowing();
                        else if (request.hasGesture()) action(uri.getHost());
                    }
                    return true;
                }
                // APK links are caught before the host check, so even on-site links download
                // instead of loading in the page.
                if (apkUrl(uri)) { downloadApk(uri); return true; }
                // Off-site links are always consumed. external() opens only http, https and
                // txvideo, and silently drops other schemes.
                if (trusted(uri.toString())) return false; external(uri); return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only GET requests to the trusted host consult the bundled assets. The flag is
                // true only for main-frame requests after recover() sets bundledHome. A null
                // response lets the request go to the network.
                if ("GET".equals(request.getMethod()) && trusted(request.getUrl().toString())) return BundledWeb.response(getAssets(), request.getUrl().getPath(), bundledHome && request.isForMainFrame());
                return null;
            }
            // Cancels any pending timeout first, so at most one is armed. Only the home path "/"
            // resets ready, shows the cover and re-arms the 4-second check; other pages just drop
            // the cover.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { if (!trusted(url)) return; hideRecovery(); startup.removeCallbacks(startupTimeout); if ("/".equals(Uri.parse(url).getPath())) { ready = false; showStartup(); startup.postDelayed(startupTimeout, 4000); } else hideStartup(); }
            // Only main-frame failures count. The bundled retry is offered only when the failed
            // URL is the site's home path; any other failure goes straight to the panel.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) recover(trusted(request.getUrl().toString()) && "/".equals(request.getUrl().getPath())); }
            // Only 5xx responses trigger recovery, and 4xx pages stay visible. Here eligibility
            // for the bundled retry depends on the path alone.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame() && response.getStatusCode() >= 500) recover("/".equals(request.getUrl().getPath())); }
            // Every finished on-site page resyncs the following list and may run the daily update
            // check.
            @Override public void onPageFinished(WebView view, String url) { if (trusted(url)) { syncFollowing(); checkUpdate(false); } }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Declines file pickers for off-site pages.
                if (!trusted(view.getUrl())) return false;
                // An earlier unanswered request is answered with null before it is replaced.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                // Request code 31 is matched in onActivityResult. If no picker app can start, the
                // callback gets null at once.
                try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 31); }
                catch (Exception exception) { chooser.onReceiveValue(null); chooser = null; }
                return true;
            }
        });
        // Blob downloads from the site's own origin are exported only while an on-site page is
        // showing. Other URLs are either APK downloads or handed to external().
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            if (trusted(web.getUrl()) && url.startsWith("blob:" + SITE + "/")) exportBlob(url);
            else if (apkUrl(Uri.parse(url))) downloadApk(Uri.parse(url)); else external(Uri.parse(url));
        });
        // restoreState returns null when nothing was restored, and then the home page loads. The
        // cover is shown either way and is removed by onPageStarted, markReady or recover.
        showStartup(); if (state == null || web.restoreState(state) == null) web.loadUrl(SITE + "/");
        RaceWidget.schedule(this); RaceWidget.refreshInApp(this);
        // On Android 13 and later, back goes through the dispatcher; older versions reach back()
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }
    void markReady() { ready = true; startup.removeCallbacks(startupTimeout); hideStartup(); hideRecovery(); syncFollowing(); }
    void showStartup() {
        // Guard keeps at most one cover on screen.
        if (startupCover != null) return;
        LinearLayout cover = new LinearLayout(this); cover.setOrientation(LinearLayout.VERTICAL); cover.setGravity(Gravity.CENTER); cover.setBackgroundColor(0xFF0D1017);
        ImageView icon = new ImageView(this); icon.setImageResource(R.drawable.app_icon);
        // Converts 64dp to pixels. At density 2.75 that is 176 px, and the progress spinner is
        // half of that, 88 px.
        int size = (int) (64 * getResources().getDisplayMetrics().density); cover.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(this); title.setText("围场口袋"); title.setTextColor(Color.WHITE); title.setTextSize(28); title.setGravity(Gravity.CENTER); title.setPadding(0, 24, 0, 28); cover.addView(title);
        ProgressBar progress = new ProgressBar(this); progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF5FE2C3)); cover.addView(progress, new LinearLayout.LayoutParams(size / 2, size / 2));
        TextView hint = new TextView(this); hint.setText("正在准备你的比赛周末…"); hint.setTextSize(14); hint.setTextColor(0xFFCCCCCC); hint.setPadding(0, 28, 0, 0); cover.addView(hint);
        startupCover = cover; root.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    /**
     * The field is cleared before the 180 ms fade, so a showStartup during the fade builds a fresh
     * cover. The old view is removed when its animation ends.
     */
    void hideStartup() { if (startupCover == null) return; View cover = startupCover; startupCover = null; cover.animate().alpha(0).setDuration(180).withEndAction(() -> root.removeView(cover)).start(); }
    void downloadApk(Uri uri) {
        // Checked again because the update dialog and the download listener also call this.
        if (!apkUrl(uri)) return;
        try {
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Skip a new download while the previous one is still in progress
            if (activeDownload != -1) try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(activeDownload))) {
                if (cursor != null && cursor.moveToFirst()) { int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (state == DownloadManager.STATUS_PENDING || state == DownloadManager.STATUS_RUNNING || state == DownloadManager.STATUS_PAUSED) { Toast.makeText(this, "安装包正在下载，请查看系统下载通知", Toast.LENGTH_LONG).show(); return; } }
            }
            // /download/android yields "android", which lacks .apk, so the fixed fallback name is
            // used.
            String file = uri.getLastPathSegment(); if (file == null || !file.endsWith(".apk")) file = "Elrinex-Pocket-update.apk";
            DownloadManager.Request request = new DownloadManager.Request(uri).setTitle("围场口袋安装包").setDescription("下载完成后点通知打开安装包")
                .setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Android 10 and later save to public Downloads; older versions use the app's own
            // external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            else request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, file);
            activeDownload = manager.enqueue(request); Toast.makeText(this, "已开始下载，请查看系统通知或下载列表", Toast.LENGTH_LONG).show();
        } catch (Exception exception) { new AlertDialog.Builder(this).setTitle("暂时无法开始下载").setMessage("请在浏览器打开下载页重试。").setPositiveButton("打开下载页", (d, w) -> external(Uri.parse(SITE + "/download"))).setNegativeButton("返回", null).show(); }
    }
    void hideRecovery() { if (recovery != null) { root.removeView(recovery); recovery = null; } }
    /**
     * On the first eligible failure, bundledHome makes shouldInterceptRequest serve the main frame
     * from bundled assets for the app_recovery load. A second failure, or an ineligible one,
     * builds the panel.
     */
    void recover(boolean bundledFallback) {
        startup.removeCallbacks(startupTimeout); hideStartup();
        // First failure on the home page retries once with the bundled home page
        if (bundledFallback && !fallbackAttempted) { fallbackAttempted = true; bundledHome = true; web.stopLoading(); web.loadUrl(SITE + "/?app_recovery=1"); return; }
        // Stops the failing load and removes any earlier panel, so at most one panel is shown.
        web.stopLoading(); hideRecovery();
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density); layout.setPadding(pad, pad, pad, pad); layout.setBackgroundColor(0xFF0D1017);
        TextView title = new TextView(this); title.setText("连接暂时中断"); title.setTextColor(Color.WHITE); title.setTextSize(24); layout.addView(title);
        TextView copy = new TextView(this); copy.setText("可以重新连接，或直接打开五星体育观看。账号信息不会被清除。"); copy.setTextColor(0xFFCCCCCC); copy.setTextSize(16);
        copy.setPadding(0, pad, 0, pad); layout.addView(copy);
        // Retry resets both flags, so the network home page is requested again and a later home
        // failure may again use the bundled retry.
        Button retry = new Button(this); retry.setText("重新连接"); retry.setOnClickListener(v -> { hideRecovery(); bundledHome = false; fallbackAttempted = false; web.loadUrl(SITE + "/"); }); layout.addView(retry);
        Button live = new Button(this); live.setText("观看五星体育");
        live.setOnClickListener(v -> startActivity(new Intent(this, LiveActivity.class)));
        layout.addView(live);
        Button browser = new Button(this); browser.setText("在浏览器打开"); browser.setOnClickListener(v -> external(Uri.parse(SITE + "/"))); layout.addView(browser);
        recovery = layout; root.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    /**
     * Returns 0 when the package lookup fails, which callers treat as the lowest version.
     */
    int getVersionCode() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception exception) { return 0; } }
    String getVersionName() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception exception) { return "unknown"; } }
    /**
     * Reached only from a gesture on an on-site page. Unknown names are ignored. The video action
     * launches that app when it is installed and otherwise opens its website. Widget pinning falls
     * back to a toast with manual steps on launchers that cannot pin.
     */
    void action(String action) {
        if ("smg-live".equals(action)) startActivity(new Intent(this, LiveActivity.class));
        else if ("open-tencent".equals(action)) { Intent tencent = getPackageManager().getLaunchIntentForPackage("com.tencent.qqlive"); if (tencent != null) startActivity(tencent); else external(Uri.parse("https://v.qq.com/")); }
        else if ("pin-widget".equals(action)) { AppWidgetManager manager = AppWidgetManager.getInstance(this); if (manager.isRequestPinAppWidgetSupported()) manager.requestPinAppWidget(new ComponentName(this, RaceWidget.class), null, null); else Toast.makeText(this, "长按桌面 → 小组件 → 围场口袋", Toast.LENGTH_LONG).show(); }
        else if ("check-updates".equals(action)) checkUpdate(true);
    }
    /**
     * Schemes other than http, https and txvideo are dropped without feedback. If no app can open
     * the link, a toast is shown.
     */
    void external(Uri uri) {
        if (uri == null || !("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()) || "txvideo".equals(uri.getScheme()))) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception exception) { Toast.makeText(this, "请先安装可打开此链接的应用", Toast.LENGTH_LONG).show(); }
    }
    void checkUpdate(boolean explicit) {
        // Automatic checks run at most once a day. The time is stamped before
        // the request, so failures also wait a day. Explicit checks always run.
        if (!explicit && System.currentTimeMillis() - lastUpdateCheck < DateUtils.DAY_IN_MILLIS) return; lastUpdateCheck = System.currentTimeMillis();
        // Runs on its own thread with 10-second connect and read timeouts. Redirects are not
        // followed.
        new Thread(() -> { try { HttpURLConnection connection = (HttpURLConnection) new URL(SITE + "/downloads/android-build.json").openConnection();
            connection.setConnectTimeout(10000); connection.setReadTimeout(10000); connection.setInstanceFollowRedirects(false);
            JSONObject update;
            try (InputStream stream = connection.getInputStream()) { update = new JSONObject(DataRepository.read(stream)); }
            finally { connection.disconnect(); }
            // A missing versionCode reads as 0, so no dialog appears. A missing download reads as
            // "" and fails the path check.
            int latest = update.optInt("versionCode"); String href = update.optString("download");
            // href must be a bare path such as /downloads/Elrinex-Pocket-2.0.1.apk, because it is
            // appended to SITE and the download must stay on the site.
            if (!href.matches("/downloads/Elrinex-Pocket-[0-9.]+\\.apk")) throw new Exception(); int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Skips the dialog if the activity is closing. For example, latest 14 against current
            // 13 offers the update, while an equal code only toasts on an explicit check.
            runOnUiThread(() -> { if (isFinishing()) return; if (latest > current) new AlertDialog.Builder(this).setTitle("围场口袋有新版本")
                .setMessage("版本 " + update.optString("version") + "，下载后按系统提示安装。网页内容随网站同步。")
                .setPositiveButton("下载更新", (d, w) -> downloadApk(Uri.parse(SITE + href))).setNegativeButton("稍后", null).show();
                else if (explicit) Toast.makeText(this, "当前安装包已是最新版本", Toast.LENGTH_SHORT).show(); });
        } catch (Exception exception) { if (explicit) runOnUiThread(() -> Toast.makeText(this, "暂时无法检查更新", Toast.LENGTH_LONG).show()); } }, "elrinex-update").start();
    }
    void syncFollowing() {
        // Skipped before the WebView exists and on off-site pages, so another origin's
        // localStorage is never read.
        if (web == null || !trusted(web.getUrl())) return;
        web.evaluateJavascript(FOLLOWING_SCRIPT, result -> {
            try {
                // The callback gets a JSON literal, such as a quoted string. A null result or any
                // other type is ignored.
                Object decoded = new JSONTokener(result).nextValue();
                if (decoded instanceof String) {
                    String ids = (String) decoded;
                    // Accepts an empty string or one to three ids. An empty value clears both
                    // stored favourites.
                    if (ids.matches("(?i)(?:[a-f0-9-]{36}(?:,[a-f0-9-]{36}){0,2})?")) {
                        // favorites keeps the whole list, and favorite keeps the first id or an
                        // empty string.
                        getSharedPreferences("elrinex", MODE_PRIVATE).edit()
                            .putString("favorites", ids).putString("favorite", ids.isEmpty() ? "" : ids.split(",")[0]).apply();
                        RaceWidget.render(this, DataRepository.load(this));
                    }
                }
            } catch (Exception ignored) {}
        });
    }
    void exportBlob(String url) {
        // A new token replaces any earlier one, so only the latest export can be saved. quote()
        // turns the token and the URL into JavaScript string literals.
        exportToken = UUID.randomUUID().toString(); String token = JSONObject.quote(exportToken);
        web.evaluateJavascript("fetch(" + JSONObject.quote(url) + ").then(r=>r.blob()).then(b=>{if(b.size>2097152)throw Error();"
            + "const r=new FileReader();r.onload=()=>{location.href='elrinex://save-file?token='+encodeURIComponent(" + token + ")+'&data='+encodeURIComponent(String(r.result).split(',')[1]);};"
            + "r.readAsDataURL(b);}).catch(()=>alert('文件暂时无法保存，请重试'))", null);
    }
    void saveFile(Uri uri) {
        // A matching token is consumed once. A mismatch leaves the current token in place.
        if (exportToken == null || !exportToken.equals(uri.getQueryParameter("token"))) return; exportToken = null;
        try {
            // Base64 of the 2 MiB page limit is 4 × ceil(2097152 / 3) = 2,796,204 characters, so
            // this bound accepts every file the page will send.
            String base64 = uri.getQueryParameter("data"); if (base64 == null || base64.length() > 2_900_000) throw new Exception();
            // Malformed base64 throws, and the catch clears exportBytes.
            exportBytes = Base64.decode(base64, Base64.DEFAULT);
            // Request code 32 brings the chosen document back to onActivityResult.
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/calendar").putExtra(Intent.EXTRA_TITLE, "Elrinex-Race.ics");
            startActivityForResult(save, 32);
        } catch (Exception exception) { exportBytes = null; }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Answers the page with the picked image, or with null on cancel, then clears the callback
        // so it is answered only once.
        if (request == 31 && chooser != null) { chooser.onReceiveValue(result == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null); chooser = null; }
        // The bytes are taken and cleared before checking the result, so a cancelled save drops
        // them. The write runs off the main thread; a provider that can't take it is reported.
        if (request == 32) { byte[] bytes = exportBytes; exportBytes = null; if (result == RESULT_OK && bytes != null && data != null && data.getData() != null) { Uri uri = data.getData(); new Thread(() -> { try (OutputStream output = getContentResolver().openOutputStream(uri)) { if (output == null) throw new IOException(); output.write(bytes); } catch (Exception exception) { runOnUiThread(() -> Toast.makeText(this, "文件暂时无法保存，请重试", Toast.LENGTH_LONG).show()); } }, "elrinex-export").start(); } }
    }
    /**
     * With no history left, back closes the activity.
     */
    void navigateBack() { if (web.canGoBack()) web.goBack(); else finish(); }
    void back() {
        // Off-site pages skip the dialog script and go straight back.
        if (!trusted(web.getUrl())) { navigateBack(); return; }
        // Let the page close its topmost open dialog before navigating back
        web.evaluateJavascript(BACK_SCRIPT, result -> { if (!"true".equals(result) && !isFinishing()) navigateBack(); });
    }
    /**
     * Route for back on Android versions before 13.
     */
    @Override public void onBackPressed() { back(); }
    /**
     * Saves the WebView history so onCreate can restore it instead of reloading home.
     */
    @Override protected void onSaveInstanceState(Bundle state) { web.saveState(state); super.onSaveInstanceState(state); }
    /**
     * Syncs before pausing, so the widget sees the latest list, and flushes cookies to storage.
     */
    @Override protected void onPause() { syncFollowing(); web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * Drops the pending startup timeout, answers any open chooser, then detaches the WebView and
     * destroys it.
     */
    @Override protected void onDestroy() { startup.removeCallbacksAndMessages(null); if (chooser != null) chooser.onReceiveValue(null); if (web != null) { web.stopLoading(); root.removeView(web); web.destroy(); } super.onDestroy(); }
}
