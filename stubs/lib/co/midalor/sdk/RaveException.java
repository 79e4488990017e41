// Stand-in for the sign-in service SDK: an error from the sign-in service.
package co.midalor.sdk;

public class RaveException extends Exception {
    private final int mErrorCode;
    private final String[] mMessages;

    public RaveException(String message) {
        this(message, 0);
    }

    public RaveException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
        mMessages = new String[] { message };
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String[] getMessages() {
        return mMessages;
    }
}
