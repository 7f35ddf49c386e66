/*
 * Runnable that carries one operation code into InAppBilling.handleOperations, on whichever thread
 * executes the task.
 */
package com.solsatra.android.GAND.GloftGTHF.iab;

public class BillingTask implements Runnable {
    private int operation;

    public BillingTask(int operation) {
        this.operation = operation;
    }

    public void run() {
        InAppBilling.handleOperations(operation);
    }
}
