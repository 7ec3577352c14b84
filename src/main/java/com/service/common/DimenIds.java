/*
 * Holds two int constants given as fixed integer literals.
 */
package com.service.common;

public abstract class DimenIds {
    public static final int UnlockCoverWidth = 2131361795;
    public static final int UnlockCoverHeight = 2131361796;
}
