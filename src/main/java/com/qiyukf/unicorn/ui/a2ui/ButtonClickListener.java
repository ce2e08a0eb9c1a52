package com.qiyukf.unicorn.ui.a2ui;

import android.view.View;

import com.qiyukf.A2uiNode;
import com.qiyukf.A2uiScope;

import org.json.JSONObject;

import java.util.List;

/**
 * A link button hands its URL to onLink. A submit button validates the fields in its scope, then
 * the checkbox, stepper and table rules, and only then calls onSubmit with the action's name, the
 * values seen from its scope, all values and the scopes.
 */
final class ButtonClickListener implements View.OnClickListener {
    private final A2uiCardView view;
    private final A2uiNode node;
    private final JSONObject item;
    private final List<A2uiScope> scopes;

    ButtonClickListener(A2uiCardView view, A2uiNode node, JSONObject item, List<A2uiScope> scopes) {
        this.view = view;
        this.node = node;
        this.item = item;
        this.scopes = scopes;
    }

    @Override
    public void onClick(View clicked) {
        JSONObject action = node.objectProp("action");
        A2uiCardView.CardListener listener = view.listener;
        if (action == null || view.readOnly || listener == null) {
            return;
        }
        String type = action.optString("type");
        if ("link".equals(type)) {
            String url = A2uiCardView.resolveUrl(view, action, item);
            if (url != null && !url.isEmpty()) {
                listener.onLink(url);
            }
        } else if ("submit".equals(type) && A2uiCardView.validate(view, scopes)
                && A2uiCardView.validateAndToast(view, scopes)) {
            listener.onSubmit(action.optString("name"), A2uiCardView.collectValues(view, scopes),
                    view.mergeValues(view.formValues), scopes);
        }
    }
}
