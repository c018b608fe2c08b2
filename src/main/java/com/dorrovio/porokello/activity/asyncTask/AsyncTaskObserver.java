/*
 * Callback pair through which a loader reports either a request's JSON body or its error code and
 * message.
 */
package com.dorrovio.porokello.activity.asyncTask;

public interface AsyncTaskObserver
{
    void dataRequestCompleted(RequestId requestId, String json);
    void dataRequestFailed(RequestId requestId, int errorId, String errorMessage);
}
