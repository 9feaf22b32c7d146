package app.vellevo.monitortest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity as Android does and acts as its user: keys, touches, taps in dialogs. */
final class Harness {
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    /** Moves the main looper's clock, running what falls due. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper without moving its clock until done holds, as replies arrive from the app's threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first view of that type in the tree whose text (for a TextView) contains text. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static MonitorPanel panel(Activity activity) {
        return find(activity.getWindow().getDecorView(), MonitorPanel.class, null);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the button with that text in the dialog. */
    static void tap(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), TextView.class, text).performClick();
    }

    static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static void touch(Activity activity, int action, float x, float y) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static Bitmap draw(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }
}
