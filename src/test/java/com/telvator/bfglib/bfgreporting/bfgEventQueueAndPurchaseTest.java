/*
 * Checks two flows under the SdkTest setup. First, a reporting event that fails to send stays in
 * the static queue and is sent ahead of later events once the URL works and the queue service
 * runs. Second, the purchase singleton posts purchase and restore notifications whose sequence
 * depends on whether BillingStandIn reports payment. Initializing with another store name then
 * switches the appstore name and support URL.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testing.MainLooper.waitFor;

import com.telvator.billing.BillingStandIn;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgEventQueueAndPurchaseTest extends SdkTest {

    /**
     * Each entry is a notification name without the NOTIFICATION_ prefix plus its object, for
     * example "PURCHASE_STARTED full" or "RESTORE_FAILED null".
     */
    private final List<String> posted = new ArrayList<>();

    public void onPurchase(NSNotification n) {
        posted.add(n.getName().replace("NOTIFICATION_", "") + " " + n.getObject());
    }

    @Test
    public void eventsThatFailToSendWaitAndGoOutInOrder() throws Exception {
        // An unknown route makes the send fail, so the event stays queued.
        bfgSettings.set("bfg_reporting_url", server.url() + "/nowhere");
        bfgGameReporting.sharedInstance().logLevelStart("1");
        // sSending drops once the attempt ends; the failed level_start is then the last queued
        // event.
        waitFor(() -> !bfgKTCustomEventManager.sSending);
        List<org.json.JSONObject> kept = bfgKTCustomEventManager.sQueue;
        assertEquals("level_start", kept.get(kept.size() - 1).getString("event"));
        bfgSettings.set("bfg_reporting_url", server.url() + "/reporting/v1/events");
        // Starting the service sends the queue again. level_finished, logged next, must land after
        // the kept level_start in the server's list.
        Robolectric.buildService(bfgKTCustomEventManager.class).create().startCommand(0, 1);
        bfgGameReporting.sharedInstance().logLevelFinished("1");
        waitFor(() -> reported().contains("level_finished"));
        List<String> names = reported();
        assertEquals(Arrays.asList("level_start", "level_finished"), names.subList(names.size() - 2, names.size()));
    }

    @Test
    public void purchaseFailsUnpaidAndSucceedsPaidRestoreFollowsTheStore() {
        for (String name : Arrays.asList("PURCHASE_STARTED", "VERIFICATION_STARTED", "PURCHASE_SUCCEEDED", "PURCHASE_FAILED", "RESTORE_SUCCEEDED", "RESTORE_FAILED")) {
            NSNotificationCenter.defaultCenter().addObserver(this, "onPurchase", "NOTIFICATION_" + name, null);
        }
        // Clears any paid state left by another test, so the first purchase fails.
        BillingStandIn.reset();
        bfgPurchase store = bfgPurchase.sharedInstance();
        assertSame("Google", store.getAppstoreName());
        store.beginPurchase("full");
        store.restorePurchases();
        // Unpaid: the purchase fails right after starting, and the restore fails with a null
        // object.
        assertEquals(Arrays.asList("PURCHASE_STARTED full", "PURCHASE_FAILED full", "RESTORE_FAILED null"), posted);

        posted.clear();
        BillingStandIn.setPaid(true);
        try {
            store.beginPurchase("full");
        } finally {
            BillingStandIn.setPaid(false);
        }
        store.restorePurchases();
        // Paid: verification comes between start and success. The restore succeeds for "full"
        // after the flag was cleared, so it follows the completed purchase, not the flag.
        assertEquals(Arrays.asList("PURCHASE_STARTED full", "VERIFICATION_STARTED full", "PURCHASE_SUCCEEDED full", "RESTORE_SUCCEEDED full"), posted);
        BillingStandIn.reset();

        // Rebuilds the shared instance for the other store; the name and support URL change with
        // it.
        bfgPurchaseInternal.initialize("Amazon");
        assertSame("Amazon", bfgPurchase.sharedInstance().getAppstoreName());
        assertTrue(((bfgPurchaseInternal) bfgPurchase.sharedInstance()).getSupportURL().endsWith("?store=amazon"));
    }
}
