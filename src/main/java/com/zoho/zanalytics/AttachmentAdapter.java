/*
 * RecyclerView adapter that lists the feedback attachments of a SentimentActivity and lets the
 * user view or remove each one. Every bind fills the row binding, starts a DownloadImageTask to
 * load and shrink a thumbnail, and sets two click handlers. View compresses the full image on a
 * worker thread, saves it through PrefWrapper and asks the activity to open its report-bug screen.
 * Remove edits the shared list and updates the activity's attachment title and container. The
 * context must be that SentimentActivity, since both handlers cast it.
 */
package com.zoho.zanalytics;

import android.app.AlertDialog;
import android.content.Context;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.util.List;

class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentHolder> {
    private List<Attachment> attachments;
    private Context context;

    /**
     * Replaces the whole list and redraws every row.
     */
    public void setAttachments(List<Attachment> attachments)
    {
        this.attachments = attachments;
        notifyDataSetChanged();
    }

    public AttachmentAdapter(List<Attachment> attachments, Context context) {
        this.attachments = attachments;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    public AttachmentHolder createHolder(ViewGroup parent, int viewType) {
        ViewDataBinding attachmentBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.single_attachment, parent, false);
        return new AttachmentHolder(attachmentBinding);
    }

    /**
     * parent is the adapter position being bound. Name and size are also set directly on the row
     * views, in addition to the bound Attachment.
     */
    public void bindAttachment(final AttachmentHolder holder,final int parent)
    {
        holder.getBinding();
        ((SingleAttachmentBinding)holder.getBinding()).setAttachment(attachments.get(parent));
        ((SingleAttachmentBinding)holder.getBinding()).nameText.setText(attachments.get(parent).name);
        ((SingleAttachmentBinding)holder.getBinding()).sizeText.setText(attachments.get(parent).size);

        // The task loads the image from url off the main thread and delivers it on the main
        // thread, where it is scaled to fit within 40 by 40 pixels.
        new DownloadImageTask(new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if(bitmap!=null){
                    ((SingleAttachmentBinding)holder.getBinding()).thumbnail.setImageBitmap(scaleBitmap(bitmap,40f,true));
                }
            }
        }).execute(Uri.parse(attachments.get(parent).url));

        ((SingleAttachmentBinding)holder.getBinding()).viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // The loader dialog goes into static ShakeForFeedbackEngine fields so the
                    // worker below can dismiss it.
                    ShakeForFeedbackEngine.loaderDialogBuilder = new AlertDialog.Builder(context);
                    // A value of -1 means no custom loader layout was set, so the bundled layout
                    // is used.
                    View layout = LayoutInflater.from(context).inflate(ShakeForFeedbackEngine.reportBugLoaderLayout!=-1?ShakeForFeedbackEngine.reportBugLoaderLayout : R.layout.loader_view_report_bug, null);
                    ShakeForFeedbackEngine.loaderDialogBuilder.setView(layout);
                    ShakeForFeedbackEngine.loaderDialog = ShakeForFeedbackEngine.loaderDialogBuilder.create();

                    ShakeForFeedbackEngine.loaderDialog.setCancelable(true);
                    ShakeForFeedbackEngine.loaderDialog.show();

                    // pendingReport keeps a second tap from starting another compression; this
                    // adapter only ever sets it to true.
                    if (!((SentimentActivity)context).pendingReport)
                    {
                        ((SentimentActivity)context).pendingReport = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the holder's current adapter position on the worker thread
                                // rather than the index captured at bind time.
                                Bitmap bitmap = Utils.loadBitmap(context, Uri.parse(attachments.get(holder.getAdapterPosition()).url));
                                if (bitmap != null)
                                {
                                    // Compresses at quality 70 and decodes the bytes back, so the
                                    // saved bitmap is the compressed one. Any bitmap saved earlier
                                    // is cleared first.
                                    ByteArrayOutputStream byteArrayOutputStream = CompressionUtil.INSTANCE.compress(bitmap, 70, true);
                                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                                    Bitmap compressedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                                    PrefWrapper.clearBitmap(Utils.getActivity());
                                    boolean bitmapSaved = PrefWrapper.saveBitmap(compressedBitmap, Utils.getActivity(), "bitmap", "sff");
                                    // If the save fails or the image cannot be loaded, the loader
                                    // is dismissed. On success the activity opens the report
                                    // screen on the UI thread with the attachment's name.
                                    if (bitmapSaved)
                                    {
                                        ((SentimentActivity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                ((SentimentActivity)context).showReportBug(attachments.get(holder.getAdapterPosition()).name);
                                            }
                                        });
                                    } else
                                        ShakeForFeedbackEngine.loaderDialog.dismiss();
                                } else
                                    ShakeForFeedbackEngine.loaderDialog.dismiss();
                            }
                        }).start();

                    }
                }
                catch (ArrayIndexOutOfBoundsException e){

                }
            }
        });

        ((SingleAttachmentBinding)holder.getBinding()).removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{

                    // Removes by the holder's current position, because earlier removals shift
                    // rows without rebinding them.
                    attachments.remove(holder.getAdapterPosition());
                    notifyItemRemoved(holder.getAdapterPosition());
                    ((SentimentActivity)context).attachments = attachments;
                    ((SentimentActivity)context).feedbackFragment.binding.attachmentsTitle.setText(String.format(context.getResources().getString(R.string.zanalytics_attachments),((SentimentActivity)context).attachments.size()));
                    // When the last attachment is removed, the whole container is hidden and the
                    // title shows a count of 0.
                    if(attachments.size()==0)
                    {
                        ((SentimentActivity)context).feedbackFragment.binding.attachmentsContainer.setVisibility(View.GONE);

                        ((SentimentActivity)context).feedbackFragment.binding.attachmentsTitle.setText(String.format(context.getResources().getString(R.string.zanalytics_attachments),((SentimentActivity)context).attachments.size()));
                    }

                }
                catch (ArrayIndexOutOfBoundsException e){

                }

            }
        });
    }

    /**
     * Scales by the smaller ratio so the longer side becomes maxSize and the aspect ratio is kept.
     * Example: a 200x100 image with maxSize 40 gives ratio min(0.2, 0.4) = 0.2 and a 40x20 bitmap.
     * Images smaller than maxSize are enlarged.
     */
    Bitmap scaleBitmap(Bitmap bm, float maxSize, boolean filter)
    {
        float ratio = Math.min(maxSize / bm.getWidth(), maxSize / bm.getHeight());

        return Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * ratio), Math.round(ratio * bm.getHeight()), filter);
    }

    @Override
    public AttachmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AttachmentHolder holder, int position) {
        bindAttachment(holder, position);
    }

    public class AttachmentHolder extends RecyclerView.ViewHolder {

        private ViewDataBinding binding;

        public AttachmentHolder(ViewDataBinding binding){
            super(binding.getRoot());
            this.binding=binding;
            this.binding.executePendingBindings();
        }

        public ViewDataBinding getBinding(){
            return binding;
        }

    }

    interface BitmapListener
    {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Static, so it keeps no reference to the adapter; the result reaches the row only through the
     * listener.
     */
    private static class DownloadImageTask extends AsyncTask<Uri, Integer, Bitmap> {

        BitmapListener listener;

        DownloadImageTask(BitmapListener listener) {
            this.listener = listener;
        }
        protected Bitmap loadBitmap(Uri... uris)
        {
            // Only the first URI is loaded.
            return Utils.loadBitmap(Utils.getContext(), uris[0]);
        }
        protected void deliverBitmap(Bitmap bitmap)
        {
            listener.onBitmapLoaded(bitmap);
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            return loadBitmap(params);
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread, so the listener may touch views. A null
            // bitmap is passed on, and the adapter's listener ignores it.
            deliverBitmap(result);
        }
    }

}
