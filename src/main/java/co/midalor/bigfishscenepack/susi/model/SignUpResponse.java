package co.midalor.bigfishscenepack.susi.model;

/**
 * Sign-up answer. errors.code "3" means an account already exists for the email.
 */
public class SignUpResponse {
    public boolean success;
    public Errors errors;

    public static class Errors {
        /**
         * The code is a string, so compare it with "3", not with a number.
         */
        public String code;
        public String message;
    }
}
