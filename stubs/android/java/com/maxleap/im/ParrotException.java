// Stand-in for MaxLeap IM's error (not served by any registry).
package com.maxleap.im;

public class ParrotException extends Exception {

    public ParrotException(String message) {
        super(message);
    }

    public ParrotException(Throwable cause) {
        super(cause);
    }
}
