// Stand-in for Google Play services' Task, which no registry here serves: a result that is
// already there, handed to each listener at once.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        // A null result means failure here, unlike Play services.
        return result != null;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
