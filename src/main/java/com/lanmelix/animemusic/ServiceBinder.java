package com.lanmelix.animemusic;

import android.os.Binder;

/**
 * Binder returned from onBind; bound clients in this process take the service from it.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder( T service )
    {
        this.service = service;
    }

    /**
     * Returns the same instance that was given to the constructor.
     */
    public T getService()
    {
        return service;
    }
}
