package com.service.common;

public abstract class StringIds {
    public static final int PromptSelectDatabaseUri = 2131689473;
    public static final int PromptSelectBackupPassword = 2131689475;
    public static final int PromptEnterSecurityPassword = 2131689476;
}
