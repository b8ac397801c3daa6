/*
 * Stand-in for the JsBridge library's callback: receives a page handler's answer as text.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
