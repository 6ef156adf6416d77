/*
 * Shows the feedback form inside SentimentActivity, which owns the shared state: the attachment
 * list, the hasAccount, pendingAction and ready flags, appInfo, headers and the navbar binding.
 * onCreateView fills the description from the "content" argument, lists attachments, shows the
 * user's email or an anonymous label and restores the three checkboxes from the activity's flags,
 * whose listeners then write changes back. addAttachment accepts image files only, copies each one
 * and refreshes the list and its title. getActivity() is cast to SentimentActivity throughout, so
 * the fragment must be hosted by that activity.
 */
package com.zoho.zanalytics;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import androidx.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.zoho.zanalytics.databinding.EmailPromptDialogBinding;
import com.zoho.zanalytics.databinding.FeedbackLayoutBinding;
import com.zoho.zanalytics.databinding.NavbarBinding;

public class Feedback extends Fragment {
    FeedbackLayoutBinding binding;
    String userEmail;
    EditText descriptionInput;
    RecyclerView attachmentList;
    EditText emailInput;
    AttachmentAdapter attachmentAdapter;

    /**
     * onCreateView reads getArguments() without a null check, so the fragment needs this arguments
     * Bundle; its "content" entry seeds the description box.
     */
    static Feedback newInstance(Bundle args){
        Feedback f = new Feedback();
        f.setArguments(args);
        return f;
    }

