package com.lanvelor.muslimdatingsite;

import android.content.Context;
import android.net.Uri;

// The room's socket: the same work as MelonClientWrapper, for CAYIR_ROOM with the CAYIR broadcasts.
public class CayirClientWrapper extends MelonClientWrapper {

    public CayirClientWrapper(Context context) {
        super(context, SimpleConstants.CAYIR_URL + "?room=" + Uri.encode(SimpleConstants.CAYIR_ROOM) + "&",
                SimpleConstants.CAYIR_MESSAGE_TO_SERVER, SimpleConstants.CAYIR_MESSAGE_TO_CLIENT, SimpleConstants.CAYIR_ROOM);
    }
}
