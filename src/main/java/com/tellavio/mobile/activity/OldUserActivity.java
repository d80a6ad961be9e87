/*
 * Shows recently used accounts read from the private serialized file oldUser.txt, lets the user
 * pick one and type a password in a dialog, then logs in on a worker thread. Worker results come
 * back to messageHandler as message codes: 0 for errors, 4 after account login, 5 after shop
 * login. Code 4 either opens a shop picker or works out the merchant number from posNoList and
 * preferences. completeLogin then rewrites the account file, copies device data from sn.txt into
 * ApiFacade statics and preferences, and proceedToHome leaves the screen. The shops and posNoList
 * lists are filled in place by ApiFacade calls and read later by the handler and the shop adapter,
 * so they are cleared before each request.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.util.DialogUtils;
import com.tellavio.mobile.util.InputValidator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用户登录页面
 */
public class OldUserActivity extends ParentActivity implements OnClickListener, OnItemClickListener{

	/**
	 * Holds the holder of whichever row UserListAdapter.getView bound last; it is reassigned for
	 * every row, so it never identifies a particular account.
	 */
	UserViewHolder userViewHolder = null;

	private ListView loginListView;
	private UserListAdapter userAdapter;
	private ContactInfo currentUser;
	private String customerNumber;
	private SharedPreferences systemPrefs;

	/**
	 * Contents of oldUser.txt, cut down to recent entries in onCreate; onItemClick and the list
	 * adapter index into it, and saveOldUser builds the new file contents from it.
	 */
	public List<ContactInfo> users = new ArrayList<ContactInfo>();

	private String userFileName = "oldUser.txt";

	private ContactInfo selectedUser;
	private TextView loginNameText;
	private EditText pwdEdit;
	private CheckBox rememberCheck;
	private Button loginButton;
	private Display display;
	/**
	 * Filled in place by ApiFacade.login and ApiFacade.loginShop, then read by messageHandler to
	 * choose ApiFacade.merchantNo.
	 */
	private List<String> posNoList = new ArrayList<String>();
	private SharedPreferences appPrefs;

