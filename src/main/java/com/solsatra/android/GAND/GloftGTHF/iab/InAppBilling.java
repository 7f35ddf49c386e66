/*
 * Runs a static in-app purchase flow for a native host: the host passes a Bundle to getData, which
 * copies purchase fields into static fields, starts a BillingTask thread for the operation and
 * fills in reply data. Bundle keys, reflected class and method names come from the native side
 * through sendRequest, and preference names, separators and cipher keys come from
 * StringEncrypter.getString. Purchase state is kept in static fields and mirrored into encrypted
 * preferences by save, saveLastItem and clear, then read back by load, isPending, getLastItem and
 * getLastState. init must run first: it sets the SUtils context and creates mServerInfo, which
 * most other methods dereference.
 */
package com.solsatra.android.GAND.GloftGTHF.iab;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftGTHF.R;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

public class InAppBilling {
    /**
     * Timeout in milliseconds; 60000 ms is 60 seconds.
     */
    private static int connectTimeout = 60000;
    /**
     * Created lazily by handleOperations for operation 2 and always as a GLOFTHelper, which cancel
     * relies on when it casts.
     */
    private static BillingHelper helper = null;
    /**
     * Purchase fields shared by getData, handleOperations, save, saveLastItem and load; they stay
     * null until getData or load sets them.
     */
    static String itemId = null;
    static String itemPrice = null;
    static String developerPayload = null;
    private static boolean needsRefresh = false;
    /**
     * Holds the item catalogue queried by appId; it is null until init runs, so the item lookups
     * below return 0 or null before then.
     */
    public static ServerInfo mServerInfo = null;
    /**
     * 1800000 ms is 30 minutes, the same value save stores for state 1.
     */
    private static int stateTimeout = 1800000;
    /**
     * Mirrors the last state passed to save or read back by load.
     */
    private static int state = 0;
    private static String appId = null;
    private static boolean isLoaded = false;
    private static String dataSignature = null;
    private static String signatureKey = null;

    /**
     * Returns true only if a connection to a fixed public host opens within 3000 ms; any
     * exception, including a timeout, yields false.
     */
    static boolean IsInternetAvaliable() {
        boolean z = false;
        try {
            HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.google.com").openConnection();
            urlc.setConnectTimeout(3000);
            urlc.connect();
            z = true;
            return true;
        } catch (Exception e) {
            return z;
        }
    }

    /**
     * Packs the two ints under "O" and "I", hands them to the native side and returns its "R"
     * string, or null when the native call returns no Bundle.
     */
    public static String sendRequest(int operation, int requestedData) {
        Bundle b = new Bundle();
        b.putInt("O", operation);
        b.putInt("I", requestedData);
        Bundle response = nativeSendData(b);
        return response != null ? response.getString("R") : null;
    }

    /**
     * Cancels and then dismisses the helper's dialog, and does nothing when no helper or dialog
     * exists yet.
     */
    public static void cancel() {
        if (!(helper == null || ((GLOFTHelper) helper).dialog == null)) {
            ((GLOFTHelper) helper).dialog.cancel();
            ((GLOFTHelper) helper).dialog.dismiss();
        }
    }

    public static int getTotalItems() {
        // The item lookups delegate to mServerInfo for the current appId.
        return mServerInfo != null ? mServerInfo.getItemCount(appId) : 0;
    }

    public static byte[] getItemIdByIdx(int idx) {
        return mServerInfo != null ? mServerInfo.getItemId(appId, idx) : null;
    }

    public static byte[] getAttributeByNameIdx(String name, int idx) {
        return mServerInfo != null ? mServerInfo.getItemAttribute(appId, name, idx) : null;
    }

    public static native void nativeInit(Context context);

    /**
     * The SUtils context is set before the native call so later preference reads have a context; a
     * second init keeps the existing ServerInfo and its catalogue.
     */
    public static void init(Context c) {
        SUtils.setContext(c);
        nativeInit(c);
        if (mServerInfo == null) {
            mServerInfo = new ServerInfo();
        }
    }

    public static native Bundle nativeSendData(Bundle bundle);

    public static native void nativeSetContext(Context context);

    public static native void nativeSetIABObject(InAppBilling inAppBilling);

    public static native void nativeShowDialog(Dialog dialog, int i);

    public static native void nativeStartBuyPageActivity(PendingIntent pendingIntent, Intent intent);

    public static int GetState() {
        // Reads the state as a plain int preference, defaulting to 0 when it is absent.
        return SUtils.getPreferenceInt(StringEncrypter.getString(R.string.IAB_K), 0, StringEncrypter.getString(R.string.IAB_B));
    }

