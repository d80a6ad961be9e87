/*
 * Runs the account login screen. It checks a phone number and password, runs the login call on a
 * worker thread and posts the result as numbered messages to messageHandler, which acts on them on
 * the main thread. When the first login returns shops, the user picks one in a dialog and a second
 * login runs; otherwise the first login finishes. completeLogin then rewrites the serialized user
 * history, reads the per-operator device binding file, stores shop and terminal settings in the
 * "msystem" preferences and hands off to proceedToHome. The shops, posNumbers, selectedIndex and
 * restoreSelection fields are shared by the worker threads, the handler and the shop list adapter.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennelio.pay.zxing.DesKeyResult;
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

public class LoginActivity extends ParentActivity implements OnClickListener,OnTouchListener {

	/**
	 * Set to true only in goHome; public and static so other screens can read it.
	 */
	public  static Boolean loggedIn=false;
	// 用户名
    private EditText userNameEdit;
    // 密码
    private EditText passwordEdit;
	
    View userView;
	private EditText snEdit;
	// 是否记住密码
	private CheckBox rememberPwdBox;
	
	SharedPreferences  systemPrefs;
	private ShopListAdapter shopAdapter;
	private String lastCheckedShop;
	private Dialog dialog;
	private ImageView backButton;
	private TextView forgotPasswordView;
	List<ContactInfo> oldUsers;
	public List<ContactInfo> userCache = new ArrayList<ContactInfo>();
    private Display display;
	StateHolder stateHolder = null;
	private List<String> shopNames = new ArrayList<String>();
	private List<ShopInfo> shops = new ArrayList<ShopInfo>();
	private List<String> posNumbers = new ArrayList<String>();
	/**
	 * Message codes: 0 shows an error dialog, 1 shows a toast and goes home, 4 is the result of
	 * requestShopLogin, 5 is the result of requestLogin, 7 fetches a key when none is saved, and 8
	 * shows msg.obj as a toast. Codes 2, 3 and 6 only hide progress.
	 */
	public Handler messageHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        // Every message hides the progress indicator first, so codes 4, 5, 7 and 8 also clear
	        // the indicator that the worker threads showed.
	        hideProgress(); 
	    	if(msg.what == 0){//错误
		        hideProgress(); 
	            // 显示错误信息
	            DialogUtils.showErrorDialog(LoginActivity.this, msg.obj.toString());
	        }else if(msg.what == 1){//登录成功
		        hideProgress(); 
	            Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
	            goHome();
	        }else if(msg.what == 2){
		        hideProgress(); 
	        }else if(msg.what == 3){
		        hideProgress();
	        }else if(msg.what == 4){//商户登录成功

	        	// requestShopLogin's ApiFacade.login call filled shops. A non-empty list means a
	        	// shop must be picked and a second login must run; an empty list makes this login
	        	// final, with sign type "1".
	        	if(shops.size()>0){
	        		showShopDialog();
	        	}else{
            		messageHandler.sendEmptyMessage(7);
            		// With one or more POS numbers, the first becomes ApiFacade.merchantNo and is
            		// stored under "selectedPosNo"; for example ["A","B"] gives "A". With none,
            		// merchantNo keeps its earlier value.
            		if(posNumbers.size()>1){
            			ApiFacade.merchantNo = posNumbers.get(0);
            			PreferenceUtil.putValue("selectedPosNo", ApiFacade.merchantNo);
            			completeLogin("1");
            		}else if(posNumbers.size()==1){
            			ApiFacade.merchantNo = posNumbers.get(0);
            			PreferenceUtil.putValue("selectedPosNo", ApiFacade.merchantNo);
            			completeLogin("1");
            		}else{
            			completeLogin("1");
            		}
            		
            	}
	        }else if(msg.what == 5){//商户登录成功
        		// Code 5 comes only from requestLogin, which runs only after a shop is picked in
        		// showShopDialog, so dialog is already set here. Sign type "2" marks a login made
        		// through the shop choice.
        		messageHandler.sendEmptyMessage(7);
        		dialog.dismiss();
        		if(posNumbers.size()>1){
        			ApiFacade.merchantNo = posNumbers.get(0);
        			PreferenceUtil.putValue("selectedPosNo", ApiFacade.merchantNo);
        			completeLogin("2");
        		}else if(posNumbers.size()==1){
        			ApiFacade.merchantNo = posNumbers.get(0);
        			PreferenceUtil.putValue("selectedPosNo", ApiFacade.merchantNo);
        			completeLogin("2");
        		}else{
        			completeLogin("2");
        		}
        		
	        } else if (msg.what == 6) {
	        	
	        }else if (msg.what == 7) {
	        	// The lookup is keyed by the current operator id; both a missing entry and an
	        	// empty value start the fetch below.
	        	SharedPreferences settings = getSharedPreferences("com.rennelio.pay.key", Context.MODE_PRIVATE);
	        	String savedKey = settings.getString(ApiFacade.operatorId, "");
				if(savedKey.equals("")){//第一次登录获取密钥
		        	new Thread() {
		    			@Override
		    			public void run() {
		    				// This network call runs off the main thread. On success the key is
		    				// stored under "desKey", the thread waits two seconds and then hides
		    				// the status view. On failure the error goes out as code 8, so the
		    				// toast is shown on the main thread.
		    				DesKeyResult desKeyResult = ApiFacade.getDesKey();
		    				if (desKeyResult.isSuccess()) {
		    					PreferenceUtil.putValue("desKey", desKeyResult.getDesKey());
		    					try {
		    						Thread.sleep(2000);
		    					} catch (InterruptedException e) {
		    						e.printStackTrace();
		    					}
		    					setStatusVisibility(View.GONE);
		    				} else {
		    					messageHandler.obtainMessage(8,"秘钥获取失败："+desKeyResult.getMessage()).sendToTarget();
		    				}
		    			};
		    		}.start();
				}
			} else if (msg.what == 8) {
	        	 Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show(); 
		    }
	    }

	};

	
	/**
	 * Maps an operator id to a string of three '='-separated parts: serial number, Bluetooth name
	 * and terminal number. loadBindingMap replaces the whole map.
	 */
	Map<String, String> shopKeyMap = new HashMap<String, String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initViews must run after setContentView, because it looks up the views and loads the
		// user history that the back button depends on.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initViews();
		display = getWindowManager().getDefaultDisplay(); 
		com.umeng.a.a_2.b(true);
		com.umeng.a.a_2.a(43200000L);
		com.umeng.a.a_2.c(this);
		com.umeng.a.a_2.a(false);
		com.umeng.a.a_2.a(this, 1);
		com.umeng.a.a_2.f(this);
	}

	/**
	 * 用户名编辑框输入监听
	 */
	TextWatcher userNameWatcher = new TextWatcher() {
		// onTextChanged stores the new text here, and afterTextChanged checks its length.
		private CharSequence temp;// 当前文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置
		private final int charMaxNum = 11;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			delUserButton.setVisibility(View.VISIBLE);
			// 输入长度限制为11个字符
			editStart = userNameEdit.getSelectionStart();
			editEnd = userNameEdit.getSelectionEnd();
			// When the text grows past 11 characters, the character before the cursor is deleted
			// and the text is written back with the cursor restored. Typing a twelfth character at
			// the end therefore removes it again.
			if (temp.length() > charMaxNum) {
				Toast.makeText(LoginActivity.this, "你输入的字数已经超过了限制！",
						Toast.LENGTH_SHORT).show();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				userNameEdit.setText(s);
				userNameEdit.setSelection(tempSelection);
			}
			// An empty field hides the clear button that was shown unconditionally above.
			if (temp.length() == 0) {
				delUserButton.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Applies the same limit-and-clear-button pattern as userNameWatcher to snEdit and
	 * snClearButton, with an 18-character limit.
	 */
	TextWatcher snWatcher = new TextWatcher() {
		private CharSequence temp;// 当前文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置
		private final int charMaxNum = 18;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			snClearButton.setVisibility(View.VISIBLE);
			// 输入长度限制为18个字符
			editStart = snEdit.getSelectionStart();
			editEnd = snEdit.getSelectionEnd();
			if (temp.length() > charMaxNum) {
				Toast.makeText(LoginActivity.this, "你输入的字数已经超过了限制！",
						Toast.LENGTH_SHORT).show();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				snEdit.setText(s);
				snEdit.setSelection(tempSelection);
			}
			if (temp.length() == 0) {
				snClearButton.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Applies the same pattern to the password field with an 11-character limit, toggling
	 * delPasswordButton.
	 */
	TextWatcher passwordWatcher = new TextWatcher() {
		private CharSequence temp;// 当前文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置
		private final int charMaxNum = 11;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			delPasswordButton.setVisibility(View.VISIBLE);
			// 输入长度限制为11个字符
			editStart = passwordEdit.getSelectionStart();
			editEnd = passwordEdit.getSelectionEnd();
			if (temp.length() > charMaxNum) {
				Toast.makeText(LoginActivity.this, "你输入的字数已经超过了限制！",
						Toast.LENGTH_SHORT).show();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				passwordEdit.setText(s);
				passwordEdit.setSelection(tempSelection);
			}
			if (temp.length() == 0) {
				delPasswordButton.setVisibility(View.GONE);
			}
		}
	};
	
	private void completeLogin(String signType){
		saveOldUser(userNameEdit.getText().toString().trim(),signType);
		Editor editor = systemPrefs.edit();
		// PosConstants.preferences is opened here if still null, before the PreferenceUtil writes
		// that follow.
		if(PosConstants.preferences==null){
			PosConstants.preferences = appContext.getSharedPreferences(PosConstants.prefFileName, Context.MODE_PRIVATE);
	   	}
    	String shopNo = systemPrefs.getString("shopNo", "");
    	// shopNo holds the operator id from the previous completed login. Any difference clears
    	// the three values, including on a first login, where the stored default is "" and a
    	// non-empty operator id differs from it.
    	if(!ApiFacade.operatorId.equals(shopNo) ){//如果上次签到与本次签到商户不同，则清空submitIp、batch和desKey
	    	PreferenceUtil.putValue("submitIp", "");
	    	PreferenceUtil.putValue("batch", "");
	    	PreferenceUtil.putValue("desKey", "");
	    	
    	}
    	editor.putString("shopNo", ApiFacade.operatorId);
		try {
			loadBindingMap();
			// Only values that split into exactly three parts are used. For example, "S1=BT-A=T9"
			// sets email "S1", Bluetooth name "BT-A" and address "T9". "S1=BT=" splits into two
			// parts, because trailing empty parts are dropped, so it takes the else branch. That
			// branch blanks email and both Bluetooth values but leaves ApiFacade.address
			// unchanged.
			if(shopKeyMap.containsKey(ApiFacade.operatorId) && shopKeyMap.get(ApiFacade.operatorId).split("=").length==3){
				ApiFacade.email = shopKeyMap.get(ApiFacade.operatorId).split("=")[0];// 机具序列号
				String bluetoothName =  shopKeyMap.get(ApiFacade.operatorId).split("=")[1];// 蓝牙名称
				ApiFacade.address =  shopKeyMap.get(ApiFacade.operatorId).split("=")[2];// 终端号
				
				editor.putString("sn", ApiFacade.email);
				System.out.println("sn----"+ApiFacade.email);
				System.out.println("bluetoothName----"+bluetoothName);
				PreferenceUtil.putValue(PosConstants.bluetoothNameKey, bluetoothName);
			}else{
				ApiFacade.email = "";
				PreferenceUtil.putValue(PosConstants.bluetoothNameKey, "");
				PreferenceUtil.putValue(PosConstants.bluetoothAddressKey, "");
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A stored isParameters flag is reset when the terminal number changed; for example,
		// stored "T1" against the current "T9" resets it. posTerminalNo is then updated to the
		// current value.
		Boolean isParameters = systemPrefs.getBoolean("isParameters", false);
		String  posTerminalNo = systemPrefs.getString("posTerminalNo", "");
		if(isParameters &&  !ApiFacade.address.equals(posTerminalNo)){
			editor.putBoolean("isParameters", false); 
		}
		editor.putString("posTerminalNo", ApiFacade.address);
		// commit writes shopNo, sn, isParameters and posTerminalNo together and synchronously, so
		// they are stored before proceedToHome may start the next screen.
		editor.commit();	
		proceedToHome();
		
	}
	/**
	 * Rebuilds the login history with the current user inserted. Entries whose trimmed phone
	 * contains the new phone are dropped, so "13800001111" is removed when "1380000111" logs in. A
	 * manager login also drops every other manager, giving [current user, cashiers...]. A cashier
	 * login keeps other managers first, giving [managers..., current user, cashiers...]. oldUsers
	 * must already be loaded.
	 */
	private void saveOldUser(String phone,String signType){
		ContactInfo user;
		boolean rem = false;
		String pwd = "";
		List<ContactInfo> managers = new ArrayList<ContactInfo>();
		List<ContactInfo> cashiers = new ArrayList<ContactInfo>();
		for(int k=0;k<oldUsers.size();k++){
			// 如果存在，先删除原记录
			if(ApiFacade.roleName.equals("manager")){
				if (!oldUsers.get(k).getPhone().trim().contains(phone.trim()) && !oldUsers.get(k).getRole().equals("manager")) {
					cashiers.add(oldUsers.get(k));
				}
			}else{
				if (!oldUsers.get(k).getPhone().trim().contains(phone.trim())) {
					if(oldUsers.get(k).getRole().equals("manager")){
						// Other managers are copied through the four-argument constructor instead
						// of being reused as they are, unlike cashier entries.
						managers.add(new ContactInfo(oldUsers.get(k).getName(), oldUsers.get(k).getPhone(),oldUsers.get(k).getRole(),oldUsers.get(k).getTime()));
					}else{
						cashiers.add(oldUsers.get(k));
					}
				}
			}
		}
		
		// Name and role come from the current ApiFacade.cashierNo and roleName.
		user= new ContactInfo(ApiFacade.cashierNo, phone,ApiFacade.roleName, System.currentTimeMillis());
		rem =rememberPwdBox.isChecked();
		if (rem) {
			pwd = passwordEdit.getText().toString();
		}
		user.setRememberPassword(rem);
		user.setPassword(pwd);
		managers.add(user);
		managers.addAll(cashiers);
		try{
			// MODE_PRIVATE overwrites the file with the whole list. A failure is only printed.
			FileOutputStream outStream = this.openFileOutput(oldUserFileName, Context.MODE_PRIVATE);
			ObjectOutputStream objOut = new ObjectOutputStream(outStream);
			objOut.writeObject(managers);
			objOut.close();
			outStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private String snFileName = "sn.txt";
	private String oldUserFileName = "oldUser.txt";
	/**
	 * Any failure, including a missing file on first use, leaves shopKeyMap as an empty map, so
	 * completeLogin always has a map to read.
	 */
	private void loadBindingMap(){
		//读取历史已绑定过的设备
		try {
			FileInputStream inStream = this.openFileInput(snFileName);
			ObjectInputStream objIn = new ObjectInputStream(inStream);
			shopKeyMap = (Map<String,String>)objIn.readObject();
			
			if(shopKeyMap == null){
				shopKeyMap = new HashMap<String, String>();
			}
			objIn.close();
			inStream.close();
		} catch (Exception e) {
			shopKeyMap = new HashMap<String, String>();
			e.printStackTrace();
		}
	}
	/**
	 * Fills oldUsers from the history file. On failure an existing list is kept, and oldUsers is
	 * set to an empty list only when it is still null. In both cases it is non-null afterwards.
	 */
	private void loadOldUsers(){
		try {
			FileInputStream inStream = this.openFileInput(oldUserFileName);
			ObjectInputStream objIn = new ObjectInputStream(inStream);
			oldUsers = (List<ContactInfo>)objIn.readObject();
			
			if(oldUsers == null){
				oldUsers = new ArrayList<ContactInfo>();
			}
			objIn.close();
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			if(oldUsers == null){
				oldUsers = new ArrayList<ContactInfo>();
			}
		}
	}
	
	/**
	 * The flags are set before HomeActivity starts, and finish removes the login screen from the
	 * back stack.
	 */
	private void goHome() {
		WelcomeActivity.isVisible = true;
		loggedIn=true;
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	public void proceedToHome() {
		// closePosSession comes from ParentActivity. Otherwise autoLogin is true only when
		// completeLogin found a serial number for this operator in the binding map.
		if (WelcomeActivity.initialized) {
			closePosSession();
		} else {
			System.out.println(ApiFacade.email+"---------------sn-----------------");
			if(ApiFacade.email.equals("")){
				ApiFacade.autoLogin = false;
			}else{
				ApiFacade.autoLogin = true;
			}
			goHome();
		}
	}

	private void initViews() {
				// Adds this screen to the activities list shared through ParentActivity.
				activities.add(this);
				
		systemPrefs = getSharedPreferences("msystem", Context.MODE_PRIVATE);
		((TextView) findViewById(R.id.title_text_center)).setText("帐号登录");
		findViewById(R.id.title_iv_right).setVisibility(View.GONE);
		backButton = (ImageView) findViewById(R.id.title_iv_left);
		loadOldUsers();
		// The back arrow opens OldUserActivity, so it is shown only when the history has at least
		// one entry.
		if(oldUsers.size()>0){
			backButton.setOnClickListener(this);
			backButton.setImageResource(R.drawable.title_back);
		}else{
			backButton.setOnClickListener(null);
			backButton.setVisibility(View.GONE);
		}
		forgotPasswordView = (TextView) findViewById(R.id.forgotPassword);
		forgotPasswordView.setOnClickListener(this);
		forgotPasswordView.getPaint().setFakeBoldText(true);
		forgotPasswordView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		delUserButton = (View) findViewById(R.id.delUser);
		delUserButton.setOnClickListener(this);
		delPasswordButton = (View) findViewById(R.id.delPassWord);
		delPasswordButton.setOnClickListener(this);
		userNameEdit = ((EditText) findViewById(R.id.userName));
		passwordEdit = ((EditText) findViewById(R.id.passWord));
		rememberPwdBox = ((CheckBox) findViewById(R.id.cb_remember_pwd));
		
		userNameEdit.addTextChangedListener(userNameWatcher);
		userNameEdit.setOnTouchListener(this);
		passwordEdit.setOnTouchListener(this);
		// 输入文字监听
		passwordEdit.addTextChangedListener(passwordWatcher);
		findViewById(R.id.submit).setOnClickListener(
				this);
		findViewById(R.id.help_btn).setOnClickListener(this);
		userView = LayoutInflater.from(this).inflate(
				R.layout.show_user,
				null);
	}

	// 删除用户框按钮
	private View delUserButton;
	private long lastClickTime = 0;
	
	
	// 删除密码框按钮
	private View delPasswordButton;
	@Override
	public void onClick(View v) {
			// Debounces every button. A click within 1650 ms of the last accepted click is
			// ignored; for example, clicks at 0, 1000 and 2000 ms accept the first and third. The
			// first click ever is always accepted.
			if(lastClickTime==0){
				lastClickTime = System.currentTimeMillis();
			}else{
				if(System.currentTimeMillis()-lastClickTime<=1650){
					return;
				}else{
					lastClickTime = System.currentTimeMillis();
				}
			}
		switch (v.getId()) {
		case R.id.forgotPassword:
			startActivity(new Intent(this, ForgotPasswordActivity.class));
			break;
		case R.id.help_btn:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.submit:
			// 登录账号
			// 用户名编辑框
			String userName = userNameEdit.getText().toString().trim();
			// 密码编辑框
			String userPassword = passwordEdit.getText().toString().trim();
			String sn = systemPrefs.getString("sn", "");
			// 判断手机号格式是否正确
			if (!InputValidator.isPhoneNumber(userName)) {
				Toast.makeText(LoginActivity.this, "手机号输入不正确",
						Toast.LENGTH_LONG).show();
			}
			// 判断密码是否为空
			else if (userPassword.equals("")) {
				Toast.makeText(LoginActivity.this, "请输入密码",
						Toast.LENGTH_LONG).show();
			} else {
					// The first login sends an empty warrantNo. A shop number is sent only in the
					// second login from the shop dialog.
					requestShopLogin(userName, userPassword,"");
			}
			break;
		case R.id.title_iv_left:
			startActivity(new Intent(this, OldUserActivity.class));
			finish();
			break;
		case R.id.title_iv_right:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.delUser:
			userNameEdit.setText("");
			break;

		case R.id.delPassWord:
			passwordEdit.setText("");
			break;
		case R.id.sn_del:
			snEdit.setText("");
			break;
			
		case R.id.btn_pos_cancle:
			dialog.dismiss();
			break;
		case R.id.addAppBtn:
			// In shop mode, selectedIndex 1314 means no row is checked and nothing happens after
			// the dialog closes. A chosen shop number is saved under "lastCheckedShopNo" so the
			// next dialog pre-checks it, and then requestLogin runs with an empty password and the
			// shop number as warrantNo.
			if(!posMode){
				dialog.dismiss();
				Log.i("selctedPosition",selectedIndex+"");
				if(selectedIndex!=1314 ){
					String phone = userNameEdit.getText().toString().trim();
		        	if(!InputValidator.isPhoneNumber(phone)){
		        		Toast.makeText(LoginActivity.this, "手机号输入不正确",
								Toast.LENGTH_LONG).show();
		        		return;
		        	}
					if(selectedIndex==1314){
						Toast.makeText(LoginActivity.this, "选择店铺不存在",
								Toast.LENGTH_LONG).show();
					}else{
						PreferenceUtil.putValue("lastCheckedShopNo", shops.get(selectedIndex).getShopNo());
						requestLogin(phone, "",shops.get(selectedIndex).getShopNo());
					}
				}
			}else{
				// In POS mode, merchantNo must be non-empty before the login can finish with sign
				// type "2".
				if(ApiFacade.merchantNo.equals("")){
					Toast.makeText(LoginActivity.this, "请选择对应的机具号",Toast.LENGTH_LONG).show();
				}else{
					dialog.dismiss();
					completeLogin("2");
				}
				
			}
			break;
		}
	}
	
	private void requestLogin(final String phone,final String password,final String warrantNo){
		// posNumbers is cleared so that ApiFacade.loginShop can refill it on the worker thread
		// before code 5 reads it.
		posNumbers.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				showProgress(38);
				ApiResponse apiResponse = ApiFacade.loginShop(phone, password,warrantNo,posNumbers);
 				if (apiResponse != null && apiResponse.isSuccess()) {
					messageHandler.sendEmptyMessage(5);
				} else if (apiResponse != null) {
					messageHandler.obtainMessage(0, apiResponse.getMessage())
							.sendToTarget();
				} else {
					// A null response is treated as a network failure, and code 0 reports it in an
					// error dialog.
					messageHandler.obtainMessage(0, getString(R.string.network_fail))
							.sendToTarget();
				}
			}
		}).start();
	}
	
	private void requestShopLogin(final String phone,final String password,final String warrantNo){
		// Both lists are cleared before ApiFacade.login refills them; code 4 then reads them.
		// Failures here go to code 8 and show a toast instead of a dialog.
		shops.clear();
		posNumbers.clear();
		new Thread(new Runnable() {

			@Override
			public void run() {
			     showProgress(41);
					ApiResponse apiResponse = ApiFacade.login(phone, password,shops,warrantNo,posNumbers);
					if (apiResponse != null && apiResponse.isSuccess()) {
						messageHandler.sendEmptyMessage(4);
					} else if (apiResponse != null) {
						try {
							messageHandler.obtainMessage(8,apiResponse.getMessage()).sendToTarget();
						} catch (Exception e) {
							e.getMessage();
						}
						
					} else {
						messageHandler.obtainMessage(8, getString(R.string.network_fail)).sendToTarget();
					}
			}
		}).start();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key opens the exit dialog and consumes the event, so it never closes the screen
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen after WelcomeActivity.initialized is set ends the whole
		// process.
		if (WelcomeActivity.initialized) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			finish();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Shows at most one clear button, the one for the touched field, and only when that field
		// is non-empty. snEdit and snClearButton are null-checked because initViews does not set
		// them.
		if (v.equals(userNameEdit)) {
			if (userNameEdit.getText().toString().trim().equals("")) {
				delUserButton.setVisibility(View.GONE);
			} else {
				delUserButton.setVisibility(View.VISIBLE);
			}
			if (snClearButton != null) {
				snClearButton.setVisibility(View.GONE);
			}
			delPasswordButton.setVisibility(View.GONE);
		} else if (v.equals(passwordEdit)) {
			if (passwordEdit.getText().toString().trim().equals("")) {
				delPasswordButton.setVisibility(View.GONE);
			} else {
				delPasswordButton.setVisibility(View.VISIBLE);
			}
			if (snClearButton != null) {
				snClearButton.setVisibility(View.GONE);
			}
			delUserButton.setVisibility(View.GONE);
		} else {
			if (snEdit != null) {
				if (snEdit.getText().toString().trim().equals("")) {
					snClearButton.setVisibility(View.GONE);
				} else {
					snClearButton.setVisibility(View.VISIBLE);
				}
			}
			delPasswordButton.setVisibility(View.GONE);
			delUserButton.setVisibility(View.GONE);
		}
		// Returning false lets the EditText still handle the touch for focus and cursor placement.
		return false;
	}
	private class StateHolder {
	}
	private View snClearButton;
	private void showShopDialog() {
		View appListView = getLayoutInflater().inflate(R.layout.dialog_user, null);
		final ListView appList = (ListView) appListView.findViewById(R.id.appList);
		appListView.findViewById(R.id.addAppBtn).setOnClickListener(this);
		shopAdapter = new ShopListAdapter(this, appList);
		// Resetting selectedIndex and setting restoreSelection lets the adapter pre-check the shop
		// saved as "lastCheckedShopNo". The adapter receives the activity's own shops list, not a
		// copy.
		selectedIndex = 1314;
		restoreSelection = true;
		lastCheckedShop = PreferenceUtil.getString("lastCheckedShopNo");
		shopAdapter.setShops(shops);
		appList.setAdapter(shopAdapter);
		dialog=new Dialog(LoginActivity.this,R.style.dialog);
		// The dialog closes only through the addAppBtn button path, not by a touch outside it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.setContentView(appListView);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	}
	
    /**
     * getItem returns null and getItemId returns 0, so rows are identified only by position in
     * shops.
     */
    public class ShopListAdapter extends BaseAdapter {
        private List< ShopInfo> 	shops   = new ArrayList< ShopInfo>();
        ViewHolder holder=null;
        private ListView listView;
        private LayoutInflater inflater;
        private Context context;

        public ShopListAdapter(Activity activity, ListView listView){
            inflater = LayoutInflater.from(activity);
            context=activity;
            this.listView = listView;
        }

        @Override
        public int getCount() {
            return shops.size();
        }
        
        public void setShops(List< ShopInfo> shops) {
            this.shops = shops;
            notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
            	holder=new ViewHolder();
                convertView = inflater.inflate(R.layout.list_appitem, null);
                holder.iconView = (View) convertView
                        .findViewById(R.id.appiconView);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.apptext);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.appCheckBox);
                convertView.setTag(holder);
            } else {
            	holder=(ViewHolder) convertView.getTag();
            }
            holder.iconView.setVisibility(View.GONE);
            	holder.textView.setText(shops.get(position).getName());
            holder.checkBox.setOnClickListener(new ShopCheckListener(holder,position));
            // A row's check state comes from selectedIndex each time it is drawn, which keeps only
            // one row checked. While restoreSelection is true, a row whose shop number equals
            // lastCheckedShop is checked and sets selectedIndex; for example, "S2" at position 1
            // sets it to 1. Every other row is forced unchecked.
            if (selectedIndex == position) {
            	holder.checkBox.setChecked(true);
            } else {
            	holder.checkBox.setChecked(false);
            }
            
            if(restoreSelection){
            	if (lastCheckedShop != null && lastCheckedShop.equals(shops.get(position).getShopNo())) {
						holder.checkBox.setChecked(true);
						selectedIndex = position;
			
			}else{
            		 holder.checkBox.setChecked(false);
            	}
            }
            return convertView;
        }
        class ShopCheckListener implements OnClickListener{
        	ViewHolder holder;
        	private int position;
        	
        	public ShopCheckListener(ViewHolder holder, int position) {
        		this.holder = holder;
        		this.position = position;
        	}
        	
        	@Override
            public void onClick(View v) {
        		// The first tap ends the restore, so the saved shop stops overriding the user's
        		// choice.
        		restoreSelection = false;
				CheckBox currentCB = (CheckBox) v;
				// Checking a box selects its row, and unchecking it returns to 1314.
				// notifyDataSetChanged redraws the rows so that every other row shows unchecked.
				if (currentCB.isChecked()) {
					selectedIndex = position;
	        	}else{
	        		selectedIndex=1314;
	        	}
				notifyDataSetChanged();
        	}
        }

		public class ViewHolder {
            private View iconView;
            private TextView textView;
            private CheckBox checkBox;
		}
    }
 	/**
 	 * Stays true from showShopDialog until the first checkbox tap.
 	 */
 	private Boolean restoreSelection = false;
 	// 选中的店铺位置，1314 表示未选择
 	private int selectedIndex = 1314;
 	/**
 	 * Selects the POS branch of the addAppBtn handler. It starts as false, which selects the shop
 	 * branch.
 	 */
 	private Boolean posMode=false;
}
