package com.dp.sysmonitor.app.util.service;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

/**
 * The parent class of any ViewModel that spawns the coroutines launched inside its scope.
 * All the coroutines launched in the scope of this ViewModel are cancelled if the ViewModel
 * is cleared. Similar to [ScopedViewModel], but holds the Application.
 */
public class ApplicationScopeViewModel extends AndroidViewModel implements CoroutineScope {
    private final Application application;
    /**
     * Created once per instance and never replaced, so getCoroutineContext() and onCleared() always use the same job.
     */
    private final CompletableJob job = JobKt.Job(null);

    public ApplicationScopeViewModel(Application application) {
        super(application);
        this.application = application;
    }

    protected final Application requireApplication() {
        return application;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return job.plus(Dispatchers.getMain());
    }

    /**
     * A subclass that overrides onCleared() without calling super skips this call on the job.
     */
    @Override
    protected void onCleared() {
        job.cancel((CancellationException) null);
    }
}
