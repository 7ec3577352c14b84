/*
 * Logs throwables under one tag and turns errors and questions into toasts and alert dialogs,
 * handing each piece of UI work to runOnMain. askConfirmation is the one blocking path: it posts a
 * dialog to the activity's UI thread and parks the calling worker thread on a latch until the
 * dialog closes or fails to show. The mail, SMS and share helpers each build a send intent and
 * pass it to startChooser, which reports a failed start through report. The version helpers read
 * this package's PackageInfo and fall back to an empty string when it can't be read.
 */
package util;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.service.reports.R;

/**
 * Logs errors and tells the user about them. Every method that shows something may be called from any
 * thread: it posts to the main thread.
 */
public abstract class ErrorReporter {
    private static final String TAG = "ServiceReports";
    /**
     * Bound to the main looper when the class loads, so a Runnable posted from any thread runs on
     * the main thread, in posting order.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * On the main thread the work runs inline, so the toast or dialog appears at once; from any
     * other thread it is queued on mainHandler.
     */
    private static void runOnMain(Runnable r) {
        if (isMainThread()) r.run();
        else mainHandler.post(r);
    }

    public static void logException(Throwable e) {
        // String.valueOf writes "null" for a throwable without a message, so Log.e is never handed
        // a null message.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /**
     * The context is not used; this overload only logs.
     */
    public static void logException(Throwable e, Context context) {
        logException(e);
    }

    /** Logs the error and shows its message. */
    public static void report(Throwable e, Context context) {
        logException(e);
        if (context != null) {
            // With a message the toast reads the generic error text, a line break, then the
            // message (for example "…\nDisk full"); without one it shows the generic text alone. A
            // null context means the error is only logged.
            String message = e.getLocalizedMessage();
            showMessage(context, message == null ? context.getString(R.string.error_unexpected)
                    : context.getString(R.string.error_unexpected).concat("\n").concat(message));
        }
    }

    /**
     * Logs only; nothing is shown to the user.
     */
    public static void report(Throwable e) {
        logException(e);
    }

    /** The generic "could not be done" message, for a save or check that failed. */
    public static void showError(Context context) {
        showMessage(context, R.string.error_check_data);
    }

    public static void showMessage(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

    public static void showMessage(final Context context, final CharSequence message) {
        runOnMain(new Runnable() {
            public void run() {
                // Messages longer than 60 characters stay on screen longer: a 61-character message
                // gets LENGTH_LONG, a 60-character one LENGTH_SHORT.
                Toast.makeText(context, message, message.length() > 60 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showDialog(final int titleRes, final String message, final Context context,
            final DialogInterface.OnClickListener okListener) {
        // OK runs okListener; Cancel has no listener and only closes the dialog.
        runOnMain(new Runnable() {
            public void run() {
                new AlertDialog.Builder(context).setTitle(titleRes).setMessage(message)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    /** Asks a yes/no question from a worker thread and waits for the answer; false where nobody can answer. */
    public static boolean askConfirmation(Context context, final String message) {
        // onlyAlive is true, so a finishing or destroyed activity yields null and the question is
        // answered false.
        final Activity activity = getActivity(context, true);
        // On the main thread the latch would block the very thread that has to show the dialog and
        // deliver the answer, so the method returns false at once.
        if (activity == null || isMainThread()) return false;
        // A one-element array lets the Yes listener write the answer that the waiting thread reads
        // once the latch opens; it stays false unless Yes is pressed.
        final boolean[] answer = new boolean[1];
        final CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The activity can finish between the check above and this posted Runnable; the
                // latch is still released so the caller does not wait forever, and the answer
                // stays false.
                if (isActivityGone(activity)) {
                    latch.countDown();
                    return;
                }
                try {
                    new AlertDialog.Builder(activity).setMessage(message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    answer[0] = true;
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                // Every way of closing the dialog (either button, back, a touch
                                // outside) ends in a dismiss, so the latch opens on each path; a
                                // Yes click sets the flag before the dialog is dismissed.
                                public void onDismiss(DialogInterface dialog) {
                                    latch.countDown();
                                }
                            }).show();
                } catch (RuntimeException e) {
                    // If showing the dialog throws, the error is logged and the latch released, so
                    // the caller gets false instead of hanging.
                    logException(e);
                    latch.countDown();
                }
            }
        });
        try {
            // Blocks the worker thread until the dialog is dismissed or could not be shown.
            latch.await();
        } catch (InterruptedException e) {
            // An interrupted wait counts as "no".
            return false;
        }
        return answer[0];
    }

    /** The activity behind a context; with onlyAlive, null when it is finishing or gone. */
    public static Activity getActivity(Context context, boolean onlyAlive) {
        // Walks the wrapper chain through getBaseContext until an Activity turns up; an
        // application context, or any context that is not a ContextWrapper, ends the walk with
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                return onlyAlive && isActivityGone(activity) ? null : activity;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** True when the activity is null, finishing or destroyed. */
    public static boolean isActivityGone(Activity activity) {
        // isDestroyed exists only from API 17, so older versions go by isFinishing alone.
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }

    /**
     * With send false the addresses are left out of the intent even when given.
     */
    public static void sendMail(Context context, boolean send, String subject, String htmlBody, Uri attachment,
            String... addresses) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (attachment != null) uris.add(attachment);
        startMail(context, send, addresses, subject, htmlBody, uris);
    }

    public static void sendEmail(Context context, String subject, String htmlBody) {
        // No recipients are set, so the address is left to the user.
        startMail(context, false, null, subject, htmlBody, null);
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // A null address leaves the recipient list empty.
        startMail(context, true, to == null ? null : new String[] { to }, subject, body, null);
    }

    public static void sendEmail(Context context, int chooserTitle, String subject, String body, Uri attachment,
            String to) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (attachment != null) uris.add(attachment);
        // A single attachment travels as one EXTRA_STREAM Uri, not as a list.
        startMail(context, true, new String[] { to }, subject, body, uris);
    }

    public static void sendEmailWithAttachments(Context context, String subject, String body, ArrayList<Uri> uris,
            String to) {
        // "a@x,b@y;c@z" splits on commas and semicolons into three addresses.
        startMail(context, true, to == null ? null : to.split("[,;]"), subject, body, uris);
    }

    private static void startMail(Context context, boolean send, String[] to, String subject, String body,
            ArrayList<Uri> uris) {
        // Two or more attachments need ACTION_SEND_MULTIPLE with a list extra; none or one use
        // ACTION_SEND.
        boolean many = uris != null && uris.size() > 1;
        Intent intent = new Intent(many ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(uris == null || uris.isEmpty() ? "text/html" : "*/*");
        if (send && to != null) intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            // A body holding "<" goes to EXTRA_TEXT as styled text parsed from the HTML, while
            // EXTRA_HTML_TEXT keeps the raw markup; a plain body goes into both unchanged.
            intent.putExtra(Intent.EXTRA_TEXT, body.contains("<") ? Html.fromHtml(body) : body);
            intent.putExtra(Intent.EXTRA_HTML_TEXT, body);
        }
        if (many) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        else if (uris != null && !uris.isEmpty()) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        // Lets the chosen app read the content URIs so it can open the attachments.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent, subject);
    }

    public static void sendSms(Context context, String number, String text) {
        // A null number gives a bare "smsto:" address.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
        // "sms_body" carries the prefilled message text.
        intent.putExtra("sms_body", text);
        startChooser(context, intent, null);
    }

    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(context, intent, subject);
    }

    private static void startChooser(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (Exception e) {
            // A failed start, such as no app able to handle the intent, is logged and shown as a
            // toast.
            report(e, context);
        }
    }

    /** "Name version" of this app. */
    public static String getAppInfo(Context context) {
        // The app label from its resource plus the version suffix, e.g. "Name 2.1".
        return context.getString(context.getApplicationInfo().labelRes).concat(getVersionSuffix(context));
    }

    /** " version", or "" where it can't be read. */
    public static String getVersionSuffix(Context context) {
        PackageInfo info = getPackageInfo(context);
        // The leading space lets getAppInfo append the result straight after the label.
        return info == null || info.versionName == null ? "" : " ".concat(info.versionName);
    }

    /** "version (code)". */
    public static String getVersionSummary(Context context) {
        PackageInfo info = getPackageInfo(context);
        // For example "2.1 (57)"; empty when the package info can't be read.
        return info == null ? "" : info.versionName + " (" + info.versionCode + ")";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // Null makes both version helpers return "".
            logException(e);
            return null;
        }
    }
}
