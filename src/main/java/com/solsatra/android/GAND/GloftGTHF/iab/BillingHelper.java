/*
 * Contract of a billing backend: checkItem tests an item, and startRequest sends a request for it.
 */
package com.solsatra.android.GAND.GloftGTHF.iab;

public abstract class BillingHelper {
    abstract boolean checkItem(String item);

    abstract void startRequest(int request, String item);
}
