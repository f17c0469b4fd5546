package com.utils;

/**
 * A value that stands for "no value" where null can't be passed.
 */
public final class Empty {

    public static final Empty EMPTY = new Empty();

    private Empty() {
    }

    @Override
    public String toString() {
        return "EMPTY";
    }
}
