package com.utils.executor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import com.utils.Log;
import com.utils.runnable.ObjCallable;
import com.utils.runnable.ObjCallable2;
import com.utils.runnable.ObjRunnable;
import com.utils.runnable.ObjRunnable2;
import com.utils.runnable.ValueCallable;

import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.Semaphore;

/**
 * Thread helpers and null/type-safe shortcuts.
 * <p>
 * UI work goes to the main thread's Handler. Background work goes to a pool of worker threads:
 * tasks handed in from outside the pool (the UI thread, a timer, another library's thread) start in
 * submission order, each one after the previous has finished, so a task may rely on the effects of
 * the ones queued before it. A task that runs longer than {@link #ORDER_HOLD_MS} no longer holds
 * back the next one. A task that a worker hands in runs at once on another worker, so a task may
 * wait for the tasks it started itself. {@code runInBackground} on a worker runs inline.
 */
public final class Executor {
    private static final String TAG = Log.getTag(Executor.class);

    /** How long a running background task holds back the tasks queued after it. */
    static final long ORDER_HOLD_MS = 500L;

    public interface OnResult<T> extends ObjRunnable<T> {
    }

    /** A block that may throw a checked exception. */
    public interface UnsafeRunnable {
        void run() throws Exception;
    }

    private static final Object handlerLock = new Object();
    private static Handler mainHandler;
    private static Handler backgroundHandler;

