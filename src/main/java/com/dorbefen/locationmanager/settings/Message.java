/*
 * Holds one named setting value with a type code, a separately changeable current value and
 * optional label, extra and enabled/active flags.
 */
package com.dorbefen.locationmanager.settings;

import androidx.annotation.Nullable;

class Message {
    /**
     * Codes stored in type; nothing here checks them against the value's actual class.
     */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_INTEGER = 1;
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_BOOLEAN = 3;
    public static final int TYPE_LONG = 4;
    public static final int TYPE_JSON_OBJECT = 5;
    public static final int TYPE_JSON_ARRAY = 6;
    public String name;
    public String label = null;
    public Object value;
    public Object currentValue;
    public int type;
    /**
     * Boxed flags default to false and stay false unless the full constructor receives a non-null
     * value.
     */
    public Boolean enabled = false;
    public Boolean active = false;
    public Object extra;

    public Message(String name, int type, Object value) {
        init(name, type, value);
    }

    /**
     * Null enabled, active or extra arguments keep the defaults, while label is assigned even when
     * null.
     */
    public Message(String name, int type, Object value, @Nullable Object extra, @Nullable String label, @Nullable Boolean enabled, @Nullable Boolean active) {
        init(name, type, value);
        this.label = label;
        if (enabled != null) this.enabled = enabled;
        if (active != null) this.active = active;
        if (extra != null) this.extra = extra;
    }

    /**
     * currentValue starts as the same reference as value.
     */
    private void init(String name,  int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
        // The current value starts out as the given value.
        this.currentValue = this.value;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    /**
     * Only currentValue changes, and value keeps what the constructor gave.
     */
    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }
}
