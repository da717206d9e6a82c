/*
 * Drives the activity's pay bridge the way the game's scripts do, then checks the JSON answers it
 * sends to the game object and method named in InitPay. JUnit builds a new instance for each test,
 * so each test gets a freshly set-up activity, and the @Before step sets Shop.OnPay as the target;
 * each helper then reads the newest message logged under that target. A checkout must start the
 * store screen under the Google Pay request code. The test returns a result through Robolectric's
 * shadow, then lists and consumes owned products by calling private methods by name.
 */
package com.galritec.wlinuo2;

import static com.galritec.wlinuo2.JanaActivityTest.nextStartedForResult;
import static com.galritec.wlinuo2.JanaActivityTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * Set up anew for each test instance, so no activity or owned purchase carries over between
     * tests.
     */
    private final ActivityController<JanaActivity> controller = Robolectric.buildActivity(JanaActivity.class).setup();
    private final JanaActivity activity = controller.get();

    @Before
    public void initPay() throws Exception {
        // Only the last two arguments, the game object and method that answers go to, are checked
        // by these tests.
        activity.InitPay("", 0, "", "Shop", "OnPay");
        JSONObject init = lastAnswer("Shop.OnPay");
        assertEquals("init", init.getString("type"));
        assertTrue(init.getBoolean("ok"));
    }

    /** The game's scripts reach private methods too, by name. */
    private void callByName(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // getDeclaredMethod finds private methods only when they are declared in JanaActivity
        // itself and have exactly args.length String parameters; setAccessible lifts the private
        // check.
        Method method = JanaActivity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(activity, (Object[]) args);
    }

    private static JSONObject lastAnswer(String target) throws Exception {
        List<String> answers = received(target);
        // An empty list makes get(-1) throw, which fails the test when nothing was sent to target.
        return new JSONObject(answers.get(answers.size() - 1));
    }

    private JSONArray productList() throws Exception {
        // LoadProductList answers with type "querry", the spelling the code expects, and the owned
        // purchases in pList.
        callByName("LoadProductList");
        JSONObject list = lastAnswer("Shop.OnPay");
        assertEquals("querry", list.getString("type"));
        assertTrue(list.getBoolean("ok"));
        return list.getJSONArray("pList");
    }

    private Intent payCheckout() {
        activity.PayCheckout("site", "100 gems", "0.99", "USD", "gems_100", "", "order-1");
        // Fails unless the next activity started for a result uses the Google Pay request code;
        // sku and developerPayload are the extras the billing helper puts on the purchase intent.
        Intent store = nextStartedForResult(activity, JanaActivity.REQUEST_CODE_GOOGLE_PAY);
        assertEquals("gems_100", store.getStringExtra("sku"));
        assertEquals("order-1", store.getStringExtra("developerPayload"));
        return store;
    }

    @Test
    public void secondInitPayChangesOnlyTheCallback() throws Exception {
        // A second init sends nothing to its new target, yet the next list answer goes there, and
        // its empty pList shows nothing is owned yet.
        activity.InitPay("", 0, "", "Shop2", "OnPay2");
        assertTrue(received("Shop2.OnPay2").isEmpty());
        callByName("LoadProductList");
        assertEquals(0, lastAnswer("Shop2.OnPay2").getJSONArray("pList").length());
    }

    @Test
    public void cancelledPurchaseIsNotPaid() throws Exception {
        // RESULT_CANCELED with no data gives a failed purchase answer with no sku field.
        shadowOf(activity).receiveResult(payCheckout(), Activity.RESULT_CANCELED, null);
        JSONObject answer = lastAnswer("Shop.OnPay");
        assertEquals("purchase", answer.getString("type"));
        assertFalse(answer.getBoolean("ok"));
        assertFalse(answer.has("sku"));
        // A cancelled purchase leaves nothing owned.
        assertEquals(0, productList().length());
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        // The sku comes from productId in this JSON, and the payload matches the "order-1" order
        // passed to PayCheckout.
        String purchaseJson = "{\"productId\":\"gems_100\",\"developerPayload\":\"order-1\"}";
        shadowOf(activity).receiveResult(payCheckout(), Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson).putExtra("INAPP_DATA_SIGNATURE", "signature"));
        JSONObject answer = lastAnswer("Shop.OnPay");
        assertEquals("purchase", answer.getString("type"));
        assertTrue(answer.getBoolean("ok"));
        assertEquals("gems_100", answer.getString("sku"));

        JSONArray owned = productList();
        assertEquals(1, owned.length());
        // The owned entry carries the store's purchase JSON unchanged under originalJson.
        assertEquals(purchaseJson, owned.getJSONObject(0).getString("originalJson"));

        callByName("ConsumeCheckoutPurchase", "gems_100");
        JSONObject consumed = lastAnswer("Shop.OnPay");
        assertEquals("consume", consumed.getString("type"));
        assertTrue(consumed.getBoolean("ok"));
        assertEquals("gems_100", consumed.getString("sku"));
        assertEquals(0, productList().length());

        // A second consume of a sku that is no longer owned sends nothing: after init, purchase,
        // list, consume and list the count is 5, and it stays 5.
        int answers = received("Shop.OnPay").size();
        callByName("ConsumeCheckoutPurchase", "gems_100");
        assertEquals(answers, received("Shop.OnPay").size());
    }

    @Test
    public void destroyDisposesTheBillingHelper() {
        controller.pause().stop().destroy();
        // Destroy is checked through its log line: the billing helper shown writes its "disposing"
        // line only when debug logging is on, and under the tag it was given.
        assertTrue(ShadowLog.getLogsForTag("GooglePayMgr").stream().anyMatch(item -> item.msg.contains("disposing")));
    }
}
