// Stand-in for the app server's user handler: roles per user id from conf/host_settings.properties (roles.<userId>=RoleA,RoleB).
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.util.HostSettings;

import java.util.Arrays;

public class DMUserHandler {

    public static boolean isUserInRole(Long userId, String roleName) {
        final String roles = HostSettings.get("roles." + userId);
        return roles != null && Arrays.stream(roles.split(",")).map(String::trim).anyMatch(roleName::equals);
    }
}
