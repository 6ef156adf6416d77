/*
 * Posts one stats request on its own thread. The three codes given to the constructor build the
 * URL through ApiBuilder.getStatsUrl, and the body is JSON holding device info and session info.
 * The mam is added only for a non-anonymous user. Errors are printed and the response is ignored.
 */
package com.zoho.zanalytics;

import java.util.HashMap;

import org.json.JSONObject;

public class SendStatsThread extends Thread {
    @Override
    public void run() {
        super.run();
        try {

            // -2 is the field default, so the request is skipped when either of the first two
            // codes is -2; the third may still be -2.
            if (firstCode != -2 && secondCode != -2) {
                String url = ApiBuilder.getStatsUrl(firstCode, secondCode, thirdCode);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("zak", Singleton.instance.getApiKey());
                params.put("uuid", Utils.getDeviceIdentifier());
                JSONObject feedBackInfo = new JSONObject();
                feedBackInfo.put("deviceinfo", BasicInfo.getDeviceInfo());

                JSONObject feedInfo = new JSONObject();
                // Sends an empty screen name when there is no current activity.
                feedInfo.put("screenname", Singleton.instance.getCurrentActivity() != null ? Singleton.instance.getCurrentActivity().getClass().getCanonicalName() : "");
                feedInfo.put("sessionstarttime", BasicInfo.getSessionDuration());

                feedInfo.put("edge", Utils.getNetworkGeneration());
                feedInfo.put("orientation", Utils.getScreenOrientation());

                feedBackInfo.put("sessioninfo", feedInfo);

                JSONRequest jsonReq = new JSONRequest(feedBackInfo.toString());
                // The mam is added only when the user's anonymous flag is exactly "false" and the
                // mam is non-empty.
                if (BasicInfo.getUInfo() != null && BasicInfo.getUInfo().getAnonymous().equals("false")) {
                    String mamId = BasicInfo.getUInfo().getMam();
                    if (mamId != null && !mamId.isEmpty())
                        params.put("mam", mamId);
                }
                // Unlike ReserveTask, which passes the token, this call passes the user agent as
                // the last argument.
                Singleton.instance.networkStack.sendRequest(url, "POST", jsonReq, params, Singleton.instance.userAgent);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Field initializers run before the constructor body, so these defaults are overwritten by the
     * constructor's values.
     */
    int firstCode = -2;
    int secondCode = -2;
    int thirdCode = -2;

    public SendStatsThread(int firstCode, int secondCode, int thirdCode) {
        this.firstCode = firstCode;
        this.secondCode = secondCode;
        this.thirdCode = thirdCode;
    }
}
