/*
 * Stand-in for the Sprint system event listener com.sprintpcs.util.SystemEventListener (not in
 * MicroEmulator): told when a device state such as "sprint.device.formfactor" changes.
 */
package com.sprintpcs.util;

public interface SystemEventListener {
    void systemEvent(String name, String value);
}
