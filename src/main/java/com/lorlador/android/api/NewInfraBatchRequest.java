package com.lorlador.android.api;

import com.lorlador.android.utils.LogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Data model object that holds all the request information.
 */
public class NewInfraBatchRequest {

    public String mRelativeUrl;

    public String mHttpMethod;

    public String mReuqestBody;

    public NewInfraBatchRequest() {
        super();
    }

    /**
     * Convert a list of requests to a JSON array object for the batch request
     * 
     * @param requests list of NewInfraBatchRequest
     * @return JSON array as a string
     */
    public static String convertRequestsToJSONArray(List<NewInfraBatchRequest> requests) {
        // Output looks like {"requests":[{"relative_url":"/a","method":"GET","body":null}]}, and
        // an empty list gives {"requests":[]}. The body is added as a string, so a JSON body ends
        // up nested as escaped text.
        JsonObject base = new JsonObject();
        JsonArray jArray = new JsonArray();
        for (NewInfraBatchRequest req : requests) {
            JsonObject jBatchRequest = new JsonObject();
            jBatchRequest.addProperty("relative_url", req.mRelativeUrl);
            jBatchRequest.addProperty("method", req.mHttpMethod);
            // A null body is written as an explicit JSON null, so every entry has a body key.
            if (req.mReuqestBody == null)
                jBatchRequest.add("body", JsonNull.INSTANCE);
            else
                jBatchRequest.addProperty("body", req.mReuqestBody);
            jArray.add(jBatchRequest);
        }
        base.add("requests", jArray);
        LogUtil.d("Batch", "The json request: " + base.toString());
        return base.toString();
    }

}
