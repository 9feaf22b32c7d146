/*
 * Connects to one HTTPS origin and builds what it sends there: a JSON status of the device and an
 * optional screen image. post sends a JSON body with a bearer token and returns the parsed reply
 * only for HTTP 200 with "ok" true; every other outcome throws. capture hands over a scaled
 * Bitmap, or null, through the Capture callback, possibly asynchronously on the given handler.
 * compress then turns that bitmap into a size-limited Base64 JPEG.
 */
package app.vellevo.monitortest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Display;
import android.view.PixelCopy;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class MonitorLink {
    private final String origin;

    MonitorLink(Context Ctx) {
        try (BufferedReader R = new BufferedReader(new InputStreamReader(Ctx.getAssets().open("watch-origin.txt"), StandardCharsets.UTF_8))) {
            // Only the first line of the asset is used, trimmed, and each request URL is this
            // origin with the path appended as-is.
            origin = R.readLine().trim();
        } catch (IOException E) {
            // A missing asset becomes an unchecked exception, so the object cannot be constructed
            // without it.
            throw new IllegalStateException(E);
        }
    }

    static String randomToken() {
        byte[] B = new byte[32];
        new SecureRandom().nextBytes(B);
        StringBuilder S = new StringBuilder();
        // OR-ing with 0x100 always gives three hex digits and substring(1) keeps the last two, so
        // byte 0x0a becomes "0a". The 32 bytes therefore yield 64 characters.
        for (byte X : B) S.append(Integer.toHexString(0x100 | (X & 255)).substring(1));
        return S.toString();
    }

    JSONObject post(String Path, String Token, JSONObject Body) throws Exception {
        // The cast means an origin that does not open an HTTPS connection fails with a
        // ClassCastException.
        HttpsURLConnection C = (HttpsURLConnection) new URL(origin + Path).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply ends up as Rejected, since only 200 is
            // accepted.
            C.setInstanceFollowRedirects(false);
            C.setConnectTimeout(8000);
            C.setReadTimeout(12000);
            C.setUseCaches(false);
            C.setRequestMethod("POST");
            C.setDoOutput(true);
            C.setRequestProperty("Authorization", "Bearer " + Token);
            C.setRequestProperty("Content-Type", "application/json");
            byte[] B = Body.toString().getBytes(StandardCharsets.UTF_8);
            C.setFixedLengthStreamingMode(B.length);
            try (OutputStream O = C.getOutputStream()) { O.write(B); }
            int Code = C.getResponseCode();
            // The status code stays on the exception so that callers can tell server refusals
            // apart from other I/O failures.
            if (Code != 200) throw new Rejected(Code);
            try (InputStream I = C.getInputStream()) {
                ByteArrayOutputStream O = new ByteArrayOutputStream();
                byte[] T = new byte[4096];
                int N;
                while ((N = I.read(T)) != -1) {
                    // The size is checked before each write, so a reply over 160000 bytes is
                    // rejected without ever being buffered in full.
                    if (O.size() + N > 160000) throw new IOException("Response too large");
                    O.write(T, 0, N);
                }
                JSONObject Result = new JSONObject(O.toString("UTF-8"));
                // A missing or non-boolean "ok" counts as false.
                if (!Result.optBoolean("ok")) throw new IOException("Unexpected response");
                return Result;
            }
        } finally {
            C.disconnect();
        }
    }

    interface Capture { void done(Bitmap Image); }

    static final class Rejected extends IOException {
        final int status;

        Rejected(int Code) {
            super("HTTP " + Code);
            status = Code;
        }
    }

    /**
     * Failures in the core fields, such as getPackageInfo, propagate to the caller. The display,
     * WebView and network/battery/storage sections swallow their errors and simply leave their
     * keys out.
     */
    static JSONObject info(Activity A, View V, WebMonitor M, boolean Image, boolean ScreenOn) throws Exception {
        JSONObject Result = new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("appVersion", A.getPackageManager().getPackageInfo(A.getPackageName(), 0).versionName)
                .put("screenVersion", M.revision())
                .put("revisionStatus", M.updateStatus)
                .put("lastCheck", M.checkedAt)
                .put("imageEnabled", Image)
                .put("screenOn", ScreenOn)
                .put("width", V.getWidth())
                .put("height", V.getHeight())
                .put("orientation", V.getWidth() >= V.getHeight() ? "横" : "縦")
                .put("densityDpi", V.getResources().getDisplayMetrics().densityDpi)
                .put("uptime", M.uptime())
                .put("deviceUptime", SystemClock.elapsedRealtime() / 1000L);
        Display Screen = V.getDisplay();
        if (Screen != null) {
            // Rounds to two decimals, so 59.9400 becomes 59.94.
            Result.put("refreshHz", Math.round(Screen.getRefreshRate() * 100) / 100.0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Display.Mode Mode = Screen.getMode();
                Result.put("modeWidth", Mode.getPhysicalWidth()).put("modeHeight", Mode.getPhysicalHeight());
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo Web = WebView.getCurrentWebViewPackage();
                if (Web != null) Result.put("webview", Web.versionName);
            }
        } catch (RuntimeException | LinkageError ignored) {}
        try {
            ConnectivityManager Net = (ConnectivityManager) A.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo Active = Net.getActiveNetworkInfo();
            if (Active != null) Result.put("network", Active.getTypeName());
            // Registering a null receiver only reads the last sticky battery broadcast, so nothing
            // stays registered.
            Intent Battery = A.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (Battery != null) {
                int Level = Battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), Scale = Battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // For example, level 37 with scale 50 gives 74.
                if (Level >= 0 && Scale > 0) Result.put("battery", Math.round(Level * 100f / Scale));
                Result.put("power", Battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
            }
            // Integer division gives whole mebibytes, rounded down.
            Result.put("freeMB", new StatFs(A.getFilesDir().getPath()).getAvailableBytes() / (1024 * 1024));
        } catch (RuntimeException ignored) {}
        return Result;
    }

    // Tries PixelCopy first and falls back to drawing the view into the bitmap.
    static void capture(Activity A, View V, Handler UI, Capture C) {
        int W = V.getWidth(), H = V.getHeight();
        // In these cases null is delivered synchronously, before any bitmap is allocated.
        if (W <= 0 || H <= 0 || !A.hasWindowFocus()) { C.done(null); return; }
        // A 3840x2160 view gives a scale of 0.5 and a 1920x1080 bitmap, while views of 1920 pixels
        // or less on their longer side keep scale 1.
        float Scale = Math.min(1f, 1920f / Math.max(W, H));
        Bitmap B;
        try { B = Bitmap.createBitmap(Math.round(W * Scale), Math.round(H * Scale), Bitmap.Config.ARGB_8888); }
        catch (OutOfMemoryError | IllegalArgumentException Ignored) { C.done(null); return; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try {
            int[] Place = new int[2];
            V.getLocationInWindow(Place);
            Rect Area = new Rect(Place[0], Place[1], Place[0] + W, Place[1] + H);
            // The result arrives on the UI handler, and a failed copy falls back to drawing the
            // view into the same bitmap.
            PixelCopy.request(A.getWindow(), Area, B, Result -> { if (Result == PixelCopy.SUCCESS) C.done(B); else drawView(A, V, B, Scale, C); }, UI);
            // Returning here stops drawView from also running; only an exception thrown by request
            // itself reaches the fallback below.
            return;
        } catch (RuntimeException Ignored) {}
        drawView(A, V, B, Scale, C);
    }

    private static void drawView(Activity A, View V, Bitmap B, float Scale, Capture C) {
        // On every failure path the bitmap is recycled before null is delivered. On success the
        // callback receives the bitmap and becomes responsible for it.
        if (!A.hasWindowFocus() || !V.isShown()) { B.recycle(); C.done(null); return; }
        try {
            Canvas Draw = new Canvas(B);
            // Scaling the canvas lets the full-size view draw into the smaller bitmap.
            Draw.scale(Scale, Scale);
            V.draw(Draw);
        } catch (RuntimeException | OutOfMemoryError Ignored) {
            B.recycle();
            C.done(null);
            return;
        }
        C.done(B);
    }

    // Lowers the JPEG quality step by step until the image fits the size limit.
    static String compress(Bitmap B) {
        ByteArrayOutputStream O = new ByteArrayOutputStream();
        // Qualities 84, 65 and 45 are tried in turn, and the first JPEG of at most 800000 bytes is
        // returned as a Base64 string without line breaks. If even quality 45 is too large, the
        // result is null.
        for (int Quality : new int[]{84, 65, 45}) {
            // Reset throws away the bytes from the previous, too-large attempt.
            O.reset();
            if (B.compress(Bitmap.CompressFormat.JPEG, Quality, O) && O.size() <= 800000) return Base64.encodeToString(O.toByteArray(), Base64.NO_WRAP);
        }
        return null;
    }
}
