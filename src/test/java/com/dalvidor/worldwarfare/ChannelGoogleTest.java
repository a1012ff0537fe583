/*
 * Drives ChannelGoogle through each store call against StandInStore, which UnityHostExample
 * installs on the application. Each test checks the exact strings recorded in
 * UnityPlayer.messages; each string is the listener name, the callback name and a JSON body. setUp
 * gives every test a fresh activity, store and channel. connect() runs Init, ConnectToStore and
 * settle() so the setup answer has arrived. Messages are read by index, so each index fixes the
 * order in which answers must come.
 */
package com.dalvidor.worldwarfare;

import static com.dalvidor.worldwarfare.UnityHostExample.PLACEHOLDER_KEY;
import static com.dalvidor.worldwarfare.UnityHostExample.answerPurchase;
import static com.dalvidor.worldwarfare.UnityHostExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;

import com.android.vending.billing.StandInStore;
import com.dalvidor.worldwarfare.channels.google.ChannelGoogle;
import com.dalvidor.worldwarfare.channels.google.util.IabHelper;
import com.dalvidor.worldwarfare.channels.google.util.IabResult;
import com.dalvidor.worldwarfare.channels.google.util.Purchase;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The store jobs, through ChannelGoogle as ChannelFactory hands it to the game, against the
 * stand-in store. Each asserts what the game receives through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelGoogleTest {
    /**
     * Setup success as sent to listener L: IabHelper's code 0 and its "Setup successful." message.
     */
    private static final String CONNECTED = "L.OnConnectToStoreFinished {\"code\":0,\"msg\":\"Setup successful.\"}";
    /**
     * The answer for gold_100 and gold_500. Each item gives its price text and the same price in
     * micros, for example 0.99 × 1,000,000 = 990000, followed by the helper's success code and
     * message.
     */
    private static final String INVENTORY = "L.OnQueryInventoryFinished {\"inventory\":["
            + "{\"id\":\"gold_100\",\"localCurrencyCode\":\"USD\",\"localPrice\":\"$0.99\",\"priceAmountMicros\":990000},"
            + "{\"id\":\"gold_500\",\"localCurrencyCode\":\"USD\",\"localPrice\":\"$3.99\",\"priceAmountMicros\":3990000}],"
            + "\"code\":0,\"msg\":\"Inventory refresh successful.\"}";
    /**
     * The code 2 answer a query receives when there is no connection. It arrives at once, with no
     * settle needed.
     */
    private static final String NOT_CONNECTED = "L.OnQueryInventoryFinished {\"code\":2,\"msg\":\"Connect failed or disconnected\"}";

    private Activity activity;
    private StandInStore store;
    private ChannelGoogle channel;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        store = UnityHostExample.installStore(activity.getApplication());
        channel = new ChannelGoogle();
        // The message list is static and survives from one test to the next, so it is cleared
        // before each test.
        UnityPlayer.messages.clear();
    }

    private void connect() throws InterruptedException {
        channel.Init(activity, PLACEHOLDER_KEY, "L");
        channel.ConnectToStore();
        // settle() lets the setup callback reach the channel before any message is read.
        settle();
    }

    private void broadcastPurchasesUpdated() throws InterruptedException {
        // Sends the PURCHASES_UPDATED action and settles, so any query it starts has been
        // answered.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        settle();
    }

    @Test
    public void initNeedsEveryArgumentAndConnectNeedsInit() throws Exception {
        // ConnectToStore before Init, and Init with an empty key, must both send nothing.
        channel.ConnectToStore();
        channel.Init(activity, "", "L");
        channel.ConnectToStore();
        settle();
        assertTrue(UnityPlayer.messages.isEmpty());

        connect();
        assertEquals(CONNECTED, UnityPlayer.messages.get(0));
    }

    @Test
    public void connectWithoutPlayStoreFailsAndLaterQueriesAnswerCode2() throws Exception {
        // Makes bindService refuse the billing action, so startSetup reports code 3 synchronously.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        connect();
        channel.QueryInventory("gold_100");
        assertEquals("L.OnConnectToStoreFinished {\"code\":3,\"msg\":\"Billing service unavailable on device.\"}", UnityPlayer.messages.get(0));
        assertEquals(NOT_CONNECTED, UnityPlayer.messages.get(1));
    }

    @Test
    public void aQueryAskedBeforeTheConnectionRunsOnceConnected() throws Exception {
        // Asked before Init: nothing is sent yet, and the query is answered right after the
        // connection's own message.
        channel.QueryInventory("gold_100,gold_500");
        assertTrue(UnityPlayer.messages.isEmpty());
        connect();
        assertEquals(CONNECTED, UnityPlayer.messages.get(0));
        assertEquals(INVENTORY, UnityPlayer.messages.get(1));
    }

    @Test
    public void queryReportsEachProductAndAnswersCachedOnesAtOnce() throws Exception {
        connect();
        channel.QueryInventory("gold_100,gold_500");
        settle();
        assertEquals(INVENTORY, UnityPlayer.messages.get(1));

        // No store call: the cached answer is sent before the main thread runs again.
        channel.QueryInventory("gold_500,gold_100");
        assertEquals(INVENTORY, UnityPlayer.messages.get(2));

        // ",," holds no ids, so the answer is code 1 and comes at once.
        channel.QueryInventory(",,");
        assertEquals("L.OnQueryInventoryFinished {\"code\":1,\"msg\":\"Query Inventory product ids are invalid\"}", UnityPlayer.messages.get(3));
    }

    @Test
    public void aFailedQueryDoesNotStickToLaterAnswers() throws Exception {
        connect();
        // The channel's only bound connection is IabHelper's. onServiceDisconnected clears
        // mService, so the next query fails with -1001 from service().
        ServiceConnection store = shadowOf(activity.getApplication()).getBoundServiceConnections().get(0);
        store.onServiceDisconnected(null);
        channel.QueryInventory("gold_100");
        settle();
        assertTrue(UnityPlayer.messages.get(1).contains("-1001"));
        // Reconnecting with the store as the binder runs setup again, and that message takes index
        // 2. The next answer is therefore read at index 3.
        store.onServiceConnected(null, this.store);
        channel.QueryInventory("gold_100");
        settle();
        assertTrue(UnityPlayer.messages.get(3).endsWith("\"code\":0,\"msg\":\"Inventory refresh successful.\"}"));
    }

    @Test
    public void buyNeedsAConnectionAndAnUnpaidBuyIsCanceled() throws Exception {
        channel.Init(activity, PLACEHOLDER_KEY, "L");
        // Without a connection, Buy answers code 1 at once.
        channel.Buy("gold_100", "order-1");
        assertEquals("L.OnPurchaseFinished {\"code\":1,\"msg\":\"Not connected to store\"}", UnityPlayer.messages.get(0));

        channel.ConnectToStore();
        settle();
        // The first Buy opens the purchase flow and holds the helper's single lock. The query
        // asked meanwhile gets no answer yet, and the second Buy is refused with
        // IabAsyncInProgressException's "Can't start…" message.
        channel.Buy("gold_100", "order-1");
        channel.QueryInventory("gold_100");
        channel.Buy("gold_100", "order-2");
        // The store is unpaid, so the flow ends with code 1 "Purchase failed.", the code
        // handleActivityResult gives a result that is not OK.
        assertTrue(answerPurchase(activity, channel));
        assertTrue(UnityPlayer.messages.get(2).startsWith("L.OnPurchaseFinished {\"code\":1,\"msg\":\"Can"));
        assertEquals("L.OnPurchaseFinished {\"code\":1,\"msg\":\"Purchase failed.\"}", UnityPlayer.messages.get(3));
        // The flow has already ended, so a further activity result is not taken.
        assertFalse(channel.OnActivityResult(1, Activity.RESULT_OK, new Intent()));
        // Once the lock is free, an inventory answer follows at index 4.
        channel.QueryInventory("gold_100");
        settle();
        assertTrue(UnityPlayer.messages.get(4).startsWith("L.OnQueryInventoryFinished {\"inventory\""));
    }

    @Test
    public void aPaidPurchaseWithoutAValidSignatureIsNeverReportedOrConsumed() throws Exception {
        // A paid store returns purchase data whose signature does not verify against
        // PLACEHOLDER_KEY, so the purchase is reported as -1003 with no purchase.
        store.setPaid(true);
        connect();
        channel.QueryInventory("gold_100");
        settle();
        channel.Buy("gold_100", "order-1");
        answerPurchase(activity, channel);
        assertEquals("L.OnPurchaseFinished {\"code\":-1003,\"msg\":\"Signature verification failed.\"}", UnityPlayer.messages.get(2));

        channel.QueryInventoryAsyn();
        settle();
        // The unverified purchase was left out of the inventory, so finishing it sends nothing.
        // Only the query's answer is added, four messages in all, and the store still lists the
        // purchase as owned.
        channel.FinishTransaction("gold_100");
        settle();
        assertEquals(4, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(3).startsWith("L.OnQueryInventoryFinished"));
        List<String> owned = store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        assertEquals(1, owned.size());

        // The helper's consume, which a verified purchase reaches, takes it from the store.
        IabHelper helper = new IabHelper(activity.getApplication(), PLACEHOLDER_KEY);
        helper.startSetup(result -> { });
        settle();
        IabResult[] consumed = new IabResult[1];
        // A Purchase built directly with an empty signature never passes through verifyPurchase.
        // consumeAsync sends only its token, and afterwards the store owns nothing.
        helper.consumeAsync(new Purchase(owned.get(0), ""), (purchase, result) -> consumed[0] = result);
        settle();
        assertTrue(consumed[0].isSuccess());
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void thePurchasesUpdatedBroadcastQueriesAgainUntilClean() throws Exception {
        connect();
        broadcastPurchasesUpdated();
        // With no ids asked for, the answer has no inventory array, only the success code and
        // message.
        assertEquals("L.OnQueryInventoryFinished {\"code\":0,\"msg\":\"Inventory refresh successful.\"}", UnityPlayer.messages.get(1));

        // After Clean, the same broadcast adds no message.
        channel.Clean();
        broadcastPurchasesUpdated();
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void disconnectUnbindsAndLaterQueriesAnswerCode2() throws Exception {
        connect();
        // DisconnectToStore unbinds the single connection, and later queries answer code 2 at
        // once. A broadcast and Clean afterwards add nothing.
        channel.DisconnectToStore();
        channel.QueryInventory("gold_100");
        assertEquals(NOT_CONNECTED, UnityPlayer.messages.get(1));
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        broadcastPurchasesUpdated();
        channel.Clean();
        assertEquals(2, UnityPlayer.messages.size());
    }
}
