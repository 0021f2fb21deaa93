// Stand-in for the app server's product settings: values (productcode, ...) from conf/host_settings.properties.
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.util.HostSettings;

public class ProductUrlLoader {
    private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

    public static ProductUrlLoader getInstance() {
        return INSTANCE;
    }

    public String getValue(String key) {
        return HostSettings.get(key);
    }
}
