/*
 * Runs the library's background jobs on one HandlerThread. Once the looper is ready, it creates a
 * Handler that dispatches on msg.what and queues the startup job (4) first. Each case reads and
 * writes shared static state: UInfoProcessor's current user and user list,
 * DInfoProcessor.currentInfo and Singleton.instance. It also uses the local store through
 * DataWrapper and may call the server through Singleton.instance.networkStack. Because the Handler
 * is bound to this one looper, jobs run one at a time in queue order, so a user stored by case 2
 * is in place for later messages. Exceptions inside the try blocks are printed, and the rest of
 * that block is skipped.
 */
package com.zoho.zanalytics;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashMap;

import org.json.JSONObject;

class LPThread extends HandlerThread
{
    /**
     * Null until onLooperPrepared runs on the new thread, so nothing can be posted to it before
     * the thread has started and prepared its looper.
     */
    Handler handler;

    LPThread(String name, int priority)
    {
        super(name, priority);
    }

    @Override
    protected void onLooperPrepared() {
        // Bound to this thread's looper, so every handleMessage call below runs on this thread and
        // never at the same time as another.
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Scratch variables shared by several cases; each case assigns them before use.
                JSONRequest request = null;
                HashMap<String, String> headers = null;
                String response = null;
                // Codes other than 1, 2, 3, 4, 7, 8 and 9 match no case and are ignored.
                switch(msg.what) {
                    case 2 :
                        // Case 2 adds or refreshes a user. The instanceof test also rejects null,
                        // so a message without a UInfo goes straight to the enabled-flag check.
                        if (msg.obj != null && msg.obj instanceof UInfo) {
                            UInfo uInfo = (UInfo) msg.obj;
                            // A stored match means the user is already known: the stored object is
                            // kept, and status, id and properties are copied onto it from the
                            // incoming one.
                            UInfo uLocal = DataWrapper.findUser(uInfo);
                            if (uLocal != null) {
                                uLocal.setStatus(uInfo.getStatus());
                                uLocal.setId(uInfo.getId());
                                uLocal.setProperties(uInfo.getProperties());
                                DataWrapper.saveUser(uLocal);
                                UInfoProcessor.currentUser = uLocal;
                                UInfoProcessor.currentUserSet = true;
                                int position = -1;
                                // The loop does not break, so if several entries equal uInfo the
                                // last index wins. Only that entry is removed, and the stored
                                // object is appended at the end of the list.
                                for (int i = 0; i < UInfoProcessor.users.size(); i++) {
                                    if (uInfo.equals(UInfoProcessor.users.get(i))) {
                                        position = i;
                                    }
                                }

                                if (position != -1) {
                                    UInfoProcessor.users.remove(position);
                                    UInfoProcessor.users.add(uLocal);
                                }
                                // Returning here skips the enabled-flag check at the end of case
                                // 2, so only the new-user path reaches it.
                                return;
                            }
                            else {
                                // New user: the id returned by the insert is set on the object
                                // before it is saved and appended to the list.
                                uInfo.setId(DataWrapper.addUser(uInfo));
                                DataWrapper.saveUser(uInfo);
                                UInfoProcessor.users.add(uInfo);
                                // A new user not marked current leaves currentUser unchanged, and
                                // the server id request below then works on that existing current
                                // user.
                                if (uInfo.isCurrent()) {
                                    UInfoProcessor.currentUser = uInfo;
                                    UInfoProcessor.currentUserSet = true;
                                }

                                // Fetch a server id for the current user if it has none yet.
                                try {
                                    // A null or empty server id triggers the request, with the
                                    // device JSON cached by DInfoProcessor as the body.
                                    if (UInfoProcessor.currentUser.getServerId() == null || UInfoProcessor.currentUser.getServerId().isEmpty()) {
                                        request = new JSONRequest(DInfoProcessor.getCachedJson().toString());
                                        headers = new HashMap<String, String>();
                                        headers.put("zak", Singleton.instance.getApiKey());
                                        headers.put("mam", UInfoProcessor.currentUser.getUserIdentifier());
                                        headers.put("uuid", Utils.getDeviceIdentifier());
                                        String url = "";
                                        // With a device locale the locale-specific user URL is
                                        // used; otherwise the plain user URL is used.
                                        if (DInfoProcessor.currentInfo.getLocale() != null && !DInfoProcessor.currentInfo.getLocale().isEmpty()) {
                                            url = ApiBuilder.userUrlForDevice(DInfoProcessor.currentInfo.getLocale());
                                        } else {
                                            url = ApiBuilder.userUrl();
                                        }
                                        response = Singleton.instance.networkStack.sendRequest(url, "POST", request, headers, Singleton.instance.userAgent);
                                        JSONObject responseJSON = new JSONObject(response);
                                        // The server id is the response's data field. A missing
                                        // field or a non-JSON reply throws and is caught below,
                                        // leaving the id unset.
                                        String mam = responseJSON.getString("data");
                                        UInfoProcessor.currentUser.setServerId(mam);
                                        // Persisted under the active user's identifier, while the
                                        // in-memory value was set on currentUser.
                                        DataWrapper.updateUserServerId(UInfoProcessor.getActiveUser().getUserIdentifier(), mam);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Brings the engine's enabled flag in line with ZAnalytics.isDisabled().
                        // setEnabled is called only when the two differ.
                        if (ZAnalytics.isDisabled()) {
                            if(Singleton.instance != null && Singleton.instance.enabled) {
                                Singleton.instance.setEnabled((Application) Utils.getContext(), false);
                            }
                        } else {
                            if(Singleton.instance != null && !Singleton.instance.enabled) {
                                Singleton.instance.setEnabled((Application) Utils.getContext(), true);
                            }
                        }
                        break;

                    // Case 3 updates the local fields first, so they change even when the server
                    // call is skipped or fails. The server is told only when both a device locale
                    // and the user's server id are non-empty, and its reply is ignored.
                    case 3 :
                        if (msg.obj != null && msg.obj instanceof UInfo) {
                            UInfo uInfo = (UInfo)msg.obj;
                            DataWrapper.updateUserFields(uInfo.getUserIdentifier());
                            try {
                                if (DInfoProcessor.currentInfo.getLocale() != null && !DInfoProcessor.currentInfo.getLocale().isEmpty()) {
                                    if (uInfo.getServerId() != null && !uInfo.getServerId().isEmpty()) {
                                        String url = ApiBuilder.customFieldsUrl(DInfoProcessor.currentInfo.getLocale(), uInfo.getServerId());
                                        HashMap<String, String> h = new HashMap<>();
                                        h.put("zak", Singleton.instance.getApiKey());
                                        Singleton.instance.networkStack.sendRequest(url, "POST", null, h, Singleton.instance.userAgent);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 4 :
                        try {
                            // Case 4 is the startup job. Row id and users are loaded first. When
                            // analytics is disabled, handleDisabled runs and the handler returns,
                            // so the registration and sync below run only while enabled.
                            DInfoProcessor.getRowId();
                            UInfoProcessor.initialize();
                            if (ZAnalytics.isDisabled()) {
                                ZAnalytics.handleDisabled((Application) Utils.getContext());
                                return;
                            }
                            // A null or empty locale means the device has no server locale yet.
                            // The cached device JSON is sent, and the reply's data field becomes
                            // the locale, stored by row id and in memory, so later startups skip
                            // this block.
                            if (DInfoProcessor.currentInfo.getLocale() == null || DInfoProcessor.currentInfo.getLocale().equals("")) {
                                request = new JSONRequest(DInfoProcessor.getCachedJson().toString());
                                headers = new HashMap<String, String>();
                                headers.put("zak", Singleton.instance.getApiKey());
                                headers.put("uuid", Utils.getDeviceIdentifier());

                                // The index picks the endpoint: 1 or below registers the device,
                                // and 2 or more sends an update.
                                if (DInfoProcessor.currentIndex > 1) {
                                    response = Singleton.instance.networkStack.sendRequest(ApiBuilder.deviceUpdateUrl(), "POST", request, headers, Singleton.instance.userAgent);
                                } else {
                                    response = Singleton.instance.networkStack.sendRequest(ApiBuilder.deviceRegisterUrl(), "POST", request, headers, Singleton.instance.userAgent);
                                }

                                if (response != null) {
                                    JSONObject responseJSON = new JSONObject(response);
                                    String locale = responseJSON.getString("data");
                                    DataWrapper.updateDeviceLocale("" + DInfoProcessor.getRowId(), locale);
                                    DInfoProcessor.currentInfo.setLocale(locale);
                                }
                            }

                            // Sync is requested whenever the config flag is on, whether or not the
                            // device block above ran.
                            if (ConfigLoaders.isConfigEnabled("zanal_config_sync_adapter")) {
                                Sync.requestSync();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    // Case 7 sends an opt status of true, and case 8 sends the same request with
                    // false. Both post the current device info wrapped under deviceinfo.
                    case 7 :
                        try {
                            UInfo u = UInfoProcessor.getActiveUser();
                            DInfo d = DInfoProcessor.currentInfo;
                            //POST request
                            headers = new HashMap<String, String>();
                            headers.put("zak", Singleton.instance.getApiKey());
                            headers.put("uuid", Utils.getDeviceIdentifier());
                            JSONObject dInfoObject = new JSONObject();
                            dInfoObject.put("deviceinfo", d.toJson());
                            request = new JSONRequest(dInfoObject.toString());
                            String uri = "";
                            // The URL is chosen in three ways. Locale and server id both known
                            // gives the per-user opt-status URL. Locale only gives that URL with
                            // no server id, plus the AES-encrypted user identifier in the mam
                            // header. No locale gives the anonymous URL with the same header.
                            if(d.getLocale() != null && u != null && u.getServerId() != null) {
                                uri = ApiBuilder.optStatusUrl(BasicInfo.getDInfo().getLocale(), BasicInfo.getUInfo().getServerId(), "true");
                            } else {
                                if(d.getLocale() != null) {
                                    uri = ApiBuilder.optStatusUrl(d.getLocale(), null, "true");
                                    if (u != null && u.getUserIdentifier() != null) {
                                        headers.put("mam", Utils.encryptAes(u.getUserIdentifier()));
                                    }
                                } else {
                                    uri = ApiBuilder.anonymousOptStatusUrl("true");
                                    if (u != null && u.getUserIdentifier() != null) {
                                        headers.put("mam", Utils.encryptAes(u.getUserIdentifier()));
                                    }
                                }
                            }
                            // The send is skipped only if the URL builder returned an empty
                            // string.
                            if(!uri.equals("")) {
                                response = Singleton.instance.networkStack.sendRequest(uri, "POST", request, headers, Singleton.instance.userAgent);
                                // A reply containing 2000 sets the status to false, both in
                                // storage and on the active user object; any other reply leaves it
                                // unchanged.
                                if(response.contains("2000")) {
                                    DataWrapper.updateUserStatus(u.getUserIdentifier(), "false");
                                    UInfoProcessor.getActiveUser().setStatus("false");
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 8 :
                        try {
                            UInfo u = UInfoProcessor.getActiveUser();
                            DInfo d = DInfoProcessor.currentInfo;
                            //POST request
                            headers = new HashMap<String, String>();
                            headers.put("zak", Singleton.instance.getApiKey());
                            headers.put("uuid", Utils.getDeviceIdentifier());
                            JSONObject dInfoObject = new JSONObject();
                            dInfoObject.put("deviceinfo", d.toJson());
                            request = new JSONRequest(dInfoObject.toString());
                            String uri = "";
                            // Same URL selection as case 7, with false as the status argument.
                            if(d.getLocale() != null && u != null && u.getServerId() != null) {
                                uri = ApiBuilder.optStatusUrl(BasicInfo.getDInfo().getLocale(), BasicInfo.getUInfo().getServerId(), "false");
                            } else {
                                if(d.getLocale() != null) {
                                    uri = ApiBuilder.optStatusUrl(d.getLocale(), null, "false");
                                    if (u != null && u.getUserIdentifier() != null) {
                                        headers.put("mam", Utils.encryptAes(u.getUserIdentifier()));
                                    }
                                } else {
                                    uri = ApiBuilder.anonymousOptStatusUrl("false");
                                    if (u != null && u.getUserIdentifier() != null) {
                                        headers.put("mam", Utils.encryptAes(u.getUserIdentifier()));
                                    }
                                }
                            }
                            if(!uri.equals("")) {
                                response = Singleton.instance.networkStack.sendRequest(uri, "POST", request, headers, Singleton.instance.userAgent);
                                // Here a reply containing 2000 sets the stored and in-memory
                                // status to true, the reverse of case 7.
                                if(response != null && response.contains("2000")) {
                                    DataWrapper.updateUserStatus(u.getUserIdentifier(), "true");
                                    UInfoProcessor.getActiveUser().setStatus("true");
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                        
                    case 9 :
                    	// Case 9 links the given user to this device. Both header maps carry the
                    	// same zak and uuid entries: h goes to the user update call and headers to
                    	// the device call.
                    	if (msg.obj != null && msg.obj instanceof UInfo) {
                            UInfo uInfo = (UInfo) msg.obj;
                            
                            try {
                                request = new JSONRequest(DInfoProcessor.getCachedJson().toString());
                                headers = new HashMap<String, String>();
                                headers.put("zak", Singleton.instance.getApiKey());
                                headers.put("uuid", Utils.getDeviceIdentifier());
                                
                                HashMap<String, String> h = new HashMap<>();
                                h.put("zak", Singleton.instance.getApiKey());
                                h.put("uuid", Utils.getDeviceIdentifier());

                                String url = ApiBuilder.userPath(uInfo);
                                // The update call is made only when the user path is non-empty.
                                // Its reply is ignored, and userPath is computed again for the
                                // URL.
                                if(url != null && !url.isEmpty()) {
                                    Singleton.instance.networkStack.sendRequest(ApiBuilder.userUpdateUrl(null, ApiBuilder.userPath(uInfo)), "POST", request, h, Singleton.instance.userAgent);
                                }
                                
                                // Sent whether or not the update call ran. As in case 4, the
                                // reply's data field becomes the device locale in storage and in
                                // memory.
                                response = Singleton.instance.networkStack.sendRequest(ApiBuilder.userDeviceUrl(uInfo), "POST", request, headers, Singleton.instance.userAgent);

                                if (response != null) {
                                    JSONObject responseJSON = new JSONObject(response);
                                    String locale = responseJSON.getString("data");
                                    DataWrapper.updateDeviceLocale("" + DInfoProcessor.getRowId(), locale);
                                    DInfoProcessor.currentInfo.setLocale(locale);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // Case 1 only stores the crash locally; no network call is made.
                    case 1 :
                        if (msg.obj != null && msg.obj instanceof Crash) {
                            DataWrapper.saveCrash((Crash) msg.obj);
                        }
                        break;
                }
            }
        };

        // The handler has just been created, so this message is queued ahead of anything else. The
        // startup case therefore runs first, and the row id and user list are loaded before other
        // cases read them.
        Message initialMessage = new Message();
        initialMessage.what = 4;
        handler.sendMessageAtFrontOfQueue(initialMessage);

    }

}
