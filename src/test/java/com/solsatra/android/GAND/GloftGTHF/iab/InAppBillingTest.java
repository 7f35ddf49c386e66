/*
 * Tests InAppBilling under Robolectric, with a BillingServer on a loopback port whose link is
 * written into the config file that init reads. The Engine shadow answers nativeSendData, so the
 * key tokens InAppBilling uses are the same "t<n>q" strings that op() and the assertions build
 * with k(). The tests cover a purchase dialog that cancel() closes, the engine operations
 * (refresh, item lookup, purchase, last result), the rule that only a paid answer stops a repeat
 * purchase, and the round trip of the saved state through shared preferences. Each test restores
 * the config file afterwards.
 */
package com.solsatra.android.GAND.GloftGTHF.iab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftGTHF.R;
import com.solsatra.android.GAND.GloftGTHF.stubs.BillingServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppBillingTest.Engine.class)
public class InAppBillingTest {
    // Stands in for the engine's table behind sendRequest with opaque tokens of its own;
    // (5, 55) and (0, 62) name the class and method that op 1 reports to: onRefreshed below.
    @Implements(InAppBilling.class)
    public static class Engine {
        @Implementation
        protected static Bundle nativeSendData(Bundle b) {
            Bundle r = new Bundle();
            int o = b.getInt("O"), i = b.getInt("I");
            r.putString("R", o == 5 && i == 55 ? InAppBillingTest.class.getName() : i == 62 ? "onRefreshed" : k(i));
            return r;
        }
    }

    /**
     * The onRefreshed callback writes this field and the test thread polls it in a sleep loop.
     * Volatile makes the write visible across threads.
     */
    static volatile Bundle refreshed;

    /**
     * Must stay public static and take a Bundle, because the Engine hands out this class and
     * method by name for op 1. Renaming either one breaks the refresh report.
     */
    public static void onRefreshed(Bundle b) {
        refreshed = b;
    }

    /**
     * Builds every bundle key the tests use. For example, k(33) gives "t33q", which holds the
     * operation number.
     */
    static String k(int i) {
        return "t" + i + "q";
    }

    /**
     * Shared with the code under test. setUp snapshots it, and tearDown puts it back or deletes
     * it.
     */
    static final File CONFIG = new File(ServerInfo.CONFIG_FILE);
    String oldConfig;
    BillingServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Taken before link() overwrites the file, so tearDown can restore what was there.
        oldConfig = CONFIG.exists() ? new String(Files.readAllBytes(CONFIG.toPath()), "UTF-8") : null;
        // Rows are tab-separated: app, item, then attribute pairs of the form key=value. Two rows
        // belong to app1 (sword with t42q and t43q, shield with t42q) and one to other, so a
        // refresh for app1 yields 2 items.
        server = new BillingServer("app1\tsword\t" + k(42) + "=Sword\t" + k(43) + "=x\napp1\tshield\t" + k(42) + "=Shield\nother\tcoin\n");
        link(server.getLink());
        refreshed = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so init builds its server info from the config just written, not from a value an
        // earlier test left in the static.
        InAppBilling.mServerInfo = null;
        InAppBilling.init(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (oldConfig != null) {
            Files.write(CONFIG.toPath(), oldConfig.getBytes("UTF-8"));
        } else {
            CONFIG.delete();
        }
    }

    void link(String link) throws Exception {
        CONFIG.getParentFile().mkdirs();
        // Always starts from the setUp snapshot, so a second call replaces the previous
        // BILLING_LINK instead of adding another line.
        Files.write(CONFIG.toPath(), ((oldConfig != null ? oldConfig + "\n" : "") + "BILLING_LINK=" + link + "\n").getBytes("UTF-8"));
    }

