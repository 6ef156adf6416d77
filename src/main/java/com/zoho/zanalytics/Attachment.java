/*
 * Bindable model for one feedback attachment row: name, URI string, size text, file path and
 * thumbnail. The setters notify data binding of each changed property, and getSizeText turns a raw
 * byte count into display text.
 */
package com.zoho.zanalytics;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class Attachment extends BaseObservable {
    String name;
    String url;
    String size;
    String filePath;
    Bitmap thumbnail;



    /**
     * Divides the byte count by 1000 and writes the text back into size, so a later call returns
     * early through the KB check. For example, "2048" becomes "2.048 KB", and text that cannot be
     * parsed becomes "-". A null size throws on contains.
     */
    public String getSizeText()
    {
        float sizeKb = -0.1f;

        if(size.contains("KB"))
        {
            return size;
        }

        try{
            sizeKb = Float.parseFloat(size)/1000;
        }
        catch (Exception e) { e.printStackTrace(); }

        size = (sizeKb == -0.1f) ? "-" : sizeKb+" KB";
        return size;
    }

    public void setThumbnail(Bitmap thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    public String getName() {
        return name;
    }

    @Bindable
    public void setSize(String size) {
        this.size = size;
        notifyPropertyChanged(BR.size);
    }

    @Bindable
    public void setName(String name) {
        this.name = name;
        notifyPropertyChanged(BR.name);
    }

    public Drawable getCloseIcon()
    {
        return Utils.getContext().getResources().getDrawable(R.drawable.janalytics_ic_close);
    }

    @Bindable
    public void setUrl(String url){
        this.url = url;
        notifyPropertyChanged(BR.url);
    }
}
