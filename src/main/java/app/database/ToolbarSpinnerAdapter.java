package app.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppUtils;
import com.service.common.AttrIds;
import com.service.common.Ids;
import com.service.common.Layouts;
import com.service.common.security.BaseSecurityActivity;
import com.service.common.widgets.MyToolbar;

import java.util.Iterator;
import java.util.List;

/**
 * A wrapper for a filter spinner placed in the toolbar.
 * Saves the last user selection in shared preferences
 * to use as default for the next load.
 * <p/>
 * Shows the spinner in place of the toolbar title and subtitle and
 * can use a preset title and subtitle in the spinner view.
 */
public class ToolbarSpinnerAdapter extends ArrayAdapter
{
    private Activity activity;
    private Context context;
    private ActionBar supportActionBar;
    private MyToolbar toolbar;

    private Spinner spinner;
    private ItemChosenListener selectionListener;
    private List items;
    private TabPagerAdapter pagerAdapter = null;
    private CharSequence title = null, subtitle = null;
    private boolean useTitle = false, useSubtitle = false;
    private long defaultId;
    private boolean suppressCallback = false;
    private String prefsName = "";
    public boolean persistSelection;
    private final boolean useActionBar;

    // Construct through pager adapter and default
    public ToolbarSpinnerAdapter(AppCompatActivity activity, TabPagerAdapter pager, long defaultId, String name)
    {
        this(activity, activity.getSupportActionBar(), pager, defaultId, name);
    }

    // Construct with just pager adapter.
    public ToolbarSpinnerAdapter(AppCompatActivity activity, TabPagerAdapter pager, String name)
    {
        this(activity, activity.getSupportActionBar(), pager, -2, name);
    }

    // Construct with just default.
    public ToolbarSpinnerAdapter(AppCompatActivity activity, long defaultId, String name)
    {
        this(activity, null, defaultId, name);
    }

    // Construct with nothing
    public ToolbarSpinnerAdapter(AppCompatActivity activity, String name)
    {
        this(activity, null, name);
    }

    private ToolbarSpinnerAdapter(Activity activity, ActionBar actionBar, TabPagerAdapter pager, long defaultId, String name)
    {
        // The action bar must be non-null. Its themed context styles the dropdown items.
        super(actionBar.getThemedContext(), Layouts.spinner_dropdown_item, android.R.id.text1);
        useActionBar = true;
        persistSelection = true;
        supportActionBar = actionBar;
        // The spinner takes the place of the title.
        actionBar.setDisplayShowTitleEnabled(false);
        init(activity, (MyToolbar) activity.findViewById(Ids.toolbar), pager, defaultId, name);
    }

    // Load list only
    private void updateItems(List items)
    {
        // Without a pager the first tab's saved id is used.
        int position = 0;
        if(pagerAdapter != null) {
            position = pagerAdapter.getCurrentPosition();
        }
        setItemsAtPosition(items, position);
    }

    // Call setItemsAndSelectId using the saved id of the tab at the position
    private void setItemsAtPosition(List items, int position)
    {
        long id = getIdAtTab(position);
        setItemsAndSelectId(items, id);
    }

    // Set spinner data then select the position in the list
    private void setItemsAndSelectId(List items, long id)
    {
        this.items = items;
        clear();
        reloadItems(id);
        // The bar title shows only when there is no list for the spinner.
        setShowTitle(items == null);
    }

    // Reload spinner data from the list, looking for a matching ID
    private void reloadItems(long id)
    {
        int position = 0;
        boolean found = false;
        if (items != null)
        {
            int count = 0;
            for (Iterator i = items.iterator(); i.hasNext();)
            {
                AppUtils.GroupFilter item = (AppUtils.GroupFilter) i.next();
                add(item);
                if(item.id == id)
                {
                    position = count;
                    found = true;
                }
                count += 1;
            }
        }
        setSelectedPosition(position, found);
    }

    // Used from the selection listener
    static List getItems(ToolbarSpinnerAdapter inst)
    {
        return inst.items;
    }

