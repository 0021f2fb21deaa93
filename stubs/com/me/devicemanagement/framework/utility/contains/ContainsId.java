// Stand-in for the maker's utility library: something with a numeric id.
package com.me.devicemanagement.framework.utility.contains;

public interface ContainsId {

    Integer getId();

    /**
     * The id as text, "null" when there is none.
     */
    default String getIdStr() {
        return String.valueOf(getId());
    }
}
