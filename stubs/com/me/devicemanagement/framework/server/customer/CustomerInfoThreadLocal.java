// Stand-in for the app server's customer context: the per-thread flag that keeps the customer filter off the (global) Wintre tables.
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {
    private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = new ThreadLocal<>();

    public static void setSkipCustomerFilter(String skip) {
        SKIP_CUSTOMER_FILTER.set(skip);
    }
}
