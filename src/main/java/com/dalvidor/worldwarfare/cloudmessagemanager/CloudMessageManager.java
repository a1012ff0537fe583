/*
 * Lazily builds and caches one static cloud-message handler, choosing its implementation from the
 * last segment of the application package name.
 */
package com.dalvidor.worldwarfare.cloudmessagemanager;

import android.app.Application;
import android.util.Log;

import com.dalvidor.supremewar.googlecloudmessage.GoogleCloudMessage;
import com.dalvidor.worldwarfare.cloudmessage.ICloudMessage;

public class CloudMessageManager
{
    private static ICloudMessage mCloudMessageInstance;

    public static ICloudMessage getCloudMessage(final Application context)
    {
        Log.d("GCM", "CloudMessageManager.getCloudMessage");
        if(mCloudMessageInstance == null)
        {
            final String packageName = context.getPackageName();
            // For example, "a.b.gp" yields "gp"; a name with no dot yields itself, because
            // lastIndexOf returns -1.
            final String subFixName = packageName.substring(packageName.lastIndexOf('.') + 1);

            if(subFixName.equals("gp"))
                mCloudMessageInstance = new GoogleCloudMessage();
        }

        // Returns null for any other suffix, and the cache stays empty, so later calls check the
        // name again.
        return mCloudMessageInstance;
    }
}
