// Stand-in for Play services' OnSuccessListener (AAR only).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