    /**
     * Shows at most once per activity: the activity's counter gates it and is incremented after
     * the dialog is shown. The builder and dialog are kept in ShakeForFeedbackEngine's static
     * fields.
     */
    private void showEmailPrompt(){
        if(((SentimentActivity)this.getActivity()).counter == 0){
            ShakeForFeedbackEngine.dialogBuilder = new AlertDialog.Builder(Utils.getActivity());
            EmailPromptDialogBinding dialogBinding = DataBindingUtil.inflate(LayoutInflater.from(Utils.getContext()), R.layout.email_prompt_dialog, null, false);
            dialogBinding.setModel(new SentimentModel());
            // With a custom theme set, both dialog buttons take the activity's colorAccent.
            if(ShakeForFeedbackEngine.themeId != -1){
                TypedValue typedValue = new TypedValue();
                Utils.getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
                int color = typedValue.data;
                dialogBinding.primaryAction.setTextColor(color);
                dialogBinding.secondaryAction.setTextColor(color);
            }

            ShakeForFeedbackEngine.dialogBuilder.setView(dialogBinding.getRoot());
            ShakeForFeedbackEngine.dialog = ShakeForFeedbackEngine.dialogBuilder.create();
            ShakeForFeedbackEngine.dialogBuilder.setPositiveButton(null, null);
            ShakeForFeedbackEngine.dialogBuilder.setNegativeButton(null, null);
            ShakeForFeedbackEngine.dialogBuilder.setNeutralButton(null, null);
            ShakeForFeedbackEngine.dialog.setCancelable(true);

            ShakeForFeedbackEngine.dialog.show();

            ((SentimentActivity)this.getActivity()).counter ++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.feedback_layout, container, false);
        descriptionInput = binding.feedbackDescription;
        descriptionInput.setText(this.getArguments().getString("content", ""));
        attachmentList = binding.attachmentsList;
        emailInput = binding.emailText;

        attachmentList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter shares the activity's attachment list, the same list addAttachment appends
        // to.
        attachmentAdapter = new AttachmentAdapter(((SentimentActivity)this.getActivity()).attachments, getActivity());
        attachmentList.setAdapter(attachmentAdapter);
        descriptionInput.requestFocus();

        binding.diagnosticInfoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SentimentActivity)getActivity()).showDiagnosticInfo();
            }
        });

        binding.systemLogsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SentimentActivity)getActivity()).showSystemLogs();
            }
        });

        // The attachments section stays hidden while the list is empty; addAttachment shows it
        // once an image is added.
        if(((SentimentActivity) getActivity()).attachments.size() > 0){
            binding.attachmentsLayout.setVisibility(View.VISIBLE);
        }else{
            binding.attachmentsLayout.setVisibility(View.GONE);
        }

        // Show the user's email when it is a valid address, otherwise the anonymous label.
        final UInfo uInfo = UInfoProcessor.getActiveUser();
        // Example: an identifier "name" without an at-sign fails EMAIL_ADDRESS and shows the
        // anonymous label, though userEmail still holds it and is shown if the checkbox is ticked.
        userEmail = uInfo == null ? "" : uInfo.getUserIdentifier();
        if(uInfo == null || uInfo.getUserIdentifier().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(uInfo.getUserIdentifier()).matches()){
            binding.emailText.setText(getResources().getString(R.string.zanalytics_feedback_label_title_anonymous));
        }else{
            binding.emailText.setText(userEmail);
        }
        // The email field is display-only; the checkbox decides what it shows.
        binding.emailText.setInputType(InputType.TYPE_NULL);
        binding.emailText.setEnabled(false);

        binding.emailCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unticking shows the anonymous label; with a valid email and the prompt enabled,
                // the email prompt opens, once per activity.
                if(!isChecked){
                    binding.emailText.setText(getActivity().getResources().getString(R.string.zanalytics_feedback_label_title_anonymous));
                    if(uInfo!=null && !uInfo.getUserIdentifier().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(uInfo.getUserIdentifier()).matches() && ShakeForFeedbackEngine.emailPromptEnabled){
                        showEmailPrompt();
                    }
                }else{
                    // With no user, ticking opens the system Google account chooser; its result,
                    // request code 23, is delivered to the activity, not to this fragment.
                    if(uInfo == null){
                        Intent googleIntent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                        getActivity().startActivityForResult(googleIntent, 23);
                    }else{
                        binding.emailText.setText(userEmail);
                    }
                }
                ((SentimentActivity) getActivity()).hasAccount = isChecked;
                // hasAccount is updated before the change listener runs, so the listener sees the
                // new value.
                if(ShakeForFeedbackEngine.changeListener != null){
                    ShakeForFeedbackEngine.changeListener.onChange();
                }
            }
        });

        // A section's checkbox is ticked when it has content; with no appInfo or no headers, that
        // section's label, link and divider are hidden.
        if(((SentimentActivity) getActivity()).appInfo.trim().length() > 0){
            binding.systemLogsCheckbox.setChecked(true);
        }else{
            binding.systemLogsLabel.setVisibility(View.GONE);
            binding.systemLogsDivider.setVisibility(View.GONE);
            binding.systemLogsLink.setVisibility(View.GONE);
        }

        if(((SentimentActivity) getActivity()).headers.size() > 0){
            binding.diagnosticInfoCheckbox.setChecked(true);
        }else{
            binding.diagnosticInfoLabel.setVisibility(View.GONE);
            binding.diagnosticInfoLink.setVisibility(View.GONE);
            binding.diagnosticInfoDivider.setVisibility(View.GONE);
        }

        // Forcing hasAccount false without a user keeps the setChecked below, which already fires
        // the email listener, out of the account chooser branch.
        if(uInfo == null){
            ((SentimentActivity)getActivity()).hasAccount = false;
        }
        binding.emailCheckbox.setChecked(((SentimentActivity) getActivity()).hasAccount);
        // These restore the activity's flags over the ticks set above; their listeners are
        // attached afterwards, so restoring does not write back.
        binding.systemLogsCheckbox.setChecked(((SentimentActivity) getActivity()).pendingAction);
        binding.diagnosticInfoCheckbox.setChecked(((SentimentActivity) getActivity()).ready);

        binding.systemLogsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ((SentimentActivity) getActivity()).pendingAction = isChecked;
            }
        });

        binding.diagnosticInfoCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ((SentimentActivity) getActivity()).ready = isChecked;
            }
        });

        // Example: with two attachments the string resource is formatted with 2.
        binding.attachmentsTitle.setText(String.format(getActivity().getString(R.string.zanalytics_attachments), ((SentimentActivity) getActivity()).attachments.size()));

        binding.feedbackArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SentimentActivity)getActivity()).showSoftKeyboard(getActivity().getWindow().getDecorView().getRootView());
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds a picked image to the activity's list, returning early for a uri already present.
     */
    void addAttachment(Uri uri){
        Log.v("data", uri.toString());

        for(Attachment attachment : ((SentimentActivity)this.getActivity()).attachments){
            if(attachment.url.equals(uri.toString())){
                return;
            }
        }

        try {
            Attachment attachment = new Attachment();

            attachment.setName(Utils.getFileName(getActivity(), uri));
            // The extension is the text after the last dot, lowercased: "IMG.JPG" gives "jpg"; a
            // name without a dot is used whole and is rejected.
            String extension = attachment.name.split("\\.")[attachment.name.split("\\.").length-1].toLowerCase();
            if(extension.equals("jpg") || extension.equals("jpeg") || extension.equals("gif") || extension.equals("png")){
                attachment.setUrl(uri.toString());
                // The image is copied to a file, and its path is kept alongside the uri.
                attachment.filePath = Utils.copyUriToFile(Utils.getContext(), attachment.name, uri);
                attachment.setSize(Utils.getFileSize(Utils.getContext(), uri));
                ((SentimentActivity) this.getActivity()).attachments.add(attachment);
                attachmentAdapter.setAttachments(((SentimentActivity) this.getActivity()).attachments);
                binding.attachmentsTitle.setText(String.format(getActivity().getString(R.string.zanalytics_attachments), ((SentimentActivity) getActivity()).attachments.size()));
                binding.attachmentsLayout.setVisibility(View.VISIBLE);
            }else{
                Toast.makeText(getActivity(), getResources().getString(R.string.zanalytics_file_type_not_supported), Toast.LENGTH_SHORT).show();
            }
        }catch(SecurityException e){
            // A SecurityException shows ShakeForFeedbackEngine.permissionDeniedText when it is
            // set, otherwise the default string; any other failure is ignored and nothing is
            // added.
            Toast.makeText(getActivity(), ShakeForFeedbackEngine.permissionDeniedText.length() > 0 ? ShakeForFeedbackEngine.permissionDeniedText : getResources().getString(R.string.zanalytics_file_permission_denied), Toast.LENGTH_SHORT).show();
        }catch(Exception ignored){

        }
    }

    /**
     * Casts the activity's binding to NavbarBinding to set the title, so that binding must be of
     * that type.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((SentimentActivity)this.getActivity()).setViewState(0);
        ((NavbarBinding)((SentimentActivity)this.getActivity()).binding).title.setText(getActivity().getResources().getString(R.string.zanalytics_feedback_navbar_title_feedback));

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
           super.onStart();
    }
}
