package com.dp.sysmonitor.app.util.service;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * Single Event live data. Each observer deregisters itself after it has been dispatched
 * its first value.
 */
public class SingleEventLiveData<T> extends MutableLiveData<T> {
    @Override
    public void observe(final LifecycleOwner owner, final Observer<? super T> observer) {
        // The caller's observer is never registered directly; only this wrapper is.
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                observer.onChanged(t);
                // this refers to the wrapper, not the caller's observer, so the wrapper is what
                // goes to removeObserver after the first value.
                SingleEventLiveData.this.removeObserver(this);
            }
        });
    }
}