    /**
     * Pairs alternate between a key index and a value. Integers go in with putInt, and anything
     * else is cast to String. An odd count throws. For example, op(5, 42, k(42), 35, 1) gives
     * t33q=5, t42q="t42q", t35q=1.
     */
    static Bundle op(int operation, Object... pairs) {
        Bundle b = new Bundle();
        b.putInt(k(33), operation);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) {
                b.putInt(k((Integer) pairs[i]), (Integer) pairs[i + 1]);
            } else {
                b.putString(k((Integer) pairs[i]), (String) pairs[i + 1]);
            }
        }
        return b;
    }

    /**
     * Polls for at most 200 × 50 ms = 10 s, then asserts. It then runs the main-looper work the
     * purchase posted, such as closing the dialog.
     */
    static void waitLastState(int state) throws Exception {
        for (int i = 0; i < 200 && InAppBilling.getLastState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, InAppBilling.getLastState());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initThenCancelClosesTheOpenPurchaseDialog() throws Exception {
        assertSame(activity, SUtils.getContext());
        assertEquals(0, InAppBilling.getTotalItems());
        // Accepts the connection but never replies, so the purchase request stays open while the
        // dialog is checked. The 10 s timeout stops accept from blocking forever.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        silent.setSoTimeout(10000);
        link("http://127.0.0.1:" + silent.getLocalPort() + "/");
        InAppBilling.getData(op(2, 37, "sword", 38, "app1", 39, "0.99", 41, "p"));
        Socket request = silent.accept(); // the request is out, no answer yet
        // The dialog is posted to the main looper, so it shows only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        InAppBilling.cancel(); // what GTRacing.onStop does
        assertFalse(dialog.isShowing());
        request.close();
        silent.close();
        waitLastState(3); // no answer: unpaid
    }

    @Test
    public void operationsFromTheEngine() throws Exception {
        // Before any purchase, op 4 reports empty bytes under t34q and 0 under t36q.
        Bundle last = InAppBilling.getData(op(4));
        assertArrayEquals(new byte[0], last.getByteArray(k(34)));
        assertEquals(0, last.getInt(k(36)));

        // The refresh answers asynchronously through onRefreshed, hence the polling loop below.
        InAppBilling.getData(op(1, 38, "app1", 39, "0.99", 41, "p", 40, "s"));
        for (int i = 0; i < 200 && refreshed == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, refreshed.getInt(k(33)));
        assertEquals("app1", new String(refreshed.getByteArray(k(38))));
        assertEquals(2, InAppBilling.getTotalItems());
        assertEquals("shield", new String(InAppBilling.getItemIdByIdx(1)));
        assertEquals("Sword", new String(InAppBilling.getAttributeByNameIdx(k(42), 0)));
        // Index 2 is past the two app1 items, so the lookup gives null.
        assertNull(InAppBilling.getItemIdByIdx(2));

        // Op 5 reads attribute t42q of item index 1 ("Shield"). An index of -1 gives no bytes
        // rather than an exception.
        assertEquals("Shield", new String(InAppBilling.getData(op(5, 42, k(42), 35, 1)).getByteArray(k(34))));
        assertNull(InAppBilling.getData(op(5, 42, k(42), 35, -1)).getByteArray(k(34)));

        // The server has not been set to paid here, so the purchase ends in state 3, as in the
        // first test.
        InAppBilling.getData(op(2, 37, "sword", 38, "app1", 39, "0.99", 41, "p"));
        waitLastState(3);
        assertEquals(1, server.purchases.size());
        assertTrue(server.purchases.get(0), server.purchases.get(0).contains("item=sword"));
        last = InAppBilling.getData(op(4));
        assertEquals("Sword", new String(last.getByteArray(k(34))));
        assertEquals(3, last.getInt(k(36)));
    }

    @Test
    public void onlyThePaidAnswerMarksAnItemPaid() throws Exception {
        // handleOperations runs synchronously on the test thread, so each call reaches the server
        // before returning.
        InAppBilling.itemId = "sword";
        InAppBilling.handleOperations(2);
        InAppBilling.handleOperations(2);
        assertEquals(3, InAppBilling.getLastState());
        assertEquals(2, server.purchases.size()); // unpaid: asked again
        server.setPaid(true);
        InAppBilling.handleOperations(2);
        assertEquals(2, InAppBilling.getLastState());
        InAppBilling.handleOperations(2);
        assertEquals(3, server.purchases.size()); // paid: not bought again
        // Drains the UI work that the purchases posted, so it does not leak into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedStateRoundTrip() throws Exception {
        // state is private, and the reflection lets the test zero it to prove that load restores
        // it.
        Field state = InAppBilling.class.getDeclaredField("state");
        state.setAccessible(true);
        assertFalse(InAppBilling.isPending());
        InAppBilling.itemId = "sword";
        InAppBilling.itemPrice = "0.99";
        InAppBilling.developerPayload = "p1";
        InAppBilling.save(2);
        InAppBilling.saveLastItem(2);
        // The preferences file name is resolved through StringEncrypter. The dump of every entry
        // must not hold the item or price in plain text.
        String stored = activity.getSharedPreferences(StringEncrypter.getString(R.string.IAB_B), 0).getAll().toString();
        assertFalse(stored, stored.contains("sword") || stored.contains("0.99"));
        assertTrue(InAppBilling.isPending());
        assertEquals(0, InAppBilling.GetState()); // the state is kept encrypted; GetState reads an int
        InAppBilling.itemId = InAppBilling.itemPrice = InAppBilling.developerPayload = null;
        // With the fields and state wiped, only load() can bring back the values asserted below.
        state.setInt(null, 0);
        InAppBilling.load();
        assertEquals("sword", InAppBilling.itemId);
        assertEquals("0.99", InAppBilling.itemPrice);
        assertEquals("p1", InAppBilling.developerPayload);
        assertEquals(2, state.getInt(null));
        assertEquals("sword", InAppBilling.getLastItem());
        assertEquals(2, InAppBilling.getLastState());

        // After clear, load finds nothing and leaves itemId null, with no pending purchase.
        InAppBilling.clear();
        InAppBilling.itemId = null;
        InAppBilling.load();
        assertNull(InAppBilling.itemId);
        assertFalse(InAppBilling.isPending());
        assertEquals(0, InAppBilling.GetState());
        InAppBilling.saveNoGoogleReponse();
        assertFalse(InAppBilling.isGoogleResponse());
    }
}
