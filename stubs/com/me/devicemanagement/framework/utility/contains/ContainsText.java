// Stand-in for the maker's utility library: something with a text form.
package com.me.devicemanagement.framework.utility.contains;

public interface ContainsText {

    String getText();
}
