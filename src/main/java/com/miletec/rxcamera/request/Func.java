package com.miletec.rxcamera.request;

/**
 * An action without arguments, e.g. run when the shutter fires.
 */
public interface Func {
    void call();
}
