// Stand-in for MaxLeap IM's result callback (not served by any registry).
package com.maxleap.im;

public abstract class DataHandler<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ParrotException e);
}
