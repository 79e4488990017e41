// Stand-in for the app store's billing service: it answers unpaid unless a test sets it paid.
package com.telvator.billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A purchase is paid only while a test has called setPaid(true); each paid product is kept as
 * owned, which is what a restore and a verification ask the store about.
 */
public class BillingStandIn {

    private static boolean sPaid = false;
    private static final Set<String> sOwned = new LinkedHashSet<String>();

    /** Only a test calls this. */
    public static synchronized void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** Unpaid, nothing owned; only a test calls this. */
    public static synchronized void reset() {
        sPaid = false;
        sOwned.clear();
    }

    /** True when the purchase was paid; the product is then owned. */
    public static synchronized boolean purchase(String sku) {
        if (sPaid) {
            sOwned.add(sku);
        }
        return sPaid;
    }

    public static synchronized List<String> ownedProducts() {
        return new ArrayList<String>(sOwned);
    }
}
