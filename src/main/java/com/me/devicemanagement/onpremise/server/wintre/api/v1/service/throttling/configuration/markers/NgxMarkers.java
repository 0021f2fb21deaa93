/*
 * Groups two NgxDeclarationLocation pairs, one for the header and one for the location, and
 * reports them to the event logger as soon as they are built. The logged form comes from
 * asLoggableString, which embeds each pair's toString. Invalid markers stop construction before
 * the logger is stored or called.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers;

import com.me.devicemanagement.framework.utility.log.ContainsLoggableString;
import com.me.devicemanagement.framework.utility.string.MultiLineString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;

public class NgxMarkers implements ContainsLoggableString
{
    private final NgxDeclarationLocation header;
    private final NgxDeclarationLocation location;
    private final EventLogger             event;

    /**
     * Throws IllegalArgumentException if any of the four markers lacks a leading "#", and
     * NullPointerException at the logging call if event is null.
     */
    public NgxMarkers(String headerStart, String headerEnd,
                      String locationStart, String locationEnd, EventLogger event)
    {
        this.header = new NgxDeclarationLocation(headerStart, headerEnd);
        this.location = new NgxDeclarationLocation(locationStart, locationEnd);

        this.event = event;
        // Runs only after both pairs are assigned, so anything READ_MARKERS reads from this object
        // already sees header and location.
        this.event.initialization.READ_MARKERS(this);
    }

    public NgxDeclarationLocation getHeader()
    {
        return header;
    }

    public NgxDeclarationLocation getLocation()
    {
        return location;
    }

    @Override
    public MultiLineString asLoggableString()
    {
        // Gives a framed block; a header built from "#a" and "#b" yields the line "** Header   :
        // Start: #a | End: #b".
        return new MultiLineString()
        .add("********* Nginx Throttling Markers ********")
        .add("** Header   : "+header)
        .add("** Location : "+location)
        .add("********* ***** ********** ******* ********");
    }
}
