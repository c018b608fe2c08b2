/*
 * Receives SignIn outcomes, each carrying back the caller's request id.
 */
package com.dorrovio.porokello;

import com.dorrovio.porokello.activity.asyncTask.RequestId;

public interface SignInObserver {

    void signInCompleted(RequestId prevRequest);

    void signInFailed(RequestId prevRequest);
}
