/*
 * Checks the plain rules behind card rendering without any Android views: how bindings resolve
 * against item and card data, how form values survive a JSON round trip, and how date modes
 * validate and order their values.
 */
package com.qiyukf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class A2uiRulesTest {

    @Test
    public void bindingsReadItemBeforeDataAndFollowIndexes() throws Exception {
        JSONObject data = new JSONObject("{\"name\":\"card\",\"order\":{\"lines\":[{\"sku\":\"k1\"}]}}");
        JSONObject item = new JSONObject("{\"name\":\"item\"}");
        JSONObject name = new JSONObject("{\"binding\":\"name\"}");
        // Item data wins over card data for the same name, and card data is used only when the
        // item lacks it. A missing path yields null rather than the default, and a null binding
        // returns the default.
        assertEquals("item", A2uiBindings.resolveString("x", name, item, data));
        assertEquals("card", A2uiBindings.resolveString("x", name, new JSONObject(), data));
        assertEquals("k1", A2uiBindings.resolveString(null, new JSONObject("{\"binding\":\"order.lines[0].sku\"}"),
                item, data));
        assertNull(A2uiBindings.resolveString("x", new JSONObject("{\"binding\":\"order.missing\"}"), item, data));
        assertEquals("x", A2uiBindings.resolveString("x", null, item, data));
        // A plain string option serves as both label and value, while an object gives them
        // separately. A repeat bound to a non-array value yields no entries.
        List<A2uiOption> options = A2uiBindings.resolveOptions(
                new JSONArray("[\"a\",{\"label\":\"Bee\",\"value\":\"b\"}]"), null, item, data);
        assertEquals("a", options.get(0).label());
        assertEquals("b", options.get(1).value());
        assertEquals(1, A2uiBindings.resolveRepeat(new JSONObject("{\"binding\":\"order.lines\"}"), item, data).size());
        assertEquals(0, A2uiBindings.resolveRepeat(new JSONObject("{\"binding\":\"name\"}"), item, data).size());
    }

    @Test
    public void formValuesRoundTripThroughJson() throws Exception {
        A2uiFormValues values = new A2uiFormValues();
        values.putString("name", "Ann");
        values.put(Boolean.TRUE, "agree");
        values.put(new JSONArray("[{\"url\":\"u\"}]"), "items[0].files");
        // putDefault leaves an existing value in place, so name stays Ann. A null in the JSON is
        // dropped rather than kept as a key, and splitValues trims and skips empty parts.
        values.putDefault("name", "Bob");
        A2uiFormValues back = A2uiFormValues.fromJson(new JSONObject(values.toJson().toString()), null);
        assertEquals("Ann", back.getString("name"));
        assertEquals(Boolean.TRUE, back.get("agree"));
        assertEquals(1, ((JSONArray) back.get("items[0].files")).length());
        assertFalse(A2uiFormValues.fromJson(new JSONObject("{\"gone\":null}"), null).has("gone"));
        assertEquals(Arrays.asList("a", "b"), A2uiFormValues.splitValues(" a, ,b"));
    }

    @Test
    public void dateModesAreStrictAndRangesOrdered() {
        assertNull(A2uiDateModes.parseMode("week"));
        assertTrue(A2uiDateModes.isValid("date", "2024-02-29"));
        // Validation is strict: a day past the month's end and an hour without a leading zero both
        // fail. A range whose start equals its end is valid, one with a missing end is not, and
        // text that does not parse has no display form.
        assertFalse(A2uiDateModes.isValid("date", "2024-02-30"));
        assertFalse(A2uiDateModes.isValid("time", "9:05:00"));
        assertTrue(A2uiDateModes.isValid("datetimeRange", "2024-01-01 09:05:00"));
        assertTrue(A2uiDateModes.isValidRange("dateRange", "2024-01-01", "2024-01-01"));
        assertFalse(A2uiDateModes.isValidRange("dateRange", "2024-01-02", "2024-01-01"));
        assertFalse(A2uiDateModes.isValidRange("dateRange", "2024-01-01", null));
        assertEquals("09:05", A2uiDateModes.formatDisplay("time", "09:05:00"));
        assertNull(A2uiDateModes.formatDisplay("date", "tomorrow"));
    }
}
