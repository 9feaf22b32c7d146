/*
 * Builds the app's settings dialog for screen sharing, display and launcher options in code,
 * reading current state from the Operations object and sending user actions back through it.
 * show() creates every view fresh on each call and keeps the dialog, status text, code field,
 * image checkbox and submit button in fields, so error() and working() can update them while that
 * dialog is showing. Small helpers convert dp to pixels and build styled text, rounded backgrounds
 * and buttons in one loaded font. Screen orientation and the home-launcher choice open their own
 * secondary dialogs.
 */
package app.vellevo.monitortest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class MonitorSettings {
	private final Activity app;
	private final Operations ops;
	private final Typeface font;
	private AlertDialog dialog;
	private EditText code;
	private CheckBox images;
	private TextView message;
	private Button submit;

	private final int white = 0xfff4f7ff, muted = 0xffbbcbe4, green = 0xff63ebbd;

	MonitorSettings(Operations ops) {
		this.ops = ops;
		app = ops.activity;
		// The font is loaded once per instance and shared by every text view, button and checkbox
		// built here.
		font = Typeface.createFromAsset(app.getAssets(), "LINESeedJP-Bold.ttf");
	}

	/**
	 * Scales by screen density and rounds, e.g. at density 2.0, dp(11) gives 22 px.
	 */
	private int dp(float value) {
		return Math.round(value * app.getResources().getDisplayMetrics().density);
	}

	private TextView text(String value, float size, int color) {
		TextView view = new TextView(app);
		view.setText(value);
		view.setTextColor(color);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		view.setTypeface(font);
		view.setLineSpacing(0, 1.1f);
		return view;
	}

	private GradientDrawable box(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(dp(11));
		return shape;
	}

	private Button button(String value, int color, View.OnClickListener listener) {
		Button view = new Button(app);
		view.setTypeface(font);
		view.setText(value);
		view.setTextSize(16);
		view.setTextColor(white);
		view.setMinHeight(dp(49));
		view.setMinimumHeight(dp(49));
		view.setPadding(dp(12), dp(8), dp(12), dp(8));
		// Removing the state list animator drops the default press elevation animation, so the
		// button stays flat.
		view.setStateListAnimator(null);
		// With no mask layer, the ripple is clipped to the rounded box, so the press highlight
		// keeps the corners.
		view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4affffff), box(color), null));
		view.setOnClickListener(listener);
		return view;
	}

	private void add(LinearLayout root, View child, int topDp) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(topDp);
		root.addView(child, params);
	}

	private LinearLayout row() {
		return new LinearLayout(app);
	}

	private void cell(LinearLayout row, View child, boolean first) {
		// Zero width with weight 1 splits the row equally, and every cell after the first gets a
		// 10 dp gap.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		if (!first) params.leftMargin = dp(10);
		row.addView(child, params);
	}

	boolean open() {
		return dialog != null && dialog.isShowing();
	}

	void dismiss() {
		if (open()) dialog.dismiss();
	}

	/**
	 * Calls that arrive while no dialog is showing are dropped, because message belongs to the
	 * last dialog built.
	 */
	void error(String value) {
		if (open()) {
			message.setText(value);
			message.setTextColor(0xffffc095);
		}
	}

	/**
	 * While connecting, disables submit and the code field so a second start cannot be sent with
	 * edited input.
	 */
	void working(boolean connecting) {
		if (!open()) return;
		submit.setEnabled(!connecting);
		submit.setText(connecting ? "接続中…" : ops.enabled() ? "設定を反映して送信" : "共有を開始");
		if (code != null) code.setEnabled(!connecting);
	}

	private String lastSent() {
		// A zero timestamp means nothing has been sent yet.
		if (ops.lastSent() == 0) return "送信待ち";
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
		// The time is always shown in the Asia/Tokyo zone, whatever the device's zone is, e.g.
		// 1000 ms after the epoch shows as 09:00:01.
		formatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return "最終送信 " + formatter.format(new Date(ops.lastSent()));
	}

	void show() {
		// Avoids stacking a second dialog and showing a window on an activity that is closing.
		if (open() || app.isFinishing()) return;
		// This snapshot picks the labels, buttons and height limit; the dialog is not rebuilt if
		// sharing starts or stops while it is open.
		boolean running = ops.enabled();
		LinearLayout root = new LinearLayout(app);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(25), dp(20), dp(25), dp(21));
		root.setBackgroundColor(0xff101c32);

		LinearLayout header = row();
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(text("運用設定", 23, white), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		header.addView(button("閉じる", 0xff273853, view -> dismiss()));
		add(root, header, 0);
		add(root, text(
			"APK 1.2   /   " +
			(ops.monitor.revision() == 0 ? "標準画面" : "画面 v" + ops.monitor.revision()) +
			"   /   " + ops.host.getWidth() + " × " + ops.host.getHeight() + " px",
			14, muted), 5);

		add(root, text(running ? "Mac と共有中" : "Mac と連携", 19,
				running ? green : white), 17);
		// Picks one of four texts: last send time when running and online, a reconnect wait when
		// running offline, a paired notice when stopped and paired, or else the prompt for the
		// code.
		message = text(running ?
			(ops.online() ? lastSent() : "再接続を待っています") :
			(ops.paired() ? "この端末は連携済みです" :
				"初回のみ、Mac で発行した8桁のコードを入力してください"), 14, muted);
		add(root, message, 5);
		// Cleared so a field from an earlier dialog is not read; when paired, submit sends an
		// empty code.
		code = null;
		if (!ops.paired()) {
			code = new EditText(app);
			code.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Caps input at eight digits but does not require exactly eight.
			code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
			code.setSingleLine();
			code.setHint("連携コード（8桁）");
			code.setHintTextColor(0xff9db1d0);
			code.setTextColor(white);
			code.setTextSize(19);
			code.setBackground(box(0xff213453));
			code.setPadding(dp(16), dp(11), dp(16), dp(11));
			// Keeps the system from restoring a typed code from saved view state.
			code.setSaveEnabled(false);
			add(root, code, 10);
		}

		images = new CheckBox(app);
		images.setText("このアプリの画面も共有する");
		images.setChecked(ops.images());
		images.setTextColor(white);
		images.setTypeface(font);
		images.setTextSize(16);
		images.setMinHeight(dp(44));
		add(root, images, 7);
		add(root, text("表示中は1分ごとに機種・Androidの版・解像度・稼働状況を送信します。画像は開始時・画面更新時・5分ごと・Macからの確認時に送信し、最新の1枚を最長24時間保存します。", 14, muted), 0);

		submit = button(running ? "設定を反映して送信" : "共有を開始", 0xff155be4,
			view -> ops.start(code == null ? "" : code.getText().toString(), images.isChecked()));
		if (running) {
			LinearLayout actions = row();
			cell(actions, submit, true);
			cell(actions, button("共有を停止", 0xff843349, view -> ops.stop()), false);
			add(root, actions, 14);
		}
		else add(root, submit, 14);
		add(root, text("表示と起動", 18, white), 18);
		CheckBox awake = new CheckBox(app);
		awake.setText("表示中は画面を消さない");
		awake.setTextSize(16);
		awake.setTypeface(font);
		awake.setTextColor(white);
		awake.setChecked(ops.awake());
		awake.setMinHeight(dp(43));
		// Keep-awake is saved as soon as it is toggled, while image sharing only changes through
		// submit.
		awake.setOnCheckedChangeListener((view, checked) -> ops.setAwake(checked));
		add(root, awake, 3);
		LinearLayout options = row();
		cell(options, button("更新を確認", 0xff273853, view -> ops.refresh()), true);
		cell(options, button("画面の向き", 0xff273853, view -> orientation()), false);
		add(root, options, 6);
		add(root, button("ホームアプリの設定", 0xff273853, view -> home()), 10);

		ScrollView scroll = new ScrollView(app);
		scroll.addView(root);
		dialog = new AlertDialog.Builder(app, android.R.style.Theme_Material_Dialog_Alert)
			.setView(scroll).create();
		// The keyboard starts hidden, and the window resizes when it does appear.
		dialog.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
		// Sizing goes after show() so it applies to the created window; e.g. a 1000 px wide host
		// at density 2 gives min(1120, 940) = 940 px.
		dialog.getWindow().setLayout(Math.min(dp(560), (int) (ops.host.getWidth() * 0.94f)),
			Math.min(dp(running ? 628 : 675), (int) (ops.host.getHeight() * 0.93f)));
		if (code != null) code.requestFocus();
	}

	private void orientation() {
		// Indexes match the list labels below, so the tapped index picks the orientation constant.
		int[] values = {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
		new AlertDialog.Builder(app).setTitle("画面の向き").setItems(new String[]{
			"端末の設定に合わせる", "横向き", "縦向き", "横向き（反転）", "縦向き（反転）"},
			(source, index) -> {
				// Closes settings, saves the choice under "rotation", then applies it to the
				// activity right away.
				dismiss();
				ops.prefs.edit().putInt("rotation", values[index]).apply();
				app.setRequestedOrientation(values[index]);
			}).setNegativeButton("キャンセル", null).show();
	}

	private void home() {
		// Enabling the MonitorHome component lets this app be chosen as the launcher
		ComponentName component = new ComponentName(app, app.getPackageName() + ".MonitorHome");
		PackageManager packages = app.getPackageManager();
		AlertDialog.Builder builder = new AlertDialog.Builder(app)
			.setTitle("ホームアプリの設定")
			.setMessage("専用モニターで使う場合は、Androidのホームアプリにこのアプリを選択できます。ホームボタンでもこの画面が開きます。元に戻すにはここで別のホームアプリを選択してください。")
			.setPositiveButton("Androidの設定を開く", (source, index) -> {
				// Failures such as a device without a home settings screen are caught and reported
				// in the settings dialog, if it is still open.
				try {
					packages.setComponentEnabledSetting(component,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					app.startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS));
				} catch (RuntimeException ignored) {
					error("この端末ではホームの設定を開けません");
				}
			}).setNegativeButton("キャンセル", null);
		// The remove button is offered only when the component is explicitly enabled; the default
		// state does not count as enabled.
		if (packages.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			builder.setNeutralButton("候補から外す", (source, index) ->
				packages.setComponentEnabledSetting(component,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP));
		}
		builder.show();
	}
}
