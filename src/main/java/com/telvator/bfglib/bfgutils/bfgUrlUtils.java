package com.telvator.bfglib.bfgutils;

import android.net.Uri;

import com.telvator.bfglib.bfgSettings;

/**
 * Recognizes referral links, which are resolved through their redirect before being opened.
 */
public class bfgUrlUtils {

    /** The referral host is that of setting "bfg_referral_server". */
    private static final String DEFAULT_REFERRAL_SERVER = "https://referral.vendor.example";
    private static final String REFERRAL_NAV_TAG = "referral";

    /** A link to the referral host, or one tagged bfg_nav_tag=referral. */
    public static boolean isReferralUrl(String host, String navTag) {
        // Read from the setting on every call, so a changed referral server applies at once.
        String referralHost = Uri.parse(bfgSettings.getString("bfg_referral_server", DEFAULT_REFERRAL_SERVER)).getHost();
        // Both tests ignore case; a null host or a null navTag only fails its own test.
        return (host != null && host.equalsIgnoreCase(referralHost)) || REFERRAL_NAV_TAG.equalsIgnoreCase(navTag);
    }
}
