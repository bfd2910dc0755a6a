// Stand-in for Google Play services tasks: called once a task has finished, either way.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
