// Stand-in for Google Play services' OnCompleteListener: told when a task finishes.
package com.google.android.gms.tasks;

public interface OnCompleteListener {
    void onComplete(Task task);
}
