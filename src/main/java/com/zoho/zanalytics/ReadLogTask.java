/*
 * Reads the log file on a worker thread and hands the text to the support screen's log list. run()
 * appends each character of SupportUtils.getLogFile() to a builder, logs any read failure and
 * keeps whatever was read. It then posts to the UI thread, which hides the progress view, splits
 * the text into lines for model.otherItems, caches the full text with SupportUtils.setLogs, and
 * attaches a new adapter before model.refreshOtherDetails().
 */
package com.zoho.zanalytics;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

import databinding.OtherDetailsBinding;

class ReadLogTask implements Runnable {
    private final SupportModel model;
    private final OtherDetailsBinding binding;

    ReadLogTask(SupportModel model, OtherDetailsBinding binding) {
        this.model = model;
        this.binding = binding;
    }

    @Override
    public void run() {
        final StringBuilder text = new StringBuilder();
        try {
            FileReader fr = new FileReader(SupportUtils.getLogFile());

            int i;
            while ((i = fr.read()) != -1)
                text.append((char) i);

        } catch (FileNotFoundException e) {
            Utils.logException(e);
        } catch (Exception e) {
            Utils.logException(e);
        }
        // Views and the adapter are touched only inside this posted runnable, on the main thread.
        // text is final so the anonymous class can capture it.
        model.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.progress.setVisibility(View.GONE);
                String[] items = text.toString().split("\n");
                model.otherItems = new ArrayList<>(Arrays.asList(items));
                SupportUtils.setLogs(text.toString());
                binding.detailsList.setLayoutManager(new LinearLayoutManager(model.activity));
                model.otherDetailsAdapter = new OtherDetailsAdapter();
                model.otherDetailsAdapter.setTab(1);
                binding.detailsList.setAdapter(model.otherDetailsAdapter);
                model.refreshOtherDetails();
            }
        });
    }
}
