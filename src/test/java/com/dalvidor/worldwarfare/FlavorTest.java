/*
 * Checks under Robolectric that the channel and cloud-message factories choose by the
 * application's package name. A package such as the .other one yields no channel, an empty channel
 * id and no cloud message. The test application, whose package is com.dalvidor.worldwarfare.gp,
 * yields a ChannelGoogle, its channel id and a GoogleCloudMessage.
 */
package com.dalvidor.worldwarfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvidor.supremewar.googlecloudmessage.GoogleCloudMessage;
import com.dalvidor.worldwarfare.channels.ChannelFactory;
import com.dalvidor.worldwarfare.channels.google.ChannelGoogle;
import com.dalvidor.worldwarfare.cloudmessagemanager.CloudMessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlavorTest {
    // Both factories keep the first implementation they make, so the other flavor is asked first.
    @Test
    public void theGpSuffixPicksGooglePlayAndAnotherPicksNothing() {
        // An anonymous Application that reports a package without the gp suffix through
        // getPackageName.
        Application other = new Application() {
            @Override
            public String getPackageName() {
                return "com.dalvidor.worldwarfare.other";
            }
        };
        assertNull(ChannelFactory.GetChannel(other));
        assertEquals("", ChannelFactory.GetChannelId(other));
        assertNull(CloudMessageManager.getCloudMessage(other));

        // The Robolectric test application carries the gp package, which the next assertion checks
        // before the factories are asked.
        Application gp = RuntimeEnvironment.getApplication();
        assertEquals("com.dalvidor.worldwarfare.gp", gp.getPackageName());
        assertTrue(ChannelFactory.GetChannel(gp) instanceof ChannelGoogle);
        assertEquals("001001003", ChannelFactory.GetChannelId(gp));
        assertTrue(CloudMessageManager.getCloudMessage(gp) instanceof GoogleCloudMessage);
    }
}
