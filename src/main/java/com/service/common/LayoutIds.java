package com.service.common;

public abstract class LayoutIds {
    public static final int UnlockActivity = 2131558404;
    public static final int DbFilesActivity = 2131558405;
}
