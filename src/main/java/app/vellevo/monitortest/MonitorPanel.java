/*
 * Draws a full-screen monitor-test dashboard and runs a solid-colour test cycle on a custom
 * ViewGroup whose only child is the start button. onMeasure derives the proportions (w, h, unit
 * and the wide/tall flags) that onLayout and the draw helpers reuse. onDraw then paints either the
 * current test colour or the dashboard: Japan-time clock, uptime, screen size and touch feedback.
 * start() begins a redraw loop aligned to wall-clock seconds, and stop() cancels it and ends any
 * test or marker. Posted Runnables drive the state: nextColor advances the colour index every two
 * seconds, and hideMarker clears the touch ring after release.
 */
package app.vellevo.monitortest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class MonitorPanel extends ViewGroup {
    private static final int NAVY = 0xff0b1220;
    private static final int BLUE = 0xff0d53e6;
    private static final int SKY = 0xff65c5ff;
    private static final int WHITE = 0xffffffff;
    private static final int PALE = 0xffb8c9e5;
    /**
     * Cycled by the test, two seconds per entry, so five entries give the ten seconds named on the
     * button.
     */
    private static final int[] COLORS = {
            0xffff0000,
            0xff00ff00,
            0xff0000ff,
            0xffffffff,
            0xff000000
    };

    /**
     * Boot-relative timestamp taken at construction, so the uptime in drawHeader counts from view
     * creation and ignores wall-clock changes.
     */
    private final long launched = SystemClock.elapsedRealtime();
    /**
     * One Paint is shared by every draw helper, and fields a helper leaves set carry into the next
     * one. drawHeader and label, for example, rely on the FILL style left by the previous helper,
     * so the call order in onDraw matters.
     */
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused for every shape; each user rewinds it before building a new outline.
     */
    private final Path path = new Path();
    private final SimpleDateFormat date = new SimpleDateFormat("yyyy年M月d日（E）", Locale.JAPAN);
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final Typeface japanese;
    private final Typeface numbers;
    private final Bitmap surfer;
    private final Button button;
    /**
     * -1 means the dashboard is shown; 0 to 4 index COLORS while the test is running.
     */
    private int color = -1;
    /**
     * Set only in onMeasure; unit is the base length that most sizes and strokes in the draw
     * helpers scale by.
     */
    private float w, h, unit;
    private float buttonX, buttonY;
    private boolean wide, tall, marker;
    private float touchX, touchY;
    /**
     * Counts down events since the last layout change; zero switches the status line to the prompt
     * text.
     */
    private int touches;
    /**
     * Rebuilt in onLayout whenever bounds change, because the gradient endpoints depend on w and
     * h.
     */
    private Shader panelBlue;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // During the test the loop keeps rescheduling but skips the redraw, since onDraw would
            // only repaint the same solid colour. At 12:00:00.250 the next delay is 1000 - 250 =
            // 750 ms, so the seconds digits change close to the real second boundary.
            if (color < 0)
                invalidate();
            // Schedule the next redraw at the start of the next whole second.
            postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
        }
    };
    /**
     * Advancing past the last colour gives index 5, which showColor turns into -1 and so ends the
     * test.
     */
    private final Runnable nextColor = () -> showColor(color + 1);
    private final Runnable hideMarker = () -> {
        marker = false;
        invalidate();
    };

    MonitorPanel(Context context) {
        super(context);
        // ViewGroup skips onDraw by default, so without this line only the button would appear.
        setWillNotDraw(false);
        // Both formatters use Tokyo time so the date, the clock and the "日本時間" label agree
        // whatever the device time zone is.
        date.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        time.setTimeZone(date.getTimeZone());

        japanese = Typeface.createFromAsset(context.getAssets(), "LINESeedJP-Bold.ttf");
        numbers = Typeface.createFromAsset(context.getAssets(), "Outfit-SemiBold.ttf");
        // A missing or unreadable image makes construction fail with IllegalStateException instead
        // of leaving surfer null.
        try (InputStream stream = context.getAssets().open("surf.png")) {
            surfer = BitmapFactory.decodeStream(stream);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }

        button = new Button(context);
        button.setText("5色をテスト（10秒）");
        button.setFocusable(false);
        button.setTypeface(japanese);
        button.setTextColor(0xff0c3b9b);
        button.setSingleLine();
        button.setPadding(0, 0, 0, 0);
        // Removes the default pressed-elevation animation so the flat pill button casts no
        // changing shadow.
        button.setStateListAnimator(null);
        GradientDrawable face = new GradientDrawable();
        face.setColor(WHITE);
        // A radius far larger than half the button height rounds both ends fully into a pill.
        face.setCornerRadius(1000);
        // With a null mask, the ripple is confined to the white rounded face.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x4065c5ff), face, null));
        button.setOnClickListener(view -> toggleTest());
        addView(button);
    }

    /**
     * Removing any pending tick first keeps repeated start() calls from running two loops; the
     * direct run redraws at once and schedules the next tick.
     */
    void start() {
        removeCallbacks(tick);
        tick.run();
    }

    void stop() {
        removeCallbacks(tick);
        removeCallbacks(hideMarker);
        marker = false;
        showColor(-1);
    }

    void toggleTest() {
        showColor(color < 0 ? 0 : -1);
    }

    /**
     * True while the colour test runs, the touch marker is visible or the button is held down.
     */
    boolean busy() {
        return color >= 0 || marker || button.isPressed();
    }

    /**
     * Cancelling the pending advance first keeps a single timer chain alive when the test is
     * restarted or stopped by touch. The button is made INVISIBLE rather than GONE, so it keeps
     * its laid-out place for when it returns.
     */
    private void showColor(int next) {
        removeCallbacks(nextColor);
        marker = false;
        color = next >= COLORS.length ? -1 : next;
        button.setVisibility(color >= 0 ? INVISIBLE : VISIBLE);
        if (color >= 0)
            postDelayed(nextColor, 2000);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // While a colour is shown, any new touch aborts the test; events are always consumed so
        // the gesture keeps arriving here.
        if (color >= 0) {
            if (action == MotionEvent.ACTION_DOWN)
                showColor(-1);
            return true;
        }
        boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
        // Moves or ups that arrive with no marker showing, such as the rest of a gesture that
        // stopped the test, change nothing.
        if (!down && !marker)
            return true;
        // A down records the pointer that just went down, using its action index. Ups and
        // single-finger moves track pointer 0, so multi-finger moves leave the marker where it is.
        if (down || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            int index = down ? event.getActionIndex() : 0;
            touchX = event.getX(index);
            touchY = event.getY(index);
            if (down)
                touches++;
            marker = true;
            removeCallbacks(hideMarker);
            invalidate();
        }
        // The marker fades 1.25 s after the gesture ends; a new down cancels that pending hide at
        // the removeCallbacks above.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            postDelayed(hideMarker, 1250);
        return true;
    }

    @Override
    protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        w = getMeasuredWidth();
        h = getMeasuredHeight();
        // Between the two ratios neither flag is set, and the medium layout constants apply.
        // Example 1920×1080: wide, because 1920 ≥ 1404, so unit = min(1080, 1104) = 1080.
        wide = w >= h * 1.3f;
        tall = h >= w * 1.45f;
        unit = Math.min(wide ? h : w, wide ? w * 0.575f : h);
        buttonX = w * (wide ? 0.804f : tall ? 0.5f : 0.705f);
        buttonY = h * (wide ? 0.837f : tall ? 0.886f : 0.825f);
        // For that 1920×1080 case: width = min(599.4, 556.8) rounds to 557, height = min(121.0,
        // 133.7) rounds to 121, and text size = min(49.6, 50.1) = 49.6 px.
        int buttonWidth = Math.round(Math.min(unit * 0.555f, w * (wide ? 0.29f : tall ? 0.79f : 0.44f)));
        int buttonHeight = Math.round(Math.min(unit * 0.112f, buttonWidth * 0.24f));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(buttonWidth * 0.089f, buttonHeight * 0.414f));
        button.measure(
                MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int buttonWidth = button.getMeasuredWidth();
        int buttonHeight = button.getMeasuredHeight();
        // Centres the button on the point chosen in onMeasure.
        int x = Math.round(buttonX - buttonWidth / 2f);
        int y = Math.round(buttonY - buttonHeight / 2f);
        button.layout(x, y, x + buttonWidth, y + buttonHeight);

        // Old touch coordinates belong to the previous size, so the marker and counter reset along
        // with the gradient.
        if (changed) {
            panelBlue = new LinearGradient(w, 0, w * 0.72f, h,
                    0xff1675ff, 0xff093ac3, Shader.TileMode.CLAMP);
            marker = false;
            touches = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (color >= 0) {
            canvas.drawColor(COLORS[color]);
            return;
        }

        canvas.drawColor(NAVY);
        drawBluePanel(canvas);
        drawHeader(canvas);
        drawClock(canvas, new Date());
        drawDeviceInfo(canvas);
        drawTouchStatus(canvas);
        if (marker)
            drawMarker(canvas);
    }

    /**
     * Clips to a quadrilateral: a right-side band with a slanted left edge when wide, otherwise a
     * lower band with a slanted top. It fills that area with the gradient, then adds the rings,
     * stars and artwork; the restore drops the clip.
     */
    private void drawBluePanel(Canvas canvas) {
        float logoX = wide ? buttonX : tall ? w * 0.5f : w * 0.247f;
        float logoY = h * (wide ? 0.395f : tall ? 0.626f : 0.774f);
        float logoRadius = wide ? Math.min(h * 0.44f, w * 0.26f)
                : Math.min(tall ? h * 0.249f : w * 0.367f, tall ? w * 0.550f : h * 0.321f);

        path.rewind();
        if (wide) {
            path.moveTo(w * 0.668f, 0);
            path.lineTo(w, 0);
            path.lineTo(w, h);
            path.lineTo(w * 0.567f, h);
        } else {
            path.moveTo(0, h * (tall ? 0.485f : 0.579f));
            path.lineTo(w, h * (tall ? 0.452f : 0.525f));
            path.lineTo(w, h);
            path.lineTo(0, h);
        }
        path.close();

        canvas.save();
        canvas.clipPath(path);
        pen.setStyle(Paint.Style.FILL);
        pen.setShader(panelBlue);
        canvas.drawPaint(pen);
        // Clearing the shader lets the plain colours set below take effect.
        pen.setShader(null);

        pen.setColor(0x0effffff);
        canvas.drawCircle(logoX, logoY, logoRadius * 0.651f, pen);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(unit * 0.0015f);
        pen.setColor(0x23ffffff);
        canvas.drawCircle(logoX, logoY, logoRadius * 0.650f, pen);
        canvas.drawCircle(logoX, logoY, logoRadius * 0.805f, pen);

        pen.setStyle(Paint.Style.FILL);
        star(canvas, logoX - logoRadius * 0.536f, logoY - logoRadius * 0.227f, logoRadius * 0.052f, 0xff85edff);
        star(canvas, logoX + logoRadius * 0.465f, logoY - logoRadius * 0.362f, logoRadius * 0.035f, WHITE);
        star(canvas, logoX + logoRadius * 0.593f, logoY + logoRadius * 0.121f, logoRadius * 0.061f, 0xffffda75);

        float artHeight = logoRadius * 0.500f;
        // Keeps the bitmap's aspect ratio; the destination rect is 2 × artHeight = logoRadius
        // tall, centred on the logo point.
        float artWidth = surfer.getWidth() * artHeight / surfer.getHeight();
        pen.setColor(WHITE);
        canvas.drawBitmap(surfer, null, new RectF(
                logoX - artWidth, logoY - artHeight, logoX + artWidth, logoY + artHeight), pen);
        canvas.restore();
    }

    /**
     * Four quadratic curves whose control points sit near the centre bow each side inward, giving
     * a four-pointed sparkle.
     */
    private void star(Canvas canvas, float cx, float cy, float radius, int itemColor) {
        path.rewind();
        path.moveTo(cx, cy - radius);
        path.quadTo(cx + radius * 0.12f, cy - radius * 0.12f, cx + radius, cy);
        path.quadTo(cx + radius * 0.12f, cy + radius * 0.12f, cx, cy + radius);
        path.quadTo(cx - radius * 0.12f, cy + radius * 0.12f, cx - radius, cy);
        path.quadTo(cx - radius * 0.12f, cy - radius * 0.12f, cx, cy - radius);
        pen.setColor(itemColor);
        canvas.drawPath(path, pen);
    }

    private void drawHeader(Canvas canvas) {
        float x = w * 0.052f;
        float y = h * (wide ? 0.108f : tall ? 0.058f : 0.076f);
        float size = unit * (wide ? 0.051f : 0.041f);
        int[] stripes = {0xffff7654, 0xff45edb2, 0xff59aeff};
        // Each stripe is a parallelogram slanted up-right, stepped right by 0.406 × size.
        for (int stripe : stripes) {
            pen.setColor(stripe);
            path.rewind();
            path.moveTo(x, y + size * 0.44f);
            path.rLineTo(size * 0.28f, -size * 0.88f);
            path.rLineTo(size * 0.26f, 0);
            path.rLineTo(-size * 0.28f, size * 0.88f);
            path.close();
            canvas.drawPath(path, pen);
            x += size * 0.406f;
        }

        x += size * 0.414f;
        label(canvas, "サキヨミ", x, y, size, japanese, WHITE, Paint.Align.LEFT, size * 4.1f);
        x += size * 4.56f;
        pen.setStrokeWidth(unit * 0.002f);
        pen.setColor(0xff465776);
        canvas.drawLine(x, y - size * 0.38f, x, y + size * 0.38f, pen);
        label(canvas, "モニターテスト", x + size * 0.56f, y, size * 0.69f, japanese, PALE,
                Paint.Align.LEFT, size * 5.0f);

        // Example: 3725 s elapsed shows as 01:02:05; hours never wrap, so past 99 the field grows
        // wider.
        long elapsed = (SystemClock.elapsedRealtime() - launched) / 1000;
        String uptime = String.format(Locale.US,
                "%02d:%02d:%02d", elapsed / 3600, elapsed / 60 % 60, elapsed % 60);
        float textSize = unit * (wide ? 0.032f : 0.031f);
        // The right edge the uptime is aligned against; in wide layouts it follows the button
        // column.
        float right = wide ? buttonX + textSize * 4.9f : w * 0.948f;
        pen.setColor(0xff54f5b2);
        canvas.drawCircle(right - textSize * 9.83f, y, textSize * 0.206f, pen);
        label(canvas, "起動から", right - textSize * 9.20f, y, textSize, japanese, WHITE,
                Paint.Align.LEFT, textSize * 4.04f);
        label(canvas, uptime, right, y, textSize * 1.22f, numbers, WHITE,
                Paint.Align.RIGHT, textSize * 4.8f);
    }

    private void drawClock(Canvas canvas, Date now) {
        float left = w * (wide ? 0.052f : 0.074f);
        float width = w * (wide ? 0.496f : 0.852f);
        float y = h * (wide ? 0.305f : tall ? 0.158f : 0.181f);
        float textSize = Math.min(unit * (wide ? 0.051f : 0.045f), h * 0.048f);
        label(canvas, date.format(now), left, y, textSize, japanese, WHITE,
                Paint.Align.LEFT, width * 0.76f);
        label(canvas, "日本時間", left + width, y, textSize * 0.78f, japanese, PALE,
                Paint.Align.RIGHT, width * 0.215f);

        String value = time.format(now);
        float clockY = h * (wide ? 0.500f : tall ? 0.251f : 0.300f);
        float clockSize = Math.min(width / 4.12f, h * (wide ? 0.322f : 0.199f));
        // Characters go in fixed cells instead of font advances so the clock doesn't shift as
        // digits change. Six digits plus two colons at 0.43 each take 6 + 0.86 = 6.86 cells,
        // exactly the width.
        float digit = width / 6.86f;
        float colon = digit * 0.43f;
        pen.setTypeface(numbers);
        pen.setTextSize(clockSize);
        pen.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        pen.getTextBounds("0", 0, 1, bounds);
        // Centres the height of a "0" glyph on clockY, which the ascent-based centring in label
        // would not do for digits.
        float baseline = clockY - bounds.exactCenterY();
        float x = left;
        for (int i = 0; i < value.length(); i++) {
            float advance = value.charAt(i) == ':' ? colon : digit;
            // Indices 0 to 4 are "HH:mm" in white; the second colon and the seconds are in sky
            // blue.
            pen.setColor(i < 5 ? WHITE : SKY);
            canvas.drawText(value, i, i + 1, x + advance * 0.5f, baseline, pen);
            x += advance;
        }

        float slider = h * (wide ? 0.690f : tall ? 0.342f : 0.417f);
        // Parsing the seconds from the formatted string keeps the slider in step with the digits
        // drawn above it.
        int second = Integer.parseInt(value.substring(6));
        for (int i = 0; i < 60; i++) {
            // Dividing by 59 puts tick 0 on the left edge and tick 59 on the right edge.
            float tick = left + width * i / 59f;
            float height = unit * (i == second ? 0.023f : i % 5 == 0 ? 0.015f : 0.008f);
            pen.setColor(i == second ? WHITE : i < second ? SKY : 0xff394b6a);
            pen.setStrokeWidth(unit * (i == second ? 0.005f : 0.003f));
            canvas.drawLine(tick, slider - height, tick, slider + height, pen);
        }
    }

    private void drawDeviceInfo(Canvas canvas) {
        float left = w * (wide ? 0.052f : 0.074f);
        float width = w * (wide ? 0.496f : 0.852f);
        float y = h * (wide ? 0.856f : tall ? 0.412f : 0.490f);
        float textSize = Math.min(unit * (wide ? 0.052f : 0.050f), width / 16.0f);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(textSize * 0.08f);
        pen.setColor(PALE);
        // A rounded rectangle, stem and base stroked together form a small monitor icon before the
        // size text.
        canvas.drawRoundRect(left, y - textSize * 0.43f, left + textSize * 1.23f, y + textSize * 0.31f,
                textSize * 0.08f, textSize * 0.08f, pen);
        canvas.drawLine(left + textSize * 0.615f, y + textSize * 0.31f,
                left + textSize * 0.615f, y + textSize * 0.51f, pen);
        canvas.drawLine(left + textSize * 0.29f, y + textSize * 0.51f,
                left + textSize * 0.94f, y + textSize * 0.51f, pen);
        pen.setStyle(Paint.Style.FILL);
        label(canvas, getWidth() + " × " + getHeight() + " px", left + textSize * 1.66f, y, textSize,
                numbers, PALE, Paint.Align.LEFT, width * 0.51f);
        label(canvas, "Android " + Build.VERSION.RELEASE, left + width, y, textSize, numbers,
                PALE, Paint.Align.RIGHT, width * 0.350f);
    }

    private void drawTouchStatus(Canvas canvas) {
        float y = h * (wide ? 0.696f : tall ? 0.786f : 0.686f);
        float maxWidth = w * (wide ? 0.310f : tall ? 0.860f : 0.520f);
        String value = touches == 0 ? "画面にタッチしてください"
                : "タッチ " + touches + "回   X " + (int) touchX + "   Y " + (int) touchY;
        label(canvas, value, buttonX, y, unit * (wide ? 0.039f : 0.044f), japanese,
                WHITE, Paint.Align.CENTER, maxWidth);
    }

    private void drawMarker(Canvas canvas) {
        float radius = unit * 0.045f;
        pen.setStyle(Paint.Style.STROKE);
        pen.setColor(NAVY);
        // A wider navy ring under the thinner yellow one outlines the marker so it stays visible
        // on both the navy and blue areas.
        pen.setStrokeWidth(unit * 0.012f);
        canvas.drawCircle(touchX, touchY, radius, pen);
        pen.setColor(0xffffd461);
        pen.setStrokeWidth(unit * 0.006f);
        canvas.drawCircle(touchX, touchY, radius, pen);
        pen.setStyle(Paint.Style.FILL);
        canvas.drawCircle(touchX, touchY, radius * 0.22f, pen);
    }

    // Draws text vertically centred on y, shrinking it to fit within widthLimit.
    private void label(Canvas canvas, String value, float x, float y, float size, Typeface font,
            int itemColor, Paint.Align align, float widthLimit) {
        // Shrinking assumes text width scales linearly with size: a 200 px measure against a 150
        // px limit redraws at 0.75 × size. Because ascent is negative, subtracting the mean of
        // ascent and descent centres the line box on y.
        pen.setTypeface(font);
        pen.setTextAlign(align);
        pen.setTextSize(size);
        pen.setColor(itemColor);
        float width = pen.measureText(value);
        if (width > widthLimit) {
            pen.setTextSize(size * widthLimit / width);
        }
        canvas.drawText(value, x, y - (pen.ascent() + pen.descent()) * 0.5f, pen);
    }
}
