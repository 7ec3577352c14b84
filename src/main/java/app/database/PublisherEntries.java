/*
 * Adapts a list of PublisherEntry rows for the navigation drawer, where each entry's constructor
 * fixes its id and ItemType. Each row gets one of two view types: visible non-divider entries
 * become TextViews from simple_list_item_activated_1, while dividers and any hidden entry become a
 * plain View line. Only visible Item and AppHeader rows are enabled, so headers, dividers and
 * hidden rows cannot be selected.
 */
package app.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The navigation drawer's rows: the app header, section headers, publishers and actions with an
 * icon, and dividers.
 */
public class PublisherEntries extends ArrayAdapter<PublisherEntries.PublisherEntry> {
    public enum ItemType { AppHeader, Header, Item, Divider }

    public static class PublisherEntry {
        private final int id;
        private final String name;
        private final int iconRes;
        private final ItemType type;
        private Bitmap image;
        private Drawable icon;
        private boolean visible = true;

        private PublisherEntry(int id, String name, int iconRes, ItemType type) {
            this.id = id;
            this.name = name;
            this.iconRes = iconRes;
            this.type = type;
        }

        /** The app header row, which selects id 0 (all entries). */
        public PublisherEntry(String name, boolean appHeader) {
            // With appHeader false this yields an ordinary Item row that still carries id 0.
            this(0, name, 0, appHeader ? ItemType.AppHeader : ItemType.Item);
        }

        /** A section header. */
        public PublisherEntry(String name) {
            // Headers and dividers share id -1, so the id alone does not tell them apart; the type
            // does.
            this(-1, name, 0, ItemType.Header);
        }

        public PublisherEntry(int id, String name, int iconRes) {
            this(id, name, iconRes, ItemType.Item);
        }

        public PublisherEntry(int id, String name, Drawable icon) {
            this(id, name, 0, ItemType.Item);
            this.icon = icon;
        }

        /** A divider. */
        public PublisherEntry() {
            this(-1, "", 0, ItemType.Divider);
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ItemType getType() {
            return type;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    public PublisherEntries(Context context, List<PublisherEntry> items) {
        super(context, android.R.layout.simple_list_item_activated_1, items);
    }

    @Override
    public boolean isEnabled(int position) {
        PublisherEntry item = getItem(position);
        return item.visible && (item.type == ItemType.Item || item.type == ItemType.AppHeader);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        PublisherEntry item = getItem(position);
        // A hidden entry of any type is treated as type 1 and drawn as a zero-height line, so it
        // takes no room.
        return item.visible && item.type != ItemType.Divider ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PublisherEntry item = getItem(position);
        if (getItemViewType(position) == 1) {
            // A recycled convertView is always a plain line here, because getViewTypeCount keeps
            // the two types in separate pools.
            View line = convertView != null ? convertView : new View(getContext());
            // A visible divider is 1 px high; a hidden row gets height 0.
            line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, item.visible ? 1 : 0));
            line.setBackgroundColor(0x1F000000);
            return line;
        }
        TextView text = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_activated_1, parent, false));
        text.setText(item.name);
        // AppHeader and Header rows are bold; only Item rows are normal weight.
        text.setTypeface(null, item.type == ItemType.Item ? Typeface.NORMAL : Typeface.BOLD);
        // Picks the icon in order: a set Bitmap, then a given Drawable, then the resource id, else
        // none.
        Drawable icon = item.image != null ? new BitmapDrawable(getContext().getResources(), item.image)
                : item.icon != null ? item.icon : item.iconRes != 0 ? getContext().getResources().getDrawable(item.iconRes, getContext().getTheme()) : null;
        if (icon != null)
            icon.setBounds(0, 0, text.getLineHeight() * 3 / 2, text.getLineHeight() * 3 / 2);
        text.setCompoundDrawablesRelative(icon, null, null, null);
        text.setCompoundDrawablePadding(text.getLineHeight());
        return text;
    }
}
