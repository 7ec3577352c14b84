/*
 * Wraps a list cursor so its GroupDesc column yields a display title: group 1 and group 3 get
 * fixed strings, and any other group gets month and year formatted from the same row.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;

import com.service.common.BaseListFragment;
import com.service.common.DateTimeHelper;

public class GroupCursorWrapper extends BaseListFragment.ZeroIdCursor {

	public int groupDescIndex;
	public int groupIdIndex;
	public int yearIndex;
	public int monthIndex;

	private final Context context;

	public GroupCursorWrapper(Context context, Cursor cursor) {
		super(cursor);

		this.context = context;
		// Each lookup throws IllegalArgumentException if its column is missing, so construction
		// fails early.
		groupDescIndex = cursor.getColumnIndexOrThrow("GroupDesc");
		groupIdIndex = cursor.getColumnIndexOrThrow("idGroup");
		yearIndex = cursor.getColumnIndexOrThrow("Year");
		monthIndex = cursor.getColumnIndexOrThrow("Month");
	}

	// override proper methods to return column if they are group descriptions
	@Override
	public String getString(int columnIndex) {
		if (columnIndex == groupDescIndex) {
			final int groupId = delegate.getInt(groupIdIndex);
			switch (groupId) {
			case 1:
				return context.getString(2131821048);
			case 3:
				return context.getString(2131820987);
			default:
				final int month = delegate.getInt(monthIndex);
				final int year = delegate.getInt(yearIndex);
				return DateTimeHelper.formatMonthYear(context, month, year).toString();
			}
		} else {
			return super.getString(columnIndex);
		}
	}

	@Override
	public boolean isNull(int columnIndex) {
		if (columnIndex == groupDescIndex) {
			// Never null, because getString always builds a title for this column.
			return false;
		} else {
			return super.isNull(columnIndex);
		}
	}
}
