package com.talrivel.video.photos.domain.utils;

import android.os.Handler;
import android.os.Looper;

import com.utils.Log;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleTransformer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Threading helpers for the Google Photos calls.
 */
public class RxUtils {

    private static final String TAG = Log.getTag(RxUtils.class);

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Scheduler MAIN_THREAD = Schedulers.from(MAIN_HANDLER::post);

    /**
     * Works on an I/O thread and delivers on the main thread.
     */
    public static <T> SingleTransformer<T, T> asyncSingle() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(MAIN_THREAD);
    }

    /**
     * An observer that ignores the result and logs an error; override what is needed.
     */
    public static class SingleSubscribe<T> implements SingleObserver<T> {

        @Override
        public void onSubscribe(@NonNull Disposable d) {
        }

        @Override
        public void onSuccess(@NonNull T t) {
        }

        @Override
        public void onError(@NonNull Throwable e) {
            Log.e(TAG, e);
        }
    }
}
