/*
 * Lists the promoted apps that match this device's kind. update filters the fetch result into the
 * apps list and refreshes; onBindViewHolder fills a row from the activity's bitmap cache and, on a
 * miss, posts an image loader that reports to iconHandler, which redraws the whole list on message
 * what 1. A row tap asks the package manager whether the app is installed and hands that to the
 * activity's launchApp.
 */
package crosspromotion;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.zanalytics.R;
import com.zoho.zanalytics.ZennonixCrossPromotion;
import com.zoho.zanalytics.ZennonixCrossPromotionActivity;

import java.util.ArrayList;

/**
 * The promoted apps of this kind of device (phone or tablet) in rows of icon, name and
 * description; a tap opens the app or its store page. Icons come from the activity's caches or
 * its image loader, which answers with message what 1 (tag in the data, bitmap in obj).
 */
public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.Row> {
    private final ZennonixCrossPromotionActivity activity;
    private final ArrayList<PromoApp> apps = new ArrayList<>();
    /**
     * Bound to the main looper so notifyDataSetChanged runs on the UI thread even when a loader
     * sends from a worker; any other message code is ignored.
     */
    private final Handler iconHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                notifyDataSetChanged();
            }
        }
    };

    public PromoAdapter(ZennonixCrossPromotionActivity activity, ZennonixCrossPromotion.AppsFetchResult result) {
        this.activity = activity;
        update(result);
    }

    public void update(ZennonixCrossPromotion.AppsFetchResult result) {
        // A smallestScreenWidthDp of 600 or more counts as a tablet, e.g. 600 selects type 1 and
        // 411 selects type 0; apps of any other type are never shown.
        boolean tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // Clearing first makes update replace rather than append, so calling it twice with the
        // same result does not duplicate rows.
        apps.clear();
        for (PromoApp app : result.getApps()) {
            if (app.getType() == (tablet ? 1 : 0)) {
                apps.add(app);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.zanalytics_promo_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        final PromoApp app = apps.get(position);
        row.name.setText(app.getName());
        row.description.setText(app.getDescription());
        Bitmap icon = activity.getCachedBitmap(app.getIdentifier());
        row.icon.setImageBitmap(icon);
        // The row shows no image (null bitmap) until the loader's message triggers a full refresh
        // and the cache lookup succeeds.
        if (icon == null) {
            activity.postTask(activity.createImageLoader(app.getIconUrl(), app.getIdentifier(), iconHandler));
        }
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Installed state is checked at tap time rather than at bind, so an app installed
                // while the list is open is seen on the next tap; identifier fills both of
                // launchApp's first two arguments.
                activity.launchApp(app.getIdentifier(), app.getIdentifier(), isInstalled(app.getIdentifier()));
            }
        });
    }

    private boolean isInstalled(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class Row extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, description;

        Row(View view) {
            super(view);
            icon = view.findViewById(R.id.zanalytics_promo_icon);
            name = view.findViewById(R.id.zanalytics_promo_name);
            description = view.findViewById(R.id.zanalytics_promo_description);
        }
    }
}
