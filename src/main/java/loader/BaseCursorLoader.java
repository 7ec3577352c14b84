package loader;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader of a Cursor that subclasses fill in loadInBackground: it keeps the last cursor,
 * delivers it again on restart and closes the cursors it replaces or drops.
 */
public abstract class BaseCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor cursor;

    public BaseCursorLoader(Context context) {
        super(context);
    }

    @Override
    public abstract Cursor loadInBackground();

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null)
                data.close();
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted())
            super.deliverResult(data);
        if (old != null && old != data && !old.isClosed())
            old.close();
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null)
            deliverResult(cursor);
        if (takeContentChanged() || cursor == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed())
            data.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        cursor = null;
    }
}
