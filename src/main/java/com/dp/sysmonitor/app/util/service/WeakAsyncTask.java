package com.dp.sysmonitor.app.util.service;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/** An AsyncTask that semantically holds a weak reference to some object.
 * The callbacks are skipped once this reference is gone.
 */
public abstract class WeakAsyncTask<S, T, U, V> extends AsyncTask<T, U, V> {
    /**
     * Only a weak reference is held, so a pending task does not keep s alive. Every callback reads
     * it again and may find it cleared.
     */
    private WeakReference<S> ref;

    public WeakAsyncTask(S s) {
        ref = new WeakReference<>(s);
    }

    /**
     * s is never null in the run and handle callbacks, because each is called only after ref.get()
     * returned non-null.
     */
    public abstract V runInBackground(S s, T[] params);
    public abstract void handlePreExecute(S s);
    public abstract void handleResult(S s, V result);

    // Sub-class may or may not override the following methods

    public void handleProgress(S s, U[] progresses) {
        // NOP
    }

    public void handleCancel(S s, V result) {
        // NOP
    }

    // Hide the following methods

    @Override
    protected final void onCancelled() {
        // NOP
    }

    /**
     * If s is collected before the task runs, this returns null without calling runInBackground. A
     * cleared weak reference stays cleared, so handleResult is then skipped too.
     */
    @Override
    protected final V doInBackground(T[] params) {
        final S s = ref.get();
        if (s != null) {
            return runInBackground(s, params);
        } else {
            return null;
        }
    }

    @Override
    protected final void onProgressUpdate(U[] progresses) {
        final S s = ref.get();
        if (s != null) {
            handleProgress(s, progresses);
        }
    }

    /**
     * Only this result-taking onCancelled forwards to handleCancel. The no-argument one above is
     * final and empty.
     */
    @Override
    protected final void onCancelled(V result) {
        final S s = ref.get();
        if (s != null) {
            handleCancel(s, result);
        }
    }

    @Override
    protected final void onPreExecute() {
        final S s = ref.get();
        if (s != null) {
            handlePreExecute(s);
        }
    }

    @Override
    protected final void onPostExecute(V result) {
        final S s = ref.get();
        if (s != null) {
            handleResult(s, result);
        }
    }
}
