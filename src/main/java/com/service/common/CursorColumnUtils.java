package com.service.common;

import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.widget.ListView;

/**
 * Column types and list checks for AppUtils. getColumnTypes gives Cursor.FIELD_TYPE_* per column,
 * with 8 (long) for integer id columns ("_id", "id..." and "Id...") so that readers can take them
 * with getLong, and 9 (double) for the "dbl_..." columns.
 */
public class CursorColumnUtils {
    public static int[] getColumnTypes(Cursor cursor) {
        String[] names = cursor.getColumnNames();
        int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = cursor.getType(i);
            if (types[i] == Cursor.FIELD_TYPE_INTEGER
                    && (names[i].equals("_id") || names[i].startsWith("id") || names[i].startsWith("Id")))
                types[i] = 8;
            if (types[i] == Cursor.FIELD_TYPE_FLOAT && names[i].startsWith("dbl_"))
                types[i] = 9;
        }
        return types;
    }

    public static int getCheckedItemPosition(ListView list) {
        return list.getCheckedItemPosition();
    }

    /** The ids of the checked rows, joined with commas. */
    public static String getCheckedItemsText(ListView list) {
        StringBuilder text = new StringBuilder();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                if (text.length() > 0)
                    text.append(",");
                text.append(list.getItemIdAtPosition(checked.keyAt(i)));
            }
        }
        return text.toString();
    }
}
