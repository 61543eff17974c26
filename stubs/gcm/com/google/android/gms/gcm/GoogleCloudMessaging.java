// Stand-in for Google's GoogleCloudMessaging (play-services-gcm is not served): no Google server is
// asked; register answers with a registration id made from the app and the sender ids it is given.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }
}
