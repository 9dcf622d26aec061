/*
 * Sends each of the result panel's three buttons to its own ResultListener method and holds no
 * state beyond the listener.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Result panel, shown once a set is finished: back, share and save.
 */
public class ResultView extends LinearLayout implements View.OnClickListener {

    private ResultListener resultListener;

    public ResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_result, this, true);
        findViewById(R.id.result_back).setOnClickListener(this);
        findViewById(R.id.result_share).setOnClickListener(this);
        findViewById(R.id.result_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Until setOnResultListener is called the buttons do nothing; a later call replaces the
        // listener.
        if (resultListener == null) {
            return;
        }
        // Ids not listed fall through without a call.
        switch (v.getId()) {
            case R.id.result_back:
                resultListener.onBack();
                break;
            case R.id.result_share:
                resultListener.onShare();
                break;
            case R.id.result_save:
                resultListener.onSave();
                break;
        }
    }

    public void setOnResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public interface ResultListener {
        void onBack();

        void onShare();

        void onSave();
    }
}
