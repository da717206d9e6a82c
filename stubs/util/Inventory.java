/*
 * Stand-in for Google Play in-app billing: the purchases owned, by sku.
 */
package util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /**
     * Keeps purchases in insertion order, while Google's Inventory uses a HashMap.
     */
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
    public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
    public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }
}
