package com.selsaro.FoodBeverage;

/**
 * Posted on EventBus; every subscriber gets every event and filters on action.
 */
public class MessageEvent {
    public final String action;
    public final int i;
    public final boolean b;
    public final String s0;
    public final String s1;

    public MessageEvent(String action, int i, boolean b, String s0, String s1) {
        this.action = action;
        this.i = i;
        this.b = b;
        this.s0 = s0;
        this.s1 = s1;
    }

    @Override
    public String toString() {
        return "MessageEvent{action=" + action + ", i=" + i + ", b=" + b + ", s0=" + s0 + ", s1=" + s1 + "}";
    }
}
