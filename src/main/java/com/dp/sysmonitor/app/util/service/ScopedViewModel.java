package com.dp.sysmonitor.app.util.service;

import androidx.lifecycle.w;

import kotlin.d0.g;
import kotlinx.coroutines.a1;
import kotlinx.coroutines.e1;
import kotlinx.coroutines.l;
import kotlinx.coroutines.m0;
import kotlinx.coroutines.z;

/**
 * The parent class of any ViewModel that spawns the coroutines launched inside its scope.
 * All the coroutines launched in the scope of this ViewModel or join of it (e.g. children)
 * are cancelled if the ViewModel is cleared.
 */
public class ScopedViewModel extends w implements z {
    /**
     * One job per instance, shared by i() and d(). Nothing creates a new job after d() runs.
     */
    private final l scopeJob = e1.b(null, 1, null);

    /**
     * Overrides of d() must call super, or the job is never passed to a1.a.a.
     */
    @Override
    protected void d() {
        a1.a.a(scopeJob, null, 1, null);
    }

    @Override
    public g i() {
        return scopeJob.plus(m0.c());
    }
}
