/*
 * Shows one directory level as a sortable list or grid of FileEntry rows, read from local files,
 * from a document tree through DocumentsContract, or page by page from a DriveBackupManager. The
 * host calls configure to set extension filters and the thumbnail loader, then openPath or
 * navigateTo; loadEntries fills the shared entries list on the handler, and refreshList sorts it,
 * updates the footer count and applies any selection set by selectEntry. Both adapters wrap that
 * same list, so one sort or clear shows in both views. Clicks go to the hosting activity's
 * Listener, which decides where to navigate next.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.ReportLoaderHelper;
import app.files.FileUtils;
import drive.backup.DriveBackupManager;
import util.ErrorReporter;
import util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileListFragment extends Fragment {

    /**
     * No-op listener held in callbacks before onAttach and after onDetach, so the click handler
     * can always call it without a null check.
     */
    public static Listener EMPTY_LISTENER = new Listener() {
        @Override
        public void onEntryClicked(FileListFragment fragment, FileEntry parent, FileEntry entry) {}
    };

    /**
     * One row of the listing: a local file, a tree document, a cloud item, or a synthetic ".." or
     * "..." row. Every entry keeps a File built from its parent chain's names, even document and
     * cloud entries, and getPath and isSameAs depend on that File.
     */
    public static class FileEntry {

        protected File file;
        protected Uri documentUri;
        public String documentId;
        private final FileEntry parent;

        public String name;
        public String extension;
        public boolean isParent;
        public boolean isLoadMore;
        public boolean isDirectory;
        public long lastModified;
        public long size;

        /**
         * Builds the "..." row that asks for the next cloud page; parent is the directory being
         * listed, and isLoadMore is set only after the shared constructor has cleared it.
         */
        public FileEntry(FileEntry parent, boolean loadMore) {
            this("...", 0, 0, false, false, parent);
            isLoadMore = loadMore;
        }

        /**
         * Builds the ".." row; the argument is the current directory, so this row's parent is the
         * current directory and its grandparent is where a click leads.
         */
        public FileEntry(FileEntry parent) {
            this("..", 0, 0, false, true, parent);
        }

        public FileEntry(File file, FileEntry parent) {
            this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parent);
            this.file = file;
        }

        /**
         * The document id is taken from the document's own URI, so entries built here can be
         * written out by saveState with their ids.
         */
        public FileEntry(androidx.documentfile.provider.DocumentFile file, FileEntry parent) {
            this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parent);
            documentUri = file.getUri();
            documentId = DocumentsContract.getDocumentId(documentUri);
        }

        /**
         * Used for tree-URI children so the thumbnail loader and child queries get a real document
         * URI instead of a path.
         */
        public FileEntry(String documentId, String name, long lastModified, long size, boolean isDirectory, FileEntry parent, Uri uri) {
            this(documentId, name, lastModified, size, isDirectory, parent);
            documentUri = uri;
        }

        public FileEntry(String documentId, String name, long lastModified, long size, boolean isDirectory, FileEntry parent) {
            this(name, lastModified, size, isDirectory, false, parent);
            this.documentId = documentId;
        }

        /**
         * Shared by every public constructor; isParent is true only for the ".." row.
         */
        private FileEntry(String name, long lastModified, long size, boolean isDirectory, boolean isParent, FileEntry parent) {
            // The parameter is reassigned too, so the extension and File below are built from the
            // non-null name and never from null.
            this.name = name = name != null ? name : "";
            if (!isDirectory && !isParent) {
                // The extension is lower-cased here so applyIcon can compare it against lower-case
                // literals only.
                extension = FileUtils.getFileExtension(name).toLowerCase();
            } else {
                extension = "";
            }
            this.lastModified = lastModified;
            this.size = size;
            this.isDirectory = isDirectory;
            this.isParent = isParent;
            this.isLoadMore = false;
            // A parentless entry gets a relative File from its name alone; a child nests under
            // parent.file, so a parent file of "/x" and name "y" give the path "/x/y".
            if (parent == null) {
                file = new File(name);
                this.parent = null;
                return;
            }
            file = new File(parent.file, name);
            this.parent = parent;
        }

        /**
         * Equality is by absolute path, so two separately built entries for the same location
         * match; document and cloud entries therefore match by their chain of display names, not
         * by document id.
         */
        public boolean isSameAs(FileEntry other) {
            return (other != null && StringUtils.areEqual(getPath(), other.getPath()));
        }

        public String getPath() {
            return file.getAbsolutePath();
        }

        public String getCanonicalPath() throws IOException {
            return file.getCanonicalPath();
        }

        /**
         * Thumbnail loading uses this, so document entries pass their content URI and local
         * entries pass a file path.
         */
        public String getUriString() {
            if (documentUri != null) return documentUri.toString();
            return file.toString();
        }

        public FileEntry getParent() {
            return parent;
        }

        public String getDocumentUriString() {
            return (documentUri == null ? null : documentUri.toString());
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Writes the path under key and, when this entry has a document id, writes the ids
         * child-first under key plus "_Ids"; fromPathIds reads the pair back. For "/a/b" with ids
         * idB and idA the second value is "idB•idA".
         */
        public void saveState(String key, SharedPreferences.Editor editor) {
            editor.putString(key, getPath());

            if (!StringUtils.isEmpty(documentId)) {
                // Document ids of this entry and all its ancestors, bullet-separated
                StringBuilder ids = new StringBuilder();

                ids.append(documentId);
                for (FileEntry p = getParent(); p != null; p = p.getParent()) {
                    ids.append("\u2022").append(p.documentId);
                }

                editor.putString(key.concat("_Ids"), ids.toString());
            }
        }
    }

    public interface Listener {
        void onEntryClicked(FileListFragment fragment, FileEntry parent, FileEntry entry);
    }

    /**
     * Recurses up getParentFile until it returns null, so the chain always reaches the filesystem
     * root; none of these entries carries a document id.
     */
    private static FileEntry fromFile(File file) {
        if (file == null) return null;

        return new FileEntry(file, fromFile(file.getParentFile()));
    }

    /**
     * Same upward recursion for DocumentFile; the chain ends where getParentFile returns null.
     */
    public static FileEntry fromDocumentFile(androidx.documentfile.provider.DocumentFile file) {
        if (file == null) return null;

        return new FileEntry(file, fromDocumentFile(file.getParentFile()));
    }

    /**
     * Pairs parts[index] with file and recurses on the parent file with index + 1, stopping when
     * either the path or the ids run out. Every rebuilt entry is a directory with zero date and
     * size.
     */
    private static FileEntry fromPathParts(File file, String[] parts, int index) {

        if ((file == null) || (index >= parts.length)) return null;

        return new FileEntry(parts[index], file.getName(), 0, 0, true, fromPathParts(file.getParentFile(), parts, index + 1));
    }

    public static FileEntry fromPath(String path) {
        return fromFile(new File(path));
    }

    /**
     * Reverses saveState: path "/a/b" with "idB•idA" gives b (idB) whose parent is a (idA), and
     * "/" is dropped because no id is left for it.
     */
    public static FileEntry fromPathIds(String path, String pathIds) {
        return fromPathParts(new File(path), pathIds.split("•"), 0);

    }

    /**
     * Caches a row's subviews in the row tag; grid rows fill only icon and name, and the other
     * fields stay null there.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView title;
        TextView date;
        TextView size;
    }

    private Context appContext;

    /**
     * rootEntry decides whether a ".." row is shown; currentEntry is the directory whose contents
     * are listed, and null means nothing is listed.
     */
    FileEntry rootEntry, currentEntry;

    private DetailAdapter detailAdapter;
    private GridAdapter gridAdapter;
    /**
     * Single list shared by both adapters, the loaders, the click handler and the footer; it must
     * be changed only on the handler's thread.
     */
    private List entries;
    private Handler handler;
    protected ListView listView;
    protected GridView gridView;
    private TextView emptyView = null;
    private TextView countText;

    /**
     * Orders rows for both adapters: the "..." row last, the ".." row first, then by the chosen
     * key, with name as a tie-breaker for size and date.
     */
    public static class EntryComparator implements Comparator {

        protected FileListActivity.SortMode sortBy;
        protected boolean ascending;

        public EntryComparator(FileListActivity.SortMode sortBy, boolean ascending) {
            this.sortBy = sortBy;
            this.ascending = ascending;
        }

        /**
         * Puts false before true; callers swap their arguments when true must come first.
         */
        private int compareFlags(boolean obj1, boolean obj2) {
            if (!obj1 && obj2) {
                return -1;
            }
            if (obj1 && !obj2) {
                return 1;
            }
            return 0;
        }

        /**
         * Runs only if earlier keys tied (result 0), and negates its own result when descending,
         * never an earlier one.
         */
        private int compareDate(FileEntry o1, FileEntry o2, int result) {
            if (result == 0) {
                result = (o1.lastModified < o2.lastModified ? -1 : (o1.lastModified == o2.lastModified ? 0 : 1));
                if (!ascending) {
                    result = -result;
                }
            }
            return result;
        }

        /**
         * Folders come before files when ascending and after them when descending, since the
         * negation also covers the folder flag; names compare without regard to case.
         */
        private int compareName(FileEntry o1, FileEntry o2, int result) {
            if (result == 0) {
                result = compareFlags(o2.isDirectory, o1.isDirectory);
                if (result == 0) {
                    result = o1.name.compareToIgnoreCase(o2.name);
                }
                if (!ascending) {
                    result = -result;
                }
            }
            return result;
        }

        private int compareSize(FileEntry o1, FileEntry o2, int result) {
            if (result == 0) {
                result = (o1.size < o2.size ? -1 : (o1.size == o2.size ? 0 : 1));
                if (!ascending) {
                    result = -result;
                }
            }
            return result;
        }

        /**
         * Example, sorting by size ascending: 10 bytes vs 20 bytes gives -1; if both are 10, the
         * name decides, so "a.pdf" comes before "B.pdf".
         */
        public int compareEntries(FileEntry o1, FileEntry o2) {
            int result = 0;

            // The "load more" entry always stays last
            if (o2.isLoadMore) return -1;
            else if (o1.isLoadMore) return 1;

            // Gives -1 when only o1 is the ".." row, so it leads in either direction; the keys
            // below run only on a tie.
            result = compareFlags(o2.isParent, o1.isParent);
            switch (sortBy) {
                case NOME:
                    result = compareName(o1, o2, result);
                    break;
                case TAMANHO:
                    result = compareSize(o1, o2, result);
                    result = compareName(o1, o2, result);
                    break;
                case DATA:
                    result = compareDate(o1, o2, result);
                    result = compareName(o1, o2, result);
                    break;
            }
            return result;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareEntries((FileEntry) obj1, (FileEntry) obj2);
        }

    }

    private EntryComparator sorter;

    /**
     * List-mode adapter showing name, date, time and size for files and only a title for folders
     * and special rows.
     */
    private static class DetailAdapter extends ArrayAdapter {
        private final Context context;
        private final int layoutRes;
        private final DateFormat dateFormat, timeFormat;
        protected ReportLoaderHelper thumbLoader;
        protected boolean hideThumbnails;

        public DetailAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
            layoutRes = resource;
            this.context = context;
            // The date and time formats are built once per adapter from the context's locale
            // settings, not once per row.
            dateFormat = DateTimeHelper.getDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean thumbLoaded = false;

            View row = convertView;
            ViewHolder holder;

            // New rows are inflated through the hosting Activity, so context must be an Activity
            // here.
            if (row == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView)row.findViewById(Ids.icon);
                holder.name = (TextView)row.findViewById(Ids.name);
                holder.title = (TextView)row.findViewById(android.R.id.text1);
                holder.date = (TextView)row.findViewById(Ids.date);
                holder.size = (TextView)row.findViewById(Ids.size);
                row.setTag(holder);

            } else {
                holder = (ViewHolder)row.getTag();
            }

            FileEntry data = (FileEntry)getItem(position);
            if (data != null) {
                // Each branch sets every field and visibility because a recycled row may still
                // show another kind of row's values.
                if (data.isParent) {
                    holder.name.setText("");
                    holder.title.setText(data.name);
                    holder.date.setText("");
                    holder.date.setVisibility(View.GONE);
                    holder.size.setText("");
                    holder.size.setVisibility(View.GONE);
                    holder.icon.setImageResource(Drawables.parentFolder);

                } else if (data.isLoadMore) {
                    holder.name.setText("");
                    holder.title.setText(context.getString(ResourceIds.loadMore));
                    holder.date.setText("");
                    holder.date.setVisibility(View.GONE);
                    holder.size.setText("");
                    holder.size.setVisibility(View.GONE);
                    holder.icon.setImageResource(Drawables.loadMore);

                } else if (data.isDirectory) {
                    holder.name.setText("");
                    holder.title.setText(data.name);
                    holder.date.setText("");
                    holder.date.setVisibility(View.GONE);
                    holder.size.setText("");
                    holder.size.setVisibility(View.GONE);
                    holder.icon.setImageResource(Drawables.folder);

                } else {
                    holder.name.setText(data.name);
                    holder.title.setText("");

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(data.lastModified);
                    Date date = cal.getTime();
                    // Date and time are joined with a bullet, for example "<date>  •  <time>",
                    // using the two formats made in the constructor.
                    holder.date.setText(dateFormat.format(date).concat("  •  ").concat(timeFormat.format(date)));
                    holder.date.setVisibility(View.VISIBLE);

                    holder.size.setText(FileUtils.formatFileSize(data.size, true));
                    holder.size.setVisibility(View.VISIBLE);

                    thumbLoaded = applyIcon(holder, data, thumbLoader, hideThumbnails);
                }

                // An icon that did not start a thumbnail load is still passed to resetThumbnail,
                // so a recycled view is not left with the loader's work for its previous row.
                if (!hideThumbnails && (thumbLoader != null) && !thumbLoaded) {
                    thumbLoader.resetThumbnail(null, holder.icon);
                }
            }

            return row;
        }

    }

    /**
     * Grid-mode adapter showing only an icon and a label; the label for files omits the extension.
     */
    private static class GridAdapter extends ArrayAdapter {
        private final Context context;
        private final int layoutRes;
        protected ReportLoaderHelper thumbLoader;
        protected boolean hideThumbnails;

        public GridAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
            layoutRes = resource;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean thumbLoaded = false;

            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView)row.findViewById(Ids.icon);
                holder.name = (TextView)row.findViewById(Ids.name);
                row.setTag(holder);

            } else {
                holder = (ViewHolder)row.getTag();
            }

            FileEntry data = (FileEntry)getItem(position);
            if (data != null) {
                if (data.isParent) {
                    // The ".." row shows the parent-folder string in parentheses instead of "..".
                    holder.name.setText("(".concat(context.getString(ResourceIds.parentFolder)).concat(")"));
                    holder.icon.setImageResource(Drawables.parentFolder);

                } else if (data.isLoadMore) {
                    holder.name.setText(context.getString(ResourceIds.loadMore));
                    holder.icon.setImageResource(Drawables.loadMore);

                } else if (data.isDirectory) {
                    holder.name.setText(data.name);
                    holder.icon.setImageResource(Drawables.folder);

                } else {
                    holder.name.setText(FileUtils.stripExtension(data.name));
                    thumbLoaded = applyIcon(holder, data, thumbLoader, hideThumbnails);
                }

                if (!hideThumbnails && (thumbLoader != null) && !thumbLoaded) {
                    thumbLoader.resetThumbnail(null, holder.icon);
                }
            }

            return row;
        }

    }

    private boolean useTreeUri;
    private androidx.documentfile.provider.DocumentFile treeRoot;

    /**
     * Shared by list and grid; exceptions are reported rather than thrown back into the view's
     * click dispatch.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            try {
                selectedIndex = position;
                FileEntry entry = (FileEntry)entries.get(position);

                // For the ".." row, entry.getParent() is currentEntry, so both arguments are the
                // current directory's parent; the listener is told to go up a level.
                if (entry.isParent) {
                    callbacks.onEntryClicked(FileListFragment.this, currentEntry.getParent(), entry.getParent().getParent());
                } else {
                    callbacks.onEntryClicked(FileListFragment.this, currentEntry, entry);
                }

            } catch (Exception e) {
                ErrorReporter.report(e, getActivity());
            }
        }
    };

    /**
     * Set by configure; isAcceptedFile filters tree-URI names and fileFilter filters local
     * listings.
     */
    private String[] extensions;
    private FilenameFilter fileFilter;
    protected boolean paddingEnabled;
    protected boolean useMarginPadding = true;
    private Listener callbacks = EMPTY_LISTENER;
    /**
     * Checked position kept across recreation through onSaveInstanceState; INVALID_POSITION means
     * none.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    private boolean listMode = true;
    private boolean showEmptyHint = true;
    private DriveBackupManager cloudProvider = null;

    /**
     * Position of the last clicked row, set before the listener runs.
     */
    int selectedIndex = -1;

    /**
     * Next page token for the cloud listing; null asks for the first page.
     */
    private String pageToken = null;
    /**
     * When true, the cloud loader appends the next page in place of the "..." row instead of
     * replacing the list; navigateTo and reset clear it.
     */
    private boolean forceRefresh = false;


    /**
     * Counts real rows by leaving out a leading ".." and a trailing "...", relying on the sort
     * order putting them there; [.., a, b, c, d, ...] gives 4, so the count shows, while 3 or
     * fewer hides it.
     */
    private void updateFooter() {
        if (countText == null) return;
        if (entries == null) {
            countText.setVisibility(View.INVISIBLE);
            return;
        }

        int size = entries.size();
        if (!entries.isEmpty()) {
            if (((FileEntry) entries.get(0)).isParent) size--;
            if (((FileEntry) entries.get(entries.size() - 1)).isLoadMore) size--;
        }

        if (size > 3) {
            String text = appContext.getResources().getString(ResourceIds.fileCount, size);
            countText.setText(text);
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Entry that refreshList should check and scroll to once it appears; set by selectEntry and
     * cleared after one refresh whether found or not.
     */
    private FileEntry pendingSelection = null;

    /**
     * Both adapters sort the same list, then both are told to redraw, since one list backs both
     * views.
     */
    private void refreshList() {
        detailAdapter.sort(sorter);
        gridAdapter.sort(sorter);

        detailAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
        updateFooter();

        // Found by path through isSameAs, so a freshly loaded entry matches the older object held
        // in pendingSelection.
        if (pendingSelection != null) {
            int pos;
            for (pos = 0; pos < entries.size(); pos++) {
                if (((FileEntry)entries.get(pos)).isSameAs(pendingSelection)) {
                    break;
                }
            }
            if (pos < entries.size()) {
                setActivatedPosition(pos);
                scrollToPosition(pos);
            }
            pendingSelection = null;
        }
    }

    /**
     * Returns the new direction so toggleSort can report it to the caller.
     */
    private boolean applySort(FileListActivity.SortMode mode, boolean ascending) {
        sorter.sortBy = mode;
        sorter.ascending = ascending;
        detailAdapter.sort(sorter);
        gridAdapter.sort(sorter);
        return ascending;
    }

    /**
     * Picks an icon from the lower-cased extension. Returns true only when a thumbnail load was
     * requested, which happens only for image types when hideThumbnails is false and a loader
     * exists.
     */
    private static boolean applyIcon(ViewHolder holder, FileEntry data, ReportLoaderHelper thumbLoader, boolean hideThumbnails) {
        boolean thumbLoaded = false;

        if (data.extension.equals("xls") || data.extension.equals("xlsx")) {
            holder.icon.setImageResource(Drawables.spreadsheet);

        } else if (data.extension.equals("pdf")) {
            holder.icon.setImageResource(Drawables.pdf);

        } else if (data.extension.equals("kml")) {
            holder.icon.setImageResource(Drawables.kml);

        } else if (data.extension.equals("png")  || data.extension.equals("bmp") ||
                   data.extension.equals("jpeg") || data.extension.equals("jpg") ||
                   data.extension.equals("gif")  || data.extension.equals("webp")) {

            if (hideThumbnails || (thumbLoader == null)) {
                holder.icon.setImageResource(Drawables.imageFile);
            } else {
                thumbLoaded = true;
                // Passes the document URI for tree entries and the file path for local ones, with
                // the generic image icon as the fallback.
                thumbLoader.loadThumbnail(data.getUriString(), holder.icon, Drawables.imageFile);
            }

        } else if (data.extension.equals("dat")) {
            holder.icon.setImageResource(Drawables.dat);

        } else {
            holder.icon.setImageResource(Drawables.genericFile);
        }

        return thumbLoaded;
    }

    /**
     * Chooses among cloud paging, document-tree query or local listing; the two local branches do
     * all their work in one Runnable posted 200 ms later on the handler, so clearing and refilling
     * happen together.
     */
    private void loadEntries() {
        try {
            if (cloudProvider != null) {
                if (!forceRefresh) {
                    // Clears the shown list after 200 ms unless the first page arrives sooner and
                    // cancels it, so fast replies never flash an empty list.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            entries.clear();
                            updateFooter();
                            detailAdapter.notifyDataSetChanged();
                            gridAdapter.notifyDataSetChanged();
                        }
                    }, 200);
                }

                Context context = getContext();
                // Without a current directory or a network connection nothing is requested, and
                // only the delayed clear runs.
                if ((currentEntry != null) && AppUtils.checkNetworkConnection(context, true)) {
                    cloudProvider.getFilePage(currentEntry, currentEntry.documentId, pageToken, true)
                        .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener() {
                            @Override
                            public void onSuccess(Object result) {
                                handlePage((DriveBackupManager.FilePage) result);
                            }

                            public void handlePage(DriveBackupManager.FilePage filePage) {
                                // The last row is removed on the assumption that it is the "..."
                                // row that started this request.
                                if (forceRefresh) {
                                    // Drop the trailing "load more" entry before appending the next page
                                    entries.remove(entries.size() - 1);
                                } else {
                                    // Cancels every pending callback on this handler, which
                                    // includes the delayed clear posted above.
                                    handler.removeCallbacksAndMessages(null);
                                    entries.clear();
                                }
                                // The page's own files are added after its token is stored, so the
                                // next forced refresh continues from here.
                                pageToken = filePage.nextPageToken;
                                entries.addAll(filePage.files);
                                refreshList();
                            }
                        })
                        .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Errors are passed to the provider with the request code as it
                                // stands; on an empty list a ".." row is added so the user can
                                // still go back.
                                cloudProvider.handleAuthError(e, 1020);
                                if (entries.isEmpty()) {
                                    entries.add(new FileEntry(currentEntry));
                                    refreshList();
                                }
                            }
                        });
                }

            } else {
                if (useTreeUri) {
                    // Lists the children of currentEntry through the content resolver rather than
                    // DocumentFile, reading five columns per child in one query.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                entries.clear();
                                if (currentEntry != null) {
                                    // The ".." row is left out at the root, compared by document
                                    // URI.
                                    if (!currentEntry.documentUri.equals(rootEntry.documentUri)) {
                                        entries.add(new FileEntry(currentEntry));
                                    }

                                    long t0 = Calendar.getInstance().getTimeInMillis();
                                    Cursor cursor = null;
                                    try {
                                        final String[] columns = {
                                                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                                                DocumentsContract.Document.COLUMN_SIZE,
                                                DocumentsContract.Document.COLUMN_MIME_TYPE
                                        };
                                        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(currentEntry.documentUri, currentEntry.documentId);
                                        cursor = appContext.getContentResolver().query(uri, columns, null, null, null);
                                        if ((cursor != null) && cursor.moveToFirst()) {
                                            int id = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                                            int name = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                                            int time = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                                            int size = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
                                            int type = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);

                                            do {
                                                String filename = cursor.getString(name);
                                                if (filename != null) {
                                                    // Folders are detected by MIME type and are always
                                                    // listed; files must match one of the configured
                                                    // extensions.
                                                    boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(type));
                                                    if (isDirectory || isAcceptedFile(filename)) {
                                                        String documentId = cursor.getString(id);
                                                        entries.add(new FileEntry(documentId, filename, cursor.getLong(time), cursor.getLong(size), isDirectory,
                                                                currentEntry, DocumentsContract.buildDocumentUriUsingTree(currentEntry.documentUri, documentId)));
                                                    }
                                                }
                                            } while (cursor.moveToNext());
                                        }
                                    } catch (Exception e) {
                                        ErrorReporter.report(e, appContext);
                                    } finally {
                                        // The cursor is closed even when reading fails, and a
                                        // failure in the query still lets refreshList show the
                                        // rows added so far.
                                        FileUtils.closeCursor(cursor);
                                    }
                                    long t1 = Calendar.getInstance().getTimeInMillis();
                                }

                                refreshList();

                            } catch (Exception e) {
                                ErrorReporter.report(e, getActivity());
                            }
                        }
                    }, 200);

                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                entries.clear();
                                if (currentEntry != null) {
                                    // Canonical paths are compared so the root is recognised even
                                    // when reached through a different spelling of the same path.
                                    if (!currentEntry.getCanonicalPath().equals(rootEntry.getCanonicalPath())) {
                                        entries.add(new FileEntry(currentEntry));
                                    }

                                    // With a null fileFilter every child is listed; a null result
                                    // from listFiles leaves only the ".." row.
                                    File[] files = currentEntry.file.listFiles(fileFilter);
                                    if (files != null) {
                                        for (File f : files) {
                                            entries.add(new FileEntry(f, currentEntry));
                                        }
                                    }
                                }

                                refreshList();

                            } catch (Exception e) {
                                ErrorReporter.report(e, getActivity());
                            }
                        }
                    }, 200);
                }
            }

        } catch (Exception e) {
            ErrorReporter.report(e, getActivity());
        }

    }

    /**
     * Both adapters share one list, and the default sort is by name, ascending.
     */
    private void initAdapters() {
        entries = new ArrayList();
        detailAdapter = new DetailAdapter(getActivity(), Layouts.detailItem, entries);
        gridAdapter = new GridAdapter(getActivity(), Layouts.gridItem, entries);
        sorter = new EntryComparator(FileListActivity.SortMode.NOME, true);
    }

    /**
     * Case-insensitive suffix test; extensions must already be set by configure.
     */
    private boolean isAcceptedFile(String filename) {
        for (String ext : extensions) {
            if (filename.toLowerCase().endsWith(ext)) return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a row is checked, so onViewCreated restores it only in that case.
        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the view exists; useMarginPadding chooses between the list-padding dimension
        // and zero.
        if (paddingEnabled) {
            int padding = (useMarginPadding ? (int)getResources().getDimension(Dimens.listPadding) : 0);
            View view = getView();
            if (view != null) view.setPadding(padding, 0, padding, 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Listener, or attaching fails at once.
        if (!(activity instanceof Listener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (Listener)activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if ((savedInstanceState != null) && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later clicks go to the no-op listener instead of a detached activity.
        callbacks = EMPTY_LISTENER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adapters must exist before onCreateView attaches them and before configure or navigation
        // is called.
        appContext = getContext();
        initAdapters();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.fileList, container, false);

        listView = (ListView)rootView.findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(detailAdapter);
        listView.setOnItemClickListener(itemClickListener);

        // The footer is added as a non-selectable row, so it is part of the list view's item
        // count.
        View footer = inflater.inflate(Layouts.footer, null);
        countText = (TextView)footer.findViewById(Ids.countText);
        listView.addFooterView(footer, null, false);

        gridView = (GridView)rootView.findViewById(Ids.gridView);
        gridView.setAdapter(gridAdapter);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setVisibility(View.VISIBLE);

        emptyView = (TextView)rootView.findViewById(android.R.id.empty);
        // The empty view shows the hint only when showEmptyHint is set; setListMode then decides
        // which view owns it.
        emptyView.setText(showEmptyHint ? appContext.getString(ResourceIds.emptyHint) : "");
        setListMode(listMode);

        return rootView;
    }

    public boolean isListMode() {
        return listMode;
    }

    /**
     * Both views stay laid out; only the active one is visible and owns the empty view, and the
     * other is left INVISIBLE.
     */
    public void setListMode(boolean value) {
        listMode = value;
        if (listMode) {
            listView.setEmptyView(emptyView);
            gridView.setEmptyView(null);
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        } else {
            listView.setEmptyView(null);
            gridView.setEmptyView(emptyView);
            listView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    public void setMultiSelect(boolean value) {
        // True allows one checked row in each view; false turns checking off.
        listView.setChoiceMode(value ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        gridView.setChoiceMode(value ? GridView.CHOICE_MODE_SINGLE : GridView.CHOICE_MODE_NONE);
    }

    /**
     * With currentEntry null the cloud branch fetches nothing and the local branches show an empty
     * list.
     */
    public void reset() {
        currentEntry = null;
        pageToken = null;
        clearSelection();
        forceRefresh = false;
        loadEntries();
    }

    /**
     * Resets paging so the new directory starts from its first page.
     */
    public void navigateTo(FileEntry fileEntry) {
        currentEntry = fileEntry;
        pageToken = null;
        forceRefresh = false;
        loadEntries();
    }

    public void navigateWithRoot(FileEntry fileEntry, FileEntry root) {
        rootEntry = root;
        navigateTo(fileEntry);
    }

    public void navigateToRoot(FileEntry root) {
        navigateWithRoot(root, root);
    }

    /**
     * Builds the root from the active source: a fixed cloud root after the provider selects the
     * account named by path, the tree root from configure, or the local path, and it becomes both
     * root and current entry.
     */
    public void openPath(String path) {
        clearSelection();
        if (cloudProvider != null) {
            cloudProvider.selectAccount(path);
            FileEntry root = new FileEntry("root", "Drive", 0, 0, true, null);
            navigateWithRoot(root, root);
        } else if (useTreeUri) {
            FileEntry root = fromDocumentFile(treeRoot);
            navigateWithRoot(root, root);
        } else {
            FileEntry root = fromPath(path);
            navigateWithRoot(root, root);
        }
    }

    /**
     * Choosing the current mode flips its direction; a new mode starts ascending. Name ascending
     * toggled with name gives descending, and toggling with date then gives ascending.
     */
    public boolean toggleSort(FileListActivity.SortMode sortMode) {
        if (sorter.sortBy == sortMode) {
            return applySort(sortMode, !sorter.ascending);
        }
        return applySort(sortMode, true);
    }

    public void clearSelection() {
        if (listView != null) {
            listView.clearChoices();
        }
        if (gridView != null) {
            gridView.clearChoices();
        }
    }

    /**
     * Sets the thumbnail loader on both adapters, the source mode and the extension filter; it
     * must be called after onCreate, since the adapters are made there.
     */
    public void configure(int fileTypes, ReportLoaderHelper thumbLoader, boolean hideThumbnails, boolean useTreeUri, androidx.documentfile.provider.DocumentFile treeRoot) {
        detailAdapter.thumbLoader = thumbLoader;
        detailAdapter.hideThumbnails = hideThumbnails;
        gridAdapter.thumbLoader = thumbLoader;
        gridAdapter.hideThumbnails = hideThumbnails;

        this.useTreeUri = useTreeUri;
        this.treeRoot = treeRoot;

        // Bit flags select the listed file extensions; -1 accepts every file
        List<String> filemasks = new ArrayList<>();
        // Each bit adds its own suffixes; 0x4 | 0x8 gives [".xls", ".pdf"], and 0x2 adds all six
        // image suffixes.
        if (fileTypes == -1) {
            filemasks.add("");
        } else {
            if ((fileTypes & 0x4) == 0x4) filemasks.add(".xls");
            if ((fileTypes & 0x80) == 0x80) {
                filemasks.add(".xlsx");
                filemasks.add(".csv");
            }
            if ((fileTypes & 0x8) == 0x8) filemasks.add(".pdf");
            if ((fileTypes & 0x10) == 0x10) filemasks.add(".kml");
            if ((fileTypes & 0x20) == 0x20) filemasks.add(".kmz");
            if ((fileTypes & 0x100) == 0x100) filemasks.add(".xml");
            if ((fileTypes & 0x2) == 0x2) {
                filemasks.add(".png");
                filemasks.add(".bmp");
                filemasks.add(".jpeg");
                filemasks.add(".jpg");
                filemasks.add(".gif");
                filemasks.add(".webp");
            }
            if ((fileTypes & 0x40) == 0x40) filemasks.add(".dat");
            if ((fileTypes & 0x200) == 0x200) filemasks.add(".epub");
            if ((fileTypes & 0x400) == 0x400) filemasks.add(".jwpub");
        }

        // When fileTypes is 0 neither field is assigned, so earlier extensions and filter stay in
        // force.
        if (fileTypes != 0) {
            extensions = filemasks.toArray(new String[]{});
            fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Folders always pass, so the user can still descend into them.
                    if (new File(dir, filename).isDirectory()) return true;

                    for (String ext : extensions) {
                        if (filename.toLowerCase().endsWith(ext)) return true;
                    }

                    return false;
                }
            };
        }
    }

    /**
     * Both views are moved so switching modes keeps the same row in sight.
     */
    public void scrollToPosition(int position) {
        gridView.setSelection(position);
        listView.setSelection(position);
    }

    /**
     * Each view is checked only if the position is within its count, and the list's count includes
     * the footer row.
     */
    public void setActivatedPosition(int position) {
        activatedPosition = position;
        if (activatedPosition != ListView.INVALID_POSITION) {
            if (activatedPosition < listView.getCount()) {
                listView.setItemChecked(activatedPosition, true);
            }
            if (activatedPosition < gridView.getCount()) {
                gridView.setItemChecked(activatedPosition, true);
            }
        }
    }

    /**
     * Only stores the order; the list is re-sorted on the next refreshList.
     */
    public void setSortOrder(FileListActivity.SortMode sortMode, boolean ascending) {
        sorter.sortBy = sortMode;
        sorter.ascending = ascending;
    }

    /**
     * Safe to call before onCreateView; the stored value is applied when the empty view is
     * created.
     */
    public void setShowEmptyHint(boolean value) {
        showEmptyHint = value;
        if (emptyView != null) {
            emptyView.setText(showEmptyHint ? appContext.getString(ResourceIds.emptyHint) : "");
        }
    }

    /**
     * Finds the child of parent that lies on the path to fileEntry; parent "/a" and fileEntry
     * "/a/b/c" give "/a/b", which refreshList then checks. Returns false when fileEntry is parent
     * itself or not below it.
     */
    public boolean selectEntry(FileEntry parent, FileEntry fileEntry) {
        pendingSelection = null;
        if (!parent.isSameAs(fileEntry)) {
            pendingSelection = fileEntry;
            while ((pendingSelection != null) && !parent.isSameAs(pendingSelection.getParent())) {
                pendingSelection = pendingSelection.getParent();
            }
        }
        return pendingSelection != null;
    }

    /**
     * Only the cloud branch reads the flag, appending the next page; local listings reload in
     * full.
     */
    public void forceRefresh() {
        forceRefresh = true;
        loadEntries();
    }

    /**
     * A non-null provider sends loadEntries and openPath to the cloud branch until it is cleared.
     */
    public void setCloudProvider(DriveBackupManager value) {
        cloudProvider = value;
    }

}
