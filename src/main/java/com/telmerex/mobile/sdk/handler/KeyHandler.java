/*
 * Runs a JSON array of secure element operations through the controller one at a time. Each
 * operation is serialised to a string for lookupValue, and the string answer is parsed back into a
 * JSONObject at the same index of a new array.
 */
package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.common.RepositoryException;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.repository.SeProcessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the backend's secure element operations one by one in the plugin (through the core) and
 * gives their answers, in the same order.
 */
public class KeyHandler implements SeProcessor {

    private final SdkController controller;

    public KeyHandler(SdkController controller) {
        this.controller = controller;
    }

    @Override
    public JSONArray process(JSONArray operations) throws RepositoryException {
        JSONArray results = new JSONArray();
        try {
            // Operations run in order, and the first failure stops the loop, so no partial array
            // is ever returned. An empty input gives an empty array.
            for (int i = 0; i < operations.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object, and the
                // JSONObject constructor throws it for an answer that is not one; both cases
                // become GENERAL_ERROR.
                results.put(new JSONObject(controller.lookupValue(operations.getJSONObject(i).toString())));
            }
        } catch (SdkRequestException e) {
            throw new RepositoryException(e.getError());
        } catch (JSONException e) {
            throw new RepositoryException(ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Invalid secure element operation", e));
        }
        return results;
    }
}
