package adapters;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/** The app's cursor adapter: a SimpleCursorAdapter binding columns to views. */
public class DataAdapter extends SimpleCursorAdapter {
    public DataAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