	/**
	 * Built with the no-argument Handler constructor on the main thread, so it binds to the main
	 * Looper and handleMessage runs on the UI thread even though the messages are posted by worker
	 * threads. Code 0 carries display text in obj, 1 opens home, 2 refreshes the account list, 3
	 * offers the retry dialog, and 4 and 5 finish the two login steps.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			hideProgress();

			if (msg.what == 0) {
				hideProgress();

				// loginAsync posts this exact text for error code 913, so a wrong password clears
				// the field and shows the text as a dark red hint instead of opening an error
				// dialog.
				if (msg.obj.toString().contains("密码错误")) {
					pwdEdit.setText("");
					pwdEdit.setHintTextColor(Color.rgb(100, 0, 0));
					pwdEdit.setHint(msg.obj.toString());
				} else 
					DialogUtils.showErrorDialog(OldUserActivity.this, msg.obj.toString());

			}
			else if (msg.what == 1){
				hideProgress();
				goHome();
			}
			else if (msg.what == 2) {
				hideProgress();
				userAdapter.setUsers(users);
				userAdapter.notifyDataSetChanged();
			}else if(msg.what ==3){
				showFetchFailedDialog();
				hideProgress();
			}else if(msg.what ==4){
				// At this point dialog is the login dialog from showLoginDialog, so it is closed
				// before the shop picker replaces it or the screen moves on.
				if(dialog != null)
					
					dialog.dismiss();
				
				// When the server returned shops, the user must pick one first. Otherwise, several
				// POS numbers with none stored takes the first one and stores it; several with one
				// stored reuses the stored value; exactly one uses it and stores it; none clears
				// the stored value. Example: posNoList ["A","B"] with an empty "selectedPosNo"
				// gives merchantNo "A", and "A" is stored for the next login.
				if(shops.size() > 0){
					showShopDialog();
				} else if(posNoList.size() > 1 && PreferenceUtil.getString("selectedPosNo").equals("")){

					ApiFacade.merchantNo = posNoList.get(0);
					PreferenceUtil.putValue("selectedPosNo", ApiFacade.merchantNo);
					completeLogin();
				} else if(posNoList.size() > 1){
					ApiFacade.merchantNo = PreferenceUtil.getString("selectedPosNo");
					completeLogin();
				}else if(posNoList.size() == 1){
					ApiFacade.merchantNo = posNoList.get(0);
					PreferenceUtil.putValue("selectedPosNo", ApiFacade.merchantNo);
					completeLogin();
				}else{
					PreferenceUtil.putValue("selectedPosNo", "");
					completeLogin();
				}
				
			}else if (msg.what == 5) {
				// Code 5 follows confirmPosAsync, so a shop is already chosen; the same
				// merchant-number rules as code 4 apply, without the shop branch.
				dialog.dismiss();
				
				if(posNoList.size() > 1 && PreferenceUtil.getString("selectedPosNo").equals("")){

					ApiFacade.merchantNo = posNoList.get(0);
					PreferenceUtil.putValue("selectedPosNo", ApiFacade.merchantNo);
					completeLogin();
				} else if(posNoList.size() > 1){
					ApiFacade.merchantNo = PreferenceUtil.getString("selectedPosNo");
					completeLogin();
				}else if(posNoList.size() == 1){
					ApiFacade.merchantNo = posNoList.get(0);
					PreferenceUtil.putValue("selectedPosNo", ApiFacade.merchantNo);
					completeLogin();
				}else{
					PreferenceUtil.putValue("selectedPosNo", "");
					completeLogin();
				}
				
			}
		}
	};
	
	/**
	 * Assigns the shared dialog field, so later dismiss calls in this class act on this dialog.
	 */
	private void showFetchFailedDialog() {
		View view = this.getLayoutInflater().inflate(R.layout.dialog, null);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		tvContent.setText("获取店员信息失败，是否重新获取？");
		dialog = new Dialog(this, R.style.dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.setContentView(view);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets views inside the dialog take soft keyboard input.
		dialog.getWindow().clearFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Button okBtn = (Button) view.findViewById(R.id.btn_ok);
		Button canBtn = (Button) view.findViewById(R.id.btn_cancel);
		okBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		canBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.olduser);

		this.initViews();
		this.bindTitleClicks();

		systemPrefs = getSharedPreferences("msystem",MODE_PRIVATE);
		customerNumber = systemPrefs.getString("customerNumber", "");

		loadUsers();
		System.out.println(users.toString());
		List<ContactInfo> recentUsers = new ArrayList<ContactInfo>();
		// Keeps only entries saved less than 302400000 ms before now. Example: an entry saved
		// 100000000 ms ago is kept, and one saved 400000000 ms ago is dropped. Entries with a null
		// time are always dropped.
		Long diff = 302400000L;
		for(int i=0;i<users.size();i++){
			System.out.println(users.get(i).getName()+"--"+users.get(i).getShopName());
			System.out.println(users.get(i).getTime());
			
			if(users.get(i).getTime()==null){
				continue;
			}
			if(System.currentTimeMillis()-users.get(i).getTime()<diff){
				recentUsers.add(users.get(i));
				System.out.println("-------add--------"+users.get(i).getName());
			}
		}
		System.out.println(users.toString());
		users=recentUsers;
		// When nothing recent is left, the empty list is written back so the stale entries leave
		// the file, then LoginActivity opens. finish() does not return from onCreate, so the lines
		// after this block still run on the empty list.
		if(users.size()==0){
			try {
				FileOutputStream out = this.openFileOutput(userFileName,
						MODE_PRIVATE);
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
				objectOutputStream.writeObject(users);
				objectOutputStream.close();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(OldUserActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
		}
		
		userAdapter.setUsers(users);
		userAdapter.notifyDataSetChanged();
		display = getWindowManager().getDefaultDisplay();
	}

	/**
	 * Any failure, such as a missing file on first run, is only printed and leaves users as it
	 * was, which is the empty list from its initializer. The cast is unchecked, so element types
	 * are only checked when the entries are used.
	 */
	private void loadUsers() {
		try {
			FileInputStream fin = this.openFileInput(userFileName);
			ObjectInputStream objectInputStream = new ObjectInputStream(fin);
			users = (List<ContactInfo>) objectInputStream.readObject();
			if (users == null) {
				users = new ArrayList<ContactInfo>();
			}
			objectInputStream.close();
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initViews() {

		// Registers this screen in the inherited activities list; both title icons are hidden here
		// although bindTitleClicks still attaches listeners to them.
		activities.add(OldUserActivity.this);

		titleLeftIcon = (ImageView) findViewById(R.id.title_iv_left);
		titleRightIcon = (ImageView) findViewById(R.id.title_iv_right);
		titleLeftIcon.setVisibility(View.GONE);
		titleRightIcon.setVisibility(View.GONE);

		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("常用帐号");

		loginListView = (ListView) findViewById(R.id.listview_login);
		// The adapter keeps a reference to the list it is given, not a copy, so setUsers must be
		// called again whenever users is replaced, as onCreate and handler code 2 do.
		userAdapter = new UserListAdapter(OldUserActivity.this, loginListView);
		userAdapter.setUsers(users);
		loginListView.setAdapter(userAdapter);
		loginListView.setOnItemClickListener(this);
	}

	/**
	 * Depends on selectedUser, pwdEdit and rememberCheck from the latest login dialog and on the
	 * ApiFacade fields set by the login calls. It saves the account list first, then the
	 * preferences, then leaves through proceedToHome.
	 */
	public void completeLogin() {
		saveOldUser(selectedUser.getPhone());
		
		appPrefs = getSharedPreferences(
				ApiFacade.prefsName, MODE_PRIVATE);
		// Created from appContext only if no earlier screen has set it.
		if (PosConstants.preferences == null) {
			PosConstants.preferences = appContext.getSharedPreferences(
					PosConstants.prefFileName, MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = this.appPrefs.edit();
		String lastOperatorId = this.appPrefs.getString(
				ApiFacade.shopNoKey, "");
		// When the value stored under ApiFacade.shopNoKey differs from the current operatorId,
		// submitIp, batch and desKey are cleared. The key is then set to the current operatorId,
		// so the reset happens only when the operator changes.
		if (!ApiFacade.operatorId.equals(lastOperatorId))
		{
			PreferenceUtil.putValue("submitIp", "");
			PreferenceUtil.putValue("batch", "");
			PreferenceUtil.putValue("desKey", "");
		}
		editor.putString(ApiFacade.shopNoKey,
				ApiFacade.operatorId);
		
		try{
			// Device values are stored per operatorId as three fields joined by "=". Example:
			// "X=Y=Z" puts X in ApiFacade.email and the "sn" key, Y in the bluetooth name
			// preference, and Z in ApiFacade.address. A missing key or any other field count takes
			// the else branch, which clears email and both bluetooth preferences.
			this.readDeviceMap();
			if(deviceMap.containsKey(ApiFacade.operatorId) && deviceMap.get(ApiFacade.operatorId).split("=").length == 3){
				ApiFacade.email = deviceMap.get(ApiFacade.operatorId).split("=")[0];
				String bluetoothConnectName = deviceMap.get(ApiFacade.operatorId).split("=")[1];
				ApiFacade.address = deviceMap.get(ApiFacade.operatorId).split("=")[2];
				editor.putString("sn", ApiFacade.email);
				System.out.println("sn----"+ApiFacade.email);
				System.out.println("bluetoothName----"+bluetoothConnectName);
				if (PosConstants.preferences == null) {
					PosConstants.preferences = appContext
							.getSharedPreferences(
									PosConstants.prefFileName,
									MODE_PRIVATE);
				}
				PreferenceUtil
						.putValue(PosConstants.bluetoothNameKey,
								bluetoothConnectName);
			}else{
				ApiFacade.email = "";
				PreferenceUtil
				.putValue(PosConstants.bluetoothNameKey,
						"");
				PreferenceUtil.putValue(PosConstants.bluetoothAddressKey,
						"");
			}
			
		
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		
		
		// When parameters were already marked as fetched but the stored posTerminalNo differs from
		// ApiFacade.address, isParameters is cleared. The new address is then stored, and all
		// editor changes are written in one commit.
		Boolean alreadyGotParams = this.appPrefs.getBoolean(
				"isParameters", false);
		String terminalNoPref = this.appPrefs.getString(
				"posTerminalNo", "");
		if (alreadyGotParams
				&& !ApiFacade.address
						.equals(terminalNoPref))
			editor.putBoolean("isParameters", false);
		editor.putString("posTerminalNo",
				ApiFacade.address);

		editor.commit();
		
		proceedToHome();
	}
	/**
	 * Operator id mapped to the joined device fields, loaded from snFileName by readDeviceMap.
	 */
	Map<String, String> deviceMap = new HashMap<String, String>();
	private String snFileName = "sn.txt";

	private List<ShopInfo> shops = new ArrayList<ShopInfo>();

	/**
	 * When false, addAppBtn confirms the chosen shop through confirmPosAsync; otherwise it
	 * requires a merchant number and calls completeLogin directly.
	 */
	private Boolean posSelectMode = false;

	/**
	 * While true, the shop adapter checks the row whose shop number matches lastShopNo; the first
	 * checkbox click clears it so the user's choice wins.
	 */
	private Boolean shopPreselected = false;

	private String lastShopNo;

	/**
	 * Any read failure resets the map to empty, so completeLogin then takes its branch with no
	 * device data.
	 */
	private void readDeviceMap() {

		try {
			FileInputStream fin = this.openFileInput(snFileName);
			ObjectInputStream objectInputStream = new ObjectInputStream(fin);
			deviceMap = (Map<String, String>) objectInputStream
					.readObject();
			if (deviceMap == null) {
				deviceMap = new HashMap<String, String>();
			}
			objectInputStream.close();
			fin.close();
		} catch (Exception e) {
			deviceMap = new HashMap<String, String>();
			e.printStackTrace();
		}

	}

	/**
	 * Builds the new list in this order: other managers, then the current login, then the other
	 * non-manager entries. A manager login drops every stored manager. Entries match on a trimmed
	 * phone containing the current phone. Example: logging in as waiter W2 over [M1, W1, W2] gives
	 * [M1, W2, W1]; logging in as manager M2 over [M1, W1] gives [M2, W1]. The new entry is
	 * stamped with the current time, so onCreate keeps it as recent.
	 */
	private void saveOldUser(String phone) {
		List<ContactInfo> managers = new ArrayList<ContactInfo>();
		List<ContactInfo> cashiers = new ArrayList<ContactInfo>();
		for(int i=0;i<users.size();i++){
			if(ApiFacade.roleName.equals("manager")){
				if(!users.get(i).getPhone().trim().contains(phone.trim()) && !users.get(i).getShopName().equals("manager")){
					cashiers.add(users.get(i));
				}
			}else{
				if(!users.get(i).getPhone().trim().contains(phone.trim())){
					if(users.get(i).getShopName().equals("manager")){
						managers.add(new ContactInfo(users.get(i).getName() ,users.get(i).getPhone(), users.get(i).getShopName(), users.get(i).getTime()));
					}else{
						cashiers.add(users.get(i));
					}
				}
			}
			
		}
		// The name comes from ApiFacade.cashierNo, and the role goes into the field the rest of
		// this class reads back through getShopName.
		ContactInfo contactInfo = new ContactInfo(ApiFacade.cashierNo, phone, ApiFacade.roleName, System.currentTimeMillis());
		contactInfo.setRemark(rememberCheck.isChecked() ? pwdEdit.getText().toString() : "");
		contactInfo.setVerified(rememberCheck.isChecked());
		managers.add(contactInfo);
		managers.addAll(cashiers);
		System.out.println(managers.toString());
		try {
			FileOutputStream out = this.openFileOutput(userFileName,
					MODE_PRIVATE);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
			objectOutputStream.writeObject(managers);
			objectOutputStream.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When WelcomeActivity.initialized is set, the inherited closePosSession runs instead of
	 * opening home. Otherwise autoLogin is set only when completeLogin found device data and
	 * filled ApiFacade.email.
	 */
	public void proceedToHome() {
		if (WelcomeActivity.initialized){
			closePosSession();
		}else {
			System.out.println(ApiFacade.email
					+ "---------------sn-----------------");
			if (ApiFacade.email.equals("")) {
				ApiFacade.autoLogin = false;
			} else {
				ApiFacade.autoLogin = true;
			}
			goHome();
		}
	}

	/**
	 * Reuses this activity's own launch intent with a new target class, so any extras it carried
	 * are passed to HomeActivity.
	 */
	private void goHome() {
		WelcomeActivity.isVisible = true;
		homeOpened = true;
		Intent intent = this.getIntent();
		intent.setClass(OldUserActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	private ImageView titleLeftIcon;
	private ImageView titleRightIcon;
	private TextView titleText;
	public static Boolean homeOpened = false;
	private Dialog dialog;

	/**
	 * Shows one row per account plus one trailing "add" row. getItem and getItemId return
	 * placeholders, because onItemClick works from the position alone.
	 */
	private class UserListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<ContactInfo> users;
		private ListView listView;

		public UserListAdapter(Context context, ListView listView) {
			inflater = LayoutInflater.from(context);
			this.listView = listView;
		}

		public void setUsers(List<ContactInfo> users) {
			this.users = users;
		}


		@Override
		public int getCount() {
			// Example: two accounts give three rows; positions 0 and 1 are accounts and position 2
			// is the add row. setUsers must run before the first layout, which initViews does.
			return users.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				userViewHolder = new UserViewHolder();
				convertView = inflater.inflate(R.layout.login_listview_item,
						null);
				userViewHolder.addLayout = (LinearLayout) convertView
						.findViewById(R.id.layout_add);
				userViewHolder.allItemLayout = (LinearLayout) convertView
						.findViewById(R.id.layout_all_item);
				userViewHolder.nickText = (TextView) convertView
						.findViewById(R.id.txtNicName);
				userViewHolder.nameText = (TextView) convertView
						.findViewById(R.id.txt_name);
				convertView.setTag(userViewHolder);
			} else
				userViewHolder = (UserViewHolder) convertView.getTag();
			// Recycled rows can arrive with either layout visible, so both visibilities are set on
			// every bind.
			if (users.size() > 0 && position < users.size()) {
				userViewHolder.allItemLayout.setVisibility(View.VISIBLE);
				userViewHolder.addLayout.setVisibility(View.GONE);
				// Overwritten on every bind, so after layout it holds only the last row drawn.
				currentUser = users.get(position);
				userViewHolder.nameText.setText(users.get(position).getName());
				if (currentUser.getShopName().toLowerCase().equals("manager")) {
					userViewHolder.allItemLayout
							.setBackgroundResource(R.drawable.login_right_manager_btn);
					userViewHolder.nickText.setText("店长 :");
				}else if (currentUser.getShopName().toLowerCase()
						.equals("waiter")) {
					userViewHolder.nickText.setText("店员 :");
					userViewHolder.allItemLayout
							.setBackgroundResource(R.drawable.login_right_waiter_btn);
				
				}
			}else{
				userViewHolder.allItemLayout.setVisibility(View.GONE);
				userViewHolder.addLayout.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

	private class UserViewHolder {
		private LinearLayout allItemLayout;
		private TextView nickText;
		private TextView nameText;
		private View addLayout;
	}

	/**
	 * Sends title icon clicks to this activity's onClick.
	 */
	private void bindTitleClicks() {
		titleLeftIcon.setOnClickListener(this);
		titleRightIcon.setOnClickListener(this);

	}

	/**
	 * Stores the chosen account in selectedUser for completeLogin and the shop step. pwdEdit and
	 * rememberCheck are replaced on each call, so later reads use the newest dialog's views.
	 */
	private void showLoginDialog(final ContactInfo user) {
		this.selectedUser = user;
		View loginView = this.getLayoutInflater().inflate(
				R.layout.dialog_login, null);

		loginNameText = (TextView) loginView
				.findViewById(R.id.txt_login_name);
		if (user.getShopName().equals("manager")) {
			loginNameText.setText("店长：" + user.getName());
		} else if (user.getShopName()
				.equals("waiter")) {
			loginNameText.setText("店员：" + user.getName());
		}

		rememberCheck = (CheckBox) loginView.findViewById(R.id.cb_remember_pwd);
		rememberCheck.setVisibility(View.VISIBLE);
		pwdEdit = (EditText) loginView.findViewById(R.id.edit_login_pwd);
	
		pwdEdit.setFocusable(true);
		
		if (user.isVerified())
		{
			pwdEdit.setText(user.getRemark());
			rememberCheck.setChecked(true);
		}
		else
			rememberCheck.setChecked(false);
		loginButton = (Button) loginView.findViewById(R.id.btn_login);
		
		

		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: empty phone, phone format through InputValidator, then
				// empty password. The worker thread starts only when all three pass, and
				// loginAsync starts a second thread of its own.
				final String userName = user.getPhone();
				final String password = pwdEdit.getText().toString();
				if ("".equals(userName)) {
					Toast.makeText(OldUserActivity.this, "用户名不能为空", Toast.LENGTH_LONG).show();
				} else if (!InputValidator.isPhoneNumber(userName)) {
					Toast.makeText(OldUserActivity.this, "用户名不符合手机号格式", Toast.LENGTH_LONG).show();
				} else if ("".equals(password)) {
					Toast.makeText(OldUserActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
				} else 
					new Thread(new Runnable() {
						@Override
						public void run() {
							loginAsync(userName, password, "");
						}
					}).start();
			}
		});

		loginView.findViewById(R.id.btn_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		// The window is shown before its content and size are set. The width is 85% of the display
		// width, so a 1080 px wide display gives a 918 px dialog.
		dialog = new Dialog(OldUserActivity.this, R.style.dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.setContentView(loginView);
		LayoutParams params = dialog.getWindow().getAttributes();
		params.width = (int) (display.getWidth() * 0.85);
		params.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setLayout(params.width, params.height);
		// Runs once on the Timer's own thread after the delay and asks the input method service to
		// show the keyboard for pwdEdit.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) pwdEdit.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(pwdEdit, 0);
			}
		}, 398);

		
	}
	
	/**
	 * Clears shops and posNoList before ApiFacade.login fills them, because handler code 4 reads
	 * them. A failed response shows its error text, error code 913 is replaced with the
	 * password-error text the handler looks for, and a null response shows the network_fail
	 * string.
	 */
	private void loginAsync(final String userName, final String password, final String prodCode) {

		shops.clear();
		posNoList.clear();

		new Thread(new Runnable() {
			@Override
			public void run() {

				OldUserActivity.this.showProgress(41);

				ApiResponse resp = ApiFacade.login(userName, password, shops, prodCode, posNoList);

				if (resp != null && resp.isSuccess()) {
					messageHandler.sendEmptyMessage(4);
					Log.d("sendEmptyMessage", "-----1-----");
				} else {
					if (resp != null) {
						if(resp.errorCode.equals("913")){
							messageHandler.obtainMessage(0, "密码错误").sendToTarget();
						}else
						messageHandler.obtainMessage(0, resp.getErrorMsg()).sendToTarget();
					} else
						messageHandler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Only clears posNoList, because the shop list from the first login step is still needed.
	 * Success posts code 5, and failure posts code 0 with the error or network text.
	 */
	private void confirmPosAsync(final String userName, final String password, final String shopNo) {
		posNoList.clear();
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				OldUserActivity.this.showProgress(38);

				ApiResponse resp = ApiFacade.loginShop(userName, password, shopNo, posNoList);

				if (resp != null && resp.isSuccess()) {
					messageHandler.sendEmptyMessage(5);
				} else if (resp != null) {
					messageHandler.obtainMessage(0, resp.getErrorMsg()).sendToTarget();
				} else {
					messageHandler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}


	/**
	 * Handles the two title icons and addAppBtn from the shop dialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_iv_right:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		case R.id.title_iv_left:
			startActivity(new Intent(this, HomeActivity.class));
			break;
		case R.id.addAppBtn:
			Log.i("selctedPosition", selectedShopIndex + "");
			if (posSelectMode == false){
				// The merchant number is first taken from the previously saved shop number, and
				// the dialog always closes; when no shop is checked, nothing else happens.
				ApiFacade.merchantNo = PreferenceUtil.getString("lastCheckedShopNo");
				dialog.dismiss();
				 if(selectedShopIndex != 1314){
						String userName = selectedUser.getPhone();
						String pwd;
						
						
						if (!InputValidator.isPhoneNumber(userName)){
							Toast.makeText(OldUserActivity.this, "手机号输入不正确", Toast.LENGTH_LONG).show();						
							break;
						} else
							pwd = "";
							
						if (selectedShopIndex != 1314){
							// The chosen shop number is saved so showShopDialog can preselect it
							// next time through lastShopNo.
							PreferenceUtil.putValue("lastCheckedShopNo", shops.get(selectedShopIndex).getShopNo());
							confirmPosAsync(userName, pwd, shops.get(selectedShopIndex).getShopNo());
						}else {
							Toast.makeText(OldUserActivity.this, "选择店铺不存在", Toast.LENGTH_LONG).show();
							break;
						}
					}
			}
			
			else{
				if (ApiFacade.merchantNo.equals("")){
					Toast.makeText(OldUserActivity.this, "请选择对应的机具号", Toast.LENGTH_LONG).show();
					break;
				}
				dialog.dismiss();
				completeLogin();
			}
				
			break;
		default:
			break;
		}

	}

	/**
	 * Resets the selection to the unselected value and turns on preselection before binding. The
	 * adapter gets the same shops list object that the login call filled.
	 */
	private void showShopDialog(){
		View userView = this.getLayoutInflater().inflate(
				R.layout.dialog_user, null);

		ListView appList = (ListView) userView.findViewById(R.id.appList);
		View addAppBtn = userView.findViewById(R.id.addAppBtn);
		addAppBtn.setOnClickListener(this);

		shopAdapter = new ShopListAdapter(this, appList);
		selectedShopIndex = 1314;
		shopPreselected = true;
		lastShopNo = PreferenceUtil.getString("lastCheckedShopNo");

		shopAdapter.setShops(shops);
		appList.setAdapter(shopAdapter);
	
		dialog = new Dialog(OldUserActivity.this, R.style.dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.setContentView(userView);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	private ShopListAdapter shopAdapter;
	
	// 1314 表示未选择店铺
	private int selectedShopIndex = 1314;
	/**
	 * Works as a single-choice list: selectedShopIndex holds the one checked position, and each
	 * checkbox click rebinds every row through notifyDataSetChanged, so the other rows uncheck.
	 */
	public class ShopListAdapter extends BaseAdapter {

		class ShopCheckListener implements OnClickListener {

			private int position;
			ShopViewHolder holder;

			public ShopCheckListener(ShopViewHolder holder, int position) {
				this.holder = holder;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// The first click turns preselection off; unchecking a box returns the selection
				// to the unselected value.
				shopPreselected = false;
				boolean checkState = ((CheckBox) v).isChecked();
				if (checkState){
					selectedShopIndex = position;
				}
				else{
					selectedShopIndex = 1314;
				}
				notifyDataSetChanged();
			}
		}

		public class ShopViewHolder {
			private View iconView;
			private TextView nameText;
			private CheckBox checkBox;
		}

		private Context context;
		private LayoutInflater inflater;
		private List<ShopInfo> shops = new ArrayList<ShopInfo>();
		private ListView listView;
		ShopViewHolder viewHolder = null;

		public ShopListAdapter(Activity sAct, ListView listView) {
			inflater = LayoutInflater.from(sAct);
			context = sAct;
			this.listView = listView;
		}
		
		@Override
		public int getCount() {
			return shops.size();
		}

		public void setShops(List<ShopInfo> shops) {
			this.shops = shops;
			this.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				viewHolder = new ShopViewHolder();
				convertView = inflater.inflate(R.layout.list_appitem, null);

				viewHolder.iconView = (View) convertView
						.findViewById(R.id.appiconView);
				viewHolder.nameText = (TextView) convertView
						.findViewById(R.id.apptext);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.appCheckBox);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ShopViewHolder) convertView.getTag();
			}

			viewHolder.iconView.setVisibility(View.GONE);
			viewHolder.nameText.setText(shops.get(position).getName());
			// A new listener is attached on every bind because a recycled row may now show a
			// different position.
			viewHolder.checkBox.setOnClickListener(new ShopCheckListener(
					viewHolder, position));
			if (selectedShopIndex == position){
				viewHolder.checkBox.setChecked(true);
			}
			else{
				viewHolder.checkBox.setChecked(false);
			}
			// Runs after the normal check state, so while preselection is on it decides the state.
			// Example: lastShopNo "S2" with shops [S1, S2] checks row 1 and sets selectedShopIndex
			// to 1.
			if (shopPreselected){
				if ((lastShopNo != null) && lastShopNo.equals(shops.get(position).getShopNo())){
					viewHolder.checkBox.setChecked(true);
					selectedShopIndex = position;
				}
				else{
					viewHolder.checkBox.setChecked(false);
				}
			}

			return convertView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens LoginActivity and closes this screen instead of returning to the previous
		// one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.startActivity(new Intent(this, LoginActivity.class));
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When WelcomeActivity.initialized is set, resuming this screen ends the whole process.
		if (WelcomeActivity.initialized) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			finish();

		}
	}
	/**
	 * Positions below users.size() are accounts; the role is recorded in ApiFacade.roleCode before
	 * the password dialog opens. The trailing add row opens LoginActivity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position < users.size()) {
			final ContactInfo user = users.get(position);
			
			ApiFacade.roleCode = user.getShopName();
			System.out.println(user.getPhone()+"---show---"+user.getName());
			showLoginDialog(user);
		} else {
			startActivity(new Intent(OldUserActivity.this, LoginActivity.class));
			finish();
		}
		
	}

}
