package com.talrivel.video;

import android.content.Context;

/**
 * Start-up work that runs once, with the application context, when the process starts.
 */
public interface InitApplication {
    void onCreate(Context context);
}
