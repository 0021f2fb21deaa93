package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

/**
 * A missing enable key leaves the field null rather than false.
 */
public class ToggleData {
    // Using Boolean instead of boolean to differentiate if value is passed by user or not
    public Boolean enable = null;

}
