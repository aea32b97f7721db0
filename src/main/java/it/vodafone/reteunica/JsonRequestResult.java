/*
 * Declares a callback for a JSON request: either a parsed result or a token error.
 */
package it.vodafone.reteunica;

import org.json.JSONObject;

public interface JsonRequestResult {
    void setJsonResult(JSONObject result);

    void tokenError();
}
