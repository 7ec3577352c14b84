package util;

import java.util.Locale;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Null-safe text checks and the ways the screens join and format their texts.
 */
public abstract class StringUtils {
    private static final String LABEL_SEPARATOR = ": ";

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(TextView view) {
        return view == null || isEmpty(view.getText());
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isBlank(TextView view) {
        return view == null || isBlank(view.getText().toString());
    }

    public static boolean isNumeric(String text) {
        return !isEmpty(text) && text.matches("\\d+");
    }

    /** Null-safe equals. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Null-safe equals that ignores case. */
    public static boolean isSameText(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** null as "". */
    public static String toText(String text) {
        return text == null ? "" : text;
    }

    public static String capitalizeFirst(String text) {
        if (isEmpty(text)) return text;
        return text.substring(0, 1).toUpperCase(Locale.getDefault()).concat(text.substring(1));
    }

    public static String truncate(String text, int maxLength) {
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength - 1).concat("\u2026");
    }

    /** The first text, or the second where the first is empty. */
    public static String pickOne(String first, String second) {
        return isEmpty(first) ? second : first;
    }

    /** Whether the time "H:mm" a is later than b. */
    public static boolean isLater(String a, String b) {
        return toMinutes(a) > toMinutes(b);
    }

    private static int toMinutes(String hour) {
        if (isBlank(hour)) return -1;
        String[] parts = hour.trim().split("[:h]");
        try {
            return Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether the field can take the focus. */
    public static boolean shouldFocus(EditText editText) {
        return editText != null && editText.isEnabled() && editText.getVisibility() == View.VISIBLE;
    }

    /** Gives each listed view its text as its accessibility label. */
    public static void bindLabels(Context context, View root, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view instanceof TextView) view.setContentDescription(((TextView) view).getText());
        }
    }

    /** A resource string, "" for no resource. */
    public static String getString(Context context, int resId) {
        return resId == 0 ? "" : context.getString(resId);
    }

    /** The resource filled with the values; a plain label (no place for a value) is joined with its one value. */
    public static String format(Context context, int resId, Object... args) {
        String text = context.getString(resId);
        if (args.length == 1 && !text.contains("%")) return formatLabel(text, String.valueOf(args[0]));
        return context.getString(resId, args);
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    /** The format resource filled with the text of another resource. */
    public static String formatResource(Context context, int formatRes, int argRes) {
        return context.getString(formatRes, context.getString(argRes));
    }

    /** A preference summary: the template filled with the value where it has a place for it. */
    public static String applyTemplate(Context context, String template, String value) {
        return template == null || !template.contains("%") ? template : format(template, value);
    }

    /** "label: value"; the label alone with the separator where there is no value. */
    public static String formatLabel(Context context, String label, String value) {
        return formatLabel(label, value);
    }

    public static String formatLabel(Context context, String label) {
        return toText(label).concat(LABEL_SEPARATOR);
    }

    public static String formatLabel(String label, String value) {
        return toText(label).concat(LABEL_SEPARATOR).concat(toText(value));
    }

    /** Resource strings joined by spaces. */
    public static String joinResources(Context context, int... resIds) {
        StringBuilder sb = new StringBuilder();
        for (int resId : resIds) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(context.getString(resId));
        }
        return sb.toString();
    }

    /** The parts one after another, null as "". */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) sb.append(toText(part));
        return sb.toString();
    }

    /** The non-empty parts joined by spaces. */
    public static String joinNonEmpty(String... parts) {
        return joinSkippingEmpty(" ", parts);
    }

    public static String joinWithSeparator(Context context, String first, String second) {
        return joinSkippingEmpty(", ", first, second);
    }

    /** Two paragraphs. */
    public static String combine(String first, String second) {
        return joinSkippingEmpty("\n\n", first, second);
    }

    public static String join(String first, String separator, String second) {
        return joinSkippingEmpty(separator, first, second);
    }

    private static String joinSkippingEmpty(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (isEmpty(part)) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }
}
