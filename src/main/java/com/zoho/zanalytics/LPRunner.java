/*
 * Runs background tasks for analytics user and device bookkeeping, one per enum constant, with
 * run's switch choosing the branch. Callers put the task input in the constant's payload before
 * running it. Because each constant is a single shared instance, payload and cachedOptIn persist
 * between runs. UPDATE_USER and REMOVE_USER keep the DataWrapper store, the shared UInfoProcessor
 * list and current user, and the server calls in step, and both clear USER_OPT_IN_OR_OUT's cached
 * flag so the next opt-in run sends again. INIT_APP loads the device id and users, then registers
 * or updates the device when no friendly id is known.
 */
package com.zoho.zanalytics;

import android.app.Application;

import org.json.JSONObject;

enum LPRunner implements Runnable {

    /** Run the task that caches non-fatal crash */
    NON_FATAL,

    /** Run the task that updates user details */
    UPDATE_USER,

    /** Run the task that removes user details */
    REMOVE_USER,

    /** Run the task that initializes app */
    INIT_APP,

    USER_OPT_IN_OR_OUT;

    /**
     * Input for the next run: cast to Crash for NON_FATAL and to UInfo for UPDATE_USER and
     * REMOVE_USER, and not read by the other constants.
     */
    Object payload; //May be null
    /**
     * Last opt-in value stored and sent, read and written only through USER_OPT_IN_OR_OUT; null
     * means nothing is known, so the next opt-in run always sends.
     */
    Boolean cachedOptIn;

