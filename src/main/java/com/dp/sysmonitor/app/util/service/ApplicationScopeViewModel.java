package com.dp.sysmonitor.app.util.service;

import android.app.Application;

import androidx.lifecycle.a;

import kotlin.d0.g;
import kotlinx.coroutines.a1;
import kotlinx.coroutines.e1;
import kotlinx.coroutines.l;
import kotlinx.coroutines.m0;
import kotlinx.coroutines.z;

/**
 * The parent class of any ViewModel that spawns the coroutines launched inside its scope.
 * All the coroutines launched in the scope of this ViewModel are cancelled if the ViewModel
 * is cleared. Similar to [ScopedViewModel], but holds the Application.
 */
public class ApplicationScopeViewModel extends a implements z {
    private final Application application;
    /**
     * Created once per instance and never replaced, so i() and d() always use the same job.
     */
    private final l job = e1.b(null, 1, null);

    public ApplicationScopeViewModel(Application application) {
        super(application);
        this.application = application;
    }

    protected final Application requireApplication() {
        return application;
    }

    @Override
    public g i() {
        return job.plus(m0.c());
    }

    /**
     * A subclass that overrides d() without calling super skips this call on the job.
     */
    @Override
    protected void d() {
        a1.a.a(job, null, 1, null);
    }
}
