/*
 * Checks MainActivity's dashboard and its offline settings by launching it at a fixed 960 by 540
 * landscape screen and acting as its user through keys, touches and dialog taps. Each test builds
 * its own activity. It compares pictures drawn with native graphics pixel by pixel and moves the
 * main looper's clock with advance to reach timed states. A second launch within the same test
 * shows that a choice survives a restart.
 */
package app.vellevo.monitortest;

import static app.vellevo.monitortest.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-4 and 9-11: the dashboard and the settings that need no server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MonitorScreenTest {
    /**
     * The ARGB colour the tests expect at the touched pixel while the marker shows.
     */
    static final int MARKER = 0xffffd461;

    static boolean keptOn(MainActivity activity) {
        // Reads the window flag itself, not any view state.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void launchShowsTheDashboardKeptOnAndRedrawnEachSecond() {
        MainActivity activity = launch().get();
        MonitorPanel panel = panel(activity);
        assertTrue(keptOn(activity));
        assertTrue(panel.isShown());
        // At mdpi the panel's 960 pixels fill the whole screen width.
        assertEquals(960, panel.getWidth());
        Bitmap before = draw(panel);
        // Only an invalidate that happens during the second counts. The changed picture is checked
        // too, so a redraw that paints the same pixels would still fail.
        shadowOf(panel).clearWasInvalidated();
        advance(1000);
        assertTrue(shadowOf(panel).wasInvalidated());
        assertFalse(before.sameAs(draw(panel)));
    }

    @Test
    public void touchCountsAndPlacesTheMarkerUntilShortlyAfterRelease() {
        MainActivity activity = launch().get();
        MonitorPanel panel = panel(activity);
        // Crops the 320 by 35 region at 600,360 before the touch, to compare with the same region
        // afterwards.
        Bitmap prompt = Bitmap.createBitmap(draw(panel), 600, 360, 320, 35);
        touch(activity, MotionEvent.ACTION_DOWN, 500, 300);
        touch(activity, MotionEvent.ACTION_UP, 500, 300);
        Bitmap touched = draw(panel);
        assertEquals(MARKER, touched.getPixel(500, 300));
        assertFalse("the count replaces the prompt", prompt.sameAs(Bitmap.createBitmap(touched, 600, 360, 320, 35)));
        // 1249 ms after release the marker still shows, and at 1250 ms it is gone, which pins the
        // delay to 1250 ms.
        advance(1249);
        assertEquals(MARKER, draw(panel).getPixel(500, 300));
        advance(1);
        assertNotEquals(MARKER, draw(panel).getPixel(500, 300));
        assertFalse(panel.busy());
    }

    @Test
    public void colourTestRunsFiveColoursAndEndsOnTouchOrPress() {
        MainActivity activity = launch().get();
        MonitorPanel panel = panel(activity);
        // DOWN alone must not start the colour test; only the UP that follows starts it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse("a press acts on its release", panel.busy());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // 480,270 is the centre of the 960 by 540 screen.
        assertEquals(0xffff0000, draw(panel).getPixel(480, 270));
        // Green after 2000 ms means each colour lasts two seconds. Five colours end after 10000 ms
        // in all, which the next 8000 ms reach.
        advance(2000);
        assertEquals(0xff00ff00, draw(panel).getPixel(480, 270));
        advance(8000);
        assertFalse(panel.busy());
        Button button = find(panel, Button.class, "5色をテスト（10秒）");
        assertEquals(View.VISIBLE, button.getVisibility());

        // The second run is started by the button. A touch-down ends it, SPACE starts it again,
        // and ENTER ends it.
        button.performClick();
        assertEquals(0xffff0000, draw(panel).getPixel(480, 270));
        touch(activity, MotionEvent.ACTION_DOWN, 500, 300);
        assertFalse(panel.busy());
        key(activity, KeyEvent.KEYCODE_SPACE);
        assertTrue(panel.busy());
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertFalse(panel.busy());
    }

    @Test
    public void menuOrCornerHoldOpensTheSettings() {
        MainActivity activity = launch().get();
        key(activity, KeyEvent.KEYCODE_MENU);
        Dialog settings = dialog();
        assertTrue(settings.isShowing());
        // The info line shows the version, the screen mode and the pixel size.
        assertNotNull(find(settings.getWindow().getDecorView(), TextView.class, "APK 1.2   /   標準画面   /   960 × 540 px"));
        tap(settings, "閉じる");
        assertFalse(settings.isShowing());

        // The first hold moves away from the corner and the second lifts after 1000 ms. Neither
        // opens a dialog, so the latest one is still the closed settings.
        touch(activity, MotionEvent.ACTION_DOWN, 10, 10);
        touch(activity, MotionEvent.ACTION_MOVE, 400, 300);
        advance(2000);
        touch(activity, MotionEvent.ACTION_DOWN, 10, 10);
        advance(1000);
        touch(activity, MotionEvent.ACTION_UP, 10, 10);
        advance(1000);
        assertSame("leaving or lifting cancels the hold", settings, dialog());

        touch(activity, MotionEvent.ACTION_DOWN, 10, 10);
        // A 1499 ms hold is not enough; the next millisecond opens a new dialog.
        advance(1499);
        assertSame(settings, dialog());
        advance(1);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void keepScreenOnIsAppliedAndKept() {
        MainActivity activity = launch().get();
        key(activity, KeyEvent.KEYCODE_MENU);
        // The screen is kept on at launch, so one click turns the setting off.
        find(dialog().getWindow().getDecorView(), CheckBox.class, "表示中は画面を消さない").performClick();
        assertFalse(keptOn(activity));
        // A new launch reads the saved choice.
        assertFalse(keptOn(launch().get()));
    }

    @Test
    public void orientationIsAppliedAndKept() {
        MainActivity activity = launch().get();
        key(activity, KeyEvent.KEYCODE_MENU);
        tap(dialog(), "画面の向き");
        // The second item of the orientation list gives landscape.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch().get().getRequestedOrientation());
    }

    @Test
    public void homeAppSettingsEnableAndRemoveTheHomeAlias() {
        MainActivity activity = launch().get();
        PackageManager packages = activity.getPackageManager();
        ComponentName home = new ComponentName(activity, "app.vellevo.monitortest.MonitorHome");
        key(activity, KeyEvent.KEYCODE_MENU);
        Dialog settings = dialog();
        tap(settings, "ホームアプリの設定");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Before the alias is enabled, the neutral button for removing it is not shown.
        assertNotEquals("nothing to remove yet", View.VISIBLE, choice.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // advance(0) runs work the click posted without moving the clock.
        advance(0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(home));
        // After enabling the alias, the app opens the system's home settings.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        tap(settings, "ホームアプリの設定");
        // Once the alias is enabled, the neutral button disables it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        advance(0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(home));
    }
}
