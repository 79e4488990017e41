package co.midalor.bigfishscenepack;

/**
 * What the sign-up scene collected beside the credentials: the birth year and COPPA result (US)
 * or the newsletter choice (Canada).
 */
public class BigFishSignUpData {
    /**
     * The birth year is kept as the text the scene collected.
     */
    public String birthYear;
    public boolean passedCoppaCheck;
    public boolean acceptedNewsletter;
}
