/*
 * Checks the web screen that covers the dashboard: the page embedded in the app's assets,
 * revisions published by a ScreenServer on port 8444, and the copy kept in the files folder as
 * last-screen. WebRenderer shadows every WebView, recording the loaded data and each evaluated
 * script, and a page loads only after WebRenderer.LOAD_MS of looper time. Results come from the
 * scripts sent to the page, from "MonitorOTA" log lines, and from how many views sit beside the
 * panel.
 */
package app.vellevo.monitortest;

import static app.vellevo.monitortest.Harness.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import stubs.ScreenServer;
import stubs.WebRenderer;

/** Jobs 12 and 13 with the renderer's stand-in and the screen server's at the address of assets/ota-origin.txt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = WebRenderer.class)
public class WebScreenTest {
    /**
     * Each test gets its own root; the server serves its "screens" folder.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    ScreenServer server;
    ActivityController<MainActivity> app;

    @Before
    public void startServer() throws Exception {
        server = new ScreenServer(8444, folder.newFolder("screens"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static int webViews(MainActivity activity) {
        // Counts the panel's siblings. The count is 0 after the page is dropped, 1 while a screen
        // shows and 2 while a new one is staged.
        return ((android.view.ViewGroup) panel(activity).getParent()).getChildCount() - 1;
    }

    /** The renderer of the web screen on show, once no other one is staged. */
    static WebRenderer page(MainActivity activity) {
        // The first WebView in tree order is used, which is the right one only when no second one
        // is staged.
        return Shadow.extract(find(activity.getWindow().getDecorView(), WebView.class, null));
    }

    static String status(MainActivity activity) {
        List<String> scripts = page(activity).scripts;
        // Scans from the newest script back, so the latest status call wins. With none sent, the
        // result is null.
        for (int i = scripts.size() - 1; i >= 0; i--)
            if (scripts.get(i).startsWith("monitor.status(")) return scripts.get(i);
        return null;
    }

    static boolean logged(String line) {
        // Matches the whole message, not a part of it.
        return ShadowLog.getLogsForTag("MonitorOTA").stream().anyMatch(log -> log.msg.equals(line));
    }

    /** Starts the app and lets its first screen load; the check that follows may still run. */
    MainActivity start() throws Exception {
        app = launch();
        // Waits in real time for the first page view, then gives it the looper time it needs to
        // load.
        await(() -> webViews(app.get()) == 1);
        advance(WebRenderer.LOAD_MS);
        return app.get();
    }

    /** Lets a staged screen load and swap in. */
    void load(MainActivity activity) throws Exception {
        // A staged screen adds a second view, loads, and then replaces the first.
        await(() -> webViews(activity) == 2);
        advance(WebRenderer.LOAD_MS);
        await(() -> webViews(activity) == 1);
    }

    void publish(String html, int revision) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
        // The server signs the file and publishes it under the given revision.
        server.publish(file, revision);
    }

    void checkNow(MainActivity activity) {
        key(activity, KeyEvent.KEYCODE_MENU);
        tap(dialog(), "更新を確認");
    }

    @Test
    public void embeddedPageReplacesThePanelAndGetsTheControls() throws Exception {
        MainActivity activity = start();
        // The embedded page is logged as revision 1.
        assertTrue(logged("Opened local v1"));
        assertEquals(View.GONE, panel(activity).getVisibility());
        WebRenderer page = page(activity);
        String embedded = new String(activity.getAssets().open("embedded.html").readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(embedded, page.getLastLoadDataWithBaseURL().data);
        // The embedded HTML is loaded as data with this base URL.
        assertEquals("https://appassets.androidplatform.net/", page.getLastLoadDataWithBaseURL().baseUrl);
        // A monitor.prepare call whose last argument is 1.
        assertTrue(page.scripts.stream().anyMatch(script -> script.contains("monitor.prepare(") && script.endsWith(",1)")));
        assertTrue(page.scripts.stream().anyMatch(script -> script.contains("window.monitorControls = function")));
        assertTrue(page.scripts.stream().anyMatch(script -> script.startsWith("window.monitorControls && monitorControls('off')")));

        WebView view = find(activity.getWindow().getDecorView(), WebView.class, null);
        // Navigating the page to /settings opens the settings dialog.
        page.getWebViewClient().shouldOverrideUrlLoading(view, "https://appassets.androidplatform.net/settings");
        assertTrue(dialog().isShowing());
        tap(dialog(), "閉じる");

        // When the render process is gone, the web screen is dropped and the panel shows again.
        page.getWebViewClient().onRenderProcessGone(view, null);
        assertEquals(View.VISIBLE, panel(activity).getVisibility());
        assertEquals(0, webViews(activity));
    }

    @Test
    public void publishedRevisionIsCheckedTakenOverAndKept() throws Exception {
        MainActivity activity = start();
        // With nothing published yet, the first check ends with offline status.
        await(() -> "monitor.status(\"offline\")".equals(status(activity)));
        publish("<p>revision 2</p>", 2);
        // A minute of looper time brings the next check, which finds revision 2.
        advance(60_000);
        load(activity);
        assertTrue(logged("Applied OTA v2"));
        assertTrue(page(activity).scripts.contains("monitor.restore({})"));
        assertEquals("monitor.status(\"current\")", status(activity));

        publish("<p>revision 3</p>", 3);
        checkNow(activity);
        load(activity);
        assertTrue(logged("Applied OTA v3"));
        File stored = new File(activity.getFilesDir(), "last-screen");
        // The stored copy is written off the main thread, hence the wait.
        await(stored::isFile);
        app.pause().stop().destroy();

        // The new launch opens the stored revision 3.
        start();
        assertTrue(logged("Opened local v3"));
        assertEquals("<p>revision 3</p>", page(app.get()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void screensThatDoNotVerifyOrArriveKeepTheCurrentOne() throws Exception {
        MainActivity activity = start();
        await(() -> "monitor.status(\"offline\")".equals(status(activity)));
        publish("<p>revision 2</p>", 2);
        File latest = new File(folder.getRoot(), "screens/latest.json");
        String signed = new String(Files.readAllBytes(latest.toPath()), StandardCharsets.UTF_8);
        // The revision is changed after signing, so the check is expected to fail.
        Files.write(latest.toPath(), signed.replace("\"revision\":2", "\"revision\":4").getBytes(StandardCharsets.UTF_8));
        checkNow(activity);
        await(() -> "monitor.status(\"failed\")".equals(status(activity)));

        Files.write(latest.toPath(), signed.getBytes(StandardCharsets.UTF_8));
        // Only one revision is published in this test, so the single .bin file is its body.
        File body = new File(folder.getRoot(), "screens").listFiles((dir, name) -> name.endsWith(".bin"))[0];
        Files.write(body.toPath(), "<p>revision 2, altered</p>".getBytes(StandardCharsets.UTF_8));
        // Clearing the scripts keeps status() from returning the earlier failed call.
        page(activity).scripts.clear();
        checkNow(activity);
        await(() -> "monitor.status(\"failed\")".equals(status(activity)));

        // With the server down, the status becomes offline.
        server.stop();
        checkNow(activity);
        await(() -> "monitor.status(\"offline\")".equals(status(activity)));
        assertFalse(logged("Applied OTA v2"));
        assertTrue(logged("Opened local v1"));
        // TemporaryFolder.newFolder throws on a name that already exists, so a new name is used.
        server = new ScreenServer(8444, folder.newFolder("again"));
    }

    @Test
    public void storedCopyThatNoLongerVerifiesGivesTheEmbeddedPage() throws Exception {
        // The revision is published before start, so the first check finds it.
        publish("<p>revision 2</p>", 2);
        MainActivity activity = start();
        load(activity);
        File stored = new File(activity.getFilesDir(), "last-screen");
        await(stored::isFile);
        app.pause().stop().destroy();
        try (RandomAccessFile file = new RandomAccessFile(stored, "rw")) {
            // Overwrites the byte two from the end, so the stored copy no longer matches.
            file.seek(file.length() - 2);
            file.write('!');
        }
        // Clearing the log means "Opened local v1" can only come from the next launch.
        ShadowLog.clear();
        start();
        assertTrue(logged("Cannot verify cached screen"));
        assertTrue(logged("Opened local v1"));
    }
}
