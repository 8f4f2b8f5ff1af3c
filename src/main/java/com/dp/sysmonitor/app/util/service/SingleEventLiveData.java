package com.dp.sysmonitor.app.util.service;

import androidx.lifecycle.k;
import androidx.lifecycle.p;
import androidx.lifecycle.q;

/**
 * Single Event live data. Each observer deregisters itself after it has been dispatched
 * its first value.
 */
public class SingleEventLiveData<T> extends p<T> {
    @Override
    public void d(final k owner, final q<? super T> observer) {
        // The caller's observer is never registered directly; only this wrapper is.
        super.d(owner, new q<T>() {
            @Override
            public void a(T t) {
                observer.a(t);
                // this refers to the wrapper, not the caller's observer, so the wrapper is what
                // goes to h after the first value.
                SingleEventLiveData.this.h(this);
            }
        });
    }
}
