package com.nordavex.apputils;

/**
 * Receives the answer of an HttpRequester on the main thread: the body with the caller's service
 * code, or onError when no answer came.
 */
public interface AsyncTaskCompleteListener {
    void onTaskCompleted(String response, int serviceCode, ParseContent parseContent);

    void onError();
}
