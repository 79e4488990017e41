// Stand-in for the sign-in service SDK: a user of the local session.
package co.midalor.sdk.core;

import java.util.Date;

public class RaveUser {
    final String mRaveId;
    boolean mGuest;
    String mDisplayName;
    String mEmail;
    String mThirdPartyId;
    Date mBirthdate;
    String mPictureURL;

    RaveUser(String raveId, boolean guest) {
        mRaveId = raveId;
        mGuest = guest;
    }

    public String getRaveId() {
        return mRaveId;
    }

    public boolean isGuest() {
        return mGuest;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getThirdPartyId() {
        return mThirdPartyId;
    }

    public String getEmail() {
        return mEmail;
    }

    public Date getBirthdate() {
        return mBirthdate;
    }

    public String getPictureURL() {
        return mPictureURL;
    }
}
