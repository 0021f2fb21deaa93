/*
 * Declares a pair of marker strings, a start string and an end string, implemented by
 * NgxDeclarationLocation.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers;

public interface NgxConfLocation
{
    public String getStartString();
    public String getEndString();
}
