/*
 * Connects the screenshot markup screen's tool bar to a SentimentModel. The constructor finds each
 * tool icon once and stores it under a second name that tells its place and tint;
 * setSentimentModel stores the model and schedules a rebind, and bind then sets every icon's
 * drawable from the model and routes each tap to the matching model handler.
 */
package com.zoho.zanalytics.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;

import com.zoho.zanalytics.R;
import com.zoho.zanalytics.SentimentModel;
import com.zoho.zanalytics.TouchView;

/**
 * Layout report_bug_layout: the screenshot being marked up under a bar of its tools. The first
 * tool starts tinted, the other two dimmed; each tool goes by its look and by its place.
 */
public class ReportBugBinding extends LayoutBinding {
    public final LinearLayout headerLayout;
    public final ImageView scribble, tintedIconFirst;
    public final ImageView arrow, dimmedIconFirst;
    public final ImageView blur, dimmedIconSecond;
    public final ImageView tintedIconSecond;
    public final ImageView maskIcon;
    public final TouchView touchView;
    private SentimentModel sentimentModel;

    public ReportBugBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        headerLayout = root.findViewById(R.id.header_layout);
        // scribble and tintedIconFirst, arrow and dimmedIconFirst, blur and dimmedIconSecond each
        // name one view, while tintedIconSecond alone holds the reset view.
        scribble = tintedIconFirst = root.findViewById(R.id.scribble);
        arrow = dimmedIconFirst = root.findViewById(R.id.arrow);
        blur = dimmedIconSecond = root.findViewById(R.id.blur);
        tintedIconSecond = root.findViewById(R.id.reset);
        maskIcon = root.findViewById(R.id.mask_icon);
        touchView = root.findViewById(R.id.touch_view);
    }

    public void setSentimentModel(SentimentModel sentimentModel) {
        this.sentimentModel = sentimentModel;
        bindVariable(sentimentModel);
    }

    @Override
    protected void bind() {
        scribble.setImageDrawable(sentimentModel.getScribbleIcon());
        arrow.setImageDrawable(sentimentModel.getArrowIcon());
        blur.setImageDrawable(sentimentModel.getBlurIcon());
        // The reset view shows the brush icon but its click goes to onResetClick, so its image and
        // its action come from different model members.
        tintedIconSecond.setImageDrawable(sentimentModel.getBrushIcon());
        maskIcon.setImageDrawable(sentimentModel.getMaskIcon());
        scribble.setOnClickListener(sentimentModel::onFirstToolClick);
        arrow.setOnClickListener(sentimentModel::onSecondToolClick);
        blur.setOnClickListener(sentimentModel::onThirdToolClick);
        tintedIconSecond.setOnClickListener(sentimentModel::onResetClick);
        maskIcon.setOnClickListener(sentimentModel::onMaskToggleClick);
    }
}
