/*
 * Immutable record of one push-tag result: public final fields set once in the constructor and
 * printed by toString for logging.
 */
package com.selsaro.FoodBeverage;

/**
 * Posted on EventBus; every subscriber gets every event and filters on action.
 */
public class MessageEvent {
    public final String action;
    public final int errorCode;
    /**
     * Passed in separately from errorCode; TagAliasOperatorHelper sets it true only when errorCode
     * is 0.
     */
    public final boolean success;
    /**
     * Text of the tag set, which can be the word null.
     */
    public final String tags;
    public final String operation;

    public MessageEvent(String action, int errorCode, boolean success, String tags, String operation) {
        this.action = action;
        this.errorCode = errorCode;
        this.success = success;
        this.tags = tags;
        this.operation = operation;
    }

    @Override
    public String toString() {
        return "MessageEvent{action=" + action + ", errorCode=" + errorCode + ", success=" + success
                + ", tags=" + tags + ", operation=" + operation + "}";
    }
}
