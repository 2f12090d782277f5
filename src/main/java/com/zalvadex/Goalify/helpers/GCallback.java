/*
 * Base for asynchronous result handlers. Subclasses implement success, error and cancel, and may
 * override always. Callers report an outcome through successT, errorT or cancelT. Each of these
 * passes a status code (1, 2 or 3) to executeT, which runs always followed by the matching handler
 * on the chosen thread. That thread is either given per call or falls back to the one fixed at
 * construction.
 */
package com.zalvadex.Goalify.helpers;

import android.os.Handler;

public abstract class GCallback{
    public int cancelStatus = 0;
    private final C.ERunnerThread resultThread_;

    protected GCallback(C.ERunnerThread thread) {
        this.resultThread_ = thread;
    }

    /**
     * With no thread given, the result thread is undefined, and executeT then runs handlers inline
     * like samethread.
     */
    protected GCallback() {
        this.resultThread_ = C.ERunnerThread.undefined;
    }

    public C.ERunnerThread getResultThread() {
        return resultThread_;
    }

    public void successT(C.ERunnerThread thread, Object... params) {
        executeT(thread, 1, params);
    }

    public void successT(Object... params) {
        executeT(resultThread_, 1, params);
    }

    public void errorT(C.ERunnerThread thread, Object... params) {
        executeT(thread, 2, params);
    }

    public void errorT(Object... params) {
        executeT(resultThread_, 2, params);
    }

    public void cancelT(C.ERunnerThread thread, Object... params) {
        executeT(thread, 3, params);
    }

    public void cancelT(Object... params) {
        executeT(resultThread_, 3, params);
    }

    private void executeT(C.ERunnerThread thread, int status, Object... params) {
        // always runs before the outcome handler, on the same thread, for every status.
        Runnable runner = () -> {
            always(params);
            switch (status) {
                case 1:
                    success(params);
                    break;
                case 2:
                    error(params);
                    break;
                case 3:
                    cancel(params);
                    break;
            }
        };

        // samethread and undefined run inline before executeT returns. newthread starts a fresh
        // thread each time. mainthread posts to a Handler on the main looper of H.Context(), so
        // the handlers run later, in main-thread order.
        switch (thread) {
            case samethread:
            case undefined:
                runner.run();
                break;
            case newthread:
                new Thread(runner).start();
                break;
            case mainthread:
                new Handler(H.Context().getMainLooper()).post(runner);
                break;
        }
    }

    public void always(Object... params) {
    }

    public abstract void success(Object... params);

    public abstract void error(Object... params);

    public abstract void cancel(Object... params);
}
