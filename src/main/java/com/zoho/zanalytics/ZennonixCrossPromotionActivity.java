package com.zoho.zanalytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import crosspromotion.PromoAdapter;
import crosspromotion.PromoItemDecoration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import com.jakewharton.disklrucache.DiskLruCache;

/**
 * Lists promoted apps and loads their icons through two cache levels: the in-memory LRU first,
 * then the disk cache, then the network.
 */
public class ZennonixCrossPromotionActivity extends AppCompatActivity {

    ZennonixCrossPromotion promotion = ZennonixCrossPromotion.getInstance();

    private LruCache<String, Bitmap> thumbnailCache;
    /* L2 Cache - persistent disk cache for the icons */
    private DiskLruCache diskCache;
    private boolean diskCacheOpening = false;
    private final Object diskCacheLock = new Object();
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private final int maxDiskCacheSize = 5 * 1024 * 1024; //5MB for L2 - Persistence Disk Cache

    /**
     * Called on successfully fetching a promo item's icon. The result is added to an in-memory LRU cache and a persistent disk cache (for fallback)
     * @param tag an identifier for the thumbnail, used as the cache key
     * @param thumb decoded bitmap
     */
    private void storeBitmap(String tag, Bitmap thumb) {
        // An existing memory entry for the tag is kept, not replaced.
        if (getCachedBitmap(tag) == null) {
            thumbnailCache.put(tag, thumb);
        }

        // Disk writes hold the same lock as disk reads and the cache opening, so they never
        // overlap.
        synchronized (diskCacheLock) {
            try {
                // Written only once the disk cache has opened and has no entry for the tag; until
                // then icons live in memory only.
                if (diskCache != null && diskCache.get(tag) == null) {
                    DiskLruCache.Editor outEdit = diskCache.edit(tag);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 100 does not change the stored
                    // bytes.
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] tempImg = baos.toByteArray();
                    OutputStream out = outEdit.newOutputStream(0);
                    out.write(tempImg);
                    outEdit.commit();
                }
            }catch(Exception e) {
                Utils.logException(e);
            }
        }
    }

    /**
     * Load a decoded bitmap from the underlying persistent disk cache
     * @param tag an identifier for the thumbnail, used as the cache key
     * @return decoded bitmap on success, else null
     */
    private Bitmap loadDiskBitmap(String tag) {
        // Decoding runs inside the lock, so a slow read delays concurrent stores.
        synchronized (diskCacheLock) {
            while (diskCacheOpening) {
                try {
                    diskCacheLock.wait();
                }catch(InterruptedException e) {
                    //Suppress, Unimportant
                }
            }

            // Null here means the disk cache failed to open or has not opened yet; callers then go
            // to the network.
            if(diskCache != null) {
                try {
                    //Load from Fallback (L2 Cache)
                    DiskLruCache.Snapshot snap = diskCache.get(tag);
                    if (snap == null)
                        return null;

                    InputStream inputStream = snap.getInputStream(0);
                    return BitmapFactory.decodeStream(inputStream);
                }catch(Exception e) {
                    Utils.logException(e);
                }
            }
            return null;
        }
    }

    /**
     * Initializes L1 Cache for storing bitmaps and background initialize L2 cache for fallback
     * */
    private void initCaches(Context context) {
        //CACHE initialization
        final int maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024); //Max memory available in KB
        // Capacity is in KB to match sizeOf; e.g. a 256 MB heap is 262,144 KB, giving a 26,214 KB
        // cache.
        final int capacity = maxMem / 10; // L1 (1st level cache) - LRU Cache for the icons, holds a max of 10% of the maximum memory

        thumbnailCache = new LruCache<String, Bitmap>(capacity) {
            @Override
            protected int sizeOf(String key, Bitmap img) {
                // A 96x96 ARGB_8888 icon is 36,864 bytes, counted as 36.
                return img.getByteCount() / 1024;
            }
        };

        final File iconDir = new File(context.getCacheDir(), "appicons");
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                synchronized (diskCacheLock) {
                    try {
                        //L2 cache opened in a separate thread, till then in-memory cache functions as usual
                        diskCache = DiskLruCache.open(iconDir, 1, 1, maxDiskCacheSize);
                        diskCacheOpening = false;
                    }catch(Exception e) {
                        //Ignore
                    }
                }
            }
        };
        // Opening runs on the shared promotion thread, so it waits behind any queued fetch; if it
        // throws, diskCache stays null and icons come only from memory or the network.
        promotion.execute(runner);
    }

    /**
     * Retrieve the decoded bitmap that is in cache using the tag
     * @param tag the identifier for the required bitmap
     * @return decoded bitmap
     */
    public Bitmap getCachedBitmap(String tag) {
        return thumbnailCache.get(tag);
    }

    //Opens Play Store app page
    private void openMarketPage(String identifier) {
        // Set only after the Play Store activity has been started; anything else, including an
        // exception, leads to the web fallback.
        boolean isIntentSafe = false;
        try {
            Intent r = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+identifier));
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(r, 0);
            for (ResolveInfo resInfo : resolveInfos) {
                // Only the resolver owned by com.android.vending is used; other apps handling
                // market links are ignored.
                if (resInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activity = resInfo.activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                            activity.name);
                    r.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    r.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    r.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Naming the component explicitly starts that activity directly instead of
                    // letting the system choose a handler.
                    r.setComponent(name);
                    startActivity(r);
                    isIntentSafe = true;
                    break;
                }
            }
        }catch(Exception e) {
            Utils.logException(e);
        }finally {
            if (!isIntentSafe) {
                //Play store is not installed or could not be opened
                //Fallback
                Intent r = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id="+identifier));
                startActivity(r);
            }
        }
    }

    /**
     * Downloads a single bitmap from the server on a separate worker thread and re-renders it in the parent view
     * @param urlReq Image URL
     * @param tag Identifier for the Image
     * @param handler for a parent message - on successful parsing of the bitmap, the bitmap is rendered in the relevant view item
     * @return An executable Runnable
     */
    public Runnable createImageLoader(String urlReq, String tag, Handler handler) {
        // The loader is only built here; the caller decides which thread runs it.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                try {
                    // Disk first; the network is tried only when the disk has no copy or the disk
                    // cache is unavailable.
                    Bitmap thumb = loadDiskBitmap(tag); //null if the disk cache does not have the bitmap

                    if(thumb == null) { //Either fallback did not have the bitmap or the disk cache is unavailable, so need to fetch bitmap from network
                        //Load from network
                        URL url = new URL(urlReq);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setDoInput(true);
                        con.connect();
                        thumb = BitmapFactory.decodeStream(con.getInputStream());
                    }

                    //Save the bitmap to LRU drawable cache in L1 and the fallback in L2
                    storeBitmap(tag, thumb);

                    // Message what 1 carries the tag in its bundle and the bitmap in obj; nothing
                    // is sent when decoding yields null or an exception is thrown.
                    if(thumb != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("tag", tag);
                        msg.setData(bundle);
                        msg.obj = thumb;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Utils.logException(e);
                }
            }
        };
        return runner;
    }

    /**
     * The click is reported on every call, whether or not an app or store page opened; the store
     * page is keyed by packageName while the click uses identifier.
     */
    public void launchApp(String identifier, String packageName, boolean isInstalled) {

            if (isInstalled) {
                try {
                    // An installed app without a launch entry falls through to its store page.
                    Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } else {
                        //Openning market page to install the app
                        openMarketPage(packageName);
                    }
                } catch (Exception e) {
                    //ignore
                }
        } else {
            openMarketPage(packageName);
        }

            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    try {
                        ApiEngine.INSTANCE.sendCrossPromoClick(identifier);
                    }catch(Exception e) {
                        Utils.logException(e);
                    }
                }
            };
            // Posted off the UI thread because it makes a network call.
            postTask(runner);
    }


    /**
     * Posts a runnable object that does a task in parallel with UI thread
     * @param task a runnable object that is to be executed
     */
    public void postTask(Runnable task) {
        promotion.execute(task);
    }


    /**
     * Sets up the action bar
     *
     * @param ab the action bar of this activity
     */
    private void setupActionBar(ActionBar ab) {
        ab.setTitle(R.string.zanalytics_cross_promo_title);

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled( true);
    }


    /**
     * Home button handler to finish the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Every item is reported as handled, not just Home.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get theme before inflating the layout - START
        Intent input = getIntent();
        int theme = input.getIntExtra("theme", -1);
        // -1 means no theme was passed, so the activity keeps its own theme.
        if(theme != -1)
            setTheme(theme);

        //Get theme before inflating the layout - END
        setContentView(R.layout.zanalytics_cross_promotion);


        final Toolbar toolbar = (Toolbar) findViewById( R.id.zanalytics_promo_toolbar );
        final ProgressBar progress = (ProgressBar) findViewById(R.id.zanalytics_promo_progress);
        progress.setVisibility(View.VISIBLE);

        // The toolbar is shown and installed only when the window theme provides no action bar.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            toolbar.setVisibility( View.GONE );
            actionBar = getSupportActionBar();
        } else {
            toolbar.setVisibility( View.VISIBLE );
            setSupportActionBar( toolbar );
            actionBar = getSupportActionBar();
        }

        setupActionBar(actionBar);
        // Caches are set up before the observer is attached, because the first result can arrive
        // and build the adapter right away.
        initCaches(this);
        final RecyclerView recycler = (RecyclerView) findViewById(R.id.zanalytics_promo_list);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.addItemDecoration(new PromoItemDecoration()); //Item decoration for the list

        LiveData<ZennonixCrossPromotion.AppsFetchResult> dataSource = null;
        // A fresh start always fetches; a recreated activity reuses the singleton's result when it
        // already holds apps, avoiding another request.
        if(savedInstanceState == null || promotion.fetchResult.getValue() == null || promotion.fetchResult.getValue().getApps().size() <= 0) {
            dataSource = promotion.fetchApps();
        } else {
            dataSource = promotion.fetchResult;
        }

        dataSource.observe(this, new Observer<ZennonixCrossPromotion.AppsFetchResult>() {
            @Override
            public void onChanged(ZennonixCrossPromotion.AppsFetchResult appsFetchResult) {
                // The spinner hides on the first result, even one carrying an error or an empty
                // list.
                progress.setVisibility(View.GONE);
                // Later results, such as the server list after the cached one, update the existing
                // adapter instead of replacing it.
                if (recycler.getAdapter() != null) {
                    ((PromoAdapter) recycler.getAdapter()).update(appsFetchResult);
                } else {
                    recycler.setAdapter(new PromoAdapter(ZennonixCrossPromotionActivity.this, appsFetchResult));
                }
            }
        });
    }


    /**
     * Icons evicted here are loaded again from disk or the network when the list is next shown.
     */
    @Override
    protected void onStop() {
        //Close the Disk Cache, if it is open
        synchronized (diskCacheLock) {
            if(diskCache != null) {
                try {
                    diskCache.close();
                }catch(IOException e) {
                    Utils.logException(e);
                }
                diskCache = null;
            }
        }
        //Clean the in-memory LRU cache for bitmaps
        thumbnailCache.evictAll();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reopens the disk cache closed in onStop.
        initCaches(this);
    }
}
