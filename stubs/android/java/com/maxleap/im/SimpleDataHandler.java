// Stand-in for MaxLeap IM's callback that ignores errors (not served by any registry).
package com.maxleap.im;

public abstract class SimpleDataHandler<T> extends DataHandler<T> {

    @Override
    public void onError(ParrotException e) {
    }
}
