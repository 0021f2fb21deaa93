// Stand-in for the app server framework's Wintre holder. The project's WintreInstances declares every member it uses,
// so both classes stay empty (a static member here would only be hidden, never reached through the child).
package com.me.devicemanagement.framework.server.wintre;

public class WintreInstancesInFw {

    public static class AppServerInstance {
    }
}
