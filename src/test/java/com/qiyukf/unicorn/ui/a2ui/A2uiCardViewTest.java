/*
 * Drives A2uiCardView under Robolectric. Each test renders a card from JSON into a
 * FragmentActivity, acts on the real views as a user would, and checks the stored form values,
 * shown texts, toasts, dialogs and the calls recorded by the test Listener. The find, collect and
 * count helpers walk the view tree, and wheels and pick operate the latest date picker dialog.
 * changes and listener are fields of each test instance, so the last entry of changes is the
 * newest snapshot the card reported.
 */
package com.qiyukf.unicorn.ui.a2ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.qiyukf.A2uiCard;
import com.qiyukf.A2uiFormValues;
import com.qiyukf.A2uiMapInfo;
import com.qiyukf.A2uiScope;

import com.qiyukf.uikit.common.ui.MsgContainerLayout;
import com.qiyukf.unicorn.protocol.attach.notification.A2uiCardAttachment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class A2uiCardViewTest {

    private FragmentActivity activity;
    private final List<A2uiFormValues> changes = new ArrayList<>();
    private final Listener listener = new Listener(changes);

    /**
     * Shortcut for a fresh, editable card with no stored values.
     */
    private A2uiCardView render(String card, String data) throws Exception {
        return render(card, data, null, false);
    }

    private A2uiCardView render(String card, String data, A2uiFormValues values, boolean readOnly) throws Exception {
        // One activity per test is created lazily and reused, so several renders in one test
        // replace each other's content view.
        if (activity == null) {
            activity = Robolectric.setupActivity(FragmentActivity.class);
        }
        A2uiCardView view = new A2uiCardView(activity);
        activity.setContentView(view);
        view.renderForm(A2uiCard.fromJson(new JSONObject(card)), data == null ? null : new JSONObject(data), values,
                readOnly, listener);
        return view;
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep lets work running off the main thread post its result, and the second idle
        // then runs what it posted.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rendersTextAndReportsInputValue() throws Exception {
        A2uiCardView view = render("{\"root\":{\"type\":\"column\",\"children\":["
                + "{\"type\":\"text\",\"text\":\"Hello\"},{\"type\":\"input\",\"name\":\"phone\"}]}}", null);
        assertTrue(find(view, TextView.class, "Hello") != null);
        // Typing reports to the listener at once, without idling the looper.
        find(view, EditText.class, null).setText("12345");
        assertEquals("12345", changes.get(changes.size() - 1).getString("phone"));
    }

    @Test
    public void rendersLayoutNodesRepeatsMapTableAndBackground() throws Exception {
        A2uiCardView view = render("{\"config\":{\"theme\":{\"textColor\":\"#112233\"}},\"root\":{\"type\":\"card\","
                + "\"style\":{\"backgroundColor\":\"#FFEECC\"},\"children\":["
                + "{\"type\":\"row\",\"style\":{\"flexWrap\":\"wrap\"},\"children\":[{\"type\":\"badge\",\"tone\":\"info\",\"label\":\"New\"},{\"type\":\"divider\"}]},"
                + "{\"type\":\"column\",\"repeat\":{\"binding\":\"lines\"},\"children\":[{\"type\":\"text\",\"text\":{\"binding\":\"name\"}}]},"
                + "{\"type\":\"image\",\"src\":\"/missing.png\"},"
                + "{\"type\":\"map\",\"name\":\"Shop\",\"address\":\"1 Road\"},"
                + "{\"type\":\"table\",\"name\":\"tbl\",\"rows\":{\"binding\":\"lines\"},\"columns\":[{\"key\":\"name\",\"title\":\"Item\"}]}]}}",
                "{\"lines\":[{\"name\":\"Kettle\"},{\"name\":\"Mug\"}]}");
        // The theme text color reaches text bound inside a repeated child.
        assertEquals(0xFF112233, find(view, TextView.class, "Kettle").getCurrentTextColor());
        assertTrue(find(view, TextView.class, "New") != null && find(view, TextView.class, "Item") != null);
        // Mug appears twice: once from the repeated column and once as a table cell.
        assertEquals(2, count(view, "Mug"));
        // The table stores its bound rows under its name as a JSON array, two rows here.
        assertEquals(2, view.formValues.get("tbl") instanceof JSONArray ? ((JSONArray) view.formValues.get("tbl")).length() : -1);
        find(view, TextView.class, "Shop").performClick();
        // performClick on the parent returns true only if it has a click listener; the first
        // recorded event is the map event.
        assertTrue(((View) find(view, TextView.class, "Shop").getParent()).performClick());
        assertEquals("map Shop", listener.events.get(0));
        ImageView image = find(view, ImageView.class, null);
        // The image loads asynchronously, so the looper is idled up to 100 times until a drawable
        // appears, even for the missing file.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            idle();
        }
        assertTrue(image.getDrawable() != null);
        MsgContainerLayout bubble = new MsgContainerLayout(activity);
        // applyBackground puts an A2uiCardBackground on the message bubble, and the card root
        // keeps no background of its own.
        view.applyBackground(bubble, new GradientDrawable());
        assertTrue(bubble.getBackground() instanceof A2uiCardBackground);
        assertEquals(null, view.getChildAt(0).getBackground());
    }

    @Test
    public void formInputsUpdateValuesUnderScopedKeys() throws Exception {
        A2uiCardView view = render("{\"root\":{\"type\":\"column\",\"children\":["
                + "{\"type\":\"select\",\"name\":\"reason\",\"options\":[{\"label\":\"A\",\"value\":\"a\"},{\"label\":\"B\",\"value\":\"b\"}]},"
                + "{\"type\":\"radio\",\"name\":\"contact\",\"value\":\"one\",\"options\":[\"one\",\"two\"]},"
                + "{\"type\":\"checkbox\",\"name\":\"agree\",\"label\":\"Agree\"},"
                + "{\"type\":\"checkboxGroup\",\"name\":\"tags\",\"options\":[\"x\",\"y\"]},"
                + "{\"type\":\"buttonGroup\",\"mode\":\"multiple\",\"name\":\"sizes\",\"options\":[\"S\",\"M\"]},"
                + "{\"type\":\"numberStepper\",\"name\":\"qty\",\"min\":1,\"max\":2},"
                + "{\"type\":\"column\",\"repeat\":{\"binding\":\"lines\"},\"children\":[{\"type\":\"input\",\"name\":\"note\"}]}]}}",
                "{\"lines\":[{},{}]}");
        // The select shows its placeholder until a value is chosen; tapping it opens the option
        // sheet as the latest dialog.
        find(view, TextView.class, "Please choose").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), CheckBox.class, "B").performClick();
        // A pick in a single select closes the sheet, and the box shows the label B while the
        // stored value is b.
        assertFalse(sheet.isShowing());
        assertTrue(find(view, TextView.class, "B") != null);
        find(view, RadioButton.class, "two").performClick();
        // Radio buttons of one field are exclusive.
        assertFalse(find(view, RadioButton.class, "one").isChecked());
        find(view, CheckBox.class, "y").performClick();
        find(view, CheckBox.class, "x").performClick();
        find(view, CheckBox.class, "M").performClick();
        find(view, CheckBox.class, "Agree").performClick();
        // The stepper starts at its minimum of 1 and stops at its maximum of 2, so the second tap
        // changes nothing; the value is stored as a Long.
        find(view, Button.class, "+").performClick();
        find(view, Button.class, "+").performClick();
        ArrayList<EditText> notes = new ArrayList<>();
        collect(view, EditText.class, notes);
        // Each repeated input is keyed by its row, so the second note lands under lines[1].note.
        notes.get(1).setText("fragile");
        A2uiFormValues last = changes.get(changes.size() - 1);
        assertEquals("b", last.getString("reason"));
        assertEquals("two", last.getString("contact"));
        // A checkbox group keeps values in tap order, so ticking y then x gives y,x.
        assertEquals("y,x", last.getString("tags"));
        assertEquals("M", last.getString("sizes"));
        assertEquals("fragile", last.getString("lines[1].note"));
        assertEquals(Boolean.TRUE, view.formValues.get("agree"));
        assertEquals(2L, view.formValues.get("qty"));
    }

    @Test
    public void datePickersStoreClearAndRefuseBackwardRange() throws Exception {
        A2uiCardView view = render("{\"root\":{\"type\":\"column\",\"children\":["
                + "{\"type\":\"dateTimePicker\",\"name\":\"day\",\"mode\":\"date\",\"value\":\"2024-12-06\"},"
                + "{\"type\":\"dateTimePicker\",\"name\":\"at\",\"mode\":\"time\",\"value\":\"09:05:00\"},"
                + "{\"type\":\"dateTimePicker\",\"name\":\"trip\",\"mode\":\"dateRange\",\"required\":true},"
                + "{\"type\":\"button\",\"label\":\"Go\",\"action\":{\"type\":\"submit\"}}]}}", null);
        // A date value that already matches its mode is shown as stored.
        TextView day = find(view, TextView.class, "2024-12-06");
        day.performClick();
        // Month wheel 1 shows 12 for December because it holds 0 to 11 and displays 1 to 12;
        // pick(1, 1) then selects February.
        assertEquals("12", find(wheels().get(1), EditText.class, null).getText().toString());
        pick(1, 1);
        assertEquals("2024-02-06", view.formValues.getString("day"));
        day.performClick();
        pick(2, 10);
        assertEquals("2024-02-10", view.formValues.getString("day"));
        // The time field shows its stored 09:05:00 without the seconds.
        assertTrue(find(view, TextView.class, "09:05") != null);
        // A long click clears the field and brings back the placeholder.
        day.performLongClick();
        assertEquals("", view.formValues.getString("day"));
        assertEquals("Select date", day.getText().toString());
        find(view, TextView.class, "Start date").performClick();
        // Confirming a start opens the end picker straight away, so the next pick sets the end.
        pick(0, 2020);
        assertEquals("2020", view.formValues.getString("trip.start").substring(0, 4));
        pick(0, 2019);
        // An end year before the start is refused with a toast, and no end is stored.
        assertEquals("The end must not be before the start", ShadowToast.getTextOfLatestToast());
        assertFalse(view.formValues.has("trip.end") && !view.formValues.getString("trip.end").isEmpty());
        // A submit with the range incomplete shows an inline required error.
        find(view, Button.class, "Go").performClick();
        assertTrue(find(view, TextView.class, "Please fill in trip.start").isShown());
        find(view, TextView.class, "End date").performClick();
        // Tapping End date on its own opens the end picker, and a later year is accepted.
        pick(0, 2021);
        assertEquals("2021", view.formValues.getString("trip.end").substring(0, 4));
    }

    /**
     * Shared form: a required input and checkbox, a stepper from 1 to 5, a submit button named
     * refund and a link button whose url is bound to data.
     */
    private static final String FORM = "{\"root\":{\"type\":\"column\",\"children\":["
            + "{\"type\":\"input\",\"name\":\"name\",\"label\":\"Name\",\"required\":true},"
            + "{\"type\":\"checkbox\",\"name\":\"agree\",\"label\":\"Agree\",\"required\":true},"
            + "{\"type\":\"numberStepper\",\"name\":\"qty\",\"min\":1,\"max\":5},"
            + "{\"type\":\"button\",\"label\":\"Send\",\"action\":{\"type\":\"submit\",\"name\":\"refund\"}},"
            + "{\"type\":\"button\",\"label\":\"Help\",\"action\":{\"type\":\"link\",\"url\":{\"binding\":\"help\"}}}]}}";

    @Test
    public void submitValidatesThenCallsOnSubmit() throws Exception {
        A2uiCardAttachment attachment = new A2uiCardAttachment(new JSONObject());
        activity = Robolectric.setupActivity(FragmentActivity.class);
        A2uiCardView view = new A2uiCardView(activity);
        // The attachment is set before rendering, and the field errors the form records are then
        // read back from it.
        view.setAttachment(attachment, null);
        activity.setContentView(view);
        view.renderForm(A2uiCard.fromJson(new JSONObject(FORM)), new JSONObject("{\"help\":\"https://help\"}"), null,
                false, listener);
        Button send = find(view, Button.class, "Send");
        send.performClick();
        // The first send fails on the empty name, shown both inline and in the attachment's error
        // map; typing a value removes that entry.
        assertTrue(find(view, TextView.class, "Please fill in Name").isShown());
        assertEquals("Please fill in Name", attachment.getFieldErrors().get("name"));
        find(view, EditText.class, null).setText("Ann");
        assertFalse(attachment.getFieldErrors().containsKey("name"));
        send.performClick();
        // With the name filled, the unticked required checkbox blocks the second send with a
        // toast.
        assertEquals("Please tick this box", ShadowToast.getTextOfLatestToast());
        find(view, CheckBox.class, "Agree").performClick();
        send.performClick();
        find(view, Button.class, "Help").performClick();
        // Only the third send reaches onSubmit, so there are two events: the submit with name,
        // agree and the stepper's starting 1, then the link with its bound url.
        assertEquals(2, listener.events.size());
        assertEquals("submit refund {\"agree\":true,\"qty\":1,\"name\":\"Ann\"}", listener.events.get(0));
        assertEquals("link https://help", listener.events.get(1));
    }

    @Test
    public void readOnlyAndRestoredStateKeepValuesAndErrors() throws Exception {
        A2uiFormValues stored = new A2uiFormValues();
        stored.putString("name", "Ann");
        A2uiCardView view = render(FORM, null, stored, true);
        EditText input = find(view, EditText.class, null);
        assertEquals("Ann", input.getText().toString());
        // Read-only rendering fills in stored values and disables the input, the buttons and the
        // checkbox.
        assertFalse(input.isEnabled() || find(view, Button.class, "Send").isEnabled()
                || find(view, CheckBox.class, "Agree").isEnabled());

        A2uiCardAttachment attachment = new A2uiCardAttachment(new JSONObject());
        attachment.getFieldErrors().put("name", "Please fill in Name");
        A2uiCardView.FormState state = new A2uiCardView.FormState();
        view.setAttachment(attachment, null);
        view.setFormState(state, false);
        // Errors stored on the attachment reappear inline when the form is rendered again.
        view.renderForm(A2uiCard.fromJson(new JSONObject(FORM)), null, null, false, listener);
        assertTrue(find(view, TextView.class, "Please fill in Name").isShown());
        find(view, Button.class, "+").performClick();
        // After a stepper tap, mergeValues of the view's own values carries no qty, yet the next
        // render shows qty 2, so the tapped value survives a re-render with this form state.
        assertFalse(view.mergeValues(view.formValues).has("qty"));
        view.renderForm(A2uiCard.fromJson(new JSONObject(FORM)), null, null, false, listener);
        assertEquals(2L, view.formValues.get("qty"));
        // reset removes every child view.
        view.reset();
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void tableFieldsValidateAndBrokenRowsShowLoadError() throws Exception {
        A2uiCardView view = render("{\"root\":{\"type\":\"column\",\"children\":["
                + "{\"type\":\"table\",\"name\":\"lines\",\"rows\":{\"binding\":\"lines\"},\"columns\":["
                + "{\"key\":\"qty\",\"title\":\"Qty\",\"field\":{\"min\":1,\"max\":{\"binding\":\"cap\"}}},"
                + "{\"key\":\"a\"},{\"key\":\"b\"},{\"key\":\"c\"}]},"
                + "{\"type\":\"table\",\"name\":\"broken\",\"rows\":\"nope\"},"
                + "{\"type\":\"button\",\"label\":\"Send\",\"action\":{\"type\":\"submit\"}}]}}",
                "{\"lines\":[{\"qty\":0}],\"cap\":1}");
        // Rows bound to a plain string show the load error instead of a table.
        assertTrue(find(view, TextView.class, "The table could not be loaded") != null);
        find(view, Button.class, "Send").performClick();
        // The max comes from the cap binding, so the row's qty of 0 fails the range 1 to 1 and the
        // submit is blocked.
        assertEquals("Enter a value from 1 to 1", ShadowToast.getTextOfLatestToast());
        idle();
        Button plus = find(view, Button.class, "+");
        // Once the looper has run layout, the row's plus button fits inside its parent's width.
        assertTrue(plus.getRight() > 0 && plus.getRight() <= ((View) plus.getParent()).getWidth());
        plus.performClick();
        plus.performClick();
        // Two taps from 0 stop at the bound maximum of 1, stored as a Long in the row's JSON.
        assertEquals(1L, ((JSONArray) view.formValues.get("lines")).getJSONObject(0).get("qty"));
        find(view, Button.class, "Send").performClick();
        // With every row valid, the submit goes through and is the only event.
        assertEquals(1, listener.events.size());
    }

    /** Sets one wheel of the open picker and confirms it. */
    private static void pick(int wheel, int value) {
        wheels().get(wheel).setValue(value);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm posted to the main looper before the test checks any
        // values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The wheels of the open picker. */
    private static ArrayList<NumberPicker> wheels() {
        ArrayList<NumberPicker> wheels = new ArrayList<>();
        // Wheels are collected in view order, so in a date mode wheel 0 is the year, 1 the month
        // and 2 the day.
        collect(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), NumberPicker.class, wheels);
        return wheels;
    }

    /**
     * Counts TextViews, buttons and inputs included, whose text equals the given text exactly.
     */
    static int count(View root, String text) {
        ArrayList<TextView> all = new ArrayList<>();
        collect(root, TextView.class, all);
        int n = 0;
        for (TextView view : all) {
            n += text.equals(view.getText().toString()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Depth-first walk that adds the root itself when it matches, then each descendant in child
     * order.
     */
    static <T extends View> void collect(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
    }

    /**
     * Depth-first search that returns the first match in child order, or null. A null text matches
     * any view of the type; a non-null text needs the type to be a TextView, since the match casts
     * to it.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Records every callback. Form snapshots go to the shared changes list, and link, map and
     * submit calls become short strings in events; the submit string holds the submitted values as
     * JSON.
     */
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
