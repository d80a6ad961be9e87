/*
 * Runs the app's startup screen: it records the app version and device id, resets the ApiFacade
 * session fields, then asks the server on a worker thread to fill the shared updateInfo. Each
 * worker thread only calls ApiFacade and posts a message code to one main-thread Handler. That
 * handler chooses between offering an update, confirming an installed update, or moving on to the
 * boot pages, the stored-user list or the login screen. A merchant-binding path takes a typed
 * machine number, fetches and shows the merchant, then saves the shop and terminal fields to the
 * "msystem" preferences that the later update checks read back.
 */
package com.tellavio.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.AppConstants;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.domain.Shop;
import com.tellavio.mobile.domain.VersionInfo;
import com.tellavio.mobile.util.DialogUtils;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends ParentActivity implements OnClickListener, ViewSwitcher.ViewFactory {

	/**
	 * Shared across the app. consult fills it, and the handler reads its message, code, url and
	 * force flag; a non-empty message is how the code detects that an update is on offer.
	 */
	public static VersionInfo	updateInfo		= new VersionInfo();

	public static boolean		initialized		= false;
	public static boolean		firstLaunch		= true;
	public static final String	tag				= WelcomeActivity.class.getSimpleName();
	public static boolean		isBusy			= false;
	public static boolean		isVisible		= true;
	public static Boolean		isReady			= true;

	private List<ContactInfo>	oldUsers;
	private String[]			checkLabels;			// 校验过程提示标题

	private ApkUpdater			updater;
	
	private String sn;

	/**
	 * The "msystem" preferences, opened in initViews. They hold the bound shop and terminal values
	 * and the newVersion/updataVersion flags used by the handler.
	 */
	SharedPreferences			prefs;

	private TextView			labelView;

	private ProgressBar			progressBar		= null;
	private View				dialogView		= null;
	private TextView			contentView		= null;
	private Button				okButton		= null;
	private Button				cancelButton	= null;

	private RelativeLayout		posLayout		= null;
	private Button				posOkButton		= null;
	private EditText			posInput		= null;

	private RelativeLayout		posResultLayout			= null;
	private TextView			customerNumberView		= null;
	private TextView			customerNameView		= null;
	private TextView			shopNumberView			= null;
	private TextView			shopNameView			= null;
	private Button				posResultOkButton		= null;
	private Button				posResultCancelButton	= null;

	/**
	 * The machine number typed into posInput. It is sent to getMerchant and saveMachineNo, and is
	 * later stored under "sn".
	 */
	private String				machineNo		= "";
	
	/**
	 * Filled in place by ApiFacade.getMerchant. Cases 2 and 33333 then read it on the UI thread.
	 */
	private Shop				merchant		= new Shop();
	private String				shopNo 			= "";
	private String				posTerminalNo 	= "";
	/**
	 * Private app file holding a serialized List<ContactInfo>, read by loadOldUsers.
	 */
	private String				oldUserFile 	= "oldUser.txt";
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		// Cleared on every launch; exitApp sets it when the app is closed.
		initialized = false;
		initViews();
		
		initStartupState();

		bindClickListeners();

		// verifyDevice runs last because its thread reads prefs, checkLabels and the progress
		// views that the earlier calls set up.
		verifyDevice();

	}

	@SuppressWarnings("deprecation")
	private void initStartupState() {
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(this.getPackageName(), 0);
			// AppConstants.versionName holds the app's versionName, with "1.0" as fallback; handler
			// case 1 compares it with the stored "updataVersion".
			AppConstants.versionName = pinfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			AppConstants.versionName = "1.0";
		}
		
		// Reuses an existing telephonyManager and looks up the system service only when none is
		// set yet.
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) WelcomeActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		AppConstants.deviceId = telephonyManager.getDeviceId();
		Log.i("IMEI", AppConstants.deviceId+"");
		// Clears the session so nothing from an earlier run reaches the consult call that follows.
		ApiFacade.isOnline = false;
		ApiFacade.token = "";
		ApiFacade.appKey = "";
		ApiFacade.appSecret = "";
		// Only indexes 1 to 3 are used below, so this resource array must have at least four
		// entries.
		checkLabels = getResources().getStringArray(R.array.checkLabel);

	}

	private void initViews() {
		connectRequested = false;
		prefs = getSharedPreferences("msystem", MODE_PRIVATE);

		labelView = (TextView) findViewById(R.id.tv_label);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		dialogView = (View) findViewById(R.id.mDialog);
		contentView = (TextView) findViewById(R.id.tv_content);
		// 设置弹出框确认按钮
		okButton = (Button) findViewById(R.id.btn_ok);
		// 设置弹出框取消按钮
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		// pos界面
		posLayout = (RelativeLayout)this.findViewById(R.id.rl_pos);
		posOkButton = (Button)this.findViewById(R.id.btn_pos_ok);
		posInput = (EditText)this.findViewById(R.id.et_pos_conent);

		// pos 校验返回界面
		posResultLayout = (RelativeLayout)this.findViewById(R.id.rl_pos_result);
		customerNumberView = (TextView)this.findViewById(R.id.tv_pos_result_customerNumber);
		customerNameView = (TextView)this.findViewById(R.id.tv_pos_result_customerName);
		shopNumberView = (TextView)this.findViewById(R.id.tv_pos_result_shopNumber);
		shopNameView = (TextView)this.findViewById(R.id.tv_pos_result_shopName);
		posResultOkButton = (Button)this.findViewById(R.id.btn_pos_result_ok);
		posResultCancelButton = (Button)this.findViewById(R.id.btn_pos_result_cancel);
	}
	
	
	private void checkPosUpdate() {
	
		prefs.edit();
		// These values are written by handler case 33333 after a machine number has been saved.
		shopNo = prefs.getString("shopNo", "");
		posTerminalNo = prefs.getString("posTerminalNo", "");
		sn = prefs.getString("sn", "");
		Log.i("requestPos", "shopNo="+shopNo+";posTerminalNo="+posTerminalNo);
		
		// A server check runs only when both shop and terminal are bound. If consult returns null,
		// nothing is posted and startup does not advance.
		if (!shopNo.equals("") && !posTerminalNo.equals("")) { 
			new Thread(new Runnable() {
				public void run() {
	
					ApiResponse rs = ApiFacade.checkUpdate(shopNo, posTerminalNo,sn,updateInfo.getCode());
					if (rs != null && rs.isSuccess()) {
						handler.sendEmptyMessage(1314);
					} else {
						if(rs != null){
							// These two failures get an error dialog whose OK button calls
							// checkPosUpdate again. Any other failure skips the update and carries
							// on.
							if (rs.getErrorCode().equals("100000")||rs.getErrorMsg().equals("服务器忙，重新加载数据")) {
								handler.obtainMessage(1315, rs.getErrorMsg()).sendToTarget();
							} else {
								continueStartup();
							}
						}
					}
				}
			}).start();
		} else {
			// Example: with shopNo "" and posTerminalNo "", the update dialog (1314) opens without
			// a server check. With shopNo "" and posTerminalNo set, startup goes on.
			if (posTerminalNo.equals("")) {
				handler.sendEmptyMessage(1314);
			} else {
				continueStartup();
			}
		}
		
	}

	private void openFirstScreen() {

		Log.i("shopNo", ApiFacade.operatorId);
		// A missing "initPage1" counts as "0", so the first run goes to the boot pages.
		if(prefs.getString("initPage1", "0").equals("0")){
			startActivity(new Intent(this, BootPageActivity.class).putExtras(getIntent()));
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}else{
			loadOldUsers();
			// loadOldUsers always leaves oldUsers non-null, so size() is safe here.
			if(oldUsers.size()>0)
				startActivity(new Intent(this, OldUserActivity.class).putExtras(getIntent()));
			else
				startActivity(new Intent(this, LoginActivity.class).putExtras(getIntent()));
		}
		// Finishes the welcome screen so Back from the next screen does not return to it.
		finish();
	}
	
	private void loadOldUsers(){
		try{
			// A missing or unreadable file raises an exception, and the catch below then leaves an
			// empty list.
			FileInputStream fis = openFileInput(oldUserFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			oldUsers = (List<ContactInfo>)ois.readObject();
       	 	if(oldUsers==null){
       	 		oldUsers = new ArrayList<ContactInfo>();
       	 	}
       	 	ois.close();
       	 	fis.close();
		}catch(Exception e){
			e.printStackTrace();
			if(oldUsers==null){
       	 		oldUsers = new ArrayList<ContactInfo>();
       	 	}
		}
	}

	/**
	 * Startup check: posTerminalNo is stored in ApiFacade.address before consult fills
	 * updateInfo. Success posts 1; a failed response posts 100000, which offers a retry.
	 */
	private void verifyDevice() {
		new Thread(new Runnable() {
			public void run() {
				showProgress(View.VISIBLE, checkLabels[1]);
				// The terminal number is read again here and set before consult runs.
				posTerminalNo =prefs.getString("posTerminalNo", "");
				ApiFacade.address = posTerminalNo;
				ApiResponse rs = ApiFacade.consult(WelcomeActivity.this,updateInfo);
				showProgress(View.GONE, checkLabels[1]);
				if (rs != null && rs.isSuccess()) {
					handler.sendEmptyMessage(1);
				} else {
					// A null response posts nothing, so the screen stays on the progress state.
					if(rs != null){
						handler.obtainMessage(100000, rs.getErrorMsg()).sendToTarget();
					}
				}
			}
		}).start();
	}

	/**
	 * Single exit point of the startup flow. It is reached from the handler and also directly from
	 * checkPosUpdate's worker thread.
	 */
	public void continueStartup() {
		openFirstScreen();
	}

	/**
	 * Only the POS buttons are bound here. The update dialog buttons get their listeners in
	 * handler case 1314.
	 */
	private void bindClickListeners() {

		posOkButton.setOnClickListener(this);
		posResultOkButton.setOnClickListener(this);
		posResultCancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		// This branch runs only if a listener for this id is attached somewhere.
		// bindClickListeners does not attach one.
		case R.id.btn_bluetooth_cancel:
			showExitDialog(this);
			break;

		case R.id.btn_pos_ok:

			// An empty machine number stops at the toast, and no request is sent.
			machineNo = posInput.getText().toString();
			if ("".equals(machineNo)) {
				Toast.makeText(this, "机具号不能为空", Toast.LENGTH_LONG).show();
			} else {
				new Thread(new Runnable() {
					public void run() {
						showProgress(View.VISIBLE, checkLabels[2]);
						// 获取商户信息
						ApiResponse rs = ApiFacade.getMerchant(merchant,machineNo);
						showProgress(View.GONE, checkLabels[2]);

						if (rs != null && rs.isSuccess()) {
							System.out.println(merchant);
							Log.d("merchantInfo", merchant.toString());
							// Case 2 swaps the input layout for the merchant summary so the user
							// can confirm it.
							handler.sendEmptyMessage(2);
						} else {
							if(rs != null){
								handler.obtainMessage(0, rs.getErrorMsg()).sendToTarget();
							}
						}
					}
				}).start();

			}

			break;

		case R.id.btn_pos_result_ok:

			new Thread(new Runnable() {
				public void run() {
					showProgress(View.VISIBLE, checkLabels[3]);
					// 保存机具号
					ApiResponse rs = ApiFacade.saveMachineNo(merchant.getShopNumber(), merchant.getPosTerminalNo(), machineNo);
					showProgress(View.GONE, checkLabels[3]);
					if (rs != null && rs.isSuccess()) {
						handler.sendEmptyMessage(33333);
					} else {
						if(rs != null){
							handler.obtainMessage(0, rs.getErrorMsg()).sendToTarget();
						}
					}
				}
			}).start();

			break;

		case R.id.btn_pos_result_cancel:
			showExitDialog(this);
			break;

		default:;
		}

	}

	/**
	 * Posts to the UI thread, so the worker threads above can call it directly.
	 */
	protected void showProgress(final int visibility, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				labelView.setText(text);
				labelView.setVisibility(visibility);
				progressBar.setVisibility(visibility);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and asks for exit confirmation instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public View makeView() {
		TextView tView = new TextView(this);
		tView.setGravity(Gravity.CENTER);
		tView.setTextColor(Color.BLACK);
		tView.setTextSize(20);
		return tView;
	}

	public void showErrorDialog(ParentActivity activity, final String msg) {
		// Skips the dialog when the activity is finishing, because showing a dialog on a finishing
		// activity can fail.
		if (!activity.isFinishing()) {
			final AlertDialog errorDialog = new AlertDialog.Builder(activity).create();
			// show() comes before setContentView, so the custom layout replaces the dialog's
			// window content.
			errorDialog.show();
			Window window = errorDialog.getWindow();
			window.setContentView(R.layout.dialog_err);
			TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
			TextView textList = (TextView) window.findViewById(R.id.tv_content);
			tv_title.setText("温馨提示");
			textList.setText(msg);
			Button ok = (Button) window.findViewById(R.id.btn_ok);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This one message closes the app; any other message retries checkPosUpdate.
					if ("请登录后继续操作".equals(msg)) {
						ParentActivity.exitApp();
					} else {
						checkPosUpdate();
						errorDialog.dismiss();
					}
				}
			});
		}
	}

	
	/**
	 * Created during construction on the main thread, so every case below runs on the UI thread.
	 * Worker threads reach the UI only through these message codes.
	 */
	private Handler	handler	= new Handler() {
		public void handleMessage(final Message msg) {

			switch (msg.what) {
				case 1:
					// A non-empty update message sends startup through checkPosUpdate. An empty
					// one means no update is offered, so only an earlier update needs confirming.
					if(!"".equals(updateInfo.getMessage())){
						Log.i("version", "1");
						checkPosUpdate();
					}else{
						Boolean newVersion = prefs.getBoolean("newVersion", false);
						String updataVersion = prefs.getString("updataVersion", "");
						Log.i("updataVersion", updataVersion + "--" + newVersion);
						// Example: newVersion true, updataVersion "2.1" and installed "2.0" lead
						// to confirmPosUpdate. If updataVersion equals the installed version, the
						// flag is cleared and startup continues.
						if (newVersion && !updataVersion.equals("") && !updataVersion.equals(AppConstants.versionName)) {
							confirmPosUpdate();
						} else {
							prefs.edit().putBoolean("newVersion", false).commit();
							continueStartup();
						}
					}
					break;
				case 1314:
					// Shows the in-layout update panel with the server's message. Its buttons are
					// bound each time this case runs.
					contentView.setText(updateInfo.getMessage());
					dialogView.setVisibility(View.VISIBLE);
					okButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (Uri.parse(updateInfo.getUrl()) != null) { // 判断是否有效的URL地址
								// Setting newVersion before the download starts lets a later
								// launch know an update was begun.
								prefs.edit().putBoolean("newVersion", true).commit();
								Log.i("updataVersion", prefs.getBoolean("newVersion", false) + "");
								updater = new ApkUpdater(WelcomeActivity.this);
								ApkUpdater.apkUrl = updateInfo.getUrl();
								updater.start();
							}
						}
					});
					cancelButton.setOnClickListener(new OnClickListener() {
						// 취소버튼클릭에 한 처리기
						public void onClick(View v) {
							dialogView.setVisibility(View.GONE);
							// Declining a forced update closes the screen. Declining an optional
							// one goes on with startup.
							if (updateInfo.isForce()) {
								finish();
							} else {
								continueStartup();
							}
						}
					});
					break;
				case 1315:
					showErrorDialog(WelcomeActivity.this,msg.obj.toString());
					break;
				case 2:

					// Shows the merchant fetched by getMerchant for the user to accept or cancel.
					posLayout.setVisibility(View.GONE);
					posResultLayout.setVisibility(View.VISIBLE);
					customerNumberView.setText("商户编号:" + merchant.getCustomerNumber());
					customerNameView.setText("商户名称:" + merchant.getCustomerName());
					shopNameView.setText("店铺名称:" + merchant.getShopName());
					// The "hardware id" line shows the device id from AppConstants.deviceId, not a
					// merchant field.
					shopNumberView.setText("硬件标识:" + AppConstants.deviceId);
					break;

				case 33333:

					posLayout.setVisibility(View.GONE);
					posResultLayout.setVisibility(View.GONE);
					// Persists the binding read later by checkPosUpdate and confirmPosUpdate,
					// using the commit below.
					Editor editor = prefs.edit();
					editor.putString("shopName", merchant.getShopName());
					editor.putString("shopNo", merchant.getShopNumber());
					editor.putString("customerName", merchant.getCustomerName());
					// The customerNumber key gets the shop number. The merchant's customer number
					// goes under customerNumberlookoo.
					editor.putString("customerNumber", merchant.getShopNumber());
					editor.putString("posTerminalNo", merchant.getPosTerminalNo());
					editor.putString("customerNumberlookoo", merchant.getCustomerNumber());
					// The typed machine number is stored as "sn", which both update calls send to
					// the server.
					editor.putString("sn", machineNo);
					Log.i("customerNumber", merchant.getShopName()+"--shopName--");
					Log.i("customerNumber", merchant.getShopNumber()+"----");
					Log.i("customerNumber", merchant.getCustomerName()+"--customerName--");
					Log.i("customerNumber", merchant.getCustomerNumber()+"--customerNumberlookoo--");
					Log.i("customerNumber", merchant.getPosTerminalNo()+"--posTerminalNo--");
					editor.commit();
					
					if (!"".equals(updateInfo.getMessage())) {
						Log.i("version", "1");
						checkPosUpdate();
					} else {
						// Unlike case 1, only the newVersion flag is checked here, with no
						// comparison against the installed version.
						Boolean newVersionFlag = prefs.getBoolean("newVersion", false);
						if (newVersionFlag) {
							confirmPosUpdate();
						} else {
							continueStartup();
						}
					}
					
					break;

				case 0:
					DialogUtils.showErrorDialog(WelcomeActivity.this,msg.obj.toString());
					break;

				case 100000:
					// Retry dialog for a failed consult. OK repeats the request; Cancel only
					// dismisses, leaving startup where it is.
					final AlertDialog uploadDialog = new AlertDialog.Builder(WelcomeActivity.this).create();
					uploadDialog.show();
					Window window = uploadDialog.getWindow();
					window.setContentView(R.layout.dialog_contacts);
					// 设置标题
					TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
					// 设置内容
					TextView textList = (TextView) window.findViewById(R.id.tv_content);
					tv_title.setText("温馨提示");
					textList.setText(msg.obj.toString());
					Button ok = (Button) window.findViewById(R.id.btn_ok);
					ok.setText("确定");
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							uploadDialog.dismiss();
							// The retry repeats consult with the ApiFacade.address already
							// set by verifyDevice.
							new Thread(new Runnable() {
								public void run() {
									showProgress(View.VISIBLE, checkLabels[1]);
									ApiResponse rs = ApiFacade.consult(WelcomeActivity.this,updateInfo);
									showProgress(View.GONE, checkLabels[1]);
									if (rs != null && rs.isSuccess()) {
										handler.sendEmptyMessage(1);
									} else {
										if(rs != null){
											handler.obtainMessage(100000, rs.getErrorMsg()).sendToTarget();
										}
									}
								}
							}).start();
						}
					});

					Button cancel = (Button) window.findViewById(R.id.btn_cancel);
					cancel.setText("取消"); // 取消按钮 显示
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							uploadDialog.dismiss();
						}
					});

					break;

				case 1316:
					// Reached when the update is confirmed or there is no terminal to confirm for.
					// The flag is cleared so later launches skip confirmation.
					prefs.edit().putBoolean("newVersion", false).commit();
					continueStartup();
					break;

				case 1317:
					showSignRetryDialog(msg.obj.toString());
					break;
			}
		}
	};
	/**
	 * Tells the server that the update was applied for the stored shop, terminal and sn. Success
	 * posts 1316, and a failed response posts 1317 for a retry.
	 */
	private void confirmPosUpdate() {
		shopNo = prefs.getString("shopNo", "");
		posTerminalNo = prefs.getString("posTerminalNo", "");
		sn = prefs.getString("sn", "");
		
		// Without a bound terminal there is nothing to confirm, so it goes straight to 1316.
		if (posTerminalNo.equals("")) {
			handler.sendEmptyMessage(1316);
		} else {
			new Thread(new Runnable() {
				public void run() {

					ApiResponse rs = ApiFacade.confirmUpdate(shopNo, posTerminalNo,sn,updateInfo.getCode());
					if (rs != null && rs.isSuccess()) {
						handler.sendEmptyMessage(1316);
					} else {
						if(rs != null){
							// A null response posts nothing, so no retry dialog appears.
							handler.obtainMessage(1317, rs.getErrorMsg()).sendToTarget();
						}
					}
				}
			}).start();
		}
	}
	
	public void showSignRetryDialog(String msg) {
		final AlertDialog uploadDialog = new AlertDialog.Builder(this).create();
		// Not cancelable, so Back cannot dismiss it; the user must pick retry or cancel.
		uploadDialog.setCancelable(false);
		uploadDialog.show();
		Window window = uploadDialog.getWindow();
		window.setContentView(R.layout.dialog_submitted);
		TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
		TextView textList = (TextView) window.findViewById(R.id.tv_content);
		tv_title.setText("温馨提示");
		textList.setText(msg);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry repeats the whole confirmation with values read fresh from prefs.
				confirmPosUpdate();
				uploadDialog.dismiss();
			}
		});

		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				uploadDialog.dismiss();
			}
		});
	}
}
