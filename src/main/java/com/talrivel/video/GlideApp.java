package com.talrivel.video;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's typed Glide API: its request managers are GlideRequests, whose loads
 * return GlideRequest.
 */
public final class GlideApp {
    private GlideApp() {
    }

    /**
     * The request manager for this context. Glide makes GlideRequests through the app's generated
     * module, so the cast holds.
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
