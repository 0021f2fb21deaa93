// Stand-in for the app server's i18n service: messages from <server home>/conf/i18n/messages.properties.
package com.adventnet.i18n;

import com.me.devicemanagement.framework.server.util.HostSettings;

import java.text.MessageFormat;
import java.util.Locale;

public class I18N {

    /**
     * Formats the message of the key with args through java.text.MessageFormat. A key the file does
     * not hold is returned unchanged and unformatted, so text that is already finished passes through.
     */
    public static String getMsg(String key, Object... args) {
        final String pattern = HostSettings.load("conf", "i18n", "messages.properties").getProperty(key);
        if (pattern == null) {
            return key;
        }
        return new MessageFormat(pattern, Locale.ENGLISH).format(args);
    }
}
