/*
 * Downloads an APK from the static apkUrl into a fixed folder on external storage while a
 * horizontal progress dialog shows the percentage, then opens the system package installer on that
 * file. start builds the dialog and launches a background thread that runs downloadTask. That
 * thread writes the file and posts message 1 after each read and message 2 when the stream ends.
 * The handler turns those messages into progress updates and the install step. The cancel button
 * only sets the cancelled flag, which the download loop checks after each chunk is written.
 */
package com.tellavio.mobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tellavio.mobile.domain.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ApkUpdater {
	private static final String downloadDir = Environment
			.getExternalStorageDirectory().getPath() + "/samplepay/";
	private static final String apkPath = downloadDir + "samplepay.apk";

	/**
	 * Must be set before start is called, because downloadTask reads it when the thread begins; a
	 * value with no protocol makes new URL throw MalformedURLException, which is only printed.
	 */
	public static String apkUrl = "";

	/**
	 * Percent done, written on the download thread and read by the handler each time message 1
	 * arrives.
	 */
	private int progress;

	private Context context;
	ProgressDialog progressDialog;
	File apkFile;

	private Thread downloadThread;
	private boolean cancelled = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the updater, so
	 * dialog updates and installApk run there rather than on the download thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.setProgress(progress);
				break;
			case 2:
				installApk();
				break;
			default:
				break;
			}
		}
	};

	private Runnable downloadTask = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(apkUrl);
				Log.i("apkUrl", apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				File file = new File(downloadDir);
				if (!file.exists())
					file.mkdir();
				File apkFile = new File(apkPath);
				FileOutputStream fos = new FileOutputStream(apkFile);

				int count = 0;
				byte buf[] = new byte[1024];

				do {
					int numread = is.read(buf);
					count += numread;
					// With a content length of 2048 and 1024 bytes read so far, (1024 / 2048) *
					// 100 gives 50.
					progress = (int) (((float) count / length) * 100);
					handler.sendEmptyMessage(1);
					// A read of -1 marks end of stream; the install message is posted and the loop
					// exits before anything is written for that read.
					if (numread <= 0) {
						handler.sendEmptyMessage(2);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!cancelled);
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	public ApkUpdater(Context context) {
		this.context = context;
	}

	public void start() {
		showProgressDialog();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void showProgressDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			progressDialog = new ProgressDialog(context,
					AlertDialog.THEME_HOLO_LIGHT);
		} else {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("示例支付更新");
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.dismiss();
						cancelled = true;
					}
				});
		// The back key cannot close the dialog, so the button is the only way out before the
		// download finishes.
		progressDialog.setCancelable(false);
		progressDialog.show();

		startDownload();
	}

	private void startDownload() {
		File apkFile = new File(apkPath);
		// Removes a file left by an earlier run before the new download starts.
		if (apkFile.exists()) {
			try {
				apkFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		downloadThread = new Thread(downloadTask);
		downloadThread.start();
	}

	private void installApk() {
		apkFile = new File(apkPath);
		// If the file is missing, this returns with the dialog still showing.
		if (!apkFile.exists()) {
			return;
		}

		// 更新版本号
		SharedPreferences sp = context.getSharedPreferences(
				"msystem", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Stores AppConstants.versionName under updataVersion in the msystem preferences before
		// the installer is opened.
		editor.putString("updataVersion", AppConstants.versionName);
		editor.commit();

		progressDialog.dismiss();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
		// The session is closed through ParentActivity only after the installer activity has been
		// started.
		ParentActivity.closePosSession();
	}
}
