/*
 * Runs a full-screen display that keeps the screen awake, with a MonitorPanel inside a FrameLayout
 * root that WebMonitor and Operations both work on. The monitor gets its Operations reference
 * after both objects exist, because Operations is built with the monitor. Key presses either
 * toggle the monitor or open the settings, and a long press in the top-left corner also opens the
 * settings. Lifecycle events go to both objects: Operations resumes after WebMonitor, and is
 * paused and closed before it.
 */
package app.vellevo.monitortest;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class MainActivity extends Activity {
    private WebMonitor monitor;
    private Operations operations;
    /**
     * One shared Runnable instance is needed so that removeCallbacks can cancel exactly the task
     * that postDelayed scheduled.
     */
    private final Runnable settings = () -> operations.show();

    @Override
    protected void onCreate(Bundle Args) {
        super.onCreate(Args);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root = new FrameLayout(this);
        MonitorPanel panel = new MonitorPanel(this);
        root.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        monitor = new WebMonitor(root, panel);
        operations = new Operations(this, root, monitor);
        monitor.operations = operations;
        fullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean Focus) {
        super.onWindowFocusChanged(Focus);
        // System bars can come back after a swipe or a dialog, so they are hidden again each time
        // the window regains focus.
        if (Focus) fullScreen();
        // The null check covers focus changes that arrive before onCreate has assigned operations.
        if (operations != null) operations.focusChanged(Focus);
    }

    @SuppressWarnings("deprecation")
    private void fullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController C = getWindow().getInsetsController();
            if (C != null) {
                C.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                C.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent E) {
        switch (E.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Acting only on a non-cancelled ACTION_UP fires once per press, and returning
                // true for the down event too keeps the whole press from reaching the views.
                if (E.getAction() == KeyEvent.ACTION_UP && !E.isCanceled()) monitor.toggle();
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (E.getAction() == KeyEvent.ACTION_UP && !E.isCanceled()) operations.show();
                return true;
            default:
                return super.dispatchKeyEvent(E);
        }
    }

    // Holding a finger in the top-left corner for 1.5 s opens the settings.
    @Override
    public boolean dispatchTouchEvent(MotionEvent E) {
        View root = getWindow().getDecorView();
        // On a 1080x1920 window, a touch-down at x<324 and y<384 schedules the settings for 1500
        // ms later. Lifting the finger, or any event other than a move that stays in that corner,
        // cancels it.
        if (E.getActionMasked() == MotionEvent.ACTION_DOWN && E.getX() < root.getWidth() * 0.3f && E.getY() < root.getHeight() * 0.2f) root.postDelayed(settings, 1500);
        else if (E.getActionMasked() != MotionEvent.ACTION_MOVE || E.getX() > root.getWidth() * 0.3f || E.getY() > root.getHeight() * 0.2f) root.removeCallbacks(settings);
        return super.dispatchTouchEvent(E);
    }

    @Override
    protected void onResume() {
        super.onResume();
        monitor.resume();
        operations.resume();
    }

    @Override
    protected void onPause() {
        // A pending corner long-press is cancelled here so the settings cannot open while the
        // activity is in the background.
        getWindow().getDecorView().removeCallbacks(settings);
        operations.pause();
        monitor.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        operations.close();
        monitor.close();
        super.onDestroy();
    }
}