    // Used from the selection listener
    static ItemChosenListener getSelectionListener(ToolbarSpinnerAdapter inst)
    {
        return inst.selectionListener;
    }

    // Used from the selection listener
    static boolean isSuppressCallback(ToolbarSpinnerAdapter inst)
    {
        return inst.suppressCallback;
    }

    // Used from the selection listener
    static void setSuppressCallback(ToolbarSpinnerAdapter inst, boolean state)
    {
        inst.suppressCallback = state;
    }

    // Called from the getView of the initialized adapter
    public static View inflateItemView(Context context)
    {
        View view = View.inflate(context, Layouts.spinner_title_item, null);
        setItemBackground(view, context);
        return view;
    }

    // Removes the spinner background, or uses a theme color
    // on older platforms.
    private void applySpinnerBackground()
    {
        if(AppUtils.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN)
        {
            spinner.setBackground(null);
        }
        else
        {
            spinner.setBackgroundColor(AppUtils.resolveThemeColor(context, AttrIds.spinner_background));
        }
    }

    private void init(Activity activity, MyToolbar toolbar, TabPagerAdapter pagerAdapter, long defaultId, String name)
    {
        // prefsName defaults to "" until this call sets it.
        this.activity = activity;
        this.context = activity;
        spinner = new Spinner(activity);
        applySpinnerBackground();
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinner.setPadding(0, 0, 0, 0);
        int length = AppUtils.dpToPixelsInt(activity, 128);
        spinner.setMinimumWidth(length);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView parent, View view, int position, long id)
            {
                // items and a selection listener must be set before the spinner reports a
                // selection.
                AppUtils.GroupFilter item = (AppUtils.GroupFilter) getItems(ToolbarSpinnerAdapter.this).get(position);
                ItemChosenListener listener = getSelectionListener(ToolbarSpinnerAdapter.this);
                // The listener is always called. Only the save and security check are skipped for
                // setup selections.
                listener.onItemChosen(position, item.id, isSuppressCallback(ToolbarSpinnerAdapter.this));
                if (!isSuppressCallback(ToolbarSpinnerAdapter.this))
                {
                    if (persistSelection) saveSelectedId(item.id);
                    if(activity instanceof BaseSecurityActivity) {
                        ((BaseSecurityActivity) activity).ValidateSecurity();
                    }
                }
                else
                {
                    // The suppression flag is one-shot and is cleared after the selection it was
                    // set for.
                    setSuppressCallback(ToolbarSpinnerAdapter.this, false);
                }
            }

