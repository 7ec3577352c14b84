package app.database;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adapters.DataAdapter;

/**
 * Cursor adapter for lists with header rows: a row whose _id is 0 is a header and takes the group
 * layout, every other row the row layout.
 */
public class LongIdChecker extends DataAdapter {
	private final int groupLayout;

	public LongIdChecker(Context context, int rowLayout, int groupLayout, Cursor cursor, String[] from, int[] to) {
		super(context, rowLayout, cursor, from, to, 0);
		this.groupLayout = groupLayout;
	}

	private static boolean isHeader(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndexOrThrow("_id")) == 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = getCursor();
		return cursor != null && cursor.moveToPosition(position) && isHeader(cursor) ? 1 : 0;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (isHeader(cursor))
			return LayoutInflater.from(context).inflate(groupLayout, parent, false);
		return super.newView(context, cursor, parent);
	}
}
