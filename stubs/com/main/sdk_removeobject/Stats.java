// Stand-in for an analytics SDK that the project does not hold: init only says so in the log.
package com.main.sdk_removeobject;

import android.content.Context;
import android.util.Log;

public class Stats
{
    public static void init(Context aContext) {
        Log.d("Stats", "analytics stand-in for " + aContext.getPackageName());
    }
}
