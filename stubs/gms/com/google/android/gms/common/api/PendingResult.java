// Stand-in for Google Play services' client (a plain replacement, see README.md): a result delivered once, later, on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {
	/**
	 * canceledResult is what arrives instead of result once cancel() was called.
	 */
	public PendingResult(R result, R canceledResult) {
		this.result = result;
		this.canceledResult = canceledResult;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (delivered)
					return;
				delivered = true;
				// After cancel() this still calls back, with canceledResult; the real client never
				// calls onResult after a cancel.
				callback.onResult(canceled ? canceledResult : result);
			}
		});
	}

	public void cancel() {
		canceled = true;
	}

	private final R result;
	private final R canceledResult;
	private boolean canceled = false;
	private boolean delivered = false;
}
