/*
 * Runs one ticket submission off the UI thread. The caller constructs it, applies any setters and
 * then starts it; run reads those fields along with DInfoProcessor.currentInfo,
 * UInfoProcessor.currentUser and Singleton.instance. The outcome goes back through runOnUiThread
 * on the given activity, which may finish it and calls the SupportStatus listener or shows a
 * toast. The bitmaps list and attachmentPaths are read as parallel lists, index by index.
 */
package com.zoho.zanalytics;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends one feedback ticket. The ticket is stored in the sentiment table first so ReserveTask can
 * resend it. Then the feedback is posted with optional log and dyninfo files, and the result is
 * reported on the UI thread. Finally the bitmaps are uploaded against the returned feed id and the
 * row is deleted once all of them are sent.
 */
class SendTicketThread extends Thread {
    @Override
    public void run() {
        try {
            JSONObject feedBackInfo = new JSONObject();
            feedBackInfo.put("deviceinfo", BasicInfo.getDeviceInfo());

            JSONObject feedInfo = new JSONObject();
            // The name falls back to "" for a null activity, but the result callbacks later call
            // activity.runOnUiThread, so the activity must not be null.
            feedInfo.put("screenname", activity != null ? activity.getClass().getCanonicalName() : "");
            feedInfo.put("happendat", Utils.getCurrentTime());
            feedInfo.put("sessionstarttime", BasicInfo.getSessionDuration());
            feedInfo.put("source", source);
            feedInfo.put("type",type);
            //report Property in FeedInfo
            if (report != null) {
                String trimmedReport = report.trim();
                if (!trimmedReport.isEmpty())
                    feedInfo.put("report", trimmedReport);
                else
                    feedInfo.put("report", "");
            }
            // Comes from the constructor argument, not from the size of bitmaps.
            feedInfo.put("attachmentcount", attachmentCount);

            feedBackInfo.put("feedinfo", feedInfo);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("zak", Singleton.instance.getApiKey());

            // currentInfo must be set, as getLocale is called on it unchecked; currentUser may be
            // null.
            DInfo dInfo = DInfoProcessor.currentInfo;
            UInfo uInfo = UInfoProcessor.currentUser;
            String urlStr;
            // Same URL choice as ReserveTask: userMam goes into the URL, mam is sent as a param,
            // and without a locale the guest URL adds "uuid".
            if (dInfo.getLocale() != null && userMam != null)
                urlStr = ApiBuilder.getFeedbackUrl(dInfo.getLocale(), userMam);
            else if (dInfo.getLocale() != null) {
                urlStr = ApiBuilder.getFeedbackUrl(dInfo.getLocale(), null);
                if (mam != null)
                    params.put("mam", mam);

            } else {
                urlStr = ApiBuilder.getGuestFeedbackUrl();
                params.put("uuid", Utils.getDeviceIdentifier());
                if (mam != null)
                    params.put("mam", mam);
            }
            if (guestMam != null)
                params.put("guestmam", guestMam);
            // URLEncoder.encode turns the JSON into form-encoded text; for example, a space
            // becomes "+" and "{" becomes "%7B".
            urlStr = urlStr + "&feedinfo=" + URLEncoder.encode(feedBackInfo.toString(), "utf-8");

            ArrayList<FileRequest> files = new ArrayList<FileRequest>();

            // The row stores the same log and dyninfo text sent as files, with "HEADER:" markers
            // stripped, so the ticket can be resent.
            ContentValues values = new ContentValues();
            if (includeLogs) {
                values.put("logs",Utils.getAttachmentName());
                files.add(new FileRequest("logfile.txt", Utils.getAttachmentName()));
            }

            if (includeDyns) {
                values.put("dyns",Utils.getUserLogsText().replace("HEADER:", ""));
                files.add(new FileRequest("dyninfo.txt", Utils.getUserLogsText().replace("HEADER:", "")));
            }
            values.put("dinfoid", String.valueOf(dInfo.getRowId()));

            if (uInfo != null)
                values.put("uinfoid", String.valueOf(uInfo.getId()));
            if (guestMam != null)
                values.put("guestid", String.valueOf(guestMam));
            values.put("infoJSON", feedBackInfo.toString());
            // Paths are stored comma-joined, and ReserveTask splits on commas, so a path must not
            // contain a comma.
            values.put("attachments", TextUtils.join(",", attachmentPaths));
            values.put("isAnon", anonymous);

            String resp;
            /* Save The Data */
            long id=-1;
            // SQLiteDatabase.insert returns -1 on failure, in which case the later updates match
            // no row, but sending still goes ahead.
            try {
                id = DataManager.getInstance().openDatabase().insert("sentiment", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.logDebug(""+id);

            // The sendRequest overload is chosen by file count: one file alone, null for none, or
            // the whole list for two.
            if (files.size() == 1)
                resp = Singleton.instance.networkStack.sendRequest(urlStr, "POST", files.get(0), params, Singleton.instance.userAgent);
            else if (files.size() == 0)
                resp = Singleton.instance.networkStack.sendRequest(urlStr, "POST", null, params, Singleton.instance.userAgent);
            else
                resp = Singleton.instance.networkStack.sendRequest(urlStr, "POST", files, params, Singleton.instance.userAgent);
            // With no response the stored row stays for ReserveTask to resend, and the failure is
            // reported on the UI thread.
            if (resp == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!keepActivity)
                            activity.finish();
                        if(statusListener !=null)
                            statusListener.onFailure();
                    }
                });

                return;
            }
            JSONObject responseJsonObject = new JSONObject(resp);
            // A status other than 2000 is also reported as a failure.
            if (responseJsonObject.getInt("status") != 2000) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!keepActivity)
                            activity.finish();
                        if(statusListener !=null)
                            statusListener.onFailure();
                    }
                });

                return;
            }
            // Success is reported before any images are uploaded; with no listener, a toast is
            // shown using the stored context.
            activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!keepActivity)
                            activity.finish();
                        if(statusListener!=null)
                            statusListener.onSuccess();
                        else
                        Toast.makeText(context, context.getResources().getString(R.string.zanalytics_feedback_success_alert_description), Toast.LENGTH_SHORT).show();
                    }
                });

            // The data field is the feed id used for the attachment URL and the final delete.
            Long feedId = responseJsonObject.getLong("data");
            try {
                // Writing the feed id marks the row as sent, so only its images remain to be
                // resent.
                ContentValues values1 = new ContentValues();
                values1.put("feedid", feedId.toString());
                Utils.logDebug("" + DataManager.getInstance().openDatabase().update("sentiment", values1, "_id = ?", new String[]{String.valueOf(id)}));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String attachUrl = ApiBuilder.getAttachmentUrl(String.valueOf(feedId));

            // Paths still waiting for upload; uploaded ones are removed from the stored record
            ArrayList<String> imageUrlList = new ArrayList<String>(attachmentPaths);
            // bitmaps.get(i) is uploaded and attachmentPaths.get(i) is removed on success, so both
            // lists must be in the same order.
            for (int i = 0; i < bitmaps.size(); i++) {
                try {
                    ImageRequest request = new ImageRequest("attachment",bitmaps.get(i));

                    // The same params, including zak and any mam, go with each attachment.
                    String resp1 = Singleton.instance.networkStack.sendRequest(attachUrl, "POST", request, params, Singleton.instance.userAgent);

                    JSONObject attachResponse = new JSONObject(resp1);
                    if(attachResponse.getInt("status")==2000)
                    {
                        // Removal is by value, so only the first matching path is dropped.
                        imageUrlList.remove(attachmentPaths.get(i));
                        try {
                            ContentValues values2 = new ContentValues();
                            // The remaining paths are saved after each success, so an interrupted
                            // run resumes with only the unsent ones.
                            values2.put("attachments", TextUtils.join(",", imageUrlList));
                            Utils.logDebug("ID" + feedId.toString());
                            Utils.logDebug("" + DataManager.getInstance().openDatabase().update("sentiment", values2, "_id = ?", new String[]{String.valueOf(id)}));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Utils.logDebug("File list " + TextUtils.join(",", imageUrlList));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }


            // Removes the row matched by feed id once every attachment has been sent.
            if (imageUrlList.isEmpty())
            DataManager.getInstance().openDatabase().delete("sentiment", "feedid = ?", new String[]{feedId + ""});

        } catch (Exception e) {
            // Any exception in run ends up here and is reported as a failure on the UI thread.
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!keepActivity)
                        activity.finish();
                    if(statusListener !=null)
                        statusListener.onFailure();
                }
            });
        }

    }

    /**
     * Other options default through field initializers and can be changed by the setters before
     * start().
     */
    SendTicketThread(String report, Activity activity, Context context, int attachmentCount)
    {
        this.report = report;
        this.activity = activity;
        this.context=context;
        this.attachmentCount=attachmentCount;
    }
    public void setSource(int source)
    {
        this.source=source;
    }
    Activity activity;
    Context context;
    void setStatusListener(SupportStatus sptListener)
    {
        this.statusListener = sptListener;
    }
    SupportStatus statusListener = null;
    /**
     * Images to upload, in the same order as attachmentPaths.
     */
    List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    String report;
    /**
     * Local paths stored in the row so ReserveTask can reload the images.
     */
    List<String> attachmentPaths = new ArrayList<String>();
    /**
     * Sent as the "mam" request param.
     */
    String mam;
    /**
     * Sent as the guestmam param and stored in the guestid column.
     */
    String guestMam = null;
    /**
     * Placed in the feedback URL when a locale is present.
     */
    String userMam;
    int attachmentCount;
    /**
     * Stored in the isAnon column as given.
     */
    String anonymous = "true";
    int source=0;
    int type=1;
    /**
     * Passing null makes the unboxing in run throw, and that is reported as a failure.
     */
    void setIncludeLogs(Boolean includeLog) {
        this.includeLogs = includeLog;
    }
    Boolean includeLogs = false;
    Boolean includeDyns = false;

    void setIncludeDyns(Boolean includeDyns) {
        this.includeDyns = includeDyns;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Stores the caller's list reference, not a copy.
     */
    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public void setMam(String mam) {
        this.mam = mam;
    }

    public void setUserMam(String userMam) {
        this.userMam = userMam;
    }


    /**
     * Stores the caller's list reference; run copies it into imageUrlList before removing any
     * entries.
     */
    public void setAttachmentPaths(List<String> attachmentPaths) {
        this.attachmentPaths = attachmentPaths;
    }

    public void setGuestMam(String guestMam) {
        this.guestMam = guestMam;
    }

    void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }
    /**
     * When true, the activity stays open after the result instead of being finished.
     */
    Boolean keepActivity = false;
}
