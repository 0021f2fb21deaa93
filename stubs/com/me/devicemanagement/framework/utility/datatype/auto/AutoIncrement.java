// Stand-in for the maker's utility library: a counter handing out consecutive numbers.
package com.me.devicemanagement.framework.utility.datatype.auto;

public class AutoIncrement {

    private int value;

    private AutoIncrement(int start) {
        this.value = start;
    }

    public static AutoIncrement from(int start) {
        return new AutoIncrement(start);
    }

    /**
     * Returns the current value, then moves on; from(1) gives 1, 2, 3, ...
     */
    public int next() {
        return value++;
    }
}
