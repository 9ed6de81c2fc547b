// Stand-in for Play services' OnFailureListener (AAR only).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
