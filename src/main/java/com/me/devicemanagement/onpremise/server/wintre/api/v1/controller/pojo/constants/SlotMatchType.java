/*
 * Four outcome categories for slot matching, with no id or text mapping.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

public enum SlotMatchType {
    ALL_DAYS,
    SLOT_IN_SPECIFIC_DAYS,
    NO_SLOT_IN_SPECIFIC_DAYS,
    DISABLED,
}
