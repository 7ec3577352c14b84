/*
 * Holds int constants: three fixed literals and three forwarded from the plurals entries of the
 * com.service.reports R class.
 */
package com.service.common;

import com.service.reports.R;

public abstract class StringIds {
    public static final int PromptSelectDatabaseUri = 2131689473;
    public static final int PromptSelectBackupPassword = 2131689475;
    public static final int PromptEnterSecurityPassword = 2131689476;
    public static final int backupDeletedPlural = R.plurals.backupDeletedPlural;
    public static final int rowsFailed = R.plurals.rowsFailed;
    public static final int rowsImported = R.plurals.rowsImported;
}
