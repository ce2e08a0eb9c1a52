/*
 * An immutable label and value pair for choice fields; resolveOptions uses a plain string entry as
 * both.
 */
package com.qiyukf;

public final class A2uiOption {
    private final String label;
    private final String value;

    public A2uiOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String label() {
        return label;
    }

    public String value() {
        return value;
    }
}
