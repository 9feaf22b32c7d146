// Stand-in for the WebView's renderer (a Robolectric shadow): it runs no page, but finishes each load and answers the page's monitor.* calls as the page's contract says.
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebRenderer extends ShadowWebView {
    /** A load takes this long, as a renderer would take a moment to parse and lay out the page. */
    public static final long LOAD_MS = 300;
    /** Every script the app ran in this view, oldest first. */
    public final List<String> scripts = new ArrayList<>();
    /** The state handed to monitor.restore, which monitor.snapshot hands back. */
    private String state = "{}";
    private final Handler main = new Handler(Looper.getMainLooper());
    @RealObject private WebView view;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        main.postDelayed(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null && !wasDestroyCalled()) client.onPageFinished(view, baseUrl);
        }, LOAD_MS);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        String result = "null";
        if (script.contains("monitor.prepare(")) result = "true";
        else if (script.startsWith("monitor.snapshot(")) result = state;
        else if (script.startsWith("monitor.restore(")) {
            state = script.substring("monitor.restore(".length(), script.length() - 1);
            result = "true";
        }
        String answer = result;
        // Like the real renderer, the result arrives later on the main thread.
        if (callback != null) main.post(() -> callback.onReceiveValue(answer));
    }
}
