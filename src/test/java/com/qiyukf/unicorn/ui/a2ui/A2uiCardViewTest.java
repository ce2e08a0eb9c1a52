package com.qiyukf.unicorn.ui.a2ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.qiyukf.A2uiCard;
import com.qiyukf.A2uiFormValues;
import com.qiyukf.A2uiMapInfo;
import com.qiyukf.A2uiScope;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class A2uiCardViewTest {

    @Test
    public void rendersTextAndReportsInputValue() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        A2uiCardView view = new A2uiCardView(activity);
        activity.setContentView(view);
        List<A2uiFormValues> changes = new ArrayList<>();
        view.renderForm(A2uiCard.fromJson(new JSONObject("{\"root\":{\"type\":\"column\",\"children\":["
                + "{\"type\":\"text\",\"text\":\"Hello\"},{\"type\":\"input\",\"name\":\"phone\"}]}}")),
                null, null, false, new Listener(changes));
        assertTrue(find(view, TextView.class, "Hello") != null);
        find(view, EditText.class, null).setText("12345");
        assertEquals("12345", changes.get(changes.size() - 1).getString("phone"));
    }

    static <T extends android.view.View> T find(android.view.View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static final class Listener implements A2uiCardView.CardListener {
        final List<A2uiFormValues> changes;
        final List<String> events = new ArrayList<>();

        Listener(List<A2uiFormValues> changes) {
            this.changes = changes;
        }

        @Override
        public void onFormValuesChanged(A2uiFormValues values) {
            changes.add(values);
        }

        @Override
        public void onLink(String url) {
            events.add("link " + url);
        }

        @Override
        public void onMap(A2uiMapInfo mapInfo) {
            events.add("map " + mapInfo.name);
        }

        @Override
        public void onSubmit(String action, A2uiFormValues values, A2uiFormValues allValues, List<A2uiScope> scopes) {
            events.add("submit " + action + " " + values.toJson());
        }
    }
}
