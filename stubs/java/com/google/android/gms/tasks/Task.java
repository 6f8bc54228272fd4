package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task (not served): the result of an asynchronous operation; a
 * listener added to it is told once the operation has completed.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
