package com.dp.sysmonitor.app.util.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.io.Closeable;

/** A wrapper around [ServiceConnection] that keeps track of bind and unbind statuses.
 * This helps to avoid service unbind errors.
 */
public class ServiceBinder implements Closeable {
    /**
     * Tracks only this object's own bind calls. unbind does nothing unless bind ran since the last
     * unbind.
     */
    private boolean bound;
    private Class<?> serviceClass;
    private ServiceConnection connection;

    /**
     * Stores a causal service connection and its service class for later unbinding.
     * Do not forget to call [close] after using this class.
     * @param serviceClass The to-be-bound service class
     * @param connection The service connection
     */
    public ServiceBinder(final Class<?> serviceClass, final ServiceConnection connection) {
        this.serviceClass = serviceClass;
        this.connection = connection;
        bound = false;
    }

    /**
     * Binds the service to the application.
     * @throws IllegalStateException If this instance is [close]d
     */
    public void bind(Context context) {
        // close only drops the connection and does not unbind, and a closed binder refuses to bind
        // again.
        if(connection == null) {
            throw new IllegalStateException("This ServiceBinder has already been closed.");
        }
        context.bindService(new Intent(context, serviceClass), connection, Context.BIND_ABOVE_CLIENT);
        bound = true;
    }

    /**
     * Unbinds the service from the application.
     */
    public void unbind(Context context) {
        // After close the connection is null, so unbindService is skipped even while bound. Call
        // unbind before close.
        if(bound && connection != null) {
            context.unbindService(connection);
        }
        bound = false;
    }

    @Override
    public void close() {
        connection = null;
    }
}
