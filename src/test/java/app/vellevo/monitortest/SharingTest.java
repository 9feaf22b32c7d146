/*
 * Drives pairing and reporting against a WatchService started before each test in a temporary
 * folder and stopped after it. Tests open the settings with MENU and type a code the service
 * issued. They then mix two clocks: advance moves the main looper so timed reports fall due, while
 * await and Thread.sleep give the app's own threads real time to reach the service. Results are
 * read from the app's "monitor" preferences, from the service's record for the device, from its
 * log of lines such as "report 200", and from the latest toast.
 */
package app.vellevo.monitortest;

import static app.vellevo.monitortest.Harness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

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
import org.robolectric.shadows.ShadowToast;

import stubs.WatchService;

/** Jobs 5-8 against the sharing service's stand-in at the address of assets/watch-origin.txt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SharingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Some tests replace this while running. stopService stops whichever instance is current at
     * the end.
     */
    WatchService watch;
    /**
     * Set by settings(), so a test can pause and resume the same activity it paired.
     */
    ActivityController<MainActivity> app;

    @Before
    public void startService() throws Exception {
        // Port 8443 with the test's own folder. The third argument is 12 here, while the 429 test
        // uses 1.
        watch = new WatchService(8443, folder.getRoot(), 12);
    }

    @After
    public void stopService() {
        watch.stop();
    }

    static SharedPreferences prefs(Activity activity) {
        // The tests read the keys token, paired, enabled, clear and data from this file.
        return activity.getSharedPreferences("monitor", Activity.MODE_PRIVATE);
    }

    WatchService.Device device(Activity activity) {
        // The service's record is found by the token stored at pairing; before pairing the token
        // is null.
        return watch.device(prefs(activity).getString("token", null));
    }

    long count(String line) {
        // Counts by prefix, so "report 200" counts every log entry that starts with it.
        return watch.log.stream().filter(entry -> entry.startsWith(line)).count();
    }

    /** Starts the app and opens its settings with MENU. */
    Dialog settings() {
        // Each call launches a new activity and replaces app.
        app = launch();
        key(app.get(), KeyEvent.KEYCODE_MENU);
        return dialog();
    }

    /** Starts sharing, with pictures or without, by the code that the service issued. */
    MainActivity pair(boolean pictures) throws Exception {
        Dialog settings = settings();
        find(settings.getWindow().getDecorView(), EditText.class, null).setText(watch.newCode());
        // The pictures checkbox starts checked, so one click turns pictures off.
        if (!pictures) find(settings.getWindow().getDecorView(), CheckBox.class, "このアプリの画面も共有する").performClick();
        tap(settings, "共有を開始");
        // The pairing answer comes on another thread. await runs the looper until the dialog
        // closes.
        await(() -> !settings.isShowing());
        return app.get();
    }

    /** Lets the first report go out once sharing has begun. */
    MainActivity share(boolean pictures) throws Exception {
        MainActivity activity = pair(pictures);
        // 1850 ms of looper time lets the first report fall due.
        advance(1850);
        await(() -> count("report 200") == 1);
        // The service logs a request once it has answered; the app takes the answer a moment later.
        Thread.sleep(300);
        // Runs whatever the app posted when it took the answer.
        advance(0);
        return activity;
    }

    @Test
    public void codeOfEightDigitsPairsAndStartsSharing() throws Exception {
        Dialog settings = settings();
        // Seven digits are refused on the device. The empty log shows no request went out.
        find(settings.getWindow().getDecorView(), EditText.class, null).setText("1234567");
        tap(settings, "共有を開始");
        assertNotNull(find(settings.getWindow().getDecorView(), TextView.class, "8桁のコードを入力してください"));
        assertTrue(watch.log.isEmpty());
        // Closing here matters because pair() launches a new activity with its own settings.
        tap(settings, "閉じる");

        MainActivity activity = pair(true);
        assertEquals("このアプリの画面と端末情報を共有します", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs(activity).getBoolean("paired", false) && prefs(activity).getBoolean("enabled", false));
        assertEquals("paired", device(activity).state);
    }

    @Test
    public void reportsCarryInfoAndPicturesAndBringBackData() throws Exception {
        MainActivity activity = share(true);
        WatchService.Device device = device(activity);
        assertEquals("1.2", device.info.getString("appVersion"));
        assertEquals(960, device.info.getInt("width"));
        assertEquals(540, device.info.getInt("height"));
        File picture = device.picture;
        // Deleting the picture lets the later checks tell whether a new one was sent.
        assertTrue(picture.delete());

        String id = prefs(activity).getString("token", null);
        // The token also serves as the device's id at the service.
        watch.setData(id, "{\"shelf\":\"A\"}");
        watch.askPicture(id);
        // A minute later a report brings the data back but, as asserted, no picture.
        advance(60_000);
        await(() -> "{\"shelf\":\"A\"}".equals(prefs(activity).getString("data", null)));
        assertFalse("a minute's report carries no picture", picture.exists());
        // 2200 ms more leads to the third successful report, which carries the refreshed picture.
        advance(2200);
        await(() -> count("report 200") == 3);
        assertTrue("the refresh brings one", picture.isFile());
    }

    @Test
    public void stopReachesTheServiceOrIsRetriedAtTheNextResume() throws Exception {
        MainActivity activity = share(true);
        key(activity, KeyEvent.KEYCODE_MENU);
        tap(dialog(), "共有を停止");
        assertEquals("共有を停止しました", ShadowToast.getTextOfLatestToast());
        // The clear key is present while a stop has not yet reached the service.
        await(() -> !prefs(activity).contains("clear"));
        assertEquals("stopped", device(activity).state);
        assertNull(device(activity).picture);

        // With the service down, the saved pairing lets sharing start again without a code.
        watch.stop();
        key(activity, KeyEvent.KEYCODE_MENU);
        tap(dialog(), "共有を開始");
        assertTrue("paired, it starts without a code", prefs(activity).getBoolean("enabled", false));
        key(activity, KeyEvent.KEYCODE_MENU);
        tap(dialog(), "共有を停止");
        // A second of real time lets the failed stop come back. After that, clear stays true.
        Thread.sleep(1000);
        advance(0);
        assertTrue(prefs(activity).getBoolean("clear", false));

        app.pause();
        // A new service starts between pause and resume, so the pending stop is retried on resume.
        watch = new WatchService(8443, folder.getRoot(), 12);
        app.resume();
        // This service has never seen the device, so its 401 also ends the pairing.
        await(() -> !prefs(activity).contains("clear") && !prefs(activity).contains("paired"));
        assertEquals(1, count("stop 401"));
    }

    @Test
    public void leavingTheAppMarksTheDevicePaused() throws Exception {
        MainActivity activity = share(true);
        app.pause();
        await(() -> "paused".equals(device(activity).state));
    }

    @Test
    public void pairingShowsEachFailure() throws Exception {
        Dialog settings = settings();
        Button submit = find(settings.getWindow().getDecorView(), Button.class, "共有を開始");
        TextView message = find(settings.getWindow().getDecorView(), TextView.class, "初回のみ");
        // Picks a code that cannot equal the one just issued.
        String wrong = watch.newCode().equals("00000000") ? "11111111" : "00000000";
        find(settings.getWindow().getDecorView(), EditText.class, null).setText(wrong);
        for (int attempt = 1; attempt <= 6; attempt++) {
            submit.performClick();
            // The button is enabled again once each answer has been handled.
            await(submit::isEnabled);
            // The first five wrong attempts get one message and the sixth gets another.
            assertEquals(attempt <= 5 ? "コードと有効期限を確認してください" : "1分ほど待ってからもう一度入力してください",
                    message.getText().toString());
        }
        watch.stop();
        submit.performClick();
        await(submit::isEnabled);
        // With no service, the message changes to the connection one.
        assertEquals("接続できません。通信状態を確認してください", message.getText().toString());
        // A fresh service is left running for stopService to stop.
        watch = new WatchService(8443, folder.getRoot(), 12);
    }

    @Test
    public void reportsRetryAfterA429AndEndThePairingOnA401() throws Exception {
        watch.stop();
        // The test expects this service to answer 429.
        watch = new WatchService(8443, folder.getRoot(), 1);
        MainActivity activity = share(true);
        key(activity, KeyEvent.KEYCODE_MENU);
        // Asks for a check through the settings.
        tap(dialog(), "更新を確認");
        advance(1800);
        await(() -> count("report 429") == 1);
        // At 2999 ms no second 429 has come; it arrives once the 3000th ms passes.
        advance(2999);
        Thread.sleep(500);
        assertEquals(1, count("report 429"));
        advance(1);
        await(() -> count("report 429") == 2);

        watch.stop();
        watch = new WatchService(8443, folder.getRoot(), 12);
        // The new service does not know the device, so its answer ends the pairing and removes
        // both paired and enabled.
        advance(3000);
        await(() -> !prefs(activity).contains("paired"));
        assertFalse(prefs(activity).contains("enabled"));
        assertEquals("連携が解除されました。運用設定で再度連携してください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withPicturesOffOnlyTheInfoIsShared() throws Exception {
        share(false);
        assertEquals("端末情報だけを共有します", ShadowToast.getTextOfLatestToast());
        // Sharing without pictures leaves no picture at the service and reports imageEnabled as
        // false.
        assertNull(device(app.get()).picture);
        assertFalse(device(app.get()).info.getBoolean("imageEnabled"));
    }
}