    @Override
    public void run() {
        switch (this) {

            case NON_FATAL: {
                DataWrapper.addNonFatal((Crash) payload);
            }
            break;

            case UPDATE_USER: {
                UInfo receivedUInfo = (UInfo) payload;

                // for already registered users
                UInfo cachedUInfo = DataWrapper.getUser(receivedUInfo);

                // A non-null result means the user is already stored: only the opt-in, crash
                // opt-in and anonymous flags are copied onto the stored record, which keeps its
                // own row id and other fields.
                if (cachedUInfo != null) {
                    int i;

                    cachedUInfo.setOptIn(receivedUInfo.getOptIn());
                    cachedUInfo.setCrashOptIn(receivedUInfo.getCrashOptIn());
                    cachedUInfo.setAnonymous(receivedUInfo.getAnonymous());

                    DataWrapper.saveUser(cachedUInfo); //update User Info in the cache

                    //Reset the cached opt-in status when the current user changes
                    if (cachedUInfo != UInfoProcessor.currentUser) {
                        USER_OPT_IN_OR_OUT.cachedOptIn = null;
                    }
                    UInfoProcessor.currentUser = cachedUInfo; //update the current User Info

                    // Set on this path even when the same user is updated again, so readers of
                    // UInfoProcessor see a change after every update of a stored user.
                    UInfoProcessor.userChanged = true;

                    // to get the index of the updating UInfo
                    int index = -1;
                    // The loop does not break, so when several entries equal the received user the
                    // last match wins; for example, matches at 1 and 4 give index 4.
                    for (i = 0; i < UInfoProcessor.users.size(); i++) {
                        if (receivedUInfo.equals(UInfoProcessor.users.get(i))) {
                            index = i;
                        }
                    }

                    // if found replace old element with updated element in the list
                    if (index != -1) {
                        // Removing and then appending moves the updated record to the end of the
                        // list rather than keeping its old position, and only one matching entry
                        // is replaced.
                        UInfoProcessor.users.remove(index); //removing old element
                        UInfoProcessor.users.add(cachedUInfo); //adding updated element
                    }
                } else {
                    //User registered new
                    USER_OPT_IN_OR_OUT.cachedOptIn = null;

                    // The row id returned by the insert is set before saveUser, so the saved
                    // record carries it.
                    receivedUInfo.setRowId(DataWrapper.insertUser(receivedUInfo));

                    DataWrapper.saveUser(receivedUInfo);

                    UInfoProcessor.users.add(receivedUInfo);

                    // A new user that is not current is only added to the list; currentUser stays
                    // as it was, and the server-id check below still looks at that earlier current
                    // user.
                    if (receivedUInfo.isCurrent()) {
                        UInfoProcessor.currentUser = receivedUInfo;
                        UInfoProcessor.userChanged = true;
                    }

                    //send the user info if the current user has no server id yet
                    if (UInfoProcessor.currentUser.getServerId() == null || UInfoProcessor.currentUser.getServerId().isEmpty()) {

                        // User info is sent only when the current user has no server id and its
                        // user id passes the "mam" check.
                        if (Validator.instance.isValid("mam", UInfoProcessor.currentUser.getUserId())) {
                            UserUtils.sendUserInfo(UInfoProcessor.currentUser);
                        }

                    }

                    // Brings the engine's active flag in line with ZAnalytics.isEnabled, changing
                    // it only when it differs and only if an engine exists.
                    if (ZAnalytics.isEnabled()) {
                        if (Singleton.engine != null && !Singleton.engine.active) {
                            Singleton.engine.setActive(((Application) Utils.getContext()), true);
                        }
                    } else {
                        if (Singleton.engine != null && Singleton.engine.active) {
                            Singleton.engine.setActive(((Application) Utils.getContext()), false);
                        }
                    }
                }
            }
            break;

            case USER_OPT_IN_OR_OUT:
                // Boolean.valueOf returns the shared TRUE or FALSE instance, so this identity test
                // works as a value test. A null cache always differs, so after a user change the
                // status is stored and sent once, and repeat runs with the same value do nothing.
                if (USER_OPT_IN_OR_OUT.cachedOptIn != Boolean.valueOf(UInfoProcessor.getCurrentUser().getOptIn())) {
                    USER_OPT_IN_OR_OUT.cachedOptIn = Boolean.valueOf(UInfoProcessor.getCurrentUser().getOptIn());
                    DataWrapper.updateOptIn(UInfoProcessor.getCurrentUser().getUserId(), UInfoProcessor.getCurrentUser().getOptIn());
                    UserUtils.sendOptInStatus(UInfoProcessor.getCurrentUser());
                }
                break;

            case REMOVE_USER: {
                //Clear opt-in status
                USER_OPT_IN_OR_OUT.cachedOptIn = null;

                // Shared user state is reset before the removed user's record is read and deleted.
                UInfoProcessor.reset();

                UInfo receivedUInfo = (UInfo) payload;
                // Read before the delete, while the removed user's row still holds it.
                String UINFO_OPT_IN = DataWrapper.getUserOptIn(receivedUInfo.getUserId());
                DataWrapper.deleteUser(receivedUInfo.getUserId());
                // A removed user without a server id has its info sent before the removal call
                // below.
                if (receivedUInfo.getServerId() == null || receivedUInfo.getServerId().isEmpty()) {
                    UserUtils.sendUserInfo(receivedUInfo);
                }
                // Removal is sent unless all of these hold: the stored opt-in is "false", crash
                // opt-in is "false" or anonymous is "true", and sendOptInStatus returns false.
                // sendOptInStatus runs only when the first two hold. For example, opt-in "false",
                // crash "false" and a failed send give no removal; opt-in "true" sends the removal
                // without sending status.
                if (!(UINFO_OPT_IN != null && UINFO_OPT_IN.equals("false") && (receivedUInfo.getCrashOptIn().equals("false") || receivedUInfo.getAnonymous().equals("true")) && !UserUtils.sendOptInStatus(receivedUInfo))) {
                    UserUtils.sendUserRemoval(receivedUInfo);
                }

            }
            break;

            case INIT_APP:
                try {

                    DInfoProcessor.getDeviceId();
                    UInfoProcessor.loadUsers();


                    // Registration runs only when no friendly id is known and the device body
                    // passes validation; any exception in this case is logged, not thrown.
                    if ((DInfoProcessor.deviceInfo.getFriendlyId() == null || DInfoProcessor.deviceInfo.getFriendlyId().equals("")) && Validator.instance.isValid("deviceBody", DInfoProcessor.getDeviceBody().toString())) {
                        String responseStr;
                        // A registrationState above 1 calls updateDevice, otherwise
                        // registerDevice; the response string is parsed only when it is not null.
                        if (DInfoProcessor.registrationState > 1) {
                            responseStr = ApiEngine.INSTANCE.updateDevice();
                        } else {
                            responseStr = ApiEngine.INSTANCE.registerDevice();
                        }

                        if (responseStr != null) {
                            JSONObject jsonObject = new JSONObject(responseStr);
                            if (Validator.instance.isSuccess(jsonObject)) {
                                // On success the "data" string becomes the friendly id, stored
                                // against the device id and set in memory, so later runs skip
                                // registration.
                                String user_friendly_id = jsonObject.getString("data");
                                DataWrapper.saveFriendlyId(DInfoProcessor.getDeviceId() + "", user_friendly_id);
                                DInfoProcessor.deviceInfo.setFriendlyId(user_friendly_id);
                            }
                        }
                    }

                    // Runs after users and device are loaded, whether or not registration
                    // happened.
                    if(!ZAnalytics.isEnabled()) {
                        ZAnalytics.handleDisabled(((Application) Utils.getContext()));
                    }

                } catch (Exception e) {
                    Utils.logException(e);
                }
                break;

        }
    }
}
