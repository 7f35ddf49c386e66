/*
 * Billing backend that asks a server, whose link comes from ServerInfo, whether a purchase is
 * paid. startRequest saves the purchase as pending, posts a progress dialog to the main thread and
 * sends the request. It then saves paid or unpaid through InAppBilling and posts the dialog's
 * dismissal. checkItem reads the saved result back.
 */
package com.solsatra.android.GAND.GloftGTHF.iab;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GLOFTHelper extends BillingHelper {
    /**
     * Saved purchase states: pending while the request runs, then paid or unpaid.
     */
    static final int STATE_PENDING = 1;
    static final int STATE_PAID = 2;
    static final int STATE_UNPAID = 3;
    Dialog dialog = null;
    private ServerInfo serverInfo;
    /**
     * Dialog work is posted here because startRequest runs its network exchange on the calling
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public GLOFTHelper(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    // An item whose last purchase the billing server answered paid is not bought again.
    boolean checkItem(String item) {
        return item != null && item.equals(InAppBilling.getLastItem()) && InAppBilling.getLastState() == STATE_PAID;
    }

    // Sends the request to the billing server and saves its answer: paid, or unpaid on any other answer or error.
    void startRequest(int request, String item) {
        final Context context = SUtils.getContext();
        handler.post(new Runnable() {
            public void run() {
                dialog = ProgressDialog.show(context, null, null, true);
            }
        });
        InAppBilling.save(STATE_PENDING);
        InAppBilling.saveLastItem(STATE_PENDING);
        // Stays unpaid unless the server's first line is exactly PAID; any exception, including a
        // missing link, also leaves it unpaid.
        int state = STATE_UNPAID;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverInfo.getLink()).openConnection();
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            // Form body; for example, request 1 and item sword give
            // request=1&item=sword&price=...&payload=.... A null item or payload is sent as the
            // text null.
            out.write(("request=" + request + "&item=" + URLEncoder.encode(String.valueOf(item), "UTF-8")
                    + "&price=" + URLEncoder.encode(String.valueOf(InAppBilling.itemPrice), "UTF-8")
                    + "&payload=" + URLEncoder.encode(String.valueOf(InAppBilling.developerPayload), "UTF-8")).getBytes("UTF-8"));
            out.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // The test is case-sensitive and exact, so "paid", or PAID with trailing spaces,
            // counts as unpaid.
            if ("PAID".equals(in.readLine())) {
                state = STATE_PAID;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        InAppBilling.save(state);
        InAppBilling.saveLastItem(state);
        handler.post(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        });
    }
}
