package com.zoho.zanalytics;

import java.util.ArrayList;

/** The known users (loaded from the database by initialize) and the current one. */
class UInfoProcessor {
    static ArrayList<UInfo> users = new ArrayList<>();
    static UInfo currentUser;
    static boolean currentUserSet = false;

    static void initialize() {
        users = DataWrapper.getUsers();
        for (UInfo user : users) {
            if (user.isCurrent()) {
                currentUser = user;
                currentUserSet = true;
            }
        }
    }

    static UInfo getActiveUser() {
        return currentUser;
    }

    /** The current user's identifier, "-1" when there is none. */
    static String getCurrentUserId() {
        return currentUser == null ? "-1" : currentUser.getUserIdentifier();
    }

    /** The current user's session start time, "-1" when there is no user or no session yet. */
    static String getSessionStartTime() {
        long start = SessionProcessor.getSession().getStartTime();
        return currentUser == null || start <= 0 ? "-1" : "" + start;
    }
}
