// Stand-in for the app server's mobile push service: each notification is appended as an entry to <server home>/logs/mobile_push.log.
package com.me.devicemanagement.framework.server.alerts;

import java.util.Collection;

public class MobilePushSender {

    public static synchronized void send(Collection<Long> userIds, String title, String message) throws Exception {
        MailSender.appendEntry("mobile_push.log", "Users: " + userIds + "\nTitle: " + title + "\n\n" + message);
    }
}
