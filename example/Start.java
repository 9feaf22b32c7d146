// The start: launches MainActivity under Robolectric as Android would and keeps it running in real time for -Dseconds (default 30).
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.vellevo.monitortest.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.WebRenderer;

/**
 * Runs as a JUnit test under Robolectric so the Android classes exist on the JVM. Native graphics
 * mode lets save() draw real pixels. The qualifiers fix a 960 by 540 landscape mdpi screen, where
 * one dp is one pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WebRenderer.class, qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {
    /** Android keeps an app's files and settings between launches; this folder keeps them between starts. */
    static final Path DEVICE = Paths.get("target/device");

    /**
     * The order matters. Saved data goes in before the activity is built, so the app reads it at
     * launch. It is copied out only after destroy and a final idle, so the last writes are
     * included.
     */
    @Test
    public void run() throws Exception {
        // Android log output goes to the console.
        ShadowLog.stream = System.out;
        Path data = RuntimeEnvironment.getApplication().getDataDir().toPath();
        // On the first start target/device does not exist, so copy returns without touching the
        // app's data folder.
        copy(DEVICE, data);
        // setup() takes the activity through create, start and resume and makes it visible. Window
        // focus is then given as a device would give it.
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        Activity activity = launch.get();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Lets 100 ms of posted work, such as the first frames, run before the first picture.
        main.idleFor(Duration.ofMillis(100));
        save(activity, "start");
        // -Dcode=NNNNNNNN: the user opens the settings with MENU, types the code and taps 共有を開始.
        String code = System.getProperty("code");
        if (code != null) {
            // Both down and up are sent, so a handler acting on either sees a whole press.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            // The latest dialog shown is taken to be the settings that MENU opened.
            Dialog settings = ShadowDialog.getLatestDialog();
            // With null text, find returns the first EditText in depth-first order. If there is
            // none, the code is silently not typed.
            View field = find(settings.getWindow().getDecorView(), null);
            if (field != null) ((EditText) field).setText(code);
            View start = find(settings.getWindow().getDecorView(), "共有を開始");
            // If the button is missing, the dialog is dismissed so it does not cover the run.
            if (start != null) start.performClick();
            else settings.dismiss();
        }
        // With the default, end is 30 × 1000 = 30000 ms after now. last holds the time of the
        // previous pass.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000, last = System.currentTimeMillis();
        // Each pass sleeps about 20 ms and then moves the looper's clock by the real time since
        // the last pass. A pass that took 23 ms advances it 23 ms, so the app's clock follows the
        // wall clock.
        for (long now; (now = System.currentTimeMillis()) < end; last = now) {
            Thread.sleep(20);
            main.idleFor(Duration.ofMillis(now - last));
        }
        save(activity, "end");
        // The full shutdown lets the app save its state as when the user leaves.
        launch.pause().stop().destroy();
        // One more second lets work posted during shutdown run before the files are copied.
        main.idleFor(Duration.ofSeconds(1));
        copy(data, DEVICE);
    }

    /** The EditText (text null) or the Button with that text in the view tree. */
    static View find(View view, String text) {
        // With null text, any EditText matches. Otherwise only a Button whose text equals the
        // given text exactly matches.
        if (text == null ? view instanceof EditText : view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        // Children are searched in order and depth first; the first match wins.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** What the window shows, as target/NAME.png. */
    static void save(Activity activity, String name) throws IOException {
        // The decor view is the root of the activity's window. Dialogs have their own windows and
        // are not in the picture.
        View window = activity.getWindow().getDecorView();
        // A width or height of zero, as before layout, makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target folder must already exist; an earlier picture with the same name is
        // overwritten.
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name + ".png");
    }

    /**
     * Replaces the contents of to with a copy of the tree under from.
     */
    static void copy(Path from, Path to) throws IOException {
        // A missing source leaves to as it is.
        if (!Files.isDirectory(from)) return;
        if (Files.exists(to)) try (Stream<Path> old = Files.walk(to)) {
            // Reverse order puts each child before its parent, so folders are already empty when
            // they are deleted.
            old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        try (Stream<Path> files = Files.walk(from)) {
            // The walk visits a folder before its contents, so each folder is made before its
            // files are copied in. from itself maps to to, which recreates it.
            for (Path path : (Iterable<Path>) files::iterator)
                Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
