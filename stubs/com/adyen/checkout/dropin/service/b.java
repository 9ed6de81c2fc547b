// Stand-in for Adyen's drop-in Service (drop-in v4, AAR only), under the minified names its callers
// use: the drop-in hands a payment to n and an action's details to m; p takes the call's result
// back to the drop-in, and is kept here, where the payment screen (or a test) reads it.
package com.adyen.checkout.dropin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.adyen.checkout.components.ActionComponentData;
import com.adyen.checkout.components.k;

import org.json.JSONObject;

public abstract class b extends Service {
    public e result;

    public abstract void m(ActionComponentData actionComponentData, JSONObject actionComponentJson);

    public abstract void n(k paymentComponentState, JSONObject paymentComponentJson);

    public void p(e result) {
        this.result = result;
    }

    /**
     * No binder is returned here; Adyen's service returns one for the drop-in to bind to.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
