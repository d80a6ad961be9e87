/*
 * Shows the installed version and, when WelcomeActivity.updateInfo has content, the new version
 * name. Tapping the update text opens a panel inside this layout with that content; confirm hands
 * the download URL to ApkUpdater and starts it, cancel hides the panel. With no content a toast
 * says there is no new version.
 */
package com.tellavio.mobile.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.domain.AppConstants;

/**
 * 检查更新页面
 */
public class VersionActivity extends ParentActivity implements View.OnClickListener {

	private ImageView titleLeftIcon;
	private ImageView titleRightIcon;
	private TextView titleText;
	/**
	 * Created anew on each confirm tap.
	 */
	private ApkUpdater downloader;

	// 自定义dialog
	private View updateDialogView = null;
	// 更新内容
	private TextView updateContentText = null;
	// 按钮
	private Button confirmButton = null;
	private Button cancelButton = null;

	private TextView currentVersionText = null;

	private TextView newVersionText = null;
	
	private TextView updateVersionText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version);
		// The views are looked up first. setListeners attaches listeners to those fields,
		// which are still null before this call.
		initViews();
		setListeners();

	}

	private void setListeners() {
		titleLeftIcon.setOnClickListener(this);
		updateVersionText.setOnClickListener(this);
	}

	private void initViews() {

		activities.add(this);

		titleLeftIcon = (ImageView) findViewById(R.id.title_iv_left);
		titleRightIcon = (ImageView) findViewById(R.id.title_iv_right);

		titleRightIcon.setVisibility(View.GONE);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("检查更新");
		// A view of this layout used as the update panel, opened and closed only through its
		// visibility.
		updateDialogView = findViewById(R.id.mDialog);
		updateContentText = (TextView) findViewById(R.id.tv_content);
		confirmButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		currentVersionText = (TextView) findViewById(R.id.tv_current_verion);
		newVersionText = (TextView) findViewById(R.id.tv_new_verion);
		updateVersionText = (TextView) findViewById(R.id.tv_update_version);
		
		currentVersionText.setText("当前版本" + AppConstants.versionName);
		// An empty content string means no update, both here and in onClick; the new version line
		// is hidden then.
		if (!"".equals(WelcomeActivity.updateInfo.getContent())) {
			newVersionText.setText("发现新版本" + WelcomeActivity.updateInfo.getVersionName());
		} else {
			newVersionText.setVisibility(View.GONE);
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_iv_left:
			finish();
			break;
		case R.id.tv_update_version:
			if (!"".equals(WelcomeActivity.updateInfo.getContent())) {
				updateContentText.setText(WelcomeActivity.updateInfo.getContent());
				updateDialogView.setVisibility(View.VISIBLE);
				// Both panel listeners are set again on every tap, replacing the earlier ones.
				confirmButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Uri uri = Uri
								.parse(WelcomeActivity.updateInfo.getDownloadUrl());
						if (uri != null) {
							downloader = new ApkUpdater(VersionActivity.this);
							// Stored in a static field before start so the updater sees this URL.
							ApkUpdater.apkUrl = WelcomeActivity.updateInfo
									.getDownloadUrl();
							downloader.start();
						}

					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						updateDialogView.setVisibility(View.GONE);

					}
				});
			} else {
				Toast.makeText(VersionActivity.this, "无新版本",
						Toast.LENGTH_LONG).show();
			}
			break;

		}
	}

}
