/*
 * Holds the billing catalogue grouped by application id and serves it to callers by index.
 * refreshItems downloads the list from the configured link and replaces the catalogue only when
 * the whole download parses. The getters return 0 or null for an unknown app id or index, and
 * selectItem remembers one item found by its id.
 */
package com.solsatra.android.GAND.GloftGTHF.iab;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftGTHF.installer.GameInstaller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

public class ServerInfo {
    // The billing server's link is a setting in the installer's qaTestingConfigs.txt, in the app's own folder.
    static String CONFIG_FILE = GameInstaller.CONFIG_FILE;
    /**
     * Maps each appId to its items, in the order the catalogue lists them.
     */
    private HashMap<String, Vector<ItemInfo>> items = new HashMap<String, Vector<ItemInfo>>();
    ItemInfo selectedItem = null;

    String getLink() {
        // Null when the settings file or the key is missing; refreshItems then fails at new URL
        // and keeps the old catalogue.
        return SUtils.getOverriddenSetting(CONFIG_FILE, "BILLING_LINK");
    }

    // The catalogue: one line per item, "appId<TAB>itemId<TAB>name=value<TAB>...".
    public void refreshItems() {
        // Built aside and swapped in only at the end. Any exception, such as a line without a tab
        // or an attribute without '=', leaves the previous catalogue in place.
        HashMap<String, Vector<ItemInfo>> list = new HashMap<String, Vector<ItemInfo>>();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new URL(getLink()).openStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t");
                ItemInfo item = new ItemInfo(fields[1]);
                for (int i = 2; i < fields.length; i++) {
                    int eq = fields[i].indexOf('=');
                    // Splits at the first '=', so "desc=a=b" gives the name desc and the value
                    // a=b.
                    item.attributes.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
                }
                if (list.get(fields[0]) == null) {
                    list.put(fields[0], new Vector<ItemInfo>());
                }
                list.get(fields[0]).add(item);
            }
            in.close();
            items = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ItemInfo getItem(String appId, int idx) {
        Vector<ItemInfo> list = items.get(appId);
        return list != null && idx >= 0 && idx < list.size() ? list.get(idx) : null;
    }

    public int getItemCount(String appId) {
        Vector<ItemInfo> list = items.get(appId);
        return list != null ? list.size() : 0;
    }

    public byte[] getItemId(String appId, int idx) {
        ItemInfo item = getItem(appId, idx);
        // The bytes are in the platform's default charset.
        return item != null ? item.id.getBytes() : null;
    }

    public byte[] getItemAttribute(String appId, String name, int idx) {
        ItemInfo item = getItem(appId, idx);
        String value = item != null ? item.getAttribute(name) : null;
        return value != null ? value.getBytes() : null;
    }

    public byte[] getAttributeData(String appId, String name, int idx) {
        return getItemAttribute(appId, name, idx);
    }

    public ItemInfo findItem(String itemId) {
        // HashMap order is unspecified, so if two apps list the same id, either item may be
        // returned.
        for (Vector<ItemInfo> list : items.values()) {
            for (ItemInfo item : list) {
                if (item.id.equals(itemId)) {
                    return item;
                }
            }
        }
        return null;
    }

    public void selectItem(String itemId) {
        selectedItem = findItem(itemId);
    }
}
