/*
 * Resends feedback tickets left in the sentiment table. For each reserved ticket with no title, it
 * posts the feedback with optional files, writes the returned feed id into the row, then uploads
 * the images listed in the ticket's description. For a ticket whose title holds a feed id, only
 * the image upload runs. After each accepted image the attachments column is rewritten with the
 * remaining paths, and the row is deleted by feed id once none remain. When nothing is reserved,
 * it empties the "ZAnalytics Images" folder. Most errors are swallowed, so the row simply stays
 * for a later run.
 */
package com.zoho.zanalytics;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Has no fields; each run works only from what DataWrapper and the sentiment table hold at that
 * moment.
 */
class ReserveTask implements Runnable{
    @Override
    public void run() {

        ArrayList<FeedbackData> reservedTickets=DataWrapper.getReservedTickets();
        if(reservedTickets.size()>0) {
            for (FeedbackData ticketData : reservedTickets) {
                // A null title means no feed id has been stored yet, so the feedback itself still
                // has to be sent.
                if(ticketData.getTitle()==null) {
                    // Ticket not yet sent: send the feedback first, then its attachments
                    DInfo dInfo = DataWrapper.getDInfo(ticketData.appVersion);
                    UInfo uInfo = DataWrapper.getUInfo(ticketData.osVersion);
                    HashMap<String, String> params = new HashMap<String, String>();
                    // If the API key cannot be read, the request is sent without zak.
                    try {
                        params.put("zak", Singleton.instance.getApiKey());
                    } catch (Exception ex) {
                    }
                    String mam = null;
                    String guestMam = null;
                    // Only when platform is "false" are the user mam values read; otherwise both
                    // stay null and the ticket goes out without them. Empty strings count as
                    // absent.
                    if (ticketData.platform.equals("false")) {
                        if (uInfo != null && uInfo.getUserMam() != null && !uInfo.getUserMam().equals(""))
                            mam = uInfo.getUserMam();
                        if (uInfo != null && uInfo.getMam() != null && !uInfo.getMam().equals(""))
                            guestMam = uInfo.getMam();
                    }

                    // URL choice: with a locale and a user mam, the mam goes into the feedback
                    // URL. With a locale only, the guest mam is sent as a "mam" param. With no
                    // DInfo or locale, the guest URL is used and the device identifier is added as
                    // "uuid".
                    String urlStr;
                    if (dInfo != null && dInfo.getLocale() != null && mam != null)
                        urlStr = ApiBuilder.getFeedbackUrl(dInfo.getLocale(), mam);
                    else if (dInfo != null && dInfo.getLocale() != null) {
                        urlStr = ApiBuilder.getFeedbackUrl(dInfo.getLocale(), null);
                        if (guestMam != null)
                            params.put("mam", guestMam);

                    } else {
                        urlStr = ApiBuilder.getGuestFeedbackUrl();
                        params.put("uuid", Utils.getDeviceIdentifier());
                        if (guestMam != null)
                            params.put("mam", guestMam);
                    }
                    // The value read as the stack trace is sent as the guestmam param.
                    if (ticketData.getStackTrace() != null)
                        params.put("guestmam", ticketData.getStackTrace());
                    ArrayList<FileRequest> files = new ArrayList<FileRequest>();
                    // The ticket's screenshotPath and deviceInfo values are attached under
                    // logfile.txt and dyninfo.txt, the same names SendTicketThread uses.
                    if (ticketData.getScreenshotPath() != null)
                        files.add(new FileRequest("logfile.txt", ticketData.getScreenshotPath()));
                    if (ticketData.getDeviceInfo() != null)
                        files.add(new FileRequest("dyninfo.txt", ticketData.getDeviceInfo()));

                    if (ticketData.getStackTrace() != null)
                        params.put("guestmam", ticketData.getStackTrace());
                    String feedUrl = null;
                    // utf-8 is always supported, so the catch is not expected to run; if it did,
                    // feedUrl would stay null.
                    try {
                        feedUrl = urlStr + "&feedinfo=" + URLEncoder.encode(ticketData.getEmail().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    NetworkStack stack = Singleton.instance.networkStack;
                    String response;

                    // The sendRequest overload is chosen by file count: one file alone, null for
                    // none, or the whole list for two.
                    if (files.size() == 1)
                        response = stack.sendRequest(feedUrl, "POST", files.get(0), params, Singleton.instance.token);
                    else if (files.size() == 0)
                        response = stack.sendRequest(feedUrl, "POST", null, params, Singleton.instance.token);
                    else
                        response = stack.sendRequest(feedUrl, "POST", files, params, Singleton.instance.token);
                    Utils.logDebug("Response ==> " + response);

                    JSONObject jsonObject;
                    try {
                        // A null or unparsable response, or a status other than 2000, leaves the
                        // row untouched for the next run.
                        jsonObject = new JSONObject(response);
                        if (jsonObject.getInt("status") == 2000) {
                            // The data field carries the feed id that later attachment uploads are
                            // posted against.
                            Long id = jsonObject.getLong("data");
                            try {

                                // Stores the feed id on the row whose _id is the ticket's category
                                // value, so the row records that the feedback has been sent.
                                ContentValues values = new ContentValues();
                                values.put("feedid", id.toString());
                                Utils.logDebug("ID" + ticketData.getCategory());
                                Utils.logDebug("" + DataManager.getInstance().openDatabase().update("sentiment", values, "_id = ?", new String[]{String.valueOf(ticketData.getCategory())}));

                            } catch (Exception ex) {
                            }
                            String attachUrl = ApiBuilder.getAttachmentUrl(String.valueOf(id));
                            ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                            // The description holds comma-separated image paths. An empty
                            // description splits to [""], which the check below skips.
                            List<String> list = new ArrayList<String>(Arrays.asList(ticketData.getDescription().split(",")));
                            for (String path : list) {
                                // Catching Throwable also covers an OutOfMemoryError while
                                // decoding a large image.
                                try {
                                    if(!path.equals(""))
                                    bitmaps.add(BitmapFactory.decodeFile(path));
                                } catch (Throwable e) {
                                }
                            }
                            // Index i is matched against the i-th path of a fresh split of the
                            // description when an upload succeeds.
                            for (int i = 0; i < bitmaps.size(); i++) {
                                try {
                                    ImageRequest request = new ImageRequest("attachment", bitmaps.get(i));
                                    NetworkStack attachStack = Singleton.instance.networkStack;
                                    String token = Singleton.instance.token;


                                    try {
                                        String resp = attachStack.sendRequest(attachUrl, "POST", request, params, token);
                                        Utils.logDebug("Response ==> " + resp);
                                        JSONObject attachResponse = new JSONObject(resp);
                                        if (attachResponse.getInt("status") == 2000) {
                                            // Removes the uploaded path by value from the
                                            // remaining list; list.remove drops only its first
                                            // occurrence.
                                            list.remove(Arrays.asList(ticketData.getDescription().split(",")).get(i));
                                            // Saving the remaining paths after each success means
                                            // a later run retries only the images not yet
                                            // accepted.
                                            ContentValues values = new ContentValues();
                                            values.put("attachments", TextUtils.join(",", list));
                                            Utils.logDebug("imageUrlList" + list);
                                            Utils.logDebug("" + DataManager.getInstance().openDatabase().update("sentiment", values, "_id = ?", new String[]{String.valueOf(ticketData.getCategory())}));
                                        }

                                    } catch (Exception ex) {
                                    }

                                } catch (Exception ex) {
                                }


                            }
                            // Removes the row by the feed id returned above once every attachment
                            // has been sent.
                            if (TextUtils.join("", list).length() == 0)
                            DataManager.getInstance().openDatabase().delete("sentiment", "feedid = ?", new String[]{"" + id});
                        }

                    } catch (Exception e) {
                    }
                }
                else
                {
                    // Feedback already sent: only the remaining attachments are uploaded
                    HashMap<String, String> params = new HashMap<String, String>();
                    // This request carries only zak; the feed id already sits in the attachment
                    // URL.
                    try {
                        params.put("zak", Singleton.instance.getApiKey());
                    } catch (Exception ex) {
                    }

                    // The title value is used as the feed id here.
                    String attachUrl = ApiBuilder.getAttachmentUrl(ticketData.getTitle());
                    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                    // Rebuilds the pending paths from the stored comma-separated description.
                    List<String> list = new ArrayList<String>(Arrays.asList(ticketData.getDescription().split(",")));
                    for (String path : list) {
                        try {
                            bitmaps.add(BitmapFactory.decodeFile(path));
                        } catch (Throwable e) {
                        }
                    }
                    // Each upload is tried on its own, so one failure does not stop the others.
                    for (int i = 0; i < bitmaps.size(); i++) {
                        try {
                            ImageRequest request = new ImageRequest("attachment", bitmaps.get(i));
                            String resp = Singleton.instance.networkStack.sendRequest(attachUrl, "POST", request, params, Singleton.instance.token);
                            Utils.logDebug("Response ==> " + resp);


                            try {
                                JSONObject attachResponse = new JSONObject(resp);
                                if (attachResponse.getInt("status") == 2000) {
                                    // On status 2000 the matching path is dropped and the
                                    // attachments column is rewritten with what is left.
                                    list.remove(Arrays.asList(ticketData.getDescription().split(",")).get(i));
                                    ContentValues values = new ContentValues();
                                    values.put("attachments", TextUtils.join(",", list));
                                    Utils.logDebug("imageUrlList" + list);
                                    Utils.logDebug("" + DataManager.getInstance().openDatabase().update("sentiment", values, "_id = ?", new String[]{String.valueOf(ticketData.getCategory())}));
                                }

                            } catch (Exception ex) {
                            }

                        } catch (Exception ex) {
                        }


                    }
                    // When every path is gone, for example "a,b" with both accepted, the join is
                    // empty and the row is deleted by feed id.
                    if (TextUtils.join("", list).length() == 0)
                    DataManager.getInstance().openDatabase().delete("sentiment", "feedid = ?", new String[]{ticketData.getTitle()});


                }
            }
        }
        else {
            // Reached only when no ticket is reserved, so the stored image copies are no longer
            // needed.
            File dir = new File(Utils.getAltContext().getFilesDir()+"/ZAnalytics Images/");
            if(dir.isDirectory())
            {
                // dir.list() returns null on an I/O error, hence the null check.
                String[] children = dir.list();
                if(children!=null)
                for (String child : children) {
                    // Deletes only direct children; the result is ignored, and a non-empty
                    // subfolder is not removed.
                    new File(dir, child).delete();
                }
            }
        }
    }
}
