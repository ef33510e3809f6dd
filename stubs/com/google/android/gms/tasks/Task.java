// Stand-in for com.google.android.gms.tasks.Task of Google Play services (play-services-tasks, served only
// as an AAR), with the members the app's update check calls. Used by the Play in-app update stand-in.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
