// Stand-in for the app server's mail service: each mail is appended as an entry to <server home>/logs/mail.log.
package com.me.devicemanagement.framework.server.alerts;

import com.me.devicemanagement.framework.utility.file.FolderX;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

public class MailSender {

    public static synchronized void send(String commaSeparatedTo, String subject, String body) throws Exception {
        appendEntry("mail.log", "To: " + commaSeparatedTo + "\nSubject: " + subject + "\n\n" + body);
    }

    /**
     * Appends a dated entry to the file of that name under <server home>/logs; MobilePushSender uses it too.
     */
    static void appendEntry(String logName, String entry) throws IOException {
        final File log = FolderX.SERVER_HOME().cd("logs").file(logName);
        Files.createDirectories(log.getParentFile().toPath());
        Files.writeString(log.toPath(), "----- " + LocalDateTime.now() + "\n" + entry + "\n\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
