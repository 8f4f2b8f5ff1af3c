package com.dp.sysmonitor.app.util.service;

import androidx.lifecycle.ViewModel;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

/**
 * The parent class of any ViewModel that spawns the coroutines launched inside its scope.
 * All the coroutines launched in the scope of this ViewModel or join of it (e.g. children)
 * are cancelled if the ViewModel is cleared.
 */
public class ScopedViewModel extends ViewModel implements CoroutineScope {
    /**
     * One job per instance, shared by getCoroutineContext() and onCleared(). Nothing creates a new job after onCleared() runs.
     */
    private final CompletableJob scopeJob = JobKt.Job(null);

    /**
     * Overrides of onCleared() must call super, or the job is never cancelled.
     */
    @Override
    protected void onCleared() {
        scopeJob.cancel((CancellationException) null);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return scopeJob.plus(Dispatchers.getMain());
    }
}
