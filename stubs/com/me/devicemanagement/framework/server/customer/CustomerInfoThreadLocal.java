// Stand-in for the app server's customer context. The stand-in database has no customer filter, so there is nothing to skip.
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {

    public static void setSkipCustomerFilter(String skip) {
    }
}
