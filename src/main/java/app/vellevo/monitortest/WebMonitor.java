/*
 * Shows a monitor screen either in a native panel or in a WebView built from HTML that ScreenStore
 * supplies, and polls for a newer revision every minute while running. check asks the store on a
 * single background thread, then posts the result back to the main looper, where the view fields
 * change. stage loads new HTML into an offscreen staging WebView. swap promotes it to active only
 * after the page reports ready and, if a web screen was showing, the old page's snapshot is
 * restored into it. Any failure disposes only the staging view and keeps the current display.
 * resume starts polling, pause stops it and drops the staged view, and close is final.
 */
package app.vellevo.monitortest;

import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class WebMonitor {
    /**
     * Delay in milliseconds between one finished check and the next poll.
     */
    private static final long INTERVAL = 60000L;
    private static final String TAG = "MonitorOTA";
    private final Runnable poll = this::check;
    /**
     * Reads staging when it fires, so it fails whichever view is staged at that moment.
     */
    private final Runnable timeout = () -> fail(this.staging, "WebView timeout");
    private final FrameLayout host;
    private final MonitorPanel nativePanel;
    private final ScreenStore store;
    private final long started = SystemClock.elapsedRealtime();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * At most one staging view exists, because check refuses to start while one is pending.
     */
    private WebView active, staging;
    private boolean running, fetching, closed;
    /**
     * Zero means no web screen is active, and check then loads the locally stored screen instead
     * of asking for a newer one.
     */
    private int revision;
    /**
     * Wall-clock milliseconds of the last check that ended as current.
     */
    long checkedAt;
    String updateStatus = "checking";
    /**
     * Must be assigned before a screen is swapped in, the settings link is tapped or a renderer
     * stops, since those paths call it directly.
     */
    Operations operations;

    WebMonitor(FrameLayout host, MonitorPanel nativePanel) {
        this.host = host;
        this.nativePanel = nativePanel;
        store = new ScreenStore(host.getContext());
    }

    int revision() {
        return revision;
    }

    /**
     * Seconds since construction, measured on the monotonic clock so wall-clock changes do not
     * affect it.
     */
    long uptime() {
        return (SystemClock.elapsedRealtime() - started) / 1000L;
    }

    void checkNow() {
        check();
    }

    /**
     * The string runs as script in the active page and is dropped while the native panel shows.
     */
    void display(String script) {
        if (active != null) active.evaluateJavascript(script, null);
    }

    void resume() {
        running = true;
        if (active == null) nativePanel.start();
        else active.onResume();
        check();
    }

    void pause() {
        running = false;
        main.removeCallbacks(poll);
        nativePanel.stop();
        if (active != null) {
            active.evaluateJavascript("window.monitor && monitor.stop()", null);
            active.onPause();
        }
        // Staging is cleared here; otherwise check would keep returning early after a later
        // resume.
        main.removeCallbacks(timeout);
        dispose(staging);
        staging = null;
    }

    void close() {
        closed = true;
        // Clears the poll, the load timeout and any pending switch retries in one call.
        main.removeCallbacksAndMessages(null);
        io.shutdown();
        dispose(staging);
        dispose(active);
        active = null;
        staging = null;
    }

    void toggle() {
        if (active == null) nativePanel.toggleTest();
        else active.evaluateJavascript("monitor.toggle()", null);
    }

    private void check() {
        // Only one check runs at a time, and none runs while a staged screen is pending; the
        // staging flow ends in finishCheck or check, which reschedules polling.
        if (!running || closed || fetching || staging != null) return;
        main.removeCallbacks(poll);
        fetching = true;
        // Remembered so the result can be recognised as stale if revision changes while the
        // background task runs.
        int base = revision;
        io.execute(() -> {
            try {
                // A null screen means the store has nothing newer than base.
                ScreenStore.Screen screen = base == 0 ? store.local() : store.check(base);
                main.post(() -> {
                    fetching = false;
                    if (closed || !running) return;
                    // A swap or renderer loss happened meanwhile, so the result is discarded and
                    // the check reruns against the new revision.
                    if (revision != base) {
                        check();
                        return;
                    }
                    if (screen == null) {
                        Log.i(TAG, "Up to date v" + base);
                        finishCheck("current");
                    } else stage(screen, base == 0);
                });
            } catch (Exception e) {
                Log.w(TAG, "Keeping the current screen", e);
                main.post(() -> {
                    fetching = false;
                    // An IOException is reported as offline and any other exception as failed; the
                    // current screen stays either way.
                    if (!closed && running) finishCheck(e instanceof IOException ? "offline" : "failed");
                });
            }
        });
    }

    private void finishCheck(String status) {
        updateStatus = status;
        if ("current".equals(status)) checkedAt = System.currentTimeMillis();
        if (active != null) active.evaluateJavascript("monitor.status(" + JSONObject.quote(status) + ")", null);
        main.removeCallbacks(poll);
        // The earlier removal leaves at most one poll queued.
        if (running && !closed) main.postDelayed(poll, INTERVAL);
    }

    private void stage(ScreenStore.Screen screen, boolean local) {
        try {
            WebView view = new WebView(host.getContext());
            // Assigned before any setup that can throw, so the catch block can dispose this same
            // view.
            staging = view;
            view.setBackgroundColor(Color.rgb(11, 18, 32));
            view.setVerticalScrollBarEnabled(false);
            view.setHorizontalScrollBarEnabled(false);
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            WebSettings settings = view.getSettings();
            // The page cannot load file, content or network resources and can only run the
            // supplied HTML.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setBlockNetworkLoads(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setJavaScriptEnabled(true);
            settings.setTextZoom(100);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
                    // Returning true cancels every navigation; only gesture-initiated main-frame
                    // requests are passed on to open.
                    if (request.isForMainFrame() && request.hasGesture()) open(source, request.getUrl().toString());
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView source, String url) {
                    open(source, url);
                    return true;
                }

                private void open(WebView source, String url) {
                    // Only the settings URL, tapped in the active view while running, opens
                    // operations.
                    if (running && active == source
                            && "https://appassets.androidplatform.net/settings".equals(url)) operations.show();
                }

                @Override
                public void onPageFinished(WebView loaded, String url) {
                    // Ignores page loads from views that are no longer staged.
                    if (staging != loaded) return;
                    // The callback gets the script result as JSON text, so only a boolean true
                    // arrives as the string true.
                    loaded.evaluateJavascript("window.monitor && monitor.prepare("
                            + JSONObject.quote(Build.VERSION.RELEASE) + ","
                            + (SystemClock.elapsedRealtime() - started) + "," + screen.revision + ")", ready -> {
                        if (loaded != staging) return;
                        if (!"true".equals(ready)) {
                            fail(loaded, "Screen not ready");
                            return;
                        }
                        main.removeCallbacks(timeout);
                        switchWhenIdle(loaded, screen, local);
                    });
                }

                @Override
                public boolean onRenderProcessGone(WebView source, RenderProcessGoneDetail detail) {
                    // Losing the active renderer falls back to the native panel, and revision 0
                    // makes the next check reload the local copy; a staged screen is dropped too,
                    // as the lost page can no longer answer its snapshot request.
                    if (source == active) {
                        active = null;
                        revision = 0;
                        dispose(source);
                        nativePanel.setVisibility(View.VISIBLE);
                        if (running) nativePanel.start();
                        operations.screenChanged();
                        fail(staging, "Renderer stopped");
                    } else if (source == staging) fail(source, "Renderer stopped");
                    return true;
                }
            });
            // Index 0 places the view beneath existing children, so the active screen stays on top
            // while this one loads.
            host.addView(view, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The page has 12 seconds to load and report ready before the timeout fails it.
            main.postDelayed(timeout, 12000L);
            view.loadDataWithBaseURL("https://appassets.androidplatform.net/",
                    new String(screen.html, StandardCharsets.UTF_8), "text/html", "UTF-8", null);
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "WebView unavailable", e);
            fail(staging, "Using previous display");
        }
    }

    private void switchWhenIdle(WebView loaded, ScreenStore.Screen screen, boolean local) {
        // Retries every 500 ms while the native panel is busy or no snapshot is available.
        if (closed || loaded != staging) return;
        Runnable retry = () -> switchWhenIdle(loaded, screen, local);
        // While paused no retry is queued; pause has already disposed the staged view.
        if (!running) return;
        if (active == null && nativePanel.busy()) {
            main.postDelayed(retry, 500L);
            return;
        }
        if (active == null) {
            swap(loaded, screen, local);
            return;
        }
        // The snapshot's JSON text is inserted literally into the restore call, so the new page
        // continues from the old page's state.
        active.evaluateJavascript("monitor.snapshot()", snapshot -> {
            if (closed || loaded != staging) return;
            if (snapshot == null || "null".equals(snapshot) || !running) {
                main.postDelayed(retry, 500L);
                return;
            }
            loaded.evaluateJavascript("monitor.restore(" + snapshot + ")", restored -> {
                if (loaded != staging) return;
                if (!"true".equals(restored)) fail(loaded, "Cannot restore display");
                else if (running) swap(loaded, screen, local);
            });
        });
    }

    private void swap(WebView loaded, ScreenStore.Screen screen, boolean local) {
        // The old view is disposed only after the new one is active, so the display never goes
        // empty.
        WebView old = active;
        active = loaded;
        staging = null;
        revision = screen.revision;
        nativePanel.stop();
        nativePanel.setVisibility(View.GONE);
        dispose(old);
        Log.i(TAG, (local ? "Opened local v" : "Applied OTA v") + revision);
        operations.screenChanged();
        // A local screen is already stored, so it is not saved; an immediate check then asks for a
        // newer revision.
        if (local) {
            check();
            return;
        }
        // Queued on the io thread after any earlier tasks; a failed save is only logged and the
        // new screen stays.
        io.execute(() -> {
            try {
                store.save(screen);
            } catch (IOException e) {
                Log.w(TAG, "Cannot save screen", e);
            }
        });
        finishCheck("current");
    }

    private void fail(WebView failed, String reason) {
        // Ignores stale callbacks for views already swapped in or disposed.
        if (failed != staging || closed) return;
        main.removeCallbacks(timeout);
        Log.w(TAG, reason);
        dispose(failed);
        staging = null;
        finishCheck("failed");
    }

    private void dispose(WebView view) {
        if (view == null) return;
        // Removed from the layout before it is destroyed.
        host.removeView(view);
        view.destroy();
    }
}
