// Stand-in for the app server's mail service: each mail is appended as an entry to <server home>/logs/mail.log.
package com.me.devicemanagement.framework.server.alerts;

import com.me.devicemanagement.framework.utility.file.FolderX;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

public class MailSender {

    public static synchronized void send(String commaSeparatedTo, String subject, String body) throws Exception {
        final File log = FolderX.SERVER_HOME().cd("logs").file("mail.log");
        Files.createDirectories(log.getParentFile().toPath());
        final String entry = "----- " + LocalDateTime.now() + "\nTo: " + commaSeparatedTo + "\nSubject: " + subject + "\n\n" + body + "\n\n";
        Files.writeString(log.toPath(), entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
