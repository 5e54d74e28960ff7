/*
 * Narrows the VOD session to the two calls the PIN flow makes: reading the expected PIN and
 * recording the outcome.
 */
package com.pelrira.vodauth;

/**
 * What the PIN and settings dialogs need of the VOD session: the PIN to check and the authorized
 * flag. MyApplicationMain.getVodAuth() hands out the AppSettings that implements it.
 */
public interface VodAuth {
    String getPin();

    void setAuthorized(boolean authorized);
}
