/*
 * Stand-in for the JsBridge library (com.lzyzsd.jsbridge), which no package registry serves:
 * a native handler the page calls by name; data is the page's JSON object, or null.
 */
package com.lzyzsd.jsbridge;

import com.google.gson.JsonObject;

public interface BridgeHandler {
    void handler(JsonObject data, CallBackFunction function);
}
