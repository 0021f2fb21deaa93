// Stand-in for the app server's mobile push service: each notification is appended as an entry to <server home>/logs/mobile_push.log.
package com.me.devicemanagement.framework.server.alerts;

import com.me.devicemanagement.framework.utility.file.FolderX;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Collection;

public class MobilePushSender {

    public static synchronized void send(Collection<Long> userIds, String title, String message) throws Exception {
        final File log = FolderX.SERVER_HOME().cd("logs").file("mobile_push.log");
        Files.createDirectories(log.getParentFile().toPath());
        final String entry = "----- " + LocalDateTime.now() + "\nUsers: " + userIds + "\nTitle: " + title + "\n\n" + message + "\n\n";
        Files.writeString(log.toPath(), entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
