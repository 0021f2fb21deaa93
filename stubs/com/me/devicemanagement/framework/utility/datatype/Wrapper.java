// Stand-in for the maker's utility library: a mutable holder for use inside lambdas.
package com.me.devicemanagement.framework.utility.datatype;

public class Wrapper<T> {

    public T val;

    public Wrapper() {
    }

    public Wrapper(T val) {
        this.val = val;
    }

    public T get() {
        return val;
    }

    public void set(T val) {
        this.val = val;
    }
}
