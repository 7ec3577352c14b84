package com.service.common;

/** The same list helpers, under the name AppUtils uses for API 8 to 10. */
public class ListViewHelper extends CursorColumnUtils {
}
