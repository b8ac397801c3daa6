/*
 * Stand-in for the JsBridge library's web view: a WebView that calls handlers of the loaded page.
 * The page provides window.WebViewJavascriptBridge with a method callHandler(handlerName, data)
 * that returns the handler's answer: a string, or any value the WebView can turn into JSON.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BridgeWebView extends WebView {

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calls the page's handler with data and hands its answer to callBack on the main thread: a
     * string answer as its text, any other answer as JSON text, and "" when the page has no bridge
     * or answers nothing.
     */
    public void callHandler(String handlerName, String data, final CallBackFunction callBack) {
        String script = "(function() {"
                + " var bridge = window.WebViewJavascriptBridge;"
                + " if (!bridge || typeof bridge.callHandler !== 'function') { return null; }"
                + " return bridge.callHandler(" + JSONObject.quote(handlerName) + ", " + JSONObject.quote(data) + ");"
                + " })()";
        evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                callBack.onCallBack(answerText(value));
            }
        });
    }

    /** The text of an evaluateJavascript result, which is a JSON value. */
    private static String answerText(String json) {
        if (json == null || json.isEmpty() || "null".equals(json))
            return "";
        if (json.startsWith("\"")) {
            try {
                return (String) new JSONTokener(json).nextValue();
            } catch (JSONException e) {
                return json;
            }
        }
        return json;
    }
}
