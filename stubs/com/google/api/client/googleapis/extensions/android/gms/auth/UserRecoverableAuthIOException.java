package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

/** Stand-in for the credential's "the user must allow access" error (see GoogleAccountCredential). */
public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
