/*
 * Stand-in for the JsBridge library (com.lzyzsd.jsbridge), which no package registry serves.
 * A WebView whose pages get window.bridge: the page's callHandler(name, data, callback) reaches
 * the handler registered here under that name, through a JavascriptInterface, with data parsed
 * as JSON, and the handler's answer goes back to the page's callback; callHandler(name, data)
 * here calls the page's handler registered with window.bridge.registerHandler(name, fn).
 */
package com.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    public static final String INTERFACE = "BridgeNative";
    private static final String SCRIPT = "(function(){if(window.bridge)return;"
            + "var callbacks={},handlers={},seq=0;"
            + "window.bridge={"
            + "callHandler:function(name,data,callback){var id='';"
            + "if(callback){id='cb'+(++seq);callbacks[id]=callback;}"
            + INTERFACE + ".send(name,data===undefined?null:JSON.stringify(data),id);},"
            + "registerHandler:function(name,fn){handlers[name]=fn;},"
            + "_respond:function(id,answer){var cb=callbacks[id];delete callbacks[id];if(cb)cb(answer);},"
            + "_receive:function(name,data){var fn=handlers[name];if(fn)fn(data);}};"
            + "window.dispatchEvent(new Event('bridgeReady'));})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Receiver(), INTERFACE);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /** Calls the page's handler of that name with data. */
    public void callHandler(String name, String data) {
        evaluateJavascript("window.bridge&&window.bridge._receive(" + gson.toJson(name) + ","
                + gson.toJson(data) + ")", null);
    }

    void injectBridge() {
        evaluateJavascript(SCRIPT, null);
    }

    private void dispatch(String name, String data, String callbackId) {
        CallBackFunction callback = answer -> {
            if (callbackId != null && !callbackId.isEmpty()) {
                evaluateJavascript("window.bridge._respond(" + gson.toJson(callbackId) + ","
                        + gson.toJson(answer) + ")", null);
            }
        };
        BridgeHandler handler = handlers.get(name);
        if (handler == null) {
            callback.onCallBack("{\"error\":\"No handler " + name + "\"}");
            return;
        }
        JsonElement parsed = data == null ? null : JsonParser.parseString(data);
        handler.handler(parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null, callback);
    }

    /** What the page's window.bridge calls, on the WebView's JavaScript thread. */
    public class Receiver {
        @JavascriptInterface
        public void send(String name, String data, String callbackId) {
            main.post(() -> dispatch(name, data, callbackId));
        }
    }
}
