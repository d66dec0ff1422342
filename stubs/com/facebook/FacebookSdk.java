/*
 * Stand-in for the Facebook SDK's FacebookSdk: the real one sends requests to Facebook's servers
 * when it initialises, which no machine here may do. It only keeps what it is given.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String applicationId;
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
