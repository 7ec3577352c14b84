package tooltip;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A first-run tip: a text bubble shown in a PopupWindow next to a target view. Tapping the bubble
 * runs its click listener; a dismissible tip also closes on a touch outside it.
 */
public class Tooltip {

    private final PopupWindow popup;
    private final View target;
    private final int gravity;
    private boolean dismissed;

    private Tooltip(Builder builder) {
        target = builder.target;
        gravity = builder.gravity;
        TextView text = new TextView(builder.context);
        text.setText(builder.textId);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xEE303F9F);
        text.setPadding(24, 16, 24, 16);
        text.setOnClickListener(builder.clickListener);
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(builder.dismissible);
    }

    /** Shown once the target is attached to its window (the screen may still be starting). */
    public void show() {
        dismissed = false;
        target.post(this::showAttached);
    }

    private void showAttached() {
        if (dismissed || popup.isShowing() || target.getWindowToken() == null) {
            return;
        }
        View content = popup.getContentView();
        content.measure(0, 0);
        // Gravity.TOP places the bubble above the target, anything else below it.
        int yOffset = gravity == Gravity.TOP ? -(target.getHeight() + content.getMeasuredHeight()) : 0;
        popup.showAsDropDown(target, 0, yOffset);
    }

    public void dismiss() {
        dismissed = true;
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View target;
        private int textId;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissible;
        private View.OnClickListener clickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setText(int textId) {
            this.textId = textId;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissible(boolean dismissible) {
            this.dismissible = dismissible;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
