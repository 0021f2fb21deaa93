/*
 * Holds one immutable pair of start and end marker strings and checks both in the constructor
 * before storing them. The getters return the stored strings unchanged, and toString joins them
 * for the log output built in NgxMarkers.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers;

import java.util.Objects;

public class NgxDeclarationLocation implements NgxConfLocation
{
    private final String startString;
    private final String endString;

    public NgxDeclarationLocation(String startStr, String endStr)
    {
        // Both markers must begin with "#": for example "#begin" passes while "begin" throws
        // IllegalArgumentException, and a null marker fails earlier with a NullPointerException
        // from startsWith.
        validate(startStr);
        validate(endStr);

        this.startString = Objects.requireNonNull(startStr);
        this.endString = Objects.requireNonNull(endStr);
    }

    @Override
    public String getStartString()
    {
        return this.startString;
    }

    @Override
    public String getEndString()
    {
        return this.endString;
    }

    private String validate(String string)
    {
        if(string.startsWith("#") == false)
        {
            throw new IllegalArgumentException("Marker String ["+string+"] should start with #");
        }
        return string;
    }

    @Override
    public String toString()
    {
        return "Start: " + this.startString + " | End: " + this.endString;
    }
}
