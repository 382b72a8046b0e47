package com.mitenor.app;

/** Keys of widget entries kept in secure preferences. */
final class EncryptedPrefsKeys {
    /**
     * Renaming a value leaves entries saved under the old name unreachable.
     */
    static final String TOKEN = "wgt_token";
    static final String DEVICE_ID = "wgt_device_id";

    private EncryptedPrefsKeys() {}
}
