/*
 * Walks a view tree depth-first, skipping anything not visible, to collect its texts or the views
 * of a type. It also polls the main looper until background work has posted its result, and builds
 * WebResourceRequest objects like the ones the WebView hands its client.
 */
package dev.elrinex.pocket;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What tests and the start share: reading a screen, waiting on the app's threads, the WebView's requests. */
final class Phone {
    /**
     * Texts come in tree order, parent before children, from visible TextViews only.
     */
    static List<String> texts(View view) { List<String> texts = new ArrayList<>(); collect(view, View.class, texts, new ArrayList<>()); return texts; }
    /**
     * Returns the first visible match in that order, or null if none.
     */
    static <T extends View> T find(View view, Class<T> type) { List<View> found = new ArrayList<>(); collect(view, type, new ArrayList<>(), found); return found.isEmpty() ? null : type.cast(found.get(0)); }
    /**
     * Needs an exact text match on a visible TextView, and throws NoSuchElementException when
     * there is none.
     */
    static View button(View view, String text) { List<View> found = new ArrayList<>(); collect(view, TextView.class, new ArrayList<>(), found); return found.stream().filter(v -> text.contentEquals(((TextView) v).getText())).findFirst().orElseThrow(); }
    private static void collect(View view, Class<?> type, List<String> texts, List<View> found) {
        // An invisible or gone view hides its whole subtree, so a hidden cover's texts drop out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, texts, found);
    }
    /** Runs the main looper until the app's background threads have delivered, for up to 15 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round; each round runs the main looper's pending
        // tasks, then sleeps 20 ms. After 15 s an AssertionError is thrown.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) { if (System.currentTimeMillis() > end) throw new AssertionError("timed out"); shadowOf(Looper.getMainLooper()).idle(); }
    }
    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Every request claims the main frame and no redirect, which the client's navigation
            // checks may depend on.
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
