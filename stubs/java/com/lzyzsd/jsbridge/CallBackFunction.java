/*
 * Stand-in for the JsBridge library (com.lzyzsd.jsbridge), which no package registry serves:
 * the answer a native handler sends back to the page's callback.
 */
package com.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
