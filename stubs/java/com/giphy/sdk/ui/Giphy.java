// Stand-in for Giphy's UI SDK (com.giphy.sdk.ui), which no registry serves: only the members
// this app calls. Nothing is configured here: the picker is views.GiphyDialogFragment.
package com.giphy.sdk.ui;

import android.content.Context;

public final class Giphy {
    public static final Giphy INSTANCE = new Giphy();

    private Giphy() {
    }

    public void configure(Context context, String apiKey, boolean verificationMode) {
    }
}
