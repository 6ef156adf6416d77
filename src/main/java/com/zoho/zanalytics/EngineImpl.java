/*
 * Starts the analytics engine once: start2 checks for the app ID resource, chooses a NetworkStack,
 * builds the User-Agent string, starts a low-priority worker thread and installs a process-wide
 * crash handler. The crash handler records the throwable as a Crash, ends the current session and
 * persists the data store. It then either sends the crash on a background thread when the user has
 * opted in, or saves it in preferences. setEnabled switches the analytics flag and Sync together.
 * sendMessage and sendMessageAtFront post to the worker thread's handler once start2 has created
 * it.
 */
package com.zoho.zanalytics;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Message;

import com.zoho.zanalytics.core.AnalyticsConfig;
import com.zoho.zanalytics.core.ConfigException;
import com.zoho.zanalytics.core.EngineBase;

class EngineImpl extends EngineBase {
    /**
     * Set only at the end of a successful start2; later calls still run super.start2 and the app
     * ID check, then return.
     */
    boolean started = false;
    boolean enabled = true;
    boolean analyticsEnabled = true;
    boolean reportingEnabled = true;
    NetworkStack networkStack;
    String userAgent = "";
    /**
     * Created by the first start2; until then sendMessage and sendMessageAtFront drop their
     * messages.
     */
    LPThread workerThread = null;
    static int initialTimeout = -1, initialRetries = -1;
    static Typeface typeface;
    /**
     * The handler installed before start2; the crash handler passes every crash on to it so its
     * behaviour is kept.
     */
    Thread.UncaughtExceptionHandler defaultCrashHandler;

    /**
     * Builds "<userId>/<engineToken> (Android <engineId>; <appKey>)" from the values Utils
     * returns, for the User-Agent header of requests.
     */
    static String getUserAgent(){
        StringBuilder userAgent= new StringBuilder();
        userAgent.append(Utils.getUserId()).append("/");
        userAgent.append(Utils.getEngineToken()).append(" ");
        userAgent.append("(");
        userAgent.append("Android ").append(Utils.getEngineId()).append("; ").append(Utils.getAppKey());
        userAgent.append(")");
        return userAgent.toString();
    }

    /**
     * Changes only analyticsEnabled; setEnabled also records the flag in enabled and toggles Sync.
     */
    private void disable(Application application){
        try{
            analyticsEnabled = false;
            Utils.logDebug("ZAnalytics Disabled.");
        }catch(Exception ignored){}
    }

    /**
     * Replaces Singleton.instance with a fresh engine whose started flag is false, so the next
     * start2 runs the full setup.
     */
    static void createInstance(){
        Singleton.instance = new EngineImpl();
    }

    private void enable(Application application){
        try{
            analyticsEnabled = true;
            Utils.logDebug("ZAnalytics Enabled.");
        }catch(Exception e){}
    }

    @Override
    protected void start2(Application application, AnalyticsConfig config) throws ConfigException {
        super.start2(application, config);

        // This check comes before the started guard, so every call, a repeated one too, throws
        // ConfigException when the resource is missing.
        if(Utils.getStringResource("zanal_config_appid") == null){
            throw new ConfigException("No value for application ID in zanalytics");
        }

        if(started){
            return;
        }

        try{
            Class.forName("okhttp3.OkHttpClient");
            Class.forName("okhttp3.Request");
            networkStack = new OkHttp3Stack();
        }catch(Exception e){
            networkStack = new HUrlStack();
        }

        // HUrlStack is used whether or not OkHttp is available.
        networkStack = new HUrlStack();
        userAgent = getUserAgent();
        if(workerThread == null){
            workerThread = new LPThread("janalyticsThread", Thread.MIN_PRIORITY);
            workerThread.start();
        }

        // Captured before it is replaced, so the new handler can chain to it.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, final Throwable ex) {
                try{

                    Crash crash = new Crash();
                    crash.setStackTrace(StackTraceBuilder.build(ex));
                    crash.setScreenName(getCurrentActivity() != null ? getCurrentActivity().getClass().getCanonicalName(): "");
                    crash.setHappenedAt(Utils.getCurrentTime());
                    crash.setIssueName(ex.getMessage() != null ? ex.getMessage() : "");
                    crash.setBatteryStatus(Utils.getActivity() == null ? "" : Utils.getBatteryLevel(Utils.getActivity()));
                    crash.setOrientation(Utils.getScreenOrientation());
                    crash.setEdge(Utils.getNetworkGeneration());
                    crash.setBundle(getContext() != null ? getContext().getPackageName(): "");
                    // The session is closed and the data store persisted here, while the process
                    // is still alive.
                    SessionProcessor.recordSessionEnd(EngineImpl.this.getCurrentActivity());
                    Singleton.dataStore.persist();

                    // Opted in: the stored lastCrashInfo and lastCrashTrace are cleared and this
                    // crash goes out on an AppBgJobThread; otherwise it is kept under those keys.
                    if(ZAnalytics.isOptedIn()){
                        if(EngineImpl.this.getContext() != null){
                            PrefWrapper.putString(EngineImpl.this.getContext(), "lastCrashInfo", null, "JProxyHandsetId");
                            PrefWrapper.putString(EngineImpl.this.getContext(), "lastCrashTrace", null, "JProxyHandsetId");
                        }

                        new AppBgJobThread(crash).start();
                    }else{
                        if(EngineImpl.this.getContext() != null){
                            PrefWrapper.putString(EngineImpl.this.getContext(), "lastCrashInfo", crash.toString(), "JProxyHandsetId");
                            PrefWrapper.putString(EngineImpl.this.getContext(), "lastCrashTrace", crash.getStackTrace(), "JProxyHandsetId");
                        }
                    }
                }catch(Exception e){
                    // A failure while recording is only printed, so the chain to the previous
                    // handler below still runs.
                    e.printStackTrace();
                }


                // With no earlier handler the process is killed, so it does not stay alive after
                // an uncaught exception.
                if(defaultCrashHandler != null){
                    defaultCrashHandler.uncaughtException(thread, ex);
                }else{
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });

        started = true;
    }

    /**
     * Example: setEnabled(app, false) sets analyticsEnabled and enabled to false and calls
     * Sync.disable().
     */
    void setEnabled(Application application, boolean flag){
        if(!flag){
            disable(application);
            Sync.disable();
        }else{
            enable(application);
            Sync.enable();
        }
        enabled = flag;
    }

    void sendMessage(Message msg){
        if(workerThread != null){
            workerThread.handler.sendMessage(msg);
        }
    }

    /**
     * Goes to the front of the worker queue, so it is handled before messages already waiting.
     */
    void sendMessageAtFront(Message msg){
        if(workerThread != null){
            workerThread.handler.sendMessageAtFrontOfQueue(msg);
        }
    }
}
