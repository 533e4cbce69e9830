package com.solrodor.services.user;

/**
 * This enum represents user attributes that can retrieved from the local store.
 */
public enum UserAttribute {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    GROUP,
    FIRST_NAME,
    LAST_NAME,
    COMPANY_NAME,
    JOB_TITLE,
    COUNTRY;
}
