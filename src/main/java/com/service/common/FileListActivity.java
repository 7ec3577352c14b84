/*
 * Starts from the Path extra, or the external storage root when none is given, and has
 * FileListFragment list it. A folder click moves the fragment there and updates currentPath. A
 * file click finishes with that path unless the intent asks for a folder; in folder mode only the
 * pick menu item ends the activity, returning currentPath. The sort and list-mode menu items are
 * passed on to the fragment.
 */
package com.service.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.service.reports.R;

/**
 * The in-app file browser of systems without the storage access framework. It hosts
 * FileListFragment on a local folder and returns the picked file, or with PickFolder the folder on
 * show, as the "FileName" extra. It sorts by name, by size and by date.
 */
public class FileListActivity extends AppCompatActivity implements FileListFragment.Listener {
    /**
     * The key that toggleSort receives from each of the three sort menu items.
     */
    public enum SortMode { NOME, TAMANHO, DATA }

    /**
     * These extra keys are written by buildIntent and read back in onCreate, onEntryClicked and
     * onCreateOptionsMenu.
     */
    private static final String EXTRA_FILE_TYPES = "FileTypes";
    private static final String EXTRA_PICK_FOLDER = "PickFolder";
    private static final String EXTRA_PATH = "Path";

    private FileListFragment fragment;
    private String currentPath;

    /** fileTypes is FileListFragment's bit set of the extensions listed. */
    public static Intent buildIntent(Context context, int fileTypes, boolean pickFolder, String path, String title) {
        return new Intent(context, FileListActivity.class).putExtra(EXTRA_FILE_TYPES, fileTypes)
                .putExtra(EXTRA_PICK_FOLDER, pickFolder).putExtra(EXTRA_PATH, path).putExtra(Intent.EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getStringExtra(Intent.EXTRA_TITLE) != null) setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
        fragment = new FileListFragment();
        // commitNow attaches the fragment at once, so the configure and openPath calls that follow
        // reach an added fragment.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        // A missing FileTypes extra gives 0 as the type bits.
        fragment.configure(intent.getIntExtra(EXTRA_FILE_TYPES, 0), null, false, false, null);
        currentPath = intent.getStringExtra(EXTRA_PATH);
        // Without a Path extra, browsing starts at the external storage directory.
        if (currentPath == null) currentPath = Environment.getExternalStorageDirectory().getPath();
        fragment.openPath(currentPath);
    }

    @Override
    public void onEntryClicked(FileListFragment fragment, FileListFragment.FileEntry parent, FileListFragment.FileEntry entry) {
        if (entry.isDirectory) {
            // The path is stored before navigating, so the pick folder item returns the folder on
            // show.
            currentPath = entry.getPath();
            fragment.navigateTo(entry);
        } else if (!getIntent().getBooleanExtra(EXTRA_PICK_FOLDER, false)) {
            finishWith(entry.getPath());
        }
    }

    /**
     * The result holds only the "FileName" extra with the chosen path.
     */
    private void finishWith(String path) {
        setResult(RESULT_OK, new Intent().putExtra("FileName", path));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_list, menu);
        // The pick item is visible only when the intent asked for a folder.
        menu.findItem(R.id.itemPickFolder).setVisible(getIntent().getBooleanExtra(EXTRA_PICK_FOLDER, false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns the last folder entered, or the start path if no folder was entered.
        if (id == R.id.itemPickFolder) finishWith(currentPath);
        else if (id == R.id.itemSortName) fragment.toggleSort(SortMode.NOME);
        else if (id == R.id.itemSortSize) fragment.toggleSort(SortMode.TAMANHO);
        else if (id == R.id.itemSortDate) fragment.toggleSort(SortMode.DATA);
        else if (id == R.id.itemListMode) fragment.setListMode(!fragment.isListMode());
        else return super.onOptionsItemSelected(item);
        // Each matched item reports the event as handled; any other item goes to the superclass.
        return true;
    }
}
