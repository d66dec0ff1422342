package jp.valmenix.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;

/**
 * Calls a plugin through Cordova's bridge as cordova.js does: the gap_init prompt to the
 * WebChromeClient gives the bridge secret, then the WebView's _cordovaNative interface runs exec.
 */
final class Bridge {
    private Bridge() {
    }

    /** Returns the messages Cordova sends back to the page for this call. */
    static String exec(Activity activity, String service, String action, String args) throws Exception {
        WebView webView = activity.findViewById(100);
        JsPromptResult init = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(
                webView, "file:///android_asset/www/index.html", "", "gap_init:3", init);
        ExposedJsApi api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        return api.exec(Integer.parseInt(init.getStringResult()), service, action, service + "1", args);
    }
}
