/*
 * Stand-in for the maker's secret-key check. The key scheme belongs to the maker and is not known
 * here, so this stand-in accepts no key at all: every call to Decoder.verifyKey refuses, null
 * included, and the key-guarded endpoints stay closed.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.secretkey;

/**
 * Verifies the secret key that guards the maintenance endpoints.
 */
public class SecretKeyValidator {

    public static class Decoder {

        /**
         * Always false: no key is known to be valid.
         */
        public static boolean verifyKey(String key) {
            return false;
        }
    }
}
