/*
 * Sends sign-up, sign-in and forgot-password requests as JSON and maps each reply with Gson onto
 * the matching model class. Each public call builds a map body and hands it to post. post joins
 * the configured base URL, or DEFAULT_SERVER_URL, with the path, serializes the map and queues the
 * HTTP exchange on one shared executor. A Handler on the main looper then passes the parsed
 * response, or a timeout, to the caller's listener. One lazily created instance owns the executor
 * and the Gson object.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.Handler;
import android.os.Looper;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the sign-up / sign-in server (SUSI): JSON POSTs to paths under the base URL of the
 * scene-pack setting "BigFishSettings.General.SusiServerURL". Requests run one at a time on a
 * background thread; every answer is delivered on the main thread.
 */
public class SusiAPI {
    private static final String TAG = SusiAPI.class.getSimpleName();
    public static final String DEFAULT_SERVER_URL = "https://susi.vendor.example";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from each
     * building one.
     */
    private static SusiAPI sInstance;
    /**
     * A single worker thread, so a second request waits until the first has answered or timed out,
     * and requests finish in the order they were made.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Gson mGson = new Gson();

    /**
     * response is set after a reply is parsed and timeout after a socket timeout; both are null
     * after any other failure.
     */
    private interface Callback<T> {
        void onResponse(T response, SocketTimeoutException timeout);
    }

    public static synchronized SusiAPI getInstance() {
        if (sInstance == null) {
            sInstance = new SusiAPI();
        }
        return sInstance;
    }

    public void signUp(String email, String password, final SignUpListener listener) {
        post("/susi/signup", credentials(email, password), SignUpResponse.class, new Callback<SignUpResponse>() {
            @Override
            public void onResponse(SignUpResponse response, SocketTimeoutException timeout) {
                listener.onResponse(response, timeout);
            }
        });
    }

    /**
     * Same endpoint as the two-argument signUp with a boolean "newsletter" field added; the other
     * overload leaves the field out rather than sending false.
     */
    public void signUp(String email, String password, boolean acceptedNewsletter, final SignUpListener listener) {
        Map<String, Object> body = credentials(email, password);
        body.put("newsletter", acceptedNewsletter);
        post("/susi/signup", body, SignUpResponse.class, new Callback<SignUpResponse>() {
            @Override
            public void onResponse(SignUpResponse response, SocketTimeoutException timeout) {
                listener.onResponse(response, timeout);
            }
        });
    }

    public void signIn(String email, String password, final SignInListener listener) {
        post("/susi/signin", credentials(email, password), SignInResponse.class, new Callback<SignInResponse>() {
            @Override
            public void onResponse(SignInResponse response, SocketTimeoutException timeout) {
                listener.onResponse(response, timeout);
            }
        });
    }

    public void forgotPassword(String email, final ForgotPasswordListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        post("/susi/forgotpassword", body, ForgotPasswordResponse.class, new Callback<ForgotPasswordResponse>() {
            @Override
            public void onResponse(ForgotPasswordResponse response, SocketTimeoutException timeout) {
                listener.onResponse(response, timeout);
            }
        });
    }

    /**
     * Returns a fresh mutable map each time, so callers can add fields such as "newsletter"
     * without affecting other requests.
     */
    private static Map<String, Object> credentials(String email, String password) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        return body;
    }

    /**
     * Read on every request, so a changed setting applies to the next call. Any non-null value is
     * used through toString as is; with no setting, a sign-in goes to DEFAULT_SERVER_URL +
     * "/susi/signin".
     */
    private static String serverUrl() {
        Object url = RaveSettings.get(BigFishScenePack.SUSI_SERVER_URL_KEY);
        return url != null ? url.toString() : DEFAULT_SERVER_URL;
    }

    /** A failed request other than a timeout answers a null response and a null timeout. */
    private <T> void post(String path, Map<String, Object> body, final Class<T> type, final Callback<T> callback) {
        // URL and JSON are built on the caller's thread before queuing, so the body reflects the
        // map as it was at call time.
        final String url = serverUrl() + path;
        final String json = mGson.toJson(body);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                T response = null;
                SocketTimeoutException timeout = null;
                try {
                    // An HTTP error status still reaches this parse, because request returns the
                    // error stream's body; a server rejection therefore arrives as a model object
                    // whose fields describe it.
                    response = mGson.fromJson(request(url, json), type);
                } catch (SocketTimeoutException e) {
                    timeout = e;
                } catch (IOException | JsonParseException e) {
                    // Other I/O failures and malformed JSON are only logged; the listener then
                    // receives null for both arguments.
                    RaveLog.e(TAG, "Request failed: " + url, e);
                }
                final T answer = response;
                final SocketTimeoutException answerTimeout = timeout;
                // The worker thread cannot touch views, so the answer is posted to the main looper
                // before the callback runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(answer, answerTimeout);
                    }
                });
            }
        });
    }

    private static String request(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A connect, or any single read, that waits longer than 15 000 ms fails with
            // SocketTimeoutException, which post reports as a timeout.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Statuses from 400 up are read from the error stream so their JSON body still reaches
            // the parser; that stream is null when there is no body, which becomes an IOException
            // below.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream input = in) {
                for (int n; (n = input.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } finally {
            // Runs after success and after any exception, so every path releases the connection.
            connection.disconnect();
        }
    }
}
