/*
 * Immutable bus message whose private constructor makes the obtain overloads the only way to build
 * one. Each overload fills the arguments it does not take with 0 and obj with null. Every call
 * creates a new instance, and nothing is pooled or recycled.
 */
package com.valvirex.msg;

/**
 * A message carried by Rxbus: what it is about (what), two int arguments and an object.
 */
public class Msg {
    private final int what;
    private final int arg1;
    private final int arg2;
    private final Object obj;

    private Msg(int what, int arg1, int arg2, Object obj) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.obj = obj;
    }

    public static Msg obtain(int what) {
        return new Msg(what, 0, 0, null);
    }

    public static Msg obtain(int what, Object obj) {
        return new Msg(what, 0, 0, obj);
    }

    /**
     * The overload is chosen by static type: obtain(3, 5) lands here with arg1 5, while obtain(3,
     * Integer.valueOf(5)) picks the Object overload and leaves arg1 at 0.
     */
    public static Msg obtain(int what, int arg1) {
        return new Msg(what, arg1, 0, null);
    }

    public static Msg obtain(int what, int arg1, Object obj) {
        return new Msg(what, arg1, 0, obj);
    }

    public static Msg obtain(int what, int arg1, int arg2, Object obj) {
        return new Msg(what, arg1, arg2, obj);
    }

    public int what() {
        return what;
    }

    public int arg1() {
        return arg1;
    }

    public int arg2() {
        return arg2;
    }

    public Object obj() {
        return obj;
    }

    @Override
    public String toString() {
        return "Msg{what=" + what + ", arg1=" + arg1 + ", arg2=" + arg2 + ", obj=" + obj + "}";
    }
}
