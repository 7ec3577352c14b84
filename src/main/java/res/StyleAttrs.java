package res;

import com.service.reports.R;

public abstract class StyleAttrs {
    public static final int popupMenuStyle = R.attr.popupMenuStyle;
}
