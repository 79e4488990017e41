/*
 * Shows a dialog with an email field and, on Subscribe, POSTs the trimmed address and the app's
 * package name to the newsletter service through the shared Volley queue. A successful response
 * stores "newsletter_sent", writes the settings and posts BFGSPLASH_NOTIFICATION_NEWSLETTER_SENT.
 * An error only logs and shows a toast. getNewsletterSent reads the stored flag.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The newsletter sign-up: a dialog takes an email address and sends it to the newsletter
 * service. Once it is accepted the sign-up is remembered and BFGSPLASH_NOTIFICATION_NEWSLETTER_SENT
 * is posted.
 */
public class bfgSplash {

    private static final String TAG = "bfgSplash";
    public static final String BFGSPLASH_NOTIFICATION_NEWSLETTER_SENT = "BFGSPLASH_NOTIFICATION_NEWSLETTER_SENT";
    private static final String NEWSLETTER_SENT = "newsletter_sent";
    private static final String NEWSLETTER_SERVICE = "newsletter_service";
    private static final String NEWSLETTER_SERVICE_DEFAULT = "https://newsletter.vendor.example/newsletter/v1/subscribe";

    public static boolean getNewsletterSent() {
        // False until a subscription has succeeded and the settings have been written.
        return bfgSettings.getBoolean(NEWSLETTER_SENT, false);
    }

    public static void displayNewsletter(final Activity activity) {
        // The field is the dialog's custom view; the email input type asks for a keyboard suited
        // to addresses.
        final EditText email = new EditText(activity);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(R.string.bfgsplash_newsletter_hint);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.bfgsplash_newsletter_title)
                .setMessage(R.string.bfgsplash_newsletter_message)
                .setView(email)
                .setPositiveButton(R.string.bfgsplash_newsletter_subscribe, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        subscribe(activity, email.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.bfgsplash_newsletter_cancel, null)
                .show();
    }

    private static void subscribe(final Activity activity, final String email) {
        // The "newsletter_service" setting, when present, replaces the default service URL.
        String url = bfgSettings.getString(NEWSLETTER_SERVICE, NEWSLETTER_SERVICE_DEFAULT);
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    // Any success response counts as subscribed; the response body is not read.
                    public void onResponse(String response) {
                        bfgLog.d(TAG, "Newsletter subscription sent");
                        bfgSettings.set(NEWSLETTER_SENT, true);
                        bfgSettings.write();
                        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
                        // Without a notification center the flag is still saved, only not
                        // announced.
                        if (center != null) {
                            center.postNotification(NSNotification.notificationWithName(BFGSPLASH_NOTIFICATION_NEWSLETTER_SENT, null), 0);
                        }
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // Nothing is stored on failure, so getNewsletterSent stays false and the
                        // user can subscribe again.
                        bfgLog.e(TAG, "Newsletter subscription failed: " + error);
                        Toast.makeText(activity, R.string.bfgsplash_newsletter_failed, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("bundle", activity.getPackageName());
                return params;
            }
        };
        // The request is queued and returns at once; the listeners above run when the response or
        // error arrives.
        bfgVolley.getInstance(activity).addToRequestQueue(request);
    }
}
