package com.talrivel.video;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options. GlideRequests wraps any plain RequestOptions into one of these; the
 * override only narrows the return type, as in GlideRequest.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    @NonNull
    @Override
    @CheckResult
    public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        // apply returns this instance, so the cast holds.
        return (GlideOptions) super.apply(options);
    }
}
