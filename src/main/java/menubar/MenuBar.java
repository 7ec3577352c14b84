package menubar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom action bar: a row of equal buttons, each an icon over its title. These are actions,
 * not tabs, so every tap is reported, a repeated one too.
 */
public class MenuBar extends LinearLayout {
	private OnItemSelectedListener listener;

	public interface OnItemSelectedListener {
		void onMenuItemSelected(MenuEntry item);
	}

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setOnMenuItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void addItem(int id, int titleRes, int iconRes) {
		final MenuEntry entry = new MenuEntry(id);
		TextView button = new TextView(getContext());
		button.setId(id);
		button.setText(titleRes);
		button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		button.setMaxLines(2);
		int padding = (int) (4 * getResources().getDisplayMetrics().density);
		button.setPadding(padding, padding, padding, padding);
		button.setClickable(true);
		button.setOnClickListener(v -> {
			if (listener != null) listener.onMenuItemSelected(entry);
		});
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}
}
