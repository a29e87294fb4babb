package com.dalrabex.engine.dxp.impl.core;

/**
 * A business key: Static keeps value as it is, XML takes it by the XPath in value.
 */
public class BizKey {
    public enum Type {
        Static, XML
    }

    private String name;
    /**
     * Null until set by the setter or the constructor.
     */
    private Type type;
    private String value;

    public BizKey() {
    }

    /**
     * Stores the arguments as given without checks, so a null name, type or value passes through.
     */
    public BizKey(String name, Type type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
