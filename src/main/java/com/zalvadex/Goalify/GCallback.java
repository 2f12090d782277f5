/*
 * Base for asynchronous result handlers: callers report an outcome through successT, errorT or
 * cancelT. executeT then wraps the matching abstract success, error or cancel call in a Runnable
 * and runs it on the chosen thread. The thread comes from the per-call argument or, in the
 * overloads without one, from the value fixed at construction.
 */
package com.zalvadex.Goalify;

import android.os.Handler;

import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

public abstract class GCallback {
	
	/**
	 * undefined behaves like samethread in executeT, so handlers built with the no-argument
	 * constructor run inline on the reporting thread.
	 */
	private C.ERunnerThread resultThread_ = C.ERunnerThread.undefined;
	
	public int cancelStatus = 0;
	
	public GCallback() {
		resultThread_ = C.ERunnerThread.undefined;
	}
	
	public GCallback(C.ERunnerThread resultThread) {
		resultThread_ = resultThread;
	}
	
	public C.ERunnerThread getResultThread() {
		return resultThread_;
	}

	abstract void success(Object... results);

	abstract void error(Object... results);

	abstract void cancel(Object... results);
	
	// which: 1 = success, 2 = error, 3 = cancel
	public void successT(C.ERunnerThread t, Object... results) {
		executeT(t, 1, results);
	}
	public void successT(Object... results) {
		executeT(resultThread_, 1, results);
	}
	public void errorT(C.ERunnerThread t, Object... results) {
		executeT(t, 2, results);
	}
	public void errorT(Object... results) {
		executeT(resultThread_, 2, results);
	}
	public void cancelT(C.ERunnerThread t, Object... results) {
		executeT(t, 3, results);
	}
	public void cancelT(Object... results) {
		executeT(resultThread_, 3, results);
	}
	
	/**
	 * results is final so the Runnable can carry it to another thread. mainthread posts to the
	 * main looper and returns before the handler runs, and newthread starts a fresh thread on each
	 * call. samethread or undefined runs synchronously before executeT returns.
	 */
	private void executeT(C.ERunnerThread t, final int which, final Object... results) {
		Runnable r = new Runnable() {
            public void run() {
                switch (which) {
	    			case 1:
	    				success(results);
	    				break;
	    			case 2:
	    				error(results);
	    				break;
	    			case 3:
	    				cancel(results);
	    				break;
	    		}
            }
        };
		switch (t) {
			case mainthread:
				new Handler(H.Context().getMainLooper()).post(r);
				break;
			case undefined:
			case samethread:
				r.run();
				break;
			case newthread:
				new Thread(r).start();
				break;
		}
	}
}
