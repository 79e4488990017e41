package co.midalor.bigfishscenepack.susi.model;

/**
 * Sign-in answer: the user's token, email and name, or a message per field that failed.
 */
public class SignInResponse {
    public boolean success;
    public String usertoken;
    public String useremail;
    public String username;
    /**
     * Field names mirror the server's JSON keys as Gson maps them, so renaming one stops it from
     * being filled.
     */
    public Message email_login;
    public Message pass;

    public static class Message {
        public String msg;
    }

    /** The field messages that are present, one per line. */
    public String getValidationText() {
        StringBuilder text = new StringBuilder();
        for (Message message : new Message[] { email_login, pass }) {
            if (message != null && message.msg != null && !message.msg.isEmpty()) {
                // Both messages give "a\nb". None at all gives an empty string, not null.
                text.append(text.length() > 0 ? "\n" : "").append(message.msg);
            }
        }
        return text.toString();
    }
}
