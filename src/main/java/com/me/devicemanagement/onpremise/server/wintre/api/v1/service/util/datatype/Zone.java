/*
 * Pairs a non-null zone name with a value that must be non-null at construction, and prints them
 * as "name : value".
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype;

import java.util.Objects;

public class Zone <TYPE>
{
    public final String zoneName;
    public TYPE value;

    public Zone(String zoneName, TYPE value)
    {
        this.zoneName = Objects.requireNonNull(zoneName);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public String toString() {
        return zoneName + " : " + value; // No I18N
    }
}
