/*
 * Shares this app's screen and device information with a remote service: the user pairs with an
 * eight-digit code, and then device info and occasional screenshots are reported once a minute
 * while the window is focused and in the foreground. A main-thread Handler drives the report
 * cycle, a single-thread executor performs every network post, and results return through
 * main.post so that mutable state is changed on the main thread. A generation counter is bumped on
 * activate, stop, close and a 401 reply, and async callbacks compare their captured value with it
 * so that results from an older session are dropped. Settings and session state persist in the
 * "monitor" SharedPreferences, and the activity is expected to forward resume, pause, focus and
 * close events.
 */
package app.vellevo.monitortest;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Operations {
    /**
     * Normal delay between reports and the retry delay after failures, in milliseconds (one
     * minute).
     */
    private static final long INTERVAL = 60_000;
    /**
     * A screenshot counts as stale after five minutes of elapsedRealtime since lastImage, which
     * forces a new capture.
     */
    private static final long SHOT_INTERVAL = 300_000;
    final Activity activity;
    final View host;
    final WebMonitor monitor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final MonitorLink link;
    final MonitorSettings menu;
    final SharedPreferences prefs;
    /**
     * One shared Runnable instance, so removeCallbacks(cycle) can cancel whichever report is
     * pending.
     */
    private final Runnable cycle = this::report;
    private final String controls;
    /**
     * Async tasks capture this value and ignore their results if it has changed since; it is
     * volatile because the io thread reads it in send.
     */
    private volatile int generation;
    private boolean foreground, closed, pairing, offline, busy, newImage = true;
    /**
     * True only while focused, in the foreground, not closed and enabled; the io thread also reads
     * it.
     */
    private volatile boolean permitted;
    /**
     * lastSend is the wall-clock time of the last successful report, with 0 meaning nothing sent
     * since activation or stop; lastImage is the elapsedRealtime of the last uploaded screenshot.
     */
    private long lastSend, lastImage;
    /**
     * lastSize holds "WxH:revision" for the last uploaded screenshot; data is the server's last
     * data object as JSON text, mirrored in prefs.
     */
    private String lastSize = "", data = "{}";

    Operations(Activity activity, View host, WebMonitor monitor) {
        this.activity = activity;
        this.host = host;
        this.monitor = monitor;
        prefs = this.activity.getSharedPreferences("monitor", Activity.MODE_PRIVATE);
        link = new MonitorLink(activity);
        menu = new MonitorSettings(this);
        // The token is generated only once and then kept across launches.
        if (!prefs.contains("token"))
            prefs.edit().putString("token", MonitorLink.randomToken()).apply();
        StringBuilder builder = new StringBuilder();
        // The whole settings.js asset is read into controls; if it cannot be read, construction
        // fails with IllegalStateException.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(this.activity.getAssets().open("settings.js"),
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line).append('\n');
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        controls = builder.toString();
        data = prefs.getString("data", "{}");
        // Reapplies the stored keep-screen-on choice (default true) to the window.
        setAwake(awake());
        this.activity.setRequestedOrientation(prefs.getInt("rotation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        this.host.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change in width or height requests a screenshot; a pure move does not.
            // Rotating from 1080x2400 to 2400x1080 triggers a capture after 2.2 s.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                newImage = true;
                schedule(2200);
            }
        });
    }

    boolean enabled() { return prefs.getBoolean("enabled", false); }
    boolean paired() { return prefs.getBoolean("paired", false); }
    boolean images() { return prefs.getBoolean("images", true); }
    boolean awake() { return prefs.getBoolean("awake", true); }
    String token() { return prefs.getString("token", ""); }
    long lastSent() { return lastSend; }
    boolean online() { return !offline; }

    void setAwake(boolean keep) {
        prefs.edit().putBoolean("awake", keep).apply();
        if (keep) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void show() { if (!foreground || closed) return; menu.show(); }
    /**
     * Reinjects the controls script and the current state into the page, then asks for a fresh
     * screenshot.
     */
    void screenChanged() {
        monitor.display(controls);
        notifyPage();
        newImage = true;
        schedule(2100);
    }

    private void notifyPage() {
        // Disabled gives "off"; enabled after a failed attempt gives "wait"; enabled with nothing
        // sent yet gives "start"; otherwise "on".
        String state = !enabled() ? "off" : offline ? "wait" :
                lastSend == 0 ? "start" : "on";
        // quote produces a JS string literal for JSON.parse; while disabled the page receives an
        // empty object instead of stale data.
        String json = JSONObject.quote(enabled() ? data : "{}");
        monitor.display("window.monitorControls && monitorControls('" + state + "');"
                + "window.vellevoData=JSON.parse(" + json + ");"
                + "window.dispatchEvent(new CustomEvent('monitor-data',{detail:window.vellevoData}));");
    }

    void resume() {
        foreground = true;
        focusChanged(activity.hasWindowFocus());
        // A stop the server has not yet acknowledged ("clear" still set) is retried on every
        // resume.
        if (!enabled() && prefs.getBoolean("clear", false))
            clearRemote();
    }

    void focusChanged(boolean focused) {
        // Losing any one of these conditions cancels the pending cycle.
        permitted = focused && foreground && !closed && enabled();
        if (permitted) schedule(1850);
        else main.removeCallbacks(cycle);
    }

    void pause() {
        foreground = false;
        focusChanged(false);
        // The pause notice is best effort: failures are ignored and not retried.
        if (!enabled() || closed) return;
        String token = token();
        io.execute(() -> {
            try {
                link.post("pause", token, new JSONObject());
            } catch (Exception ignored) {
            }
        });
    }

    void close() {
        closed = true;
        permitted = false;
        // Bumping generation and clearing every handler message turn all pending callbacks and
        // retries into no-ops.
        generation++;
        main.removeCallbacksAndMessages(null);
        menu.dismiss();
        io.shutdown();
    }

    private void schedule(long delay) {
        // Replaces any pending cycle so at most one report is queued; nothing is posted while not
        // permitted.
        main.removeCallbacks(cycle);
        if (permitted) main.postDelayed(cycle, delay);
    }

    private void toast(String message) {
        if (!closed && foreground)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    void start(String code, boolean allowImages) {
        // When already paired, an empty code re-enables sharing without contacting the server.
        if (paired() && code.isEmpty()) { activate(allowImages); return; }
        // Ignores repeated requests while a pairing post is in flight.
        if (pairing) return;
        // The code must be exactly eight ASCII digits, such as "12345678".
        if (!code.matches("[0-9]{8}")) {
            menu.error("8桁のコードを入力してください");
            return;
        }
        String token = token();
        pairing = true;
        menu.working(true);
        io.execute(() -> {
            try {
                link.post("pair", token, new JSONObject().put("pin", code));
                main.post(() -> {
                    pairing = false;
                    if (closed) return;
                    prefs.edit().putBoolean("paired", true).apply();
                    // Sharing is activated only if the menu is still open when the reply arrives;
                    // otherwise pairing is saved but sharing stays off.
                    if (menu.open()) activate(allowImages);
                });
            } catch (Exception error) {
                main.post(() -> {
                    pairing = false;
                    if (closed) return;
                    menu.working(false);
                    // Failures other than Rejected map to 0 and get the generic connection
                    // message.
                    int status = error instanceof MonitorLink.Rejected
                            ? ((MonitorLink.Rejected) error).status : 0;
                    menu.error(status == 403 ? "コードと有効期限を確認してください"
                            : status == 429 ? "1分ほど待ってからもう一度入力してください"
                            : "接続できません。通信状態を確認してください");
                });
            }
        });
    }

    private void activate(boolean allowImages) {
        // A new generation and lastSend of 0 make the page show "start" until the first report
        // succeeds.
        generation++;
        offline = false;
        lastSend = 0;
        prefs.edit().putBoolean("enabled", true)
                .putBoolean("images", allowImages)
                .remove("clear").apply();
        menu.dismiss();
        notifyPage();
        newImage = true;
        focusChanged(activity.hasWindowFocus());
        toast(allowImages ? "このアプリの画面と端末情報を共有します" : "端末情報だけを共有します");
    }

    void stop() {
        generation++;
        permitted = false;
        newImage = true;
        data = "{}";
        lastSend = 0;
        main.removeCallbacks(cycle);
        // "clear" is persisted so the stop notice survives restarts until the server acknowledges
        // it.
        prefs.edit().putBoolean("enabled", false).putBoolean("clear", true)
                .remove("data").apply();
        menu.dismiss();
        notifyPage();
        clearRemote();
        toast("共有を停止しました");
    }

    private void clearRemote() {
        String token = token();
        int current = generation;
        io.execute(() -> {
            try {
                link.post("stop", token, new JSONObject());
                main.post(() -> {
                    // The flag is removed only if no newer session has started in the meantime.
                    if (current == generation) prefs.edit().remove("clear").apply();
                });
            } catch (Exception error) {
                main.post(() -> {
                    // A 401 means the server no longer accepts the token, so pairing is forgotten
                    // and there is no retry.
                    if (current == generation && error instanceof MonitorLink.Rejected
                            && ((MonitorLink.Rejected) error).status == 401) {
                        prefs.edit().remove("paired").remove("clear").apply();
                        return;
                    }
                    if (closed || !foreground || current != generation) return;
                    // Other failures are retried every minute while in the foreground, in the same
                    // generation and still disabled.
                    main.postDelayed(() -> {
                        if (closed || !foreground || current != generation || enabled()) return;
                        clearRemote();
                    }, INTERVAL);
                });
            }
        });
    }

    void refresh() {
        menu.dismiss();
        monitor.checkNow();
        newImage = true;
        schedule(1800);
    }

    private void report() {
        // Returns silently; focusChanged reschedules once the conditions hold again.
        if (!permitted || !activity.hasWindowFocus() || closed) return;
        // busy stops reports from overlapping; a hidden or zero-width host is retried after two
        // seconds.
        if (busy || !host.isShown() || host.getWidth() == 0) {
            schedule(2000);
            return;
        }
        busy = true;
        int current = generation;
        try {
            JSONObject info = MonitorLink.info(activity, host, monitor, images(), awake());
            // Including the monitor revision forces a capture when the screen revision changes at
            // the same size, for example "1080x2400:3" becoming "1080x2400:4".
            String size = host.getWidth() + "x" + host.getHeight() + ":" + monitor.revision();
            // A new screenshot is due after a change in layout or screen, or when the last one is stale.
            boolean shoot = images() && (newImage || !size.equals(lastSize)
                    || SystemClock.elapsedRealtime() - lastImage >= SHOT_INTERVAL);
            // Cleared before sending; a failed upload leaves lastSize and lastImage unchanged.
            newImage = false;
            if (!shoot) {
                send(current, size, info, null, false);
                return;
            }
            // The capture callback passes the bitmap to send with fresh set to true.
            MonitorLink.capture(activity, host, main, bitmap -> send(current, size, info, bitmap, true));
        } catch (Exception error) {
            // A failure while gathering info or starting the capture marks the link offline and
            // waits a full interval.
            busy = false;
            offline = true;
            notifyPage();
            schedule(INTERVAL);
        }
    }

    private void send(int current, String size, JSONObject info, Bitmap image, boolean fresh) {
        // Rechecked because conditions may have changed during the capture; a bitmap that will not
        // be uploaded is recycled here.
        if (!permitted || closed || current != generation || !activity.hasWindowFocus()) {
            busy = false;
            if (image != null) image.recycle();
            return;
        }
        String token = token();
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("info", info);
                // Compression runs on the io thread, and capturedAt is added only when an image is
                // included.
                String jpeg = image == null ? null : MonitorLink.compress(image);
                if (jpeg != null) {
                    body.put("image", jpeg);
                    info.put("capturedAt", System.currentTimeMillis());
                }
                // Checked again after compression; busy is reset through main because only the
                // main thread changes it.
                if (!permitted || current != generation) {
                    main.post(() -> busy = false);
                    return;
                }
                JSONObject reply = link.post("report", token, body);
                main.post(() -> {
                    busy = false;
                    if (closed || current != generation) return;
                    offline = false;
                    lastSend = System.currentTimeMillis();
                    if (jpeg != null) {
                        lastImage = SystemClock.elapsedRealtime();
                        lastSize = size;
                    }
                    // The server's "refresh" flag counts only when images are enabled; |= keeps a
                    // request that is already pending.
                    newImage |= reply.optBoolean("refresh") && images();
                    JSONObject serverData = reply.optJSONObject("data");
                    // A missing data object becomes "{}", and prefs are written only when the text
                    // changes.
                    String next = serverData == null ? "{}" : serverData.toString();
                    if (!next.equals(data)) {
                        data = next;
                        prefs.edit().putString("data", data).apply();
                    }
                    notifyPage();
                    // If a screenshot is wanted but this report carried none, the next report
                    // comes after 2.2 s; otherwise after a minute.
                    schedule(newImage && !fresh ? 2200 : INTERVAL);
                });
            } catch (Exception error) {
                main.post(() -> {
                    busy = false;
                    if (closed || current != generation) return;
                    offline = true;
                    boolean rejected = error instanceof MonitorLink.Rejected;
                    // A 401 ends sharing: the generation bump discards other in-flight results,
                    // and pairing, enabled state and data are wiped.
                    if (rejected && ((MonitorLink.Rejected) error).status == 401) {
                        generation++;
                        permitted = false;
                        data = "{}";
                        prefs.edit().remove("data").remove("paired")
                                .remove("enabled").apply();
                        toast("連携が解除されました。運用設定で再度連携してください");
                    }
                    notifyPage();
                    // A 429 is retried after three seconds and other errors after a minute; after
                    // a 401, permitted is false, so nothing is scheduled.
                    schedule(rejected && ((MonitorLink.Rejected) error).status == 429
                            ? 3000 : INTERVAL);
                });
            } finally {
                // The bitmap is recycled on the io thread once the task ends, whatever the
                // outcome.
                if (image != null) image.recycle();
            }
        });
    }
}