    private static final OrderedExecutor executor = new OrderedExecutor();

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Executor-timer");
        thread.setDaemon(true);
        return thread;
    });

    private static final int THROTTLE_WHAT = 0x7407;
    private static final Map<String, Runnable> throttles = new HashMap<>();

    private Executor() {
    }

    // ---------------------------------------------------------------------------------------------
    // Threads

    public static Handler getMainHandler() {
        synchronized (handlerLock) {
            if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            return mainHandler;
        }
    }

    /** A Handler on its own thread, for callbacks that must not run on the main thread. */
    public static Handler getBackgroundHandler() {
        synchronized (handlerLock) {
            if (backgroundHandler == null) {
                HandlerThread thread = new HandlerThread("Executor-background");
                thread.start();
                backgroundHandler = new Handler(thread.getLooper());
            }
            return backgroundHandler;
        }
    }

    /** The background pool; {@code execute} queues like {@link #runInBackgroundAsync(Runnable)}. */
    public static ExecutorService getExecutor() {
        return executor;
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static boolean isWorkerThread() {
        return Thread.currentThread() instanceof WorkerThread;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Log.w(TAG, "sleep interrupted");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // UI thread

    /** Runs at once when called on the main thread, otherwise posts to it. */
    public static void runInUIThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    public static void runInUIThread(Runnable runnable, long delayMs) {
        getMainHandler().postDelayed(runnable, delayMs);
    }

    public static <T> void runInUIThread(T obj, ObjRunnable<T> runnable) {
        runInUIThread(() -> runnable.run(obj));
    }

    /** Always posts; a null runnable is skipped. */
    public static void runInUIThreadAsync(Runnable runnable) {
        if (runnable != null) {
            getMainHandler().post(runnable);
        }
    }

    public static void runInUIThreadAsync(Runnable runnable, long delayMs) {
        if (runnable != null) {
            getMainHandler().postDelayed(runnable, delayMs);
        }
    }

    public static <T> void runInUIThreadAsync(T obj, ObjRunnable<T> runnable) {
        runInUIThreadAsync(() -> runnable.run(obj));
    }

    public static <T> void runInUIThreadAsync(T obj, ObjRunnable<T> runnable, long delayMs) {
        runInUIThreadAsync(() -> runnable.run(obj), delayMs);
    }

    /** Posts only when obj is not null. */
    public static <T> void runInUIThreadAsyncIfExists(T obj, ObjRunnable<T> runnable) {
        if (obj != null) {
            runInUIThreadAsync(obj, runnable);
        }
    }

    public static <T> void runInUIThreadAsyncIfExists(T obj, ObjRunnable<T> runnable, long delayMs) {
        if (obj != null) {
            runInUIThreadAsync(obj, runnable, delayMs);
        }
    }

    public static <T> void doInUIThreadIfExistsAsync(T obj, ObjRunnable<T> runnable) {
        runInUIThreadAsyncIfExists(obj, runnable);
    }

    public static void runInUIThreadIfExistsAsync(Runnable runnable) {
        runInUIThreadAsync(runnable);
    }

    /**
     * At most one run per interval under the key: a call outside a window runs at once and opens
     * a window of interval ms. Calls within it only replace the runnable, and the newest one runs
     * when the window ends, opening the next window.
     */
    public static void runInUIThreadThrottle(Runnable runnable, String key, long intervalMs) {
        throttle(runnable, key, intervalMs, true);
    }

    public static <T> void runInUIThreadThrottle(T obj, ObjRunnable<T> runnable, String key, long intervalMs) {
        throttle(() -> runnable.run(obj), key, intervalMs, true);
    }

    /**
     * Runs the runnable on the UI thread once the flag is true, checking every pollMs. The main
     * thread is never blocked while waiting.
     */
    public static void waitForAndDoInUI(AtomicBoolean flag, Runnable runnable, long pollMs) {
        if (flag.get()) {
            runInUIThread(runnable);
        } else {
            getMainHandler().postDelayed(() -> waitForAndDoInUI(flag, runnable, pollMs), pollMs);
        }
    }

    /** Runs at once when the view has a size, otherwise after the layout that gives it one. */
    public static <V extends View> void runOnViewSize(V view, Runnable runnable) {
        runOnViewSize(view, (v, late) -> runnable.run());
    }

    public static <V extends View> void runOnViewSize(V view, ObjRunnable<V> runnable) {
        runOnViewSize(view, (v, late) -> runnable.run(v));
    }

    /** The Boolean tells whether the size came later, through a layout pass. */
    public static <V extends View> void runOnViewSize(V view, ObjRunnable2<V, Boolean> runnable) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            runnable.run(view, false);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    runnable.run(view, true);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Background

    /** Runs inline on a worker thread, otherwise queues to the pool. */
    public static void runInBackground(Runnable runnable) {
        if (isWorkerThread()) {
            runTask(runnable);
        } else {
            executor.execute(runnable);
        }
    }

    /** Always queues to the pool. */
    public static void runInBackgroundAsync(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void runInBackgroundAsync(Runnable runnable, long delayMs) {
        timer.schedule(() -> executor.execute(runnable), delayMs, TimeUnit.MILLISECONDS);
    }

    /** Like {@link #runInUIThreadThrottle(Runnable, String, long)}, with the run on the pool. */
    public static void runInBackgroundThrottle(Runnable runnable, String key, long intervalMs) {
        throttle(runnable, key, intervalMs, false);
    }

    /** bg runs on the pool; ui then runs on the UI thread, only when bg returned true. */
    public static void runInBackgroundAndUI(ValueCallable<Boolean> bg, Runnable ui) {
        runInBackground(() -> {
            if (Boolean.TRUE.equals(bg.call())) {
                runInUIThread(ui);
            }
        });
    }

    public static <T> void doIfExistsInBackground(T obj, ObjRunnable<T> runnable) {
        if (obj != null) {
            runInBackground(() -> runnable.run(obj));
        }
    }

    /** The else branch runs on the caller's thread. */
    public static <T> void doIfExistsInBackground(T obj, ObjRunnable<T> runnable, Runnable orElse) {
        if (obj != null) {
            runInBackground(() -> runnable.run(obj));
        } else {
            orElse.run();
        }
    }

    public static <T> void doIfExistsInUI(T obj, ObjRunnable<T> runnable) {
        if (obj != null) {
            runInUIThread(() -> runnable.run(obj));
        }
    }

    private static void runTask(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            Log.e(TAG, t);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Throttle

    /**
     * The newest runnable called within a key's window is kept in the map (null when none) until
     * the window ends. A UI window is open while the main Handler holds a message for the key; a
     * background one, while the key is in the map.
     */
    private static void throttle(Runnable runnable, String key, long intervalMs, boolean ui) {
        final String token = key.intern();
        Handler handler = ui ? getMainHandler() : null;
        Runnable fire = () -> {
            Runnable latest;
            synchronized (throttles) {
                latest = throttles.remove(token);
            }
            if (latest != null) {
                throttle(latest, token, intervalMs, ui);
            }
        };
        synchronized (throttles) {
            boolean pending = ui ? handler.hasMessages(THROTTLE_WHAT, token) : throttles.containsKey(token);
            throttles.put(token, pending ? runnable : null);
            if (pending) {
                return;
            }
            if (ui) {
                Message message = Message.obtain(handler, fire);
                message.what = THROTTLE_WHAT;
                message.obj = token;
                handler.sendMessageDelayed(message, intervalMs);
            }
        }
        if (ui) {
            runInUIThread(runnable);
        } else {
            runInBackgroundAsync(fire, intervalMs);
            runInBackground(runnable);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Null and type checks

    /** Runs the action with obj when obj is not null; tells whether it ran. */
    public static <T> boolean doIfExists(T obj, ObjRunnable<T> runnable) {
        if (obj != null) {
            runnable.run(obj);
            return true;
        }
        return false;
    }

    public static <T> boolean doIfExists(T obj, ObjRunnable<T> runnable, Runnable orElse) {
        if (doIfExists(obj, runnable)) {
            return true;
        }
        orElse.run();
        return false;
    }

    public static <A, B> boolean doIfExists(A a, B b, ObjRunnable2<A, B> runnable) {
        if (a != null && b != null) {
            runnable.run(a, b);
            return true;
        }
        return false;
    }

    public static <A, B> boolean doIfExists(A a, B b, ObjRunnable2<A, B> runnable, Runnable orElse) {
        if (doIfExists(a, b, runnable)) {
            return true;
        }
        orElse.run();
        return false;
    }

    public static <T> void doIfExistsRef(Reference<T> ref, ObjRunnable<T> runnable) {
        if (ref != null) {
            doIfExists(ref.get(), runnable);
        }
    }

    /** Takes the value out of the reference, so the action runs at most once per value. */
    public static <T> void doIfExistsByRefAndClear(AtomicReference<T> ref, ObjRunnable<T> runnable) {
        doIfExists(ref.getAndSet(null), runnable);
    }

    public static <T> boolean doIfCast(Object obj, Class<T> cls, ObjRunnable<T> runnable) {
        if (cls.isInstance(obj)) {
            runnable.run(cls.cast(obj));
            return true;
        }
        return false;
    }

    public static void doIfExpect(AtomicBoolean flag, Runnable runnable) {
        if (flag.get()) {
            runnable.run();
        }
    }

    /** Runs only when the flag was true, and clears it. */
    public static void doIfReset(AtomicBoolean flag, Runnable runnable) {
        if (flag.compareAndSet(true, false)) {
            runnable.run();
        }
    }

    /** Applies the action to obj (when not null) and gives obj back. */
    public static <T> T doWith(T obj, ObjRunnable<T> runnable) {
        doIfExists(obj, runnable);
        return obj;
    }

    public static <T, R> R getIfExists(T obj, ObjCallable<T, R> callable) {
        return obj != null ? callable.call(obj) : null;
    }

    public static <T, R> R getIfExists(T obj, ObjCallable<T, R> callable, R def) {
        return obj != null ? callable.call(obj) : def;
    }

    public static <A, B, R> R getIfExists(A a, B b, ObjCallable2<A, B, R> callable, R def) {
        return a != null && b != null ? callable.call(a, b) : def;
    }

    public static <T> T getIfNotExists(T obj, ValueCallable<T> callable) {
        return obj != null ? obj : callable.call();
    }

    public static <T> T getIfCast(Object obj, Class<T> cls) {
        return cls.isInstance(obj) ? cls.cast(obj) : null;
    }

    public static <T, R> R getIfCast(Object obj, Class<T> cls, ObjCallable<T, R> callable) {
        return cls.isInstance(obj) ? callable.call(cls.cast(obj)) : null;
    }

    public static <T, R> R getIfCast(Object obj, Class<T> cls, ObjCallable<T, R> callable, R def) {
        return cls.isInstance(obj) ? callable.call(cls.cast(obj)) : def;
    }

    public static <T> T getIfCastOrThrow(Object obj, Class<T> cls) {
        if (!cls.isInstance(obj)) {
            throw new ClassCastException((obj == null ? "null" : obj.getClass().getName()) + " is not a " + cls.getName());
        }
        return cls.cast(obj);
    }

    // ---------------------------------------------------------------------------------------------
    // Guarded runs

    /** Runs the block, logging anything it throws; tells whether it completed. */
    public static boolean doSafe(UnsafeRunnable runnable) {
        try {
            runnable.run();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, t);
            return false;
        }
    }

    /** The value, or null when the callable throws (logged). */
    public static <T> T getSafe(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Throwable t) {
            Log.e(TAG, t);
            return null;
        }
    }

    /**
     * Runs the block unless another run under the same flag is in progress, in which case it is
     * skipped. The flag is true while the block runs. Tells whether the block ran.
     */
    public static boolean doSyncTask(AtomicBoolean busy, UnsafeRunnable runnable) {
        if (!busy.compareAndSet(false, true)) {
            Log.w(TAG, "doSyncTask: skipped, busy");
            return false;
        }
        try {
            runnable.run();
            return true;
        } catch (Exception e) {
            throw unchecked(e);
        } finally {
            busy.set(false);
        }
    }

    /** Waits until no other run under the flag is in progress, then computes the value. */
    public static <V> V getSyncTask(AtomicBoolean busy, Callable<V> callable) {
        while (!busy.compareAndSet(false, true)) {
            sleep(10);
        }
        try {
            return callable.call();
        } catch (Exception e) {
            throw unchecked(e);
        } finally {
            busy.set(false);
        }
    }

    public static void doSyncTask(Semaphore semaphore, Runnable runnable) {
        semaphore.acquireUninterruptibly();
        try {
            runnable.run();
        } finally {
            semaphore.release();
        }
    }

    public static <V> V doSyncTask(Semaphore semaphore, Callable<V> callable) {
        semaphore.acquireUninterruptibly();
        try {
            return callable.call();
        } catch (Exception e) {
            throw unchecked(e);
        } finally {
            semaphore.release();
        }
    }

    /** Runs the block and logs its name and how long it took. */
    public static void trace(String tag, String what, UnsafeRunnable runnable) {
        trace(tag, what, () -> {
            runnable.run();
            return null;
        });
    }

    public static <T> T trace(String tag, String what, Callable<T> callable) {
        long start = SystemClock.elapsedRealtime();
        Log.d(tag, what, ": start");
        try {
            return callable.call();
        } catch (Exception e) {
            Log.w(tag, what, ": failed after ", SystemClock.elapsedRealtime() - start, " ms");
            throw unchecked(e);
        } finally {
            Log.d(tag, what, ": end (", SystemClock.elapsedRealtime() - start, " ms)");
        }
    }

    private static RuntimeException unchecked(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    // ---------------------------------------------------------------------------------------------
    // Type switches

    public static <T> DoWhen<T> doWhen(T obj) {
        return new DoWhen<>(obj);
    }

    public static <T, R> GetWhen<T, R> getWhen(T obj, Class<R> resultClass) {
        return new GetWhen<>(obj, resultClass);
    }

    /** A switch on obj: the first branch that matches runs, later ones are skipped. */
    public static final class DoWhen<T> {
        private final T obj;
        private boolean matched;

        DoWhen(T obj) {
            this.obj = obj;
        }

        public <C> DoWhen<T> ifCast(Class<C> cls, ObjRunnable<C> runnable) {
            if (!matched && cls.isInstance(obj)) {
                matched = true;
                runnable.run(cls.cast(obj));
            }
            return this;
        }

        public <C> DoWhen<T> ifCast(Class<C> cls, Runnable runnable) {
            return ifCast(cls, c -> runnable.run());
        }

        public DoWhen<T> ifEquals(T value, Runnable runnable) {
            return ifEquals(value).then(v -> runnable.run());
        }

        @SafeVarargs
        public final Then<T> ifEquals(T... values) {
            boolean equal = false;
            if (!matched && values != null) {
                for (T value : values) {
                    if (value == null ? obj == null : value.equals(obj)) {
                        equal = true;
                        break;
                    }
                }
            }
            return new Then<>(this, equal);
        }
    }

    public static final class Then<T> {
        private final DoWhen<T> when;
        private final boolean matches;

        Then(DoWhen<T> when, boolean matches) {
            this.when = when;
            this.matches = matches;
        }

        /** Runs with the switched value when the case matched. */
        public DoWhen<T> then(ObjRunnable<T> runnable) {
            if (matches) {
                when.matched = true;
                runnable.run(when.obj);
            }
            return when;
        }
    }

    /**
     * An expression switch on obj: the first matching branch gives the value, which is cast to the
     * result class.
     */
    public static final class GetWhen<T, R> {
        private final T obj;
        private final Class<R> resultClass;
        private boolean matched;
        private R result;

        GetWhen(T obj, Class<R> resultClass) {
            this.obj = obj;
            this.resultClass = resultClass;
        }

        public <C> GetWhen<T, R> ifCast(Class<C> cls, ObjCallable<C, ?> callable) {
            if (!matched && cls.isInstance(obj)) {
                matched = true;
                result = resultClass.cast(callable.call(cls.cast(obj)));
            }
            return this;
        }

        public <C> GetWhen<T, R> ifCast(Class<C> cls, ValueCallable<?> callable) {
            return ifCast(cls, c -> callable.call());
        }

        public Case ifCase(ObjCallable<T, Boolean> condition) {
            return new Case(!matched && Boolean.TRUE.equals(condition.call(obj)));
        }

        /** The value of the matched branch, or null. */
        public R get() {
            return result;
        }

        public R getElse(ValueCallable<R> orElse) {
            return matched ? result : orElse.call();
        }

        public R getOrThrow(ValueCallable<? extends RuntimeException> exception) {
            if (!matched) {
                throw exception.call();
            }
            return result;
        }

        public final class Case {
            private final boolean matches;

            Case(boolean matches) {
                this.matches = matches;
            }

            public GetWhen<T, R> then(ValueCallable<?> callable) {
                if (matches) {
                    matched = true;
                    result = resultClass.cast(callable.call());
                }
                return GetWhen.this;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The pool

    private static final class WorkerThread extends Thread {
        WorkerThread(Runnable r, String name) {
            super(r, name);
            setDaemon(true);
        }
    }

    /**
     * Tasks from outside the pool go through one queue: the dispatcher starts each on a worker and
     * waits for it to finish (at most ORDER_HOLD_MS) before starting the next. Tasks from a worker
     * start at once.
     */
    private static final class OrderedExecutor extends AbstractExecutorService {
        private final AtomicInteger threadCount = new AtomicInteger();
        private final ThreadPoolExecutor workers = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                30, TimeUnit.SECONDS, new SynchronousQueue<>(),
                r -> new WorkerThread(r, "Executor-worker-" + threadCount.incrementAndGet()));
        private final ThreadPoolExecutor dispatcher = new ThreadPoolExecutor(1, 1,
                0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                r -> {
                    Thread thread = new Thread(r, "Executor-dispatcher");
                    thread.setDaemon(true);
                    return thread;
                });

        @Override
        public void execute(Runnable command) {
            if (isWorkerThread()) {
                workers.execute(() -> runTask(command));
                return;
            }
            dispatcher.execute(() -> {
                CountDownLatch done = new CountDownLatch(1);
                workers.execute(() -> {
                    try {
                        runTask(command);
                    } finally {
                        done.countDown();
                    }
                });
                try {
                    done.await(ORDER_HOLD_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }

        @Override
        public void shutdown() {
            dispatcher.shutdown();
            workers.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            List<Runnable> pending = dispatcher.shutdownNow();
            pending.addAll(workers.shutdownNow());
            return pending;
        }

        @Override
        public boolean isShutdown() {
            return dispatcher.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return dispatcher.isTerminated() && workers.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            return dispatcher.awaitTermination(timeout, unit)
                    && workers.awaitTermination(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
        }
    }
}
