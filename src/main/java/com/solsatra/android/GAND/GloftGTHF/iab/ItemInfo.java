/*
 * One catalogue item: its id and its name=value attributes, filled by ServerInfo.refreshItems;
 * getAttribute gives null for an absent name.
 */
package com.solsatra.android.GAND.GloftGTHF.iab;

import java.util.HashMap;

public class ItemInfo {
    String id;
    HashMap<String, String> attributes = new HashMap<String, String>();

    ItemInfo(String id) {
        this.id = id;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
