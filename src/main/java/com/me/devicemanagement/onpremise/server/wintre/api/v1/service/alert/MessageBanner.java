package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert;

import com.me.devicemanagement.framework.webclient.message.MessageProvider;

/**
 * The home-page banners of this feature, each shown or hidden by its message name in the host's
 * message store. WintreMsgHandler rewrites their text by the same names.
 */
public enum MessageBanner {
    /**
     * Only the string has to match the store. For NEW_FEATURE_ALERT it differs from the constant
     * name.
     */
    NEW_FEATURE_ALERT("WINTRE_FEATURE_ALERT"),
    WINTRE_FAILURE_ALERT("WINTRE_FAILURE_ALERT"),
    LOW_BANDWIDTH_ALERT("LOW_BANDWIDTH_ALERT"),
    ;

    private final String messageName;

    MessageBanner(String messageName) {
        this.messageName = messageName;
    }

    public void show() {
        MessageProvider.getInstance().showMessage(messageName);
    }

    public void hide() {
        MessageProvider.getInstance().hideMessage(messageName);
    }

    /**
     * Hides every banner, shown or not, with one store call per banner.
     */
    public static void hideAll() {
        for (MessageBanner banner : values()) {
            banner.hide();
        }
    }
}
