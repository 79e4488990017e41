package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Hears how a sign-in, sign-up or account scene ended.
 */
public interface BigFishSignUpListener {
    /**
     * signUpData carries what a sign-up scene gathered beside the credentials.
     */
    void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception);
}
