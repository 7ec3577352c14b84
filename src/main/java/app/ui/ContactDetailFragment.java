/*
 * Shows one contact record. onCreateView inflates the layout, looks up each field view and then
 * calls refreshData, which loads the record for itemId into args and fills the views. Sections
 * with no data are hidden together with their captions. shareContact turns the same args, plus the
 * text now shown in the phone and email fields, into an HTML report and sends it. It therefore
 * needs refreshData to have loaded a record first.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import app.files.FileUtils;

import com.service.common.AppUtils;
import com.service.common.HtmlReportBuilder;
import com.service.common.ItemFragment;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;
import com.service.reports.ReportArgs;

public class ContactDetailFragment extends ItemFragment {

    private TextView firstNameText;
    private TextView lastNameText;
    private QuickContactBadge contactBadge;
    private TextView disabledText;
    private ViewCaption groupCaption;
    private TextView groupDescText;
    private ViewCaption phonesCaption;
    private TextViewContact mobileField;
    private TextViewContact homeField;
    private TextViewContact workField;
    private TextViewContact emailField;
    private ViewPlace addressField;
    private ViewCaption notesCaption;
    private TextView notesText;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.applyInsetsToView(view, 2131296406);
    }

    @Override
    protected void refreshData() {

        args = ReportArgs.loadInterestedRecord(itemId, context);

        // When no record is found for itemId, the views keep whatever they showed before; nothing
        // is cleared.
        if (args == null) {
            return;
        }

        firstNameText.setText(args.getString("FirstName"));
        AppUtils.setTextOrHide(lastNameText, args.getString("LastName"));

        // Any nonzero Disabled value shows the disabled label; only 0 hides it.
        if (args.getInt("Disabled") == 0) {
            disabledText.setVisibility(View.GONE);
        } else {
            disabledText.setVisibility(View.VISIBLE);
        }

        // The flag returned by setTextOrHide sets the caption's visibility, so the group caption
        // and its text appear or vanish together.
        boolean hasGroup = AppUtils.setTextOrHide(groupDescText, args.getString("GroupDesc"));
        groupCaption.setVisibility(hasGroup ? View.VISIBLE : View.GONE);

        // The four results are OR-ed, so the phones caption is shown if any one of the phone or
        // email fields reports content. Because |= does not short-circuit, every field is still
        // set even after one returns true.
        boolean hasInfo = mobileField.setPhone(args.getString("PhoneMobile"), 2131821028);
        hasInfo |= homeField.setPhone(args.getString("PhoneHome"), 2131821027);
        hasInfo |= workField.setPhone(args.getString("PhoneWork"), 2131821030);
        hasInfo |= emailField.setEmail(args.getString("Email"), 2131821132);
        phonesCaption.setVisibility(hasInfo ? View.VISIBLE : View.GONE);

        // The address view reads its own values from the whole args record.
        addressField.setText(args);
        boolean hasNotes = AppUtils.setTextOrHide(notesText, args.getString("Notes"));
        notesCaption.setVisibility(hasNotes ? View.VISIBLE : View.GONE);

        // The badge is loaded from the contact id and thumbnail uri stored in the record.
        ButtonContact.loadContactBadge(context, contactBadge, args.getString("IdContact"), args.getString("thumbnailUri"));
    }

    public void shareContact(FileUtils.ShareAction action, String subject) {

        HtmlReportBuilder report = new HtmlReportBuilder(context);
        report.addHeader(2131820830);

        // First and last name go in as separate bullets.
        report.addBullet(args.getString("FirstName"));
        report.addBullet(args.getString("LastName"));

        report.addLabeledStrings(2131820616,
                args.getString("GroupDesc"));

        // These values come from the views, not args, so the report holds the text as setPhone and
        // setEmail left it.
        report.addLabeledStrings(2131820724,
                mobileField.getText().toString(),
                homeField.getText().toString(),
                workField.getText().toString(),
                emailField.getText().toString());

        addressField.addToReport(report);
        report.addWarning(args.getString("Notes"));
        report.sendText(action, subject);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(2131492964, container, false);

        firstNameText = view.findViewById(2131296624);
        lastNameText = view.findViewById(2131296650);
        contactBadge = view.findViewById(2131296516);
        disabledText = view.findViewById(2131296617);
        groupCaption = view.findViewById(2131296293);
        groupDescText = view.findViewById(2131296627);
        phonesCaption = view.findViewById(2131296298);
        mobileField = view.findViewById(2131296654);
        homeField = view.findViewById(2131296632);
        workField = view.findViewById(2131296689);
        emailField = view.findViewById(2131296623);
        addressField = view.findViewById(2131296704);
        notesCaption = view.findViewById(2131296297);
        notesText = view.findViewById(2131296658);

        // refreshData runs only after every field is bound, since it writes into all of them.
        refreshData();
        return view;
    }
}
