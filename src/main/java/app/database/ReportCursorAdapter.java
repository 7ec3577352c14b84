/*
 * Adds fast-scroll sections to a cursor list by handing every SectionIndexer call to a
 * ReversibleAlphabetIndexer built on the adapter's cursor.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import com.service.common.ReversibleAlphabetIndexer;

import adapters.DataAdapter;

/**
 * A list adapter with an alphabet index over one column, for fast scrolling through names.
 */
public class ReportCursorAdapter extends DataAdapter implements SectionIndexer {
    /**
     * Sections are a space followed by A–Z, 27 in all.
     */
    private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final ReversibleAlphabetIndexer indexer;

    public ReportCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, String indexColumn) {
        super(context, layout, cursor, from, to, flags);
        indexer = new ReversibleAlphabetIndexer(cursor, indexColumn, ALPHABET);
    }

    public void setIndexColumn(String indexColumn) {
        // Later section lookups use this column of the cursor.
        indexer.setSortColumnName(indexColumn);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The indexer is given the new cursor before the adapter swaps, so section lookups follow
        // the new data.
        indexer.setCursor(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer.getSectionForPosition(position);
    }
}
