package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignUpResponse;

import java.net.SocketTimeoutException;

/**
 * Hears a SusiAPI answer on the main thread: the response, or null with a timeout (or null with
 * no timeout when the request failed otherwise).
 */
public interface SignUpListener {
    /**
     * A non-null response can still hold a failed sign-up, so check its success field.
     */
    void onResponse(SignUpResponse response, SocketTimeoutException timeout);
}
