package com.zoho.zanalytics;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import crosspromotion.PromoApp;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide holder for the promoted-apps list; activities share its LiveData and its single
 * worker thread.
 */
public class ZennonixCrossPromotion {
    private static ZennonixCrossPromotion mInstance;
    //Single background thread for the fetch and cache tasks
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    //Live data that holds the information about Apps to be promoted
    MutableLiveData<AppsFetchResult> fetchResult = new MutableLiveData<>();

    /** The fetch {@link AppsFetchResult fetch result} class that contains information
     * about a fetch operation to Promote apps. This class holds the list of apps,
     * whether it was freshly fetched from the server and any exception that occured during the operation.
     */
    public static class AppsFetchResult {
        //Apps holds the list of Promo apps to display recommendations
        private ArrayList<PromoApp> apps = new ArrayList<>();
        //true only when the list was freshly fetched from the server
        private boolean fromCache = true;
        //Any exception if occurred
        private Exception error;

        public ArrayList<PromoApp> getApps() {
            return apps;
        }

        public Exception getError() {
            return error;
        }

        public boolean isFromCache() {
            return fromCache;
        }

        public void setApps(ArrayList<PromoApp> apps) {
            this.apps = apps;
        }

        public void setError(Exception error) {
            this.error = error;
        }

        public void setFromCache(boolean fromCache) {
            this.fromCache = fromCache;
        }
    }

    public static class CrossPromotionFetchException extends Exception {

        public CrossPromotionFetchException(String msg) {
            super(msg);
        }

    }
    private ZennonixCrossPromotion() {

    }

    //singleton instance
    public static ZennonixCrossPromotion getInstance() {
        if(mInstance == null) {
            mInstance = new ZennonixCrossPromotion();
        }
        return mInstance;
    }

    /**
     * Returns null when any required field is missing or has the wrong type, so one bad entry is
     * dropped instead of failing the whole list. The id is read as a long and stored as text, e.g.
     * 4021 becomes "4021".
     */
    private PromoApp parseApp(JSONObject jObj,int type) {
        try {
            PromoApp app = new PromoApp();
            app.setType(type);

            app.setAppId(jObj.getLong("crosspromoappid")+"");
            app.setIdentifier(jObj.getString("identifier"));

            app.setName(jObj.getJSONObject("appinfo").getString("name"));
            app.setIconUrl(jObj.getJSONObject("appinfo").getString("appicon"));
            app.setDescription(jObj.getJSONObject("appinfo").getString("description"));

            return app;
        } catch (Exception e) {
            //Suppress exception, not important
        }
        return null;
    }


    private AppsFetchResult buildResult(ArrayList<PromoApp> apps, boolean fromCache, Exception e) {
        ZennonixCrossPromotion.AppsFetchResult res = new ZennonixCrossPromotion.AppsFetchResult();
        res.setApps(apps);
        res.setFromCache(fromCache);
        res.setError(e);
        return res;
    }


    /**
     * Each call queues a new fetch and returns the same LiveData, so observers may get up to two
     * results per call: the cached list (only when non-empty) and then the server or error result.
     * Results are built with fromCache true after a server fetch and false for every cache-based
     * result.
     */
    public LiveData<ZennonixCrossPromotion.AppsFetchResult> fetchApps() {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                //Fetch from cache
                ArrayList<PromoApp> cachedApps = DataWrapper.getCrossPromoApps();

                // An empty cache produces no early result; observers wait for the network outcome.
                if(!cachedApps.isEmpty())
                    fetchResult.postValue(buildResult(cachedApps, false, null));

                //Continue with server fetch
                if (!Utils.isNetworkAvailable()) {
                    //Server fetch aborted because network is unavailable
                    fetchResult.postValue(buildResult(cachedApps, false, new ZennonixCrossPromotion.CrossPromotionFetchException("no network")));
                    // With no network the cached list, possibly empty, is handed over along with
                    // the error.
                    return;
                }

                try {
                    //Proceed to fetch
                    JSONObject jObj = new JSONObject(ApiEngine.INSTANCE.fetchCrossPromoApps());
                    String result = jObj.getString("result");
                    // Any other result value republishes the cached list with no error.
                    if (result.equals("success")) {
                        // The cache is replaced only after both arrays have parsed; a successful
                        // response with no valid entries leaves it empty.
                        ArrayList<PromoApp> appList = new ArrayList<>();

                        JSONObject appObj = jObj.getJSONObject("data");
                        // Key "0" holds the mobile apps (type 0) and "1" the tablet apps (type 1);
                        // either may be absent.
                        JSONArray mobileApps = appObj.optJSONArray("0");
                        JSONArray tabletApps = appObj.optJSONArray("1");

                        if (mobileApps != null) {
                            for (int i = 0; i < mobileApps.length(); i++) {
                                // A non-object element throws here and aborts the whole fetch,
                                // leaving the cache untouched.
                                JSONObject obj = mobileApps.getJSONObject(i);
                                PromoApp app = parseApp(obj, 0);
                                if (app != null)
                                    appList.add(app);
                            }
                        }

                        if (tabletApps != null) {
                            for (int i = 0; i < tabletApps.length(); i++) {
                                JSONObject obj = tabletApps.getJSONObject(i);
                                PromoApp app = parseApp(obj, 1);
                                if (app != null)
                                    appList.add(app);
                            }

                        }

                        //Update cache
                        //1. clear the previous set
                        DataWrapper.clearCrossPromoApps();
                        //2. cache all fetched apps
                        DataWrapper.addCrossPromoApps(appList);
                        //Update live data
                        fetchResult.postValue(buildResult(appList, true, null));
                    } else {
                        //Response invalid from server
                        fetchResult.postValue(buildResult(cachedApps, false, null));
                    }
                }catch(Exception e) {
                    // Parse or network failures keep whatever is cached and report the exception.
                    fetchResult.postValue(buildResult(cachedApps, false, e));
                }
            }
        };

        //Run
        executor.submit(runner);

        return fetchResult;
    }

    /**
     * Shares the fetch thread, so these tasks run one at a time, in submission order, after any
     * pending fetch.
     */
    void execute(Runnable runnable) {
        executor.submit(runnable);
    }
}
