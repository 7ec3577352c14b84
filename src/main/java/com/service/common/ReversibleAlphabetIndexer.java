/*
 * An AlphabetIndexer that finds its column by name whenever the cursor changes and handles both
 * sort directions. setCursor compares the first and last rows; when the direction flips it
 * reverses the alphabet and the section array, and compare flips its sign so the base class's
 * search still works on descending data. With no open cursor or no column name, the section
 * methods give 0 or null.
 */
package com.service.common;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReversibleAlphabetIndexer extends AlphabetIndexer
{
	private String sortColumnName = null;
	/**
	 * Starts from the alphabet's direction in the constructor; setCursor updates it from the data.
	 */
	boolean descending;
	
	/**
	 * Starts with column 0, then resolves the column by name; a null or closed cursor, or a
	 * missing column, gives -1.
	 */
	public ReversibleAlphabetIndexer(Cursor aCursor, String aIndexColumn, CharSequence aAlphabet)
	{
		this(aCursor, 0, aAlphabet);
		setSortColumnName(aIndexColumn);
	}
	
	private int findSortColumnIndex()
	{
		if ((this.mDataCursor != null) && (!this.mDataCursor.isClosed()) && (this.sortColumnName != null))
			return this.mDataCursor.getColumnIndex(this.sortColumnName);
		else
			return -1;
	}
	
	public void setColumnIndex(int aColumn)
	{
		this.mColumnIndex = aColumn;
	}
	
	public void setSortColumnName(String aSortColumn)
	{
		this.sortColumnName = aSortColumn;
		setColumnIndex(findSortColumnIndex());
	}
	
	/**
	 * Null words sort after every letter when ascending and before when descending; a null letter
	 * does the opposite.
	 */
	protected int compare(String aWord, String aLetter)
	{
		if (aWord == null)
			return this.descending ? -1 : 1;
		if (aLetter == null)
			return this.descending ? 1 : -1;
		return (this.descending ? -1 : 1) * super.compare(aWord, aLetter);
	}
	
	public int getPositionForSection(int aSection)
	{
		if ((this.mDataCursor == null) || (this.mDataCursor.isClosed()) || (this.sortColumnName == null))
			return 0;
		else
			return super.getPositionForSection(aSection);
	}
	
	public int getSectionForPosition(int aPosition)
	{
		if ((this.mDataCursor == null) || (this.mDataCursor.isClosed()) || (this.sortColumnName == null))
			return 0;
		else
			return super.getSectionForPosition(aPosition);
	}
	
	public Object[] getSections()
	{
		if ((this.mDataCursor == null) || (this.mDataCursor.isClosed()) || (this.sortColumnName == null))
			return null;
		else
			return super.getSections();
	}
	
	// Detects a descending sort order from the first and last rows and reverses the alphabet and sections to match.
	public void setCursor(Cursor aCursor)
	{
		super.setCursor(aCursor);
		if (aCursor != null)
		{
			if (this.sortColumnName != null)
				setColumnIndex(findSortColumnIndex());
			if (this.mColumnIndex >= 0)
			{
				boolean isDescending = false;
				if (aCursor.getCount() > 0)
				{
					String lastValue;
					// The caller's cursor position is restored after the first and last rows are
					// read.
					int position = aCursor.getPosition();
					aCursor.moveToFirst();
					String firstValue = aCursor.getString(this.mColumnIndex);
					if (firstValue != null)
					{
						aCursor.moveToLast();
						lastValue = aCursor.getString(this.mColumnIndex);
						// Example: first "Zoe" and last "Adam" mean descending; an empty cursor or
						// a null first value stays ascending.
						if ((lastValue == null) || (firstValue.compareToIgnoreCase(lastValue) > 0))
							isDescending = true;
					}
					aCursor.moveToPosition(position);
				}
				if (this.descending != isDescending)
				{
					this.descending = isDescending;
					this.mAlphabet = new StringBuilder(this.mAlphabet).reverse().toString();
					// Arrays.asList is a view over this array, so the reverse reorders it in
					// place.
					String[] sections = (String[])super.getSections();
					List oldSections = Arrays.asList(sections);
					Collections.reverse(oldSections);
					oldSections.toArray(sections);
				}
			}
		}
	}
	
	public ReversibleAlphabetIndexer(Cursor source, int sortedColumnIndex, CharSequence alphabet)
	{
		super(source, sortedColumnIndex, alphabet);
		// True when the first character is greater than the last, as in "ZYX...A"; an empty
		// alphabet gives false.
		this.descending = ((alphabet.length() > 0) && (alphabet.charAt(0) > alphabet.charAt(alphabet.length() - 1)));
	}

}
