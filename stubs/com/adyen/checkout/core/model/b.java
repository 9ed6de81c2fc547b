// Stand-in for Adyen's JSON helper (drop-in v4, AAR only), under the minified names its callers
// use: f indents a JSON object.
package com.adyen.checkout.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class b {
    public static String f(JSONObject json) {
        try {
            return json.toString(2);
        } catch (JSONException e) {
            return json.toString();
        }
    }
}
