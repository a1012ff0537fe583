/*
 * Chooses the store channel and its channel id from the last dot-separated segment of the package
 * name, so "com.x.y.gp" gives "gp"; "gp" is the only segment recognized.
 */
package com.dalvidor.worldwarfare.channels;

import android.app.Application;

import com.dalvidor.worldwarfare.channels.google.ChannelGoogle;

public class ChannelFactory {

    /**
     * Created by the first GetChannel call that sees the "gp" suffix and returned by every later
     * call; it stays null for any other suffix.
     */
    private static IChannel mChannelInstance  ;

    public static IChannel GetChannel(Application app) {
        if (mChannelInstance == null) {
            String packageName = app.getPackageName();
            String flavor = packageName.substring(packageName.lastIndexOf('.') + 1);
            if (flavor.equals("gp")) {
                mChannelInstance = new ChannelGoogle() ;
            }
        }
        return mChannelInstance ;
    }

    public static String GetChannelId(Application app) {
        String packageName = app.getPackageName();
        String flavor = packageName.substring(packageName.lastIndexOf('.') + 1);
        if (flavor.equals("gp")) {
            return "001001003" ;
        }

        return "" ;
    }

}
