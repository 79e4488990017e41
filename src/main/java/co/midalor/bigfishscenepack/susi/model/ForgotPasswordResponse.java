package co.midalor.bigfishscenepack.susi.model;

/**
 * Forgot-password answer; on failure forgotPassword.msg is a localization key.
 */
public class ForgotPasswordResponse {
    public boolean success;
    /**
     * This is null when the answer has no such object, so check it before reading msg.
     */
    public Message forgotPassword;

    public static class Message {
        public String msg;
    }
}
