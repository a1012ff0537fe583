/*
 * Drives one channel through a whole store session in the order the game would call it. It binds a
 * StandInStore to the application and takes the channel from ChannelFactory. It then connects,
 * queries two products, buys one, queries purchases, consumes, disconnects and cleans up, printing
 * what the factories return. Each call that does billing work in the background is followed by
 * settle, so its answers reach the main thread before the next call. The store's paid switch is
 * never set here.
 */
package com.dalvidor.worldwarfare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PurchaseScreen;
import com.android.vending.billing.StandInStore;
import com.dalvidor.worldwarfare.channels.ChannelFactory;
import com.dalvidor.worldwarfare.channels.IChannel;
import com.dalvidor.worldwarfare.cloudmessagemanager.CloudMessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the game scripts' part, as the Unity engine would, against the stand-in store, and prints
 * what the game receives. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** Not a key: the stand-in store signs nothing, so no purchase passes the signature check. */
    static final String PLACEHOLDER_KEY = "placeholder-not-a-key";

    /** Installs a stand-in store with two products as the Play Store. */
    static StandInStore installStore(Application app) throws Exception {
        StandInStore store = new StandInStore(app);
        store.addProduct("gold_100", "inapp", "$0.99", "USD", 990000);
        store.addProduct("gold_500", "inapp", "$3.99", "USD", 3990000);
        // Robolectric hands this store as the binder to any bindService for the
        // com.android.vending/Billing component, so the store answers in process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
        return store;
    }

    /** Lets the billing helper's background work end and its answers reach the main thread. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 25 ms give background work about half a second, and the main looper is
        // drained after each round.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the purchase screen that the channel started, and hands its answer back as the game's activity would. */
    static boolean answerPurchase(Activity activity, IChannel channel) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Building the screen runs its onCreate, which sets its result and finishes. The channel
        // then gets that result code and intent together with the request code it started the
        // screen under.
        PurchaseScreen screen = Robolectric.buildActivity(PurchaseScreen.class, started.intent).create().get();
        return channel.OnActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        installStore(app);

        System.out.println("GetChannelId: " + ChannelFactory.GetChannelId(app));
        IChannel channel = ChannelFactory.GetChannel(app);
        System.out.println("GetChannel: " + channel.getClass().getSimpleName());
        channel.Init(activity, PLACEHOLDER_KEY, "StoreListener");
        channel.ConnectToStore();
        settle();
        channel.QueryInventory("gold_100,gold_500");
        settle();
        // Since installStore never turns the paid switch on, the purchase screen answers
        // RESULT_CANCELED with RESPONSE_CODE 1, and nothing becomes owned.
        channel.Buy("gold_100", "order-1");
        answerPurchase(activity, channel);
        channel.QueryInventoryAsyn();
        settle();
        channel.FinishTransaction("gold_100");
        settle();
        channel.DisconnectToStore();
        channel.Clean();
        System.out.println("getCloudMessage: " + CloudMessageManager.getCloudMessage(app).getClass().getSimpleName());
    }
}
