package com.eldevik.android.i;

/**
 * The answer of a request: its parsed body, or what went wrong.
 */
public interface PointerResponse<T> {

    /**
     * PointerBase calls these on its request thread, not the UI thread.
     */
    void success(T t);

    void exception(Exception exception);
}
