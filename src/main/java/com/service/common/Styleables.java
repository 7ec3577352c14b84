/*
 * Exposes an attribute id array from AttributeIds, with index constants 0 to 2 named for enabled,
 * hint and input type.
 */
package com.service.common;

import app.ui.AttributeIds;

public abstract class Styleables {
    public static final int[] editTextStyleable = AttributeIds.editFieldAttrs;
    public static final int enabledAttr = 0;
    public static final int hintAttr = 1;
    public static final int inputTypeAttr = 2;
}
