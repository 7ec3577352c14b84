/*
 * A list fragment that shows rows from the cursor delivered by loader 0, keeps a footer with an
 * item count, and tracks single or multiple selection. It forwards clicks and context menus to the
 * host activity through ItemCallbacks. Its sort, search, group, index column, multi-select flag
 * and tab go into a Bundle with shared keys, and onCreate reads them back. Android calls onAttach,
 * onCreate, onCreateView, onViewCreated and onActivityCreated in that order; a subclass then calls
 * setCursorAdapter before startLoading or initLoaderOnce. Each load reaches handleLoadFinished,
 * which swaps the cursor, refreshes the footer, selects a pending row and re-checks saved ids.
 * List positions include headerCount, so cursor position = list position - headerCount.
 */
package com.service.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends ListFragment implements
LoaderManager.LoaderCallbacks
{
	/**
	 * The host activity must implement this; onAttach throws IllegalStateException otherwise.
	 */
	public interface ItemCallbacks
	{
		void onItemContextMenu(ContextMenu aMenu , View aView , ContextMenu.ContextMenuInfo aMenuInfo);
		void onItemClicked(Cursor aCursor, View aView, int aPosition, boolean aChecked);

	}
	
	/**
	 * No-op callbacks in use before onAttach and after onDetach, so callbacks is never null.
	 */
	private static ItemCallbacks emptyCallbacks = new ItemCallbacks()
	{
		public void onItemContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) {}

		public void onItemClicked(Cursor aCursor, View aView, int aPosition, boolean aChecked){}

	};
	
	/**
	 * Bundle keys shared by writeState, onCreate, startLoading and initLoaderOnce.
	 */
	private static String tabKeyName = "keyTab";
	protected static String sortKeyName = "Sort";
	protected static String indexKeyName = "indexKey";
	protected static String searchKeyName = "Search";
	protected static String groupIdKeyName = "idGroup";
	protected static String multiSelectionKeyName = "ForMultiSelection";

	/**
	 * Count of list rows before the first cursor row; nothing in this class changes it from 0.
	 */
	private int headerCount = 0;
	/**
	 * List position, header rows included, of the last clicked or selected row;
	 * onSaveInstanceState stores it as "activated_position".
	 */
	private int checkedPosition = ListView.INVALID_POSITION;
	/**
	 * Cursor position found by seekPendingId; handleLoadFinished uses it once, then resets it to
	 * INVALID_POSITION.
	 */
	private int pendingPosition = ListView.INVALID_POSITION;
	/**
	 * Adapter rows minus zero-id rows, recomputed by updateFooterCount; it stays 0 while there is
	 * no count view or cursor.
	 */
	protected int cursorCount;
	public int tab;
	
	/**
	 * Read in onActivityCreated to pick single-choice mode and side padding, and by scrollToId to
	 * decide whether the pending row fires onItemClicked.
	 */
	protected boolean singleChoice;
	protected String sortOrder = "";
	protected String indexColumn = "";
	protected String searchQuery = "";
	protected long groupId = 0;
	protected boolean multiSelect = false;
	/**
	 * When false the footer is still added, but countView stays null, so no count is ever shown.
	 */
	protected boolean showFooter = true;
	
	/**
	 * _id of a row to select after the next load; 0 means none.
	 */
	private long pendingId = 0;
	/**
	 * When true, selecting the pending row also calls onItemClicked with a null view.
	 */
	private boolean pendingScroll = false;
	protected boolean fastScrollEnabled = false;
	/**
	 * Boxed row ids checked in multi-select mode; non-null only from onActivityCreated with
	 * multiSelect set until onDestroyView.
	 */
	private List checkedIds = null;
	/**
	 * Set by the first initLoaderOnce call and never reset, so later calls do nothing.
	 */
	private boolean loadStarted = false;
	
	protected Context hostContext;
	private Activity hostActivity;
	protected ListView listView;
	protected ItemCallbacks callbacks = emptyCallbacks;
	
	private TextView countView;
	private TextView emptyView = null;
	public int defaultEmptyText = ResourceIds.emptyList;
	/**
	 * -1 means no resource has been set through setEmptyText yet.
	 */
	private int emptyTextResId = -1;
	private CharSequence emptyText = null;
	private TextView placeholderView = null;
	
	/**
	 * Stays null until setCursorAdapter stores this fragment here; startLoading and initLoaderOnce
	 * pass it to the loader manager.
	 */
	private LoaderManager.LoaderCallbacks loaderCallbacks;
	private androidx.cursoradapter.widget.SimpleCursorAdapter cursorAdapter;
	
	public boolean skipFooterPadding = false;

	
	/**
	 * Cursor wrapper that counts the rows whose "_id" is 0, so they can be left out of the item count.
	 */
	public static class ZeroIdCursor
	implements Cursor
	{
		protected Cursor delegate;
		private int zeroIdCount;
		
		/**
		 * Counting runs only when the first row's _id is 0; it then also counts every later
		 * zero-id row. Example: ids 0,0,5,0 give 3, while ids 5,0,0 give 0. After counting, the
		 * delegate is left on the first row or past the last row. A null cursor gives a count of
		 * 0.
		 */
		public ZeroIdCursor(Cursor aCursor)
		{
			delegate = aCursor;
			zeroIdCount = 0;
			if (aCursor != null)
			{
				delegate.getCount();
				if (delegate.moveToFirst())
				{
					int idPosition = delegate.getColumnIndex("_id");
					if (delegate.getLong(idPosition) == 0)
					{
						zeroIdCount = 1;
						while (delegate.moveToNext())
						{
							if (delegate.getLong(idPosition) == 0)
								zeroIdCount++;
						}
					}
				}
			}
		}

    /**
     * Skips a delegate that is already closed.
     */
    public void close()
    {
    	if ((delegate != null) && (!delegate.isClosed()))
    		delegate.close();
    }

    /**
     * Here and below, Cursor calls go straight to the wrapped cursor.
     */
    public void copyStringToBuffer(int aColumnIndex, CharArrayBuffer aBuffer)
    {
    	delegate.copyStringToBuffer(aColumnIndex, aBuffer);
    }

    public void deactivate()
    {
    	delegate.deactivate();
    }
    
    /**
     * Computed only in the constructor, so it does not follow later requery or data changes.
     */
    public int getZeroIdCount()
    {
    	return zeroIdCount;
    	
    }

    public byte[] getBlob(int aColumnIndex)
    {
    	return delegate.getBlob(aColumnIndex);
    }

    public int getColumnCount()
    {
    	return delegate.getColumnCount();
    }

    public int getColumnIndex(String aColumnName)
    {
    	return delegate.getColumnIndex(aColumnName);
    }

    public int getColumnIndexOrThrow(String aColumnName)
    {
    	return delegate.getColumnIndexOrThrow(aColumnName);
    }

    public String getColumnName(int aColumnIndex)
    {
    	return delegate.getColumnName(aColumnIndex);
    }

    public String[] getColumnNames()
    {
    	return delegate.getColumnNames();
    }

    /**
     * Includes the zero-id rows; updateFooterCount subtracts getZeroIdCount itself.
     */
    public int getCount()
    {
    	return delegate.getCount();
    }

    public double getDouble(int aColumnIndex)
    {
    	return delegate.getDouble(aColumnIndex);
    }

    public Bundle getExtras()
    {
    	return delegate.getExtras();
    }

    public float getFloat(int aColumnIndex)
    {
    	return delegate.getFloat(aColumnIndex);
    }

    public int getInt(int aColumnIndex)
    {
    	return delegate.getInt(aColumnIndex);
    }

    public long getLong(int aColumnIndex)
    {
    	return delegate.getLong(aColumnIndex);
    }

    public Uri getNotificationUri()
    {
    	return delegate.getNotificationUri();
    }

    public int getPosition()
    {
    	return delegate.getPosition();
    }

    public short getShort(int aColumnIndex)
    {
    	return delegate.getShort(aColumnIndex);
    }

    public String getString(int aColumnIndex)
    {
    	return delegate.getString(aColumnIndex);
    }

    public int getType(int aColumnIndex)
    {
    	return delegate.getType(aColumnIndex);
    }

    public boolean getWantsAllOnMoveCalls()
    {
    	return delegate.getWantsAllOnMoveCalls();
    }

    public boolean isAfterLast()
    {
    	return delegate.isAfterLast();
    }

    public boolean isBeforeFirst()
    {
    	return delegate.isBeforeFirst();
    }

    public boolean isClosed()
    {
    	return delegate.isClosed();
    }

    public boolean isFirst()
    {
    	return delegate.isFirst();
    }

    public boolean isLast()
    {
    	return delegate.isLast();
    }

    public boolean isNull(int aColumnIndex)
    {
    	return delegate.isNull(aColumnIndex);
    }

    public boolean move(int aOffset)
    {
    	return delegate.move(aOffset);
    }

    public boolean moveToFirst()
    {
    	return delegate.moveToFirst();
    }

    public boolean moveToLast()
    {
    	return delegate.moveToLast();
    }

    public boolean moveToNext()
    {
    	return delegate.moveToNext();
    }

    public boolean moveToPosition(int aPosition)
    {
    	return delegate.moveToPosition(aPosition);
    }

    public boolean moveToPrevious()
    {
    	return delegate.moveToPrevious();
    }

    public void registerContentObserver(ContentObserver aObserver)
    {
    	delegate.registerContentObserver(aObserver);
    }

    public void registerDataSetObserver(DataSetObserver aObserver)
    {
    	delegate.registerDataSetObserver(aObserver);
    }

    public boolean requery()
    {
    	return delegate.requery();
    }

    public Bundle respond(Bundle aExtra)
    {
    	return delegate.respond(aExtra);
    }

    public void setExtras(Bundle aExtra)
    {
    	delegate.setExtras(aExtra);
    }

    public void setNotificationUri(ContentResolver aCr, Uri aNoticationUri)
    {
    	delegate.setNotificationUri(aCr, aNoticationUri);
    }

    public void unregisterContentObserver(ContentObserver aObserver)
    {
    	delegate.unregisterContentObserver(aObserver);
    }

    public void unregisterDataSetObserver(DataSetObserver aObserver)
    {
    	delegate.unregisterDataSetObserver(aObserver);
    }

	}
	
	/**
	 * Call this before loading, since loaderCallbacks is set here. Any exception is reported
	 * rather than thrown; if setListAdapter fails, loaderCallbacks stays unset.
	 */
	protected void setCursorAdapter(androidx.cursoradapter.widget.SimpleCursorAdapter aAdapter)
	{
		try
		{
			cursorAdapter = aAdapter;
			setListAdapter(aAdapter);
			updateFooterCount();
			loaderCallbacks = this;
		}
		catch (Exception e)
		{
			ErrorReporter.report(e, hostContext);
		}
	}
	
	// Shows the item count in the footer only when there are more than 3 items.
	private void updateFooterCount()
	{
		// Reset first so the value is 0 when there is no count view or no cursor.
		cursorCount = 0;
		// View.INVISIBLE: the footer keeps its space but hides the count. For example, 5 rows
		// with one "_id" 0 row show 4.
		int state = View.INVISIBLE;
		if (countView != null)
		{
			Cursor cursor = null;
			if (cursorAdapter != null)
				cursor = cursorAdapter.getCursor();
			if (cursor != null)
			{
				// Adapter count equals the cursor rows; footers belong to the ListView, not the
				// adapter.
				cursorCount = cursorAdapter.getCount();
				if (cursor instanceof BaseListFragment.ZeroIdCursor)
					cursorCount -= ((BaseListFragment.ZeroIdCursor)cursor).getZeroIdCount();
				if (cursorCount > 3)
				{
					countView.setText(hostActivity.getResources().getString(ResourceIds.itemCount, cursorCount));
					state = View.VISIBLE;
				}
			}
			countView.setVisibility(state);
		}
	}
	
	/**
	 * The position is saved only when valid; writeState adds the list state and subclass extras,
	 * and the checked ids follow only in multi-select mode.
	 */
	@Override
	public void onSaveInstanceState(Bundle aOutState)
	{
		super.onSaveInstanceState(aOutState);
		if (checkedPosition != ListView.INVALID_POSITION)
			aOutState.putInt("activated_position", checkedPosition);
		writeState(aOutState);
		if (checkedIds != null)
			saveCheckedIds(aOutState);
	}
	
  /**
   * Stores the ids as a long array under "idsChecked"; onActivityCreated reads them back.
   */
  public void saveCheckedIds(Bundle aState)
  {
  	aState.putLongArray("idsChecked", AppUtils.toLongArray(checkedIds));
  }
	
	/**
	 * The footer is always added as non-selectable, so listView.getCount includes it;
	 * setAllChecked subtracts it. hostActivity comes from onCreate, which runs before this.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.listView = getListView();

		LayoutInflater inflater = (LayoutInflater)this.hostActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(Layouts.layoutListFooter, null);
		if (showFooter)
		{
			countView = (TextView)footerView.findViewById(Ids.idFooterCount);
		}
		listView.addFooterView(footerView, null, false);
		if (!skipFooterPadding) {
			AppUtils.applyInsetsToViewAndPadding(view, footerView);
		}
	}
	
	/**
	 * The ListView has already applied the click to its checked state, so isItemChecked gives the
	 * new state and checkedIds follows it.
	 */
	@Override
	public void onListItemClick(ListView aListView, View aView, int aPosition, long id)
	{
		super.onListItemClick(aListView, aView, aPosition, id);
		if (checkedIds != null)
		{
			if (aListView.isItemChecked(aPosition))
				checkedIds.add(id);
			else
				checkedIds.remove(id);
		}
		checkedPosition = aPosition;
		notifyItemSelected(aView, aPosition);
	}
	
	/**
	 * Always reports aChecked as true; getCursorAt turns the list position into a cursor position.
	 */
	protected void notifyItemSelected(View aView, int aPosition)
	{
		callbacks.onItemClicked(getCursorAt(aPosition), aView, aPosition, true);
	}
	
	/**
	 * Destroys loader 0 only while some loader is running.
	 */
	public void reloadIfNeeded()
	{
		reloadCursor(false);
	}
	
	/**
	 * With force set, loader 0 is destroyed whether running or not; otherwise only while loaders
	 * are running.
	 */
	public void reloadCursor(boolean force)
	{
		LoaderManager loaderManager = getLoaderManager();
		if ((force) || (loaderManager.hasRunningLoaders()))
			loaderManager.destroyLoader(0);
	}

	/**
	 * Detaches the cursor from the adapter so the list stops reading it.
	 */
	protected void clearAdapterCursor()
	{
		if (cursorAdapter != null)
			cursorAdapter.swapCursor(null);
	}

	public String getCheckedSummary()
	{
		return AppUtils.getCheckedItemsText(listView);
	}
	
	/**
	 * Gives a new Bundle holding the same keys writeState writes, ready to pass to a loader.
	 */
	protected Bundle createStateBundle()
	{
		Bundle state = new Bundle();
		writeState(state);
		return state;
	}
	
	/**
	 * Shows the loading text until handleLoadFinished resets it. A state without the sort key sets
	 * sortOrder to null.
	 */
	protected void startLoading(boolean aForceReload, Bundle aState)
	{
		setEmptyText(ResourceIds.loading);
		if (aState != null)
			this.sortOrder = aState.getString(sortKeyName);
		AppUtils.restartOrInitFragmentLoader(this, 0, aState, this.loaderCallbacks, aForceReload);
	}
	
	/**
	 * saveExtras runs last, so a subclass could overwrite any key written before it.
	 */
	public void writeState(Bundle aOutState)
	{
		aOutState.putString(sortKeyName, this.sortOrder);
		aOutState.putString(searchKeyName, this.searchQuery);
		aOutState.putLong(groupIdKeyName, this.groupId);
		aOutState.putString(indexKeyName, this.indexColumn);
		aOutState.putBoolean(multiSelectionKeyName, this.multiSelect);
		aOutState.putInt(tabKeyName, this.tab);
		saveExtras(aOutState);
	}

	/**
	 * Called from onCreate only when there is saved state.
	 */
	public abstract void restoreExtras(Bundle aSavedInstanceState);

	public abstract void saveExtras(Bundle aOutState);

	/**
	 * The base version supplies no loader; subclasses give loader 0 its query.
	 */
	@Override
	public Loader onCreateLoader(int aId, Bundle aState)
	{
		return null;
	}
	
	/**
	 * The loader data is cast to Cursor.
	 */
	@Override
	public void onLoadFinished(Loader aLoader, Object aData)
	{
		handleLoadFinished(aLoader, (Cursor)aData);
	}
	
	/**
	 * Clears the adapter's cursor when the loader resets.
	 */
	@Override
	public void onLoaderReset(Loader aLoader)
	{
		clearAdapterCursor();
	}
	
	/**
	 * With force set, the current checked row is unchecked before loading.
	 */
	protected void resetAndLoad(boolean aForceReload, boolean force, Bundle aState)
	{
		if (force)
			this.listView.setItemChecked(this.checkedPosition, false);
		this.startLoading(aForceReload, aState);
	}
	
	public void checkAll()
	{
		setAllChecked(true);
	}
	
	/**
	 * Covers rows from headerCount to the last row before the footers. Example: 10 cursor rows
	 * plus 1 footer give count 11, so last = 11 - 1 - 1 = 9 and rows 0 to 9 change.
	 */
	private void setAllChecked(boolean checked)
	{
		int last = this.listView.getCount() - this.listView.getFooterViewsCount() - 1;
		for (int i = this.headerCount; i <= last; i++)
		{
			this.listView.setItemChecked(i, checked);
		}
	}

	/**
	 * Clears emptyText so bindEmptyView uses the resource id.
	 */
	private void setEmptyText(int aResId)
	{
		this.emptyTextResId = aResId;
		this.emptyText = null;
		if (this.emptyView != null)
			this.emptyView.setText(aResId);
	}
	
	/**
	 * Scans every list position and checks rows whose id is stored, stopping once as many matches
	 * as stored ids are found. Example: ids {4, 9} at positions 2 and 7 stop the scan at 7.
	 */
	private void restoreCheckedItems()
	{
		if ((checkedIds != null) && (!checkedIds.isEmpty()))
		{
			int count = 0;
			long id;
			for (int i = 0; i < listView.getCount(); i++)
			{
				id = listView.getItemIdAtPosition(i);
				if (checkedIds.contains(Long.valueOf(id)))
				{
					listView.setItemChecked(i, true);
					count++;
					if (count == checkedIds.size())
						break;
				}
			}
		}
	}
	
	/**
	 * state must be non-null since its sort key is read; later calls are ignored even with another
	 * state.
	 */
	protected void initLoaderOnce(Bundle state)
	{
		if (!loadStarted)
		{
			loadStarted = true;
			sortOrder = state.getString(sortKeyName);
			getLoaderManager().initLoader(0, state, loaderCallbacks);
		}
	}
	
	public void uncheckAll()
	{
		setAllChecked(false);
	}
	
	/**
	 * Example: with 1 header row, list position 3 is cursor row 2.
	 */
	private int toCursorPosition(int position)
	{
		return position - this.headerCount;
	}
	
	/**
	 * Does nothing outside multi-select (checkedIds null) or for a null array; ids of 0 or less
	 * are skipped.
	 */
	public void addCheckedIds(long[] ids)
	{
		if ((checkedIds != null) && (ids != null))
			for (long id: ids)
				if (id > 0)
					checkedIds.add(id);
	}
	
	// Moves the cursor to the row whose "_id" is the pending id; the pending id is consumed either way.
	private boolean seekPendingId(Cursor cursor)
	{
		if (this.pendingId > 0)
		{
			try
			{
				// Column of "_id", read from each row compared below.
				int columnIndex = cursor.getColumnIndex("_id");
				// Fast path: checks the row that is already checked before scanning. A match there
				// reports true and leaves the cursor on that row.
				if ((this.checkedPosition != ListView.INVALID_POSITION) && (cursor.moveToPosition(this.checkedPosition - this.headerCount)))
				{
					if (cursor.getLong(columnIndex) == this.pendingId)
					{
						return true;
					}
				}
				// Full scan from the first row when the fast path misses.
				if (cursor.moveToFirst() != false)
				{
					do
					{
						if (cursor.getLong(columnIndex) == this.pendingId)
							return true;
					}
					while (cursor.moveToNext() != false);
					// No match: the cursor goes before the first row and false is returned.
					cursor.moveToPosition(-1);
				}
			}
			catch (Exception e)
			{
				// A failed lookup is reported and gives false; the finally block still clears the
				// pending id.
				ErrorReporter.report(e, this.hostContext);
			}
			finally
			{
				this.pendingId = 0;
			}
		}
		return false;
	}
	
	/**
	 * Takes a list position; a negative one, such as INVALID_POSITION from getPositionForView,
	 * gives null.
	 */
	public Bundle getItemArguments(int position)
	{
		if (position >= 0)
			return AppUtils.cursorRowToBundle(getCursorAt(position));
		else
			return null;
	}
	
	/**
	 * Order matters: the saved activated position is selected before multi-select, which then
	 * replaces any single-choice mode and restores saved ids into checkedIds. After onListReady,
	 * checks the list still holds are cleared while checkedIds keeps the ids, and
	 * restoreCheckedItems re-applies them by id after each load.
	 */
	@Override
	public void onActivityCreated(Bundle aSavedInstanceState)
	{
		super.onActivityCreated(aSavedInstanceState);
		
		if (this.fastScrollEnabled)
			this.listView.setFastScrollEnabled(true);
		if (this.singleChoice)
		{
			this.listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			// getDimension returns pixels as a float; the cast drops the fraction.
			int sidePadding = (int)getResources().getDimension(Dimens.listSidePadding);
			View v = this.getView();
			if (v != null)
				v.setPadding(sidePadding, 0, sidePadding, 0);
		}

		registerForContextMenu(this.listView);
		
		if ((aSavedInstanceState != null) && (aSavedInstanceState.containsKey("activated_position")))
			selectPosition(aSavedInstanceState.getInt("activated_position"));
		if (multiSelect)
		{
			this.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			this.checkedIds = new ArrayList();
			if (aSavedInstanceState != null)
				addCheckedIds(aSavedInstanceState.getLongArray("idsChecked"));
		}
		onListReady();
		if ((multiSelect) && (getCheckedCount() > 0))
			setAllChecked(false);
	}
	
	public Bundle getItemArgumentsForView(View aView)
	{
		return getItemArguments(getPositionForView(aView));
	}
	
	/**
	 * Hook for subclasses, run in onActivityCreated once choice mode and checked ids are set.
	 */
	protected void onListReady() {}
	
	/**
	 * A failure is reported and gives 0.
	 */
	public int getCheckedCount()
	{
		try
		{
			return this.listView.getCheckedItemCount();
		}
		catch (Exception e)
		{
			ErrorReporter.report(e, this.hostContext);
		}
		return 0;
	}
	
	/**
	 * Uses the resource last set through setEmptyText, or defaultEmptyText when none has been set.
	 */
	protected void bindEmptyView(View aView)
	{
		this.emptyView = (TextView)aView.findViewById(android.R.id.empty);
		if (this.emptyView != null)
		{
			if (this.emptyText != null)
				this.emptyView.setText(this.emptyText);
			else
			{
				if (this.emptyTextResId != -1)
					this.emptyView.setText(this.emptyTextResId);
				else
					this.emptyView.setText(this.defaultEmptyText);
			}
		}
	}
	
	@Override
	public void onAttach(Activity aActivity)
	{
		super.onAttach(aActivity);
		if (!(aActivity instanceof ItemCallbacks))
		{
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		this.callbacks = ((ItemCallbacks)aActivity);
	}
	
	/**
	 * The menu goes to the host activity through the callbacks.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo)
	{
		super.onCreateContextMenu(aMenu, aView, aMenuInfo);
		this.callbacks.onItemContextMenu(aMenu, aView, aMenuInfo);
	}
	
	/**
	 * Only loader 0 is handled. seekPendingId runs before swapCursor, so the pending row's cursor
	 * position is read from the new cursor. In single or no-choice mode that row is selected at
	 * headerCount + its position: pending id 42 found at cursor row 3 with no headers selects list
	 * row 3. A null cursor just clears the adapter. Exceptions are reported, not thrown.
	 */
	public void handleLoadFinished(Loader aLoader, Cursor aCursor)
	{
		try
		{
			if (aLoader.getId() == 0)
			{
				setEmptyText(defaultEmptyText);
				if (aCursor != null)
				{
					if (seekPendingId(aCursor))
						this.pendingPosition = aCursor.getPosition();
					this.cursorAdapter.swapCursor(aCursor);
					updateFooterCount();
					onCursorLoaded(aCursor);
					aCursor.getCount();
					if (this.pendingPosition != ListView.INVALID_POSITION)
						if (this.listView.getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE)
						{
							selectPosition(this.headerCount + this.pendingPosition);
							if (this.pendingScroll)
								notifyItemSelected(null, this.checkedPosition);
						}
					this.pendingPosition = ListView.INVALID_POSITION;
					restoreCheckedItems();
				}
				else
					clearAdapterCursor();
			}
		}
		catch (Exception e)
		{
			ErrorReporter.report(e, this.hostContext);
		}
	}
	
	/**
	 * Hook run after the cursor is swapped in and the footer updated, before any pending row is
	 * selected.
	 */
	protected void onCursorLoaded(Cursor aCursor) {}
	
	/**
	 * The empty view is bound at once so the current empty text shows before data arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
	{
		View view = aInflater.inflate(Layouts.layoutListFragment, aContainer, false);
		if (view != null)
			bindEmptyView(view);
		return view;
	}
	
	/**
	 * Loader 0 is destroyed if loaders are running, and checkedIds is dropped until the next
	 * onActivityCreated with multiSelect.
	 */
	public void onDestroyView()
	{
		super.onDestroyView();
		reloadIfNeeded();
		if (this.checkedIds != null)
		{
			this.checkedIds.clear();
			this.checkedIds = null;
		}
	}
	
	/**
	 * Restores the no-op callbacks so later events no longer reach the detached activity.
	 */
	public void onDetach()
	{
		super.onDetach();
		this.callbacks = emptyCallbacks;
	}
	
	/**
	 * Gives a list position, header rows included, or INVALID_POSITION when the view is not in the
	 * list.
	 */
	public int getPositionForView(View view)
	{
		return getListView().getPositionForView(view);
	}

	/**
	 * hostContext and hostActivity are set here, before the view callbacks that use them. Only
	 * keys present in the saved state replace the field defaults.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.hostContext = this.hostActivity = getActivity();
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(sortKeyName))
				this.sortOrder = savedInstanceState.getString(sortKeyName);
			if (savedInstanceState.containsKey(searchKeyName))
				this.searchQuery = savedInstanceState.getString(searchKeyName);
			if (savedInstanceState.containsKey(indexKeyName))
				indexColumn = savedInstanceState.getString(indexKeyName);
			if (savedInstanceState.containsKey(groupIdKeyName))
				this.groupId = savedInstanceState.getLong(groupIdKeyName);
			if (savedInstanceState.containsKey(multiSelectionKeyName))
				this.multiSelect = savedInstanceState.getBoolean(multiSelectionKeyName);
			if (savedInstanceState.containsKey(tabKeyName))
				tab = savedInstanceState.getInt(tabKeyName);
			restoreExtras(savedInstanceState);
		}
	}

	/**
	 * The id comes from the list, so header and footer rows map through the ListView, not the
	 * cursor.
	 */
	public long getItemIdForView(View v)
	{
		return this.listView.getItemIdAtPosition(getPositionForView(v));
	}
	
	/**
	 * Cursor adapters return their shared cursor moved to the row, so the result changes on the
	 * next move. Returns null when no adapter is set.
	 */
	public Cursor getCursorAt(int position)
	{
		Adapter adapter = getListAdapter();
		if (adapter == null)
			return null;
		return (Cursor)adapter.getItem(toCursorPosition(position));
	}
	
	/**
	 * Takes effect at the next handleLoadFinished; it does not start a load.
	 */
	public void setPendingId(long aId, boolean aScroll)
	{
		this.pendingId = aId;
		this.pendingScroll = aScroll;
	}
	
	/**
	 * The row fires onItemClicked only in single-choice mode.
	 */
	public void scrollToId(long aId)
	{
		setPendingId(aId, this.singleChoice);
	}
	
	private void selectPosition(int position)
  {
		setCheckedPosition(position, true);
  }

	/**
	 * INVALID_POSITION falls back to pendingPosition; when both are invalid nothing is checked.
	 * setSelection also scrolls the row into view.
	 */
	private void setCheckedPosition(int position, boolean aChecked)
  {
  	if (position != ListView.INVALID_POSITION)
  		this.checkedPosition = position;
  	else
  		this.checkedPosition = this.pendingPosition;
  	if (this.checkedPosition != ListView.INVALID_POSITION)
  	{
  		this.listView.setItemChecked(this.checkedPosition, aChecked);
  		this.listView.setSelection(this.checkedPosition);
  	}
  }

}
