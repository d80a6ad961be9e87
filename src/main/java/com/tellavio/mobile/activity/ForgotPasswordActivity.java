/*
 * Resets a cashier password in three network steps, each run on its own thread, with results
 * posted back to the handler as message codes. "Get code" validates the phone, clears any earlier
 * shop choice and loads the shops linked to that phone. With one shop, the code is sent at once;
 * with several, a dialog lets the user tick one, and confirming the dialog sends the code. A
 * successful send starts a countdown that locks the button. Submit checks every field and the
 * chosen shop before calling resetPassword, whose success closes the screen. The shops list and
 * selectedIndex are shared by the handler, the click handler and the dialog adapter.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.util.DialogUtils;
import com.tellavio.mobile.util.InputValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ForgotPasswordActivity extends ParentActivity implements View.OnClickListener{
	private ImageView leftIcon,rightIcon,changeShopIcon;
	private Button codeButton;
	private EditText phoneInput,passwordInput,confirmPasswordInput,codeInput;
	private Dialog dialog;
    private TextView titleText,shopNameView;
    private ShopListAdapter shopAdapter;
    private boolean canSendCode=true;
    private int countdown = 0;
    /**
     * Message codes: 0 shows msg.obj as an error dialog, 1 means shops loaded, 2 means the SMS was
     * sent, 3 means the password was reset, and 4 is a countdown tick. The handler is created with
     * the activity, so this UI work runs on the main thread.
     */
    public Handler handler=new Handler(){
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		hideProgress();
    		if(msg.what==0){
    			hideProgress();
    			DialogUtils.showErrorDialog(ForgotPasswordActivity.this, msg.obj.toString());
    		}else if(msg.what==1){
    			// More than one shop opens the chooser. Exactly one is selected automatically
    			// after the phone field is checked again, since it may have been edited while the
    			// request ran. Zero shops shows the "no information for this phone" toast.
    			if (shops.size() > 1) {
					changeShopIcon.setVisibility(View.VISIBLE);
    				showShopDialog();
				} else if (shops.size() == 1) {
					changeShopIcon.setVisibility(View.GONE);
					phone = phoneInput.getText().toString().trim();
					if (!InputValidator.matchesMobile(phone)) {
						Toast.makeText(ForgotPasswordActivity.this, "输入的手机号不正确", Toast.LENGTH_LONG).show();
					} else {
						selectedIndex = 0;
						sendVerifyCode(phone, shops.get(selectedIndex).getShopNo());
						shopNameView.setText(shops.get(selectedIndex).getShopName());
					}
				}else{
					Toast.makeText(ForgotPasswordActivity.this, "发送失败,没有该手机号的信息!", Toast.LENGTH_LONG).show();
				}
    		}else if(msg.what == 2){
    			Toast.makeText(ForgotPasswordActivity.this, "发送验证码成功!", Toast.LENGTH_LONG).show();
    			canSendCode = false;
    			// Cancelling any earlier timer keeps two tasks from decrementing countdown at
    			// once.
    			if(exitTimer!=null)
    				exitTimer.cancel();
    			countdown = 60;
    			exitTimer = new Timer();
    			codeButton.setClickable(false);
    			// The task runs on the Timer's thread and only posts code 4, so the button is
    			// updated on the main thread. The first run is immediate: countdown goes 60 to 59,
    			// and it reaches 0 after about 59 seconds, when the timer stops itself.
    			TimerTask exitTask=new TimerTask() {
    				public void run() {
    					countdown--;
    					handler.sendEmptyMessage(4);
    					if(countdown==0)
    						exitTimer.cancel();
    				}
    			};
    			exitTimer.schedule(exitTask, 0, 1000);
    		}else if(msg.what == 3){
    			Toast.makeText(ForgotPasswordActivity.this, "修改密码成功!", Toast.LENGTH_LONG).show();
    			finish();
    		}else if(msg.what == 4){
    			codeButton.setText(countdown+"秒后点击获取");
    			// At zero the button becomes clickable again and gets its original label back.
    			if(countdown==0){
    				codeButton.setClickable(true);
    				codeButton.setText("获取验证码");
    			}
    		}
    	};
    };
	private List<ShopInfo> shops = new ArrayList<ShopInfo>();
	// 1314 means no shop is selected
	private int selectedIndex = 1314;
	String phone;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgotpassword);
		initViews();
	}
	
	private void initViews(){
		activities.add(this);
		leftIcon=(ImageView)findViewById(R.id.title_iv_left);
		rightIcon=(ImageView)findViewById(R.id.title_iv_right);
		leftIcon.setVisibility(View.VISIBLE);
		rightIcon.setVisibility(View.GONE);
		titleText=(TextView)findViewById(R.id.title_text_center);
		titleText.setText("忘记密码");
		leftIcon.setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(ForgotPasswordActivity.this);
		phoneInput=(EditText)findViewById(R.id.userName);
		codeInput=(EditText)findViewById(R.id.code);
		passwordInput=(EditText)findViewById(R.id.passWord);
		confirmPasswordInput=(EditText)findViewById(R.id.rePassWord);
		codeButton=(Button)findViewById(R.id.getCode);
		codeButton.setOnClickListener(ForgotPasswordActivity.this);
		shopNameView = (TextView) findViewById(R.id.shopName);
		shopNameView.setOnClickListener(this);
		changeShopIcon = (ImageView) findViewById(R.id.changeShopNo);
		changeShopIcon.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		String confirmPassword;
		String code;
		String password;
		switch (v.getId()) {
		// Confirm button of the shop dialog; the dialog field is always set by showShopDialog
		// before this button exists. With nothing ticked, the shop name is cleared and no code is
		// sent. Otherwise the code is sent only when no countdown is running.
		case R.id.addAppBtn:
			dialog.dismiss();
			phone = phoneInput.getText().toString().trim();
			if (!InputValidator.matchesMobile(phone)) {
				Toast.makeText(this, "输入的手机号不正确", Toast.LENGTH_LONG).show();
			} else {
				if (selectedIndex == 1314) {
					shopNameView.setText("");
				} else {
					if (countdown == 0) {
						sendVerifyCode(phone, shops.get(selectedIndex).getShopNo());
					}
					shopNameView.setText(shops.get(selectedIndex).getShopName());
				}
			}
			break;
		case R.id.getCode:
			// Shop state is reset before the new lookup, so a shop found for an earlier number
			// cannot be submitted with a new one.
			changeShopIcon.setVisibility(View.GONE);
			shops.clear();
			selectedIndex = 1314;
			shopNameView.setText("");
			phone = phoneInput.getText().toString().trim();
			if (!InputValidator.matchesMobile(phone)) {
				Toast.makeText(this, "输入的手机号不正确", Toast.LENGTH_LONG).show();
			} else {
				loadShops(phone);
			}
			break;
		case R.id.changeShopNo:
			// Clicks on the shop name view reach onClick too, but fall to the default case; only
			// this icon reopens the chooser, and only when there is a choice.
			if (shops.size()>1) {
				showShopDialog();
			}
			break;
		case R.id.submit:
			phone=phoneInput.getText().toString().trim();
			password=passwordInput.getText().toString().trim();
			confirmPassword=confirmPasswordInput.getText().toString().trim();
			code = codeInput.getText().toString().trim();
			// The checks run in order and stop at the first failure, with one toast each; the shop
			// check comes last, after all fields pass.
			if(!InputValidator.matchesMobile(phone))
				Toast.makeText(this, "输入的手机号不正确", Toast.LENGTH_LONG).show();
			else if(code.trim().equals(""))
				Toast.makeText(this, "请输入验证码!", Toast.LENGTH_LONG).show();
			else if(password.equals(""))
				Toast.makeText(this, "请输入新密码!", Toast.LENGTH_LONG).show();
			else if(confirmPassword.equals(""))
				Toast.makeText(this, "请再次输入新密码!", Toast.LENGTH_LONG).show();
			else if(!confirmPassword.equals(password))
				Toast.makeText(this, "两次输入的密码不一致!", Toast.LENGTH_LONG).show();
			else {
				if (selectedIndex == 1314) {
					Toast.makeText(this, "请选择店铺", Toast.LENGTH_LONG).show();
				}else{
					resetPassword(phone, code, password, shops.get(selectedIndex).getShopNo());
				}
			}
			break;
		case R.id.title_iv_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The network call runs off the main thread. A null response is reported as a network failure,
	 * while a non-null failure carries the server's error text.
	 */
	private void resetPassword(final String phone, final String code, final String newPassword, final String shopNo) {
		new Thread(new Runnable(){

			public void run() {
				ApiResponse response = ApiFacade.resetPassword(phone, code, newPassword, shopNo);
				if(response!=null&&response.isSuccess()){
					handler.sendEmptyMessage(3);
				}else if (response != null) {
					handler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
				} else {
					handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}
	private void sendVerifyCode(final String phone, final String shopNo) {
		new Thread(new Runnable() {

			public void run() {
				ApiResponse response = ApiFacade.sendSmsCode(phone, "CASHIER_FIND_PSWD", 2, shopNo);
				if (response != null && response.isSuccess()) {
					handler.sendEmptyMessage(2);
				} else if (response != null) {
					handler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
				} else {
					handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}
	private void loadShops(final String phone) {
		new Thread(new Runnable() {
			public void run() {
				// The activity's own shops list is passed in, and the code 1 branch reads
				// shops.size() afterwards, so the list's contents after this call decide which
				// branch runs.
				ApiResponse response = ApiFacade.listPasswordShops(phone, shops);
				if (response != null && response.isSuccess()) {
					handler.sendEmptyMessage(1);
				} else if (response != null) {
					handler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
				} else {
					handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				}

			}
		}).start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Stops the countdown so no more ticks are posted to an activity that is finishing.
			if(exitTimer!=null)
				exitTimer.cancel();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showShopDialog(){
		View dialogView=getLayoutInflater().inflate(R.layout.dialog_user, null);
        ListView listView=(ListView)dialogView.findViewById(R.id.appList);
        dialogView.findViewById(R.id.addAppBtn).setOnClickListener(this);

        shopAdapter=new ShopListAdapter(this,listView);
        // The dialog always opens with no shop ticked, so the user must tick one before confirming
        // sends anything.
        selectedIndex = 1314;
        shopAdapter.setShops(shops);
        listView.setAdapter(shopAdapter);
        dialog=new Dialog(this,R.style.dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Content is set after show(), then the window is resized to wrap that content.
        dialog.setContentView(dialogView);     
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
	
	/**
	 * Checkbox state is never stored per row: every getView derives it from the activity's
	 * selectedIndex, so at most one row is ticked. Ticking row 2 sets selectedIndex to 2, and the
	 * redraw unticks whichever row was checked before.
	 */
	public class ShopListAdapter extends BaseAdapter {
		private List<ShopInfo> shops = new ArrayList<ShopInfo>();
		ShopViewHolder holder = null;
		private Context context;

		@Override
		public int getCount() {
			return shops.size();
		}

		public void setShops(List<ShopInfo> shopList) {
			// Keeps the caller's list reference, so the rows reflect the activity's shops list
			// directly.
			shops = shopList;
			notifyDataSetChanged();
		}

		class ShopCheckListener implements View.OnClickListener {
			ShopViewHolder holder;
			private int position;

			public ShopCheckListener(ShopViewHolder holder, int position) {
				this.holder = holder;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				if (cb.isChecked()) {
					// Unticking the current row resets selectedIndex to the no-shop value.
					selectedIndex = position;
				} else {
					selectedIndex = 1314;
				}
				notifyDataSetChanged();
			}

		}
		public class ShopViewHolder {
			private View icon;
			private TextView shopName;
			private CheckBox checkBox;
		}

		private LayoutInflater inflater;
		private ListView listView;
		public ShopListAdapter(Activity context,ListView listView) {
			this.inflater=LayoutInflater.from(context);
			this.context=context;
			this.listView=listView;
		}
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the view tag. The click listener is replaced on every bind
			// because a reused row may now show a different position.
			if (convertView == null) {
				holder = new ShopViewHolder();
				convertView = inflater.inflate(R.layout.list_appitem, null);
				holder.icon = (View) convertView.findViewById(R.id.appiconView);
				holder.shopName = (TextView) convertView.findViewById(R.id.apptext);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.appCheckBox);
				convertView.setTag(holder);
			} else {
				holder = (ShopViewHolder) convertView.getTag();
			}
			holder.icon.setVisibility(View.GONE);
			holder.shopName.setText(shops.get(position).getShopName());
			holder.checkBox.setOnClickListener(new ShopCheckListener(holder, position));
			if (selectedIndex == position) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			return convertView;
		}
	}

}
