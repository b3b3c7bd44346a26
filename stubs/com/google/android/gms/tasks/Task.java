/*
 * Stand-in for Google Play services' Task: a finished call holding its result or its failure.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /** Throws the failure when it is of the given type, any other failure wrapped. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            // Google's Task wraps a failure of another type in RuntimeExecutionException, not
            // IllegalStateException.
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
