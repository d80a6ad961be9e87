/*
 * Acts as the settings screen: it binds a row of option layouts and sends every tap, including
 * buttons inside the dialogs it creates, through one onClick switch. Options open other screens,
 * log the cashier out, clear a stored preferences file, or, for the settlement option, send a
 * packet through the inherited POS session. The bound-devices option fetches a list on a worker
 * thread and returns the result through the handler, which shows the list dialog. The handler, the
 * dialogs and the device list are fields shared by onClick, the worker thread and the dialog
 * builders. When another screen sets the static payPending flag, onResume tears down the POS
 * session and may start it again.
 */
package com.tellavio.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.adapter.PosSelectAdapter;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.util.DialogUtils;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends ParentActivity implements View.OnClickListener {

	private LinearLayout settlementLayout = null;
	private LinearLayout aboutMeLayout = null;
	private LinearLayout useHelpLayout = null;
	private LinearLayout passwordLayout = null;
	private LinearLayout loginLayout = null;
	private LinearLayout updateLayout = null;
	private LinearLayout clearKeyLayout = null;
	private LinearLayout consultPhoneLayout = null;

	private TextView titleText;
	private ImageView titleLeftIcon;
	private ImageView titleRightIcon;

	private TextView userNameText = null;
	private TextView shopNameText;
	/**
	 * Static, so another screen can set it and trigger the session teardown and restart in the
	 * next onResume; onResume clears it first, so the teardown runs once for each time it is set.
	 */
	public static Boolean payPending = false;
	private List<ContactInfo> oldUsers; // 已登入用户信息
	private Dialog userDialog;
	private LinearLayout bindingPosLayout;
	private LinearLayout bindingTransportLayout;
	/**
	 * Holds the settlement dialog so the cancel and ok branches of onClick, and handler case 2,
	 * can dismiss the same instance that showSettlementDialog created.
	 */
	private Dialog contactsDialog;
	/**
	 * Handler created on the UI thread, so the worker in loadBoundDevices uses it to hand results
	 * back for view and dialog work; msg.what picks the action.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// 错误提示
				hideProgress();
				DialogUtils.showErrorDialog(SettingActivity.this, msg.obj.toString());
				break;
			case 1:
				hideProgress();
				Toast.makeText(SettingActivity.this, "下发密码成功，请注意查收", 2).show();
				break;
			// Dismisses the settlement dialog without touching the progress indicator; a null
			// check keeps this harmless if the dialog was never shown.
			case 2:
				if(contactsDialog !=null){
					
					contactsDialog.dismiss();
				}
				break;
			// Sent only after a successful listPos call; an empty list still counts as success, so
			// the size check decides between the dialog and a toast.
			case 4:
				hideProgress();
				if(boundDevices.size()>0){
					showBoundDevicesDialog();
				}else{
					Toast.makeText(SettingActivity.this, "商户没有绑定机具", Toast.LENGTH_LONG).show();
				}
				break;
			}

		}

	};
	/**
	 * Private app file holding the serialized list of previously logged-in users, read by
	 * loadOldUsers to choose the logout destination.
	 */
	private String oldUserFile = "oldUser.txt";
	/**
	 * Filled during loadBoundDevices and read on the UI thread in handler case 4 and by the list
	 * adapter; it is cleared before each request so stale entries never mix in.
	 */
	private List<String> boundDevices =new ArrayList<String>();
	private int pendingCode = 1314;
	private Boolean  enabled = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		initViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty cashier number shows a blank name rather than leaving the previous text.
		if (!"".equals(ApiFacade.cashierNo)) {
			userNameText.setText(ApiFacade.cashierNo + "");
		} else {
			userNameText.setText("");
		}
		// Runs the reset only once for each time the flag is set, because it is cleared before the
		// session work.
		if (payPending) {
			payPending = false;
			bluetoothReady = false;
			connectRequested = false;
			signedIn=false;
			// Takes the session from the application object when this activity has none, so the
			// reset and close below reach the live session; clearing it on the application object
			// too stops later screens from reusing a closed session.
			if (posSession == null && paymentApp!=null) {
				posSession = paymentApp.getSdkManager();
			}
			if (posSession != null) {
				posSession.reset();
				posSession.close();
				posSession = null;
				if (paymentApp!=null) {
					paymentApp.setSdkManager(null);
				}
			}

			// Auto login follows the stored email: an empty email turns it off, which also blocks
			// the POS restart below and the settlement option in onClick.
			if (ApiFacade.email.equals(""))
				ApiFacade.autoLogin = false;
			else
				ApiFacade.autoLogin = true;

			// Opens the preferences lazily because PreferenceUtil reads from
			// PosConstants.preferences, which can still be null at this point.
			if (PosConstants.preferences == null)
			{
				PosConstants.preferences = appContext.getSharedPreferences(PosConstants.prefFileName,
						MODE_PRIVATE);
			}
			String bluetoothName = PreferenceUtil.getString(PosConstants.bluetoothNameKey);
			System.out.println(bluetoothName+"");
			// The POS restart needs both auto login and a saved Bluetooth device name; a null or
			// empty name skips it.
			if (ApiFacade.autoLogin && bluetoothName!=null && !bluetoothName.equals("")) {
				System.out.println("payUsePos----------------2-----------------");
				startPosOperation();
			}
		}
		
	}

	/**
	 * 设置按钮监听
	 */
	private void setListeners() {
		titleLeftIcon.setOnClickListener(this);
		titleRightIcon.setOnClickListener(this);
		bindingPosLayout.setOnClickListener(this);
		settlementLayout.setOnClickListener(this);
		aboutMeLayout.setOnClickListener(this);
		useHelpLayout.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		loginLayout.setOnClickListener(this);
		updateLayout.setOnClickListener(this);
		consultPhoneLayout.setOnClickListener(this);
		clearKeyLayout.setOnClickListener(this);
		bindingTransportLayout.setOnClickListener(this);
	}

	/**
	 * 绑定组件
	 */
	private void initViews() {
		// Registers this screen in the shared activity list so finishAll, used by the clear-key
		// option, can close it together with the others.
		activities.add(this);
		titleLeftIcon = (ImageView) findViewById(R.id.title_iv_left);
		titleLeftIcon.setImageResource(R.drawable.home);
		titleRightIcon = (ImageView) findViewById(R.id.title_iv_right);
		titleRightIcon.setVisibility(View.GONE);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("");
		settlementLayout = (LinearLayout) findViewById(R.id.layout_settlement);
		aboutMeLayout = (LinearLayout) findViewById(R.id.layout_about_me);
		useHelpLayout = (LinearLayout) findViewById(R.id.layout_use_help);
		passwordLayout = (LinearLayout) findViewById(R.id.layout_password);
		loginLayout = (LinearLayout) findViewById(R.id.layout_login);
		updateLayout = (LinearLayout) findViewById(R.id.layout_update);
		clearKeyLayout = (LinearLayout) findViewById(R.id.layout_clear_key);
		consultPhoneLayout = (LinearLayout) findViewById(R.id.layout_consult_phone);
		bindingPosLayout=(LinearLayout) findViewById(R.id.bindingPos);
		bindingTransportLayout=(LinearLayout) findViewById(R.id.layout_bindingTransport);
		userNameText = (TextView) findViewById(R.id.tv_name);
		shopNameText=(TextView) findViewById(R.id.tv_shop_name);
		shopNameText.setText(ApiFacade.sessionId+"");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancel:
			if(contactsDialog!=null && contactsDialog.isShowing()){
				
				contactsDialog.dismiss();
			}
			break;
		// The settlement confirmation sends a packet only when ensurePosReady reports the device
		// usable; otherwise the dialog stays open.
		case R.id.btn_ok:
			if(ensurePosReady()){
				storageFull = false;
				// Builds a hex packet string from command 0x0D plus the merchant and terminal
				// numbers, turns it into bytes, and sends it on a PosThread.
				String packet = PosConstants.buildPacket(0x0D, paymentApp.getMerchantNo(), paymentApp.getTerminalNo());
				byte[] outPacket = CommonUtil.parseHexString(packet);
				new PosThread(22, outPacket, null, null).start();
				contactsDialog.dismiss();
			}
			
			break;
		case R.id.addAppBtn:
			hideProgress();
			userDialog.dismiss();
			break;
		case R.id.layout_login:// 退出登入
			// Logout clears the cashier identity and the connection flags first, then closes the
			// POS session the same way onResume does, before it chooses the next screen.
			ApiFacade.isOnline = false;
			ApiFacade.cashierNo = "";
			ApiFacade.deviceNo = "";
			ApiFacade.roleName = "";
			bluetoothReady = false;
			connectRequested = false;
			signedIn=false;
			if (posSession == null && paymentApp!=null) {
				posSession = paymentApp.getSdkManager();
			}
			if (posSession != null) {
				posSession.reset();
				posSession.close();
				posSession = null;
				if (paymentApp!=null) {
					paymentApp.setSdkManager(null);
				}
			}
			// Must run before the size check below, since oldUsers is only set here and is never
			// null afterwards.
			loadOldUsers();
			if(null!=consumptionActivity){
				consumptionActivity.finish();
			}
			if(null!=rechargeActivity){
				rechargeActivity.finish();
			}
			
			// Saved users lead to the user-picker screen; with none, for example when the file is
			// missing, the plain login screen opens.
			if (oldUsers.size() > 0) {
				Intent intent = new Intent();
				intent.setClass(this, OldUserActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.layout_password:// 密码管理
			// Password management opens only for a logged-in device; with an empty device number
			// the tap does nothing.
			if (!"".equals(ApiFacade.deviceNo)) {
				Intent intent = new Intent();
				intent.setClass(this, PasswordActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.layout_use_help:// 使用帮助
			Intent useHelpIntent = new Intent(this, FAQActivity.class);
			useHelpIntent.putExtra("whichUrl", "FAQ");
			startActivity(useHelpIntent);
			break;
		case R.id.layout_update:// 升级
			Intent version = new Intent();
			version.setClass(this, VersionActivity.class);
			startActivity(version);
			break;
		case R.id.layout_about_me:// 关于我们
			Intent about = new Intent();
			about.setClass(this, AboutActivity.class);
			startActivity(about);
			break;
		case R.id.layout_consult_phone:// 咨询热线
			Intent consult = new Intent();
			consult.setClass(this, ConsultPhoneActivity.class);
			startActivity(consult);
			break;
		case R.id.layout_clear_key:// 清除秘钥
			SharedPreferences sp = getSharedPreferences("com.rennelio.pay.key",
					Context.MODE_PRIVATE);
			// commit writes synchronously, so the preferences file is emptied before finishAll
			// closes the activities.
			sp.edit().clear().commit();
			Toast.makeText(SettingActivity.this, "秘钥清理成功！", Toast.LENGTH_SHORT).show();

			finishAll();
			break;
		case R.id.layout_bindingTransport:
			//传输绑定宝
			loadBoundDevices();
			break;
		case R.id.bindingPos:
			Intent intent = new Intent(this, BindingPosActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_settlement:
			//结算通道
			if(!ApiFacade.autoLogin){
				Toast.makeText(SettingActivity.this, "现金版,暂不支持此功能!", Toast.LENGTH_LONG).show();
			}else{
				showSettlementDialog();
			}
			break;
		case R.id.title_iv_left:
			finish();
			break;
		}
	}
	/**
	 * 读取已登入用户列表
	 */
	private void loadOldUsers() {
		// Reads the serialized user list from private storage; a missing or unreadable file falls
		// into the catch.
		try {
			FileInputStream fis = openFileInput(oldUserFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			oldUsers = (List<ContactInfo>) ois.readObject();
			if (oldUsers == null) {
				oldUsers = new ArrayList<ContactInfo>();
			}

			ois.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, any list already loaded is kept, and otherwise an empty list is used, so
			// callers can always call size().
			if (oldUsers == null) {
				oldUsers = new ArrayList<ContactInfo>();
			}
		}

	}
	private void showSettlementDialog() {
		contactsDialog = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own layout when first shown and would cover the custom one.
		contactsDialog.show();
		Window window = contactsDialog.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.dialog_contacts);
		TextView titleTv = (TextView) window.findViewById(R.id.tv_title);
		TextView contentTv = (TextView) window.findViewById(R.id.tv_content);
		View btn_cancel = window.findViewById(R.id.btn_cancel);
		View btn_ok = window.findViewById(R.id.btn_ok);
		// Both buttons route to this activity's onClick, where their ids pick the cancel and send
		// branches.
		btn_cancel.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		titleTv.setText("");
		contentTv.setText("");
		contactsDialog.show();
	}
	/**
	 * 传输绑定宝
	 */
	private void loadBoundDevices() {
		// Cleared on the UI thread before the worker starts, so handler case 4 sees only what this
		// request added.
		boundDevices.clear();
		new Thread(new Runnable() {

			public void run() {
				showProgress(1);
				// The list is passed to listPos and read back in handler case 4, so this code
				// expects listPos to add the device entries to it; a null response counts as a
				// network failure.
				ApiResponse response = ApiFacade
						.listPos(boundDevices);
				if (response != null && response.isSuccess()) {
					handler.sendEmptyMessage(4);
					Log.d("sendEmptyMessage", "-----1-----");
				} else if (response != null) {// 有数据返回
					Message msg = handler.obtainMessage(0, response.getErrorMsg());
					msg.sendToTarget();

				} else {
					handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				}// 结束判断
			}// 结束线程
		}).start();
	}
	/**
	 * 显示商户绑定的机具列表
	 */
	private void showBoundDevicesDialog() {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_user, null);
		ListView listView = (ListView) dialogView.findViewById(R.id.appList);
		View addAppBtn = dialogView.findViewById(R.id.addAppBtn);
		addAppBtn.setOnClickListener(this);
		PosSelectAdapter adapter = new PosSelectAdapter(this, listView);
		TextView txtLoginName = (TextView) dialogView
				.findViewById(R.id.txt_login_name);
		txtLoginName.setText("");
		adapter.setItems(boundDevices);
		listView.setAdapter(adapter);
		// A plain Dialog with a custom style, not closed by outside touches; the addAppBtn branch
		// of onClick dismisses it.
		userDialog = new Dialog(this, R.style.dialog);
		userDialog.setCanceledOnTouchOutside(false);
		userDialog.show();
		userDialog.setContentView(dialogView);
		// Sizing runs after show and setContentView so the wrap-content layout applies to the
		// window that is actually displayed.
		userDialog.getWindow().setLayout(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
	}

}
