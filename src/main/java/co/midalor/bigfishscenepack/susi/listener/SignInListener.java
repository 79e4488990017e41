package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignInResponse;

import java.net.SocketTimeoutException;

/**
 * Hears a SusiAPI answer on the main thread: the response, or null with a timeout (or null with
 * no timeout when the request failed otherwise).
 */
public interface SignInListener {
    /**
     * A non-null response can still hold a failed sign-in, so check its success field.
     */
    void onResponse(SignInResponse response, SocketTimeoutException timeout);
}
