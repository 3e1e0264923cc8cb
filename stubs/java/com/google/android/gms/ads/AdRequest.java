// Stand-in for Google Mobile Ads (not that library): only the members this app calls.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    /** The error code a network with no ad inventory answers. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Answers a load as a network with no ads would: the failure is posted on the main looper. */
    static void answerNoFill(final AdListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
