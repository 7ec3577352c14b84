package com.service.common;

/** The same column and list helpers, under the name AppUtils uses for older API levels. */
public class CursorColumnUtilsLegacy extends CursorColumnUtils {
}
