/*
 * Shows the about screen. onCreate inflates the layout, looks up the title bar and content views,
 * wires the back button, then fetches the about text from ApiFacade on a background thread. The
 * worker reports through the handler field: what 1 means success, and the handler fills
 * contentView from the shared info field; what 0 carries an error string that is shown in a
 * dialog. hideProgress runs for either message.
 */
package com.tellavio.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.util.DialogUtils;

public class AboutActivity extends ParentActivity implements View.OnClickListener {

    private ImageView leftButton;
    private ImageView rightButton;
    private TextView titleView;
    private TextView contentView;
    /**
     * Set by the worker thread before it posts message 1; the handler reads it only after that
     * message arrives.
     */
    ApiResponse info = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Must run before setListeners, which uses the leftButton found here.
        initViews();
        setListeners();
        loadAboutText();
    }


    private void setListeners() {

        leftButton.setOnClickListener(this);
    }

    private void initViews() {
        // Adds this activity to the activities collection inherited from ParentActivity.
        activities.add(this);
        leftButton = (ImageView) findViewById(R.id.title_iv_left);
        rightButton = (ImageView) findViewById(R.id.title_iv_right);
        // Only the left title button is used; it gets the click listener and finishes the
        // activity.
        rightButton.setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.title_text_center);
        titleView.setText("关于我们");
        contentView = (TextView)findViewById(R.id.tv_about_content);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_iv_left:
                this.finish();
                break;
        }
    }

    private void loadAboutText() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(1);
                info = ApiFacade.about();
                // 1 = success, 0 = error message in obj
                if (info != null && info.isSuccess()) {
                    handler.sendEmptyMessage(1);
                } else if (info != null) {
                    handler.obtainMessage(0, info.getErrorMsg()).sendToTarget();
                } else {
                    // A null response is reported with the network_fail string rather than a
                    // server message.
                    handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
                }
            }
        }).start();
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            if (msg.what == 0) {

                DialogUtils.showErrorDialog(AboutActivity.this, msg.obj.toString());
            } else if (msg.what == 1) {
                // Assumes a successful response carries at least three singleDatas entries, which
                // are shown one per line.
                contentView.setText(info.singleDatas[0] + "\n" + info.singleDatas[1] + "\n" + info.singleDatas[2]);
            }
        }
    };

}
