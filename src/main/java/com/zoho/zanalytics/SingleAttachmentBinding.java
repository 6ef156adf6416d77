/*
 * Finds the row's views once, in the constructor, and fills the name, the size text and the remove
 * icon from the Attachment last passed to setAttachment.
 */
package com.zoho.zanalytics;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.zoho.zanalytics.databinding.LayoutBinding;

/** Layout single_attachment: one attached image, its name and size, to view (and mark up) or remove. */
public class SingleAttachmentBinding extends LayoutBinding {
    public final ImageView thumbnail, removeButton;
    public final TextView nameText, sizeText, viewButton;
    private Attachment attachment;

    /**
     * Each lookup searches inside root, so root must be the inflated single_attachment layout; an
     * id not found there leaves that field null.
     */
    public SingleAttachmentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        thumbnail = root.findViewById(R.id.thumbnail);
        nameText = root.findViewById(R.id.name_text);
        sizeText = root.findViewById(R.id.size_text);
        viewButton = root.findViewById(R.id.view_button);
        removeButton = root.findViewById(R.id.remove_button);
    }

    /**
     * Stores the attachment before bindVariable because bind reads this field, not the argument.
     */
    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
        bindVariable(attachment);
    }

    /**
     * Needs a non-null attachment to have been set first.
     */
    @Override
    protected void bind() {
        nameText.setText(attachment.getName());
        sizeText.setText(attachment.getSizeText());
        removeButton.setImageDrawable(attachment.getCloseIcon());
    }
}