    static boolean isGoogleResponse() {
        String isGoogleResponse = SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_N), StringEncrypter.getString(R.string.IAB_B));
        boolean ret = false;
        try {
            // Boolean(String) is true only for "true" in any letter case, so null or any other
            // stored text gives false.
            ret = new Boolean(isGoogleResponse).booleanValue();
        } catch (Exception e) {
        }
        return ret;
    }

    static void saveNoGoogleReponse() {
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_N), StringEncrypter.getString(R.string.IAB_R), StringEncrypter.getString(R.string.IAB_B));
    }

    static void save(int state) {
        // The encrypter takes two key resources; load decrypts with a different second key
        // resource than this one.
        StringEncrypter encrypt = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_O));
        Boolean bTrue = new Boolean(true);
        Boolean bFalse = new Boolean(false);
        String temp = bFalse.toString() + StringEncrypter.getString(R.string.IAB_C) + encrypt.randomString() + StringEncrypter.getString(R.string.IAB_C) + bTrue.toString();
        String temp2 = bFalse.toString() + StringEncrypter.getString(R.string.IAB_C) + encrypt.randomString() + StringEncrypter.getString(R.string.IAB_C) + bFalse.toString();
        String tempBool = bTrue.toString() + StringEncrypter.getString(R.string.IAB_C) + bFalse.toString() + StringEncrypter.getString(R.string.IAB_C) + bFalse.toString();
        String tempA = bTrue.toString() + StringEncrypter.getString(R.string.IAB_C) + encrypt.randomString() + StringEncrypter.getString(R.string.IAB_C) + bTrue.toString();
        // This record is encrypted in a form whose first field is "true", which load and isPending
        // read as field 0 after splitting on the IAB_C separator.
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_D), encrypt.encrypt(tempBool), StringEncrypter.getString(R.string.IAB_B));
        // Each null purchase field is replaced by the IAB_AP string resource before it is
        // encrypted.
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_E), encrypt.encrypt(appId != null ? appId : SUtils.getContext().getString(R.string.IAB_AP)), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_F), encrypt.encrypt(itemId != null ? itemId : SUtils.getContext().getString(R.string.IAB_AP)), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_G), encrypt.encrypt(itemPrice != null ? itemPrice : SUtils.getContext().getString(R.string.IAB_AP)), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_H), encrypt.encrypt(developerPayload != null ? developerPayload : SUtils.getContext().getString(R.string.IAB_AP)), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_K), encrypt.encrypt(new StringBuilder(String.valueOf(state)).append(SUtils.getContext().getString(R.string.IAB_AP)).toString()), StringEncrypter.getString(R.string.IAB_B));
        // The stored time is 1800000 for state 1, the current clock for states 2 and 3, and 0 for
        // any other state.
        long time = 0;
        if (state == 1) {
            time = 1800000;
        } else if (state == 2 || state == 3) {
            time = System.currentTimeMillis();
        }
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_L), new StringBuilder(String.valueOf(time)).append(SUtils.getContext().getString(R.string.IAB_AP)).toString(), StringEncrypter.getString(R.string.IAB_B));
        // Assigned last, so the in-memory state changes only after every preference write has been
        // issued.
        InAppBilling.state = state;
    }

    /**
     * Resets the stored purchase record to plain default values; the state preference becomes the
     * int 0, which GetState then reads.
     */
    static void clear() {
        Boolean bTrue = new Boolean(true);
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_D), SUtils.getContext().getString(R.string.IAB_R), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_E), SUtils.getContext().getString(R.string.IAB_AP), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_F), SUtils.getContext().getString(R.string.IAB_AP), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_G), SUtils.getContext().getString(R.string.IAB_AP), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_H), bTrue.toString(), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_K), 0, StringEncrypter.getString(R.string.IAB_B));
        Boolean bFalse = new Boolean(false);
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_I), bFalse.toString(), StringEncrypter.getString(R.string.IAB_B));
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_N), bFalse.toString(), StringEncrypter.getString(R.string.IAB_B));
    }

    /**
     * The operation code is read under the key the native side returns for 33; the other field
     * keys are looked up the same way.
     */
    public static Bundle getData(Bundle b) {
        int operation = b.getInt(sendRequest(0, 33));
        // Operations 3, 4 and 5 keep the current purchase fields, and only operation 2 also
        // replaces itemId.
        if (operation != 3 && operation != 4 && operation != 5) {
            itemPrice = b.getString(sendRequest(0, 39));
            developerPayload = b.getString(sendRequest(0, 41));
            if (operation == 2) {
                itemId = b.getString(sendRequest(0, 37));
            }
            appId = b.getString(sendRequest(0, 38));
            signatureKey = b.getString(sendRequest(0, 40));
        }
        // Every operation except 4 starts a new BillingTask thread, so the reply below is built
        // without waiting for that thread.
        if (operation != 4) {
            new Thread(new BillingTask(operation)).start();
        }
        return getDataAid(operation, b);
    }

    /**
     * Operation 4 reports the last saved item and its state; operation 5 returns attribute data
     * for a given index; for other operations the Bundle is returned unchanged.
     */
    private static Bundle getDataAid(int operation, Bundle b) {
        if (operation == 4) {
            String lastItemId = getLastItem();
            // Starts from the IAB_AP resource and is replaced only when the last item is found in
            // the catalogue.
            String resp = SUtils.getContext().getString(R.string.IAB_AP);
            if (lastItemId != null) {
                ItemInfo item = mServerInfo.findItem(lastItemId);
                if (item != null) {
                    resp = item.getAttribute(sendRequest(0, 42));
                }
            }
            // A null attribute is stored as a null byte array rather than skipped.
            b.putByteArray(sendRequest(0, 34), resp != null ? resp.getBytes() : null);
            b.putInt(sendRequest(0, 36), getLastState());
        } else if (operation == 5) {
            String attribute = b.getString(sendRequest(0, 42));
            int idx = b.getInt(sendRequest(0, 35));
            // Nothing is written when the attribute name is missing or the index is negative.
            if (!(attribute == null || idx < 0)) {
                byte[] value = mServerInfo.getAttributeData(appId, attribute, idx);
                b.putByteArray(sendRequest(0, 34), value);
            }
        }
        return b;
    }

    /**
     * Decrypts the IAB_D record and parses field 0 as a boolean; a missing preference or any
     * decrypt or split failure makes it false.
     */
    static boolean isPending() {
        boolean retval;
        try {
            retval = new Boolean(new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_Q)).decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_D), StringEncrypter.getString(R.string.IAB_B))).split(StringEncrypter.getString(R.string.IAB_C))[0]).booleanValue();
        } catch (Exception e) {
            retval = false;
        }
        return retval;
    }

    /**
     * Field 0 of the IAB_J record is the item id written by saveLastItem; any failure returns
     * null.
     */
    static String getLastItem() {
        String ret;
        try {
            ret = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_Q)).decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_J), StringEncrypter.getString(R.string.IAB_B))).split(StringEncrypter.getString(R.string.IAB_C))[0];
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Writes itemId, "false" and the state joined by the IAB_C separator, so for itemId "x" and
     * state 2 the plain text is "x", sep, "false", sep, "2".
     */
    static void saveLastItem(int state) {
        StringEncrypter encrypt = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_Q));
        Boolean bTrue = new Boolean(true);
        Boolean bFalse = new Boolean(false);
        String temp = bFalse.toString() + StringEncrypter.getString(R.string.IAB_C) + encrypt.randomString() + StringEncrypter.getString(R.string.IAB_C) + bTrue.toString();
        String temp2 = bFalse.toString() + StringEncrypter.getString(R.string.IAB_C) + encrypt.randomString() + StringEncrypter.getString(R.string.IAB_C) + bFalse.toString();
        String tempBool = itemId + StringEncrypter.getString(R.string.IAB_C) + bFalse.toString() + StringEncrypter.getString(R.string.IAB_C) + state;
        String tempA = bTrue.toString() + StringEncrypter.getString(R.string.IAB_C) + encrypt.randomString() + StringEncrypter.getString(R.string.IAB_C) + bTrue.toString();
        SUtils.setPreference(StringEncrypter.getString(R.string.IAB_J), encrypt.encrypt(tempBool), StringEncrypter.getString(R.string.IAB_B));
    }

    /**
     * Parses field 2 of the IAB_J record; with the record from the saveLastItem example this
     * returns 2, and any failure returns 0.
     */
    static int getLastState() {
        int ret;
        try {
            ret = Integer.parseInt(new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_Q)).decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_J), StringEncrypter.getString(R.string.IAB_B))).split(StringEncrypter.getString(R.string.IAB_C))[2]);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Synchronized so concurrent callers run these operations one at a time; it returns true for
     * operations 0, 1 and 2 and false for any other code.
     */
    static synchronized boolean handleOperations(int operation) {
        boolean executionFinished;
        if (operation == 1) {
            Bundle b = null;
            try {
                int total = getTotalItems();
                boolean found = false;
                for (int i = 0; i < total && !found; i++) {
                    // The attribute name and the text searched for come from the native string
                    // table.
                    byte[] attribute = mServerInfo.getItemAttribute(appId, sendRequest(0, 43), 0);
                    String splitter = attribute == null ? null : new String(attribute);
                    if (splitter != null && splitter.indexOf(sendRequest(0, 44)) != -1) {
                        found = true;
                    }
                }
                // This condition holds only when total is zero, so the catalogue is refreshed when
                // no items are known, and needsRefresh is set when the refresh then finds items.
                if ((total == 0 || found) && total == 0) {
                    mServerInfo.refreshItems();
                    if (getTotalItems() > 0) {
                        needsRefresh = true;
                    }
                }
                // Builds a reply Bundle with operation code 4 and the current purchase fields as
                // byte arrays, each null field stored as null.
                b = new Bundle();
                b.putInt(sendRequest(0, 33), 4);
                b.putByteArray(sendRequest(0, 37), itemId != null ? itemId.getBytes() : null);
                b.putByteArray(sendRequest(0, 38), appId != null ? appId.getBytes() : null);
                b.putByteArray(sendRequest(0, 41), developerPayload != null ? developerPayload.getBytes() : null);
                b.putByteArray(sendRequest(0, 39), itemPrice != null ? itemPrice.getBytes() : null);
                b.putInt(sendRequest(0, 35), 1);
                b.putInt(sendRequest(0, 34), 0);
            } catch (Exception e) {
                e.printStackTrace();
                b = null;
            }
            if (b != null) {
                // Target class and method names are read from the native string table.
                try {
                    Method method = Class.forName(sendRequest(5, 55)).getMethod(sendRequest(0, 62), new Class[]{Bundle.class});
                    Object[] args = new Object[1];
                    args[0] = b;
                    // The target is called as a static method, so the receiver is null; any
                    // exception from lookup or invocation is ignored.
                    method.invoke(null, args);
                } catch (Exception e) {
                }
            }
            executionFinished = true;
        } else if (operation == 2) {
            try {
                // The helper is created once and reused by later purchase requests.
                if (helper == null) {
                    helper = new GLOFTHelper(mServerInfo);
                }
                mServerInfo.selectItem(itemId);
                // A new request of type 1 is started only when the helper's check for this item
                // returns false.
                if (!helper.checkItem(itemId)) {
                    helper.startRequest(1, itemId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            executionFinished = true;
        } else {
            executionFinished = operation == 0;
        }
        return executionFinished;
    }

    /**
     * Restores the purchase fields either from plain preferences, when no encrypted record exists,
     * or from the encrypted preferences written by save.
     */
    static void load() {
        StringEncrypter encrypt = new StringEncrypter(StringEncrypter.getString(R.string.IAB_A), StringEncrypter.getString(R.string.IAB_P));
        String load = SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_D), StringEncrypter.getString(R.string.IAB_B));
        if (load == null || (load != null && load.length() == 0)) {
            // Without an encrypted record, values are restored only when the IAB_AJ boolean
            // preference is true; otherwise the fields keep their current values.
            if (!Boolean.valueOf(SUtils.getPreferenceBoolean(StringEncrypter.getString(R.string.IAB_AJ), new Boolean(false).booleanValue(), StringEncrypter.getString(R.string.IAB_B))).booleanValue()) {
                return;
            }
            appId = SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_AK), StringEncrypter.getString(R.string.IAB_B));
            itemId = SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_AL), StringEncrypter.getString(R.string.IAB_B));
            itemPrice = SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_AM), StringEncrypter.getString(R.string.IAB_B));
            developerPayload = SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_AN), StringEncrypter.getString(R.string.IAB_B));
            state = SUtils.getPreferenceInt(StringEncrypter.getString(R.string.IAB_AO), 0, StringEncrypter.getString(R.string.IAB_B));
            // Missing plain values become empty strings and an empty or missing price becomes "0",
            // so later getBytes calls and lookups see no null.
            if (appId == null) {
                appId = "";
            }
            if (itemId == null) {
                itemId = "";
            }
            if (itemPrice == null || itemPrice.length() == 0) {
                itemPrice = "0";
            }
            if (developerPayload == null) {
                developerPayload = "";
            }
            mServerInfo.selectItem(itemId);
            return;
        }
        String[] encrValues;
        boolean isEncrypted;
        try {
            encrValues = encrypt.decrypt(load).split(StringEncrypter.getString(R.string.IAB_C));
            isEncrypted = new Boolean(encrValues[0]).booleanValue();
        } catch (Exception e) {
            isEncrypted = new Boolean(false).booleanValue();
        }
        if (isEncrypted) {
            // Exceptions from these decrypts or from parseInt are not caught here and reach the
            // caller.
            appId = encrypt.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_E), StringEncrypter.getString(R.string.IAB_B)));
            itemId = encrypt.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_F), StringEncrypter.getString(R.string.IAB_B)));
            itemPrice = encrypt.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_G), StringEncrypter.getString(R.string.IAB_B)));
            developerPayload = encrypt.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_H), StringEncrypter.getString(R.string.IAB_B)));
            state = Integer.parseInt(encrypt.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_K), StringEncrypter.getString(R.string.IAB_B))));
            dataSignature = encrypt.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_M), StringEncrypter.getString(R.string.IAB_B)));
            signatureKey = encrypt.decrypt(SUtils.getPreferenceString(StringEncrypter.getString(R.string.IAB_T), StringEncrypter.getString(R.string.IAB_B)));
            mServerInfo.selectItem(itemId);
        }
    }
}
