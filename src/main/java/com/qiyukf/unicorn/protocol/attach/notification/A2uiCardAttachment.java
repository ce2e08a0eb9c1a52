package com.qiyukf.unicorn.protocol.attach.notification;

import com.qiyukf.module.log.base.AbsUnicornLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * A card message as the session keeps it: the card message JSON ({"card", "data", "formValues",
 * "readonly", "tableDrafts"}), the field errors and upload sessions that outlive a re-render, and
 * whether a submit is under way.
 */
public class A2uiCardAttachment {
    private final JSONObject cardMsg;
    private final LinkedHashMap<String, String> fieldErrors = new LinkedHashMap<>();
    private final LinkedHashMap<String, Object> uploadSessions = new LinkedHashMap<>();
    private boolean submitting;

    public A2uiCardAttachment(JSONObject cardMsg) {
        this.cardMsg = cardMsg;
    }

    public JSONObject getCardMsg() {
        return cardMsg;
    }

    public LinkedHashMap<String, String> getFieldErrors() {
        return fieldErrors;
    }

    public LinkedHashMap<String, Object> getUploadSessions() {
        return uploadSessions;
    }

    public boolean isSubmitting() {
        return submitting;
    }

    public void setSubmitting(boolean submitting) {
        this.submitting = submitting;
    }

    public void setFormValues(JSONObject values) {
        try {
            cardMsg.put("formValues", values);
        } catch (JSONException e) {
            AbsUnicornLog.e("A2uiCardAttachment", "form values not stored", e);
        }
    }
}