            public void onNothingSelected(AdapterView parent)
            {
            }
        });
        this.toolbar = toolbar;
        toolbar.addView(spinner);
        spinner.setAdapter(this);
        this.pagerAdapter = pagerAdapter;
        this.defaultId = defaultId;
        this.prefsName = name;
    }

    // Generate a shared preferences key by adding the index
    private String prefKey(int index)
    {
        // Index 3 gives the key "id3".
        return "id" + String.valueOf(index);
    }

    // Lookup the title at the given position
    private String getItemTitle(int index)
    {
        // Out-of-range indexes give an empty title. items must not be null here.
        return (index >= 0 && index < items.size()) ? ((AppUtils.GroupFilter) items.get(index)).getDisplayName() : "";
    }

    // Search for a matching ID to get the correct position
    private int indexOfId(long id)
    {
        int position = 0;
        if (items != null)
        {
            for (Iterator i = items.iterator(); i.hasNext(); position += 1)
            {
                AppUtils.GroupFilter item = (AppUtils.GroupFilter) i.next();
                if (item.id == id)
                {
                    return position;
                }
            }
        }
        return -1;
    }

    // Get shared preferences with the configured name
    private SharedPreferences getPrefs()
    {
        return activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    // Sets the item background to the state drawable.
    private static void setItemBackground(View view, Context context)
    {
        if (AppUtils.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Use newer method.
            view.setBackground(AppUtils.getStateColorDrawable(context));
        }
        else
        {
            // setBackground is not available before Jelly Bean.
            view.setBackgroundDrawable(AppUtils.getStateColorDrawable(context));
        }
    }

    // Show or hide the title of the action bar or toolbar.
    private void setShowTitle(boolean state)
    {
        // The action bar takes precedence over the toolbar.
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayShowTitleEnabled(state);
        }
        else
        {
            toolbar.setDisplayShowTitleEnabled(state);
        }
    }

    // Store title and subtitle for use with the title display
    private void setTitles(CharSequence title, CharSequence subtitle)
    {
        useTitle = true;
        this.title = title;
        setSubtitleText(subtitle);
        // The toolbar shows the titles directly only when there is no spinner list.
        if (items == null)
        {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
        }
    }

    // Replace current list with items and set the title.
    public void setListWithTitle(CharSequence subtitle, List items)
    {
        // The list is loaded first. Then the spinner view shows the given text as title and the
        // selected item's name as subtitle.
        updateItems(items);
        useSubtitle = false;
        setTitleText(subtitle);
    }

    // Replace current list with items, select the given id
    // and set the title.
    public void setListWithTitleSelect(CharSequence subtitle, List items, long selectedId)
    {
        setItemsAndSelectId(items, selectedId);
        useSubtitle = false;
        setTitleText(subtitle);
    }

    // Set an item chosen listener and let the listener
    // compute the new list or update the title.
    public void setSelectionListener(ItemChosenListener listener)
    {
        selectionListener = listener;
    }

    // Selects an item in the list using its id
    public void selectId(long id, boolean setup)
    {
        // Unknown ids leave the selection unchanged.
        int position = indexOfId(id);
        if (position != -1)
        {
            setSelectedPosition(position, setup);
        }
    }

    // Selects an item in the list using its position
    public void selectPosition(int position)
    {
        // Treated as setup, so the selection is neither saved nor validated.
        setSelectedPosition(position, true);
    }

    // Sets the position in the spinner
    public void setSelectedPosition(int position, boolean setup)
    {
        // setSelection is skipped when the position is unchanged, so the suppression flag is not
        // left armed for a selection that will not be reported.
        if (getSelectedPosition() != position)
        {
            suppressCallback = setup;
            spinner.setSelection(position);
        }
    }

    // Set the subtitle.
    public void setSubtitleText(CharSequence subtitle)
    {
        this.subtitle = subtitle;
        useSubtitle = true;
        notifyDataSetChanged();
    }

    // Set the title.
    public void setTitleText(CharSequence title)
    {
        this.title = title;
        useTitle = true;
        notifyDataSetChanged();
    }

    // Shows or hides the spinner; the title shows while it is hidden
    public void setSpinnerVisible(boolean state)
    {
        spinner.setVisibility(state ? View.VISIBLE : View.GONE);
        setShowTitle(!state);
    }

    // Sets the spinner visibility and the subtitle
    public void setVisibleWithSubtitle(boolean showSpinner, String subtitle)
    {
        setSpinnerVisible(showSpinner);
        setSubtitleLabel(subtitle);
    }

    // Takes the given position and looks up a preferences key
    // or falls back to the generic default id
    public long getIdForPosition(int position)
    {
        return getSavedId(position, defaultId);
    }

    // Takes the given position and looks up a preferences key
    // or falls back to the caller provided default id
    public long getSavedId(int position, long defaultId)
    {
        return persistSelection ? getPrefs().getLong(prefKey(position), defaultId) : defaultId;
    }

    // The adapter maintains an array of items that are added
    // to aid in clearing and resetting the entries. The position
    // lookup should be done from the spinner itself.
    public AppUtils.GroupFilter getSelectedItem()
    {
        return items != null ? (AppUtils.GroupFilter) items.get(getSelectedPosition()) : null;
    }

    // Get the saved selection for the first tab
    // if one was saved.
    public long getDefaultId()
    {
        return getIdAtTab(0);
    }

    // Get the saved selection default for the supplied tab
    // if one was saved.
    public long getIdAtTab(int index)
    {
        // The position is replaced by its tab id. Without a pager every lookup uses key "id0".
        index = pagerAdapter != null ? pagerAdapter.getTabId(index) : 0;
        return getIdForPosition(index);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View result = super.getDropDownView(position, convertView, parent);
        // The dropdown layout must contain the disabled indicator.
        View disabled = result.findViewById(Ids.disabled_indicator);
        if(!((AppUtils.GroupFilter)items.get(position)).isIncludeDisabled())
        {
	        disabled.setVisibility(View.GONE);
        }
        else
        {
	        disabled.setVisibility(View.VISIBLE);
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;
        if (convertView == null)
        {
            view = inflateItemView(getContext());
            holder = new ViewHolder();
            holder.setTitleView((TextView)view.findViewById(Ids.spinner_title));
            holder.setSubtitleView((TextView)view.findViewById(Ids.spinner_subtitle));
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        if (holder.getTitleView() != null)
        {
            if (useTitle)
            {
                holder.getTitleView().setText(title);
            }
            else
            {
                holder.getTitleView().setText(getItemTitle(position));
            }
        }

        if (holder.getSubtitleView() != null)
        {
            if (useSubtitle)
            {
                holder.getSubtitleView().setText(subtitle);
            }
            else
            {
                holder.getSubtitleView().setText(getItemTitle(position));
            }
        }
        // Passing the prepared view as convertView makes ArrayAdapter reuse it instead of
        // inflating spinner_dropdown_item.
        return super.getView(position, view, parent);
    }

    // Save the selected id for a tab
    public void saveId(int tab, long id)
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefKey(tab), id);
        editor.apply();
    }

    // Saves the selected id as the default for the current tab.
    // Called after each user selection.
    public void saveSelectedId(long id)
    {
        // Stored under the current tab's id, or 0 without a pager.
        int index = pagerAdapter != null ? pagerAdapter.getCurrentTabId() : 0;
        saveId(index, id);
    }

    public int getSpinnerCount()
    {
        return spinner.getCount();
    }

    public int getSelectedPosition()
    {
        return spinner.getSelectedItemPosition();
    }

    /**
     * A stored subtitle wins over the selected item's name.
     */
    public CharSequence getDisplaySubtitle()
    {
        return useSubtitle ? subtitle : getItemTitle(getSelectedPosition());
    }

    public CharSequence getDisplayTitle()
    {
        return useTitle ? title : getItemTitle(getSelectedPosition());
    }

    /**
     * Writes straight to the bar and bypasses the spinner's title view.
     */
    public void setSubtitleLabel(String subtitle)
    {
        if(supportActionBar != null) {
            supportActionBar.setSubtitle(subtitle);
        } else {
            toolbar.setSubtitle(subtitle);
        }
    }

    public void setTitlesAndItems(CharSequence titleText, CharSequence subtitle, List items)
    {
        // Items are loaded before setTitles, so it sees whether the new list is null.
        updateItems(items);
        setTitles(titleText, subtitle);
    }

    public void setTitlesItemsSelect(CharSequence titleText, CharSequence subtitle, List items, long selected)
    {
        setItemsAndSelectId(items, selected);
        setTitles(titleText, subtitle);
    }

    // Callback interface for onItemSelected
    public interface ItemChosenListener
    {
        void onItemChosen(int position, long id, boolean setupOnly);
    }

    // Holds view references to improve performance.
    private static class ViewHolder
    {
        private TextView titleView, subtitleView;

        public TextView getTitleView()
        {
            return titleView;
        }

        public void setTitleView(TextView titleView)
        {
            this.titleView = titleView;
        }

        public TextView getSubtitleView()
        {
            return subtitleView;
        }

        public void setSubtitleView(TextView subtitleView)
        {
            this.subtitleView = subtitleView;
        }
    }
}
