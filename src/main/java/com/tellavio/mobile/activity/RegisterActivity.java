/*
 * Runs a four-step merchant sign-up form: account and SMS code, shop details, bank and identity
 * details, then a read-only confirmation page with an agreement checkbox before the final submit.
 * Only one step layout is visible at a time, and changeStep decides where to go next by checking
 * which layout is visible now. Every network call through ApiFacade runs on a new background
 * thread and reports back only by posting a numbered message to the handler, which updates views
 * on the main thread. The pickers for trade, province, city and bank open a popup list built from
 * shared lookup lists, and its click listener stores the chosen entry's code in fields that the
 * final submit sends.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.Customer;
import com.tellavio.mobile.util.DialogUtils;
import com.tellavio.mobile.util.InputValidator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps all form state in instance fields: text is copied into String fields when a step is
 * validated, and picker choices are stored as codes, so later steps and the final submit read
 * these fields rather than asking the user again.
 */
public class RegisterActivity extends ParentActivity implements View.OnClickListener {

	private LinearLayout stepOneLayout;
	private LinearLayout stepTwoLayout;
	private LinearLayout stepThreeLayout;
	private LinearLayout stepFourLayout;
	private ImageView stepImage;
	private Button nextButton1;
	private Button nextButton2;
	private Button nextButton3;
	private Button nextButton4;
	
	private EditText accountEdit;
	private EditText codeEdit;
	private Button getCodeButton;
	private EditText passwordEdit;
	private EditText confirmPasswordEdit;
	private TextView tradeText;
	private EditText shopNameEdit;
	private TextView provinceText;
	private TextView cityText;
	private EditText fullAddress;
	private ImageView filterImage;
	private TextView titleText;
	
	private EditText depositBranch;
	private EditText householderName;
	private EditText idCard;
	private EditText bankCardAccount;
	private EditText posId;
	
	private RelativeLayout tradeLayout;
	private RelativeLayout provinceLayout;
	private RelativeLayout cityLayout;
	private RelativeLayout depositProvinceLayout;
	private RelativeLayout depositCityLayout;
	private RelativeLayout bankNameLayout;
	private TextView depositProvince;
	private TextView depositCity;
	private TextView bankName;
	private ImageView provinceArrow;
	private ImageView cityArrow;
	private ImageView depositProvinceArrow;
	private ImageView depositCityArrow;
	private ImageView bankNameArrow;
	
	private TextView confirmPosId;
	private TextView confirmAccount;
	private TextView confirmShopName;
	private TextView confirmShopAddress;
	private TextView confirmHouseholderName;
	private TextView confirmIdCard;
	private TextView confirmBankCardAccount;
	private TextView confirmDepositBankName;
	private TextView posRateText;
	private TextView trxLimitSingleText;
	private TextView trxLimitMonthText;
	private TextView serviceFeeRateText;
	
	private ImageView titleLeftImage;
	private ImageView titleRightImage;
	
	private CheckBox agreementCheck;
	private TextView agreementText;
	
	private Display display;
	private PopupWindow popupWindow;
	public View popupView;
	private ListView filterList;
	private FilterAdapter filterAdapter;
	/**
	 * Lookup lists used by the pickers. The pickers build display names from them and turn a
	 * clicked position back into an entry, so a list's order must stay the same between opening a
	 * popup and clicking an item in it.
	 */
	private ArrayList<Customer> provinces = new ArrayList<Customer>();
	/**
	 * The shop-address city picker and the bank city picker share this one list, so choosing
	 * either province reloads it for whichever city picker is opened next.
	 */
	private ArrayList<Customer> cities = new ArrayList<Customer>();
	private ArrayList<Customer> bankNames = new ArrayList<Customer>();
	private ArrayList<Customer> trades = new ArrayList<Customer>();
	/**
	 * Province code from the most recent city load, kept so the retry dialog can repeat that same
	 * request.
	 */
	private String parentCode;
	/**
	 * Seconds left before the get-code button is enabled again; the timer thread decrements it and
	 * handler case 6 reads it.
	 */
	private int countdown;
	/**
	 * At most one countdown timer is kept; case 1 cancels the previous one before it starts a new
	 * one.
	 */
	private Timer timer;
	
	/**
	 * Codes of the picked entries, set by FilterItemClickListener and sent by submitRegistration;
	 * each stays null until its picker is used.
	 */
	private String tradeCode;
	private String provinceCode;
	private String cityCode;
	private String depositProvinceCode;
	private String depositCityCode;
	private String bankCode;
	
	/**
	 * Text copied from the inputs when a step's next button validates them; account and password
	 * are reused by the final submit.
	 */
	private String account;
	private String password;
	private String confirmPassword;
	private String codeText;
	private String tradeName;
	private String shopName;
	private String provinceName;
	private String cityName;
	private String fullAddressText;
	private String depositProvinceName;
	private String depositCityName;
	private String bankNameText;
	private String depositBranchText;
	private String householderNameText;
	private String idCardText;
	private String bankCardText;
	private String posIdText;
	/**
	 * Index into trades of the chosen trade. It stays 0 until a trade is picked, and
	 * fillConfirmation reads the rates and limits at this index.
	 */
	private int selectedTradeIndex;
	
	/**
	 * Message codes: 0 shows an error dialog with msg.obj as text; 1 means the SMS code was sent;
	 * 2 means the code was accepted; 3 means a city list loaded; 5 means registration succeeded; 6
	 * is a countdown tick; 7 means the lookup load failed; 8 means a city load failed, with the
	 * picker type in arg1.
	 */
	private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            
            // Both submitAccount and submitRegistration post this code with a String in obj,
            // either the server's error text or the network-failure string resource.
            case 0:
                hideProgress();
                DialogUtils.showErrorDialog(RegisterActivity.this, msg.obj.toString());
                break;
                
            case 1:
            	hideProgress();
            	Toast.makeText(RegisterActivity.this, "验证码已发送，请注意查收", Toast.LENGTH_LONG).show();
            	// Cancelling the old timer stops a second tap from running two countdowns against
            	// the shared countdown field.
            	if(timer!=null){
            		timer.cancel();
            	}
            	timer = new Timer();
            	countdown = 60;
            	getCodeButton.setEnabled(false);
            	// The task runs on the Timer's own thread, so it only decrements and posts code 6;
            	// the button text is changed on the main thread in case 6.
            	TimerTask task = new TimerTask() {
            		
            	    public void run() {
            	    	countdown--;
            	    	handler.sendEmptyMessage(6);
            	    	if (countdown == 0) {
            	    		timer.cancel();
            	    	}
            	    }
            	}; 
            	// With delay 0 and period 1000 the first tick runs at once, taking 60 to 59. Sixty
            	// ticks later countdown reaches 0, the timer cancels itself, and case 6 enables
            	// the button again.
            	timer.schedule(task, 0, 1000);	
                break;
                
            case 2:
            	hideProgress();
            	// This case is posted only after a type-1 submitAccount succeeds, which happens
            	// while step one is visible, so changeStep(1) moves on to step two.
            	changeStep(1);
                break;
                
            case 3:
            	hideProgress();
                // The cities list was already filled by the loader, so only the progress indicator
                // needs to go; the city popup reads the list when it is next opened.
                break;
                
            case 5:
            	hideProgress();
            	showSuccessDialog(RegisterActivity.this);
                break;
                
            case 6:
            	getCodeButton.setText(countdown+"秒后点击");
            	if(countdown == 0){
            		getCodeButton.setEnabled(true);
            		getCodeButton.setText("获取验证码");
            	}
                break;
                
            case 7:
            	// Clears the lists and starts another load. A failed load posts 7 again, so
            	// loading repeats until a call succeeds.
            	provinces.clear();
            	bankNames.clear();
            	trades.clear();
            	loadLookupLists();
                break;
            case 8:
            	hideProgress();
            	Log.d("qiqi", "msg.arg1===="+msg.arg1);
            	// arg1 is the type given to loadSubRegions: 1 for the shop-address province, 2 for
            	// the bank province.
            	showCityRetryDialog(msg.arg1);
            	break;
            default:
                break;
            }

        }

    };
    /**
     * Names shown by the popup currently open. Each picker rebuilds this list from its source list
     * just before opening, and the item click listener indexes it by the same position as that
     * source list.
     */
    private ArrayList<String> itemNames = new ArrayList<String>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views are looked up in initViews, so it must run after setContentView and before
		// the step layouts are touched below.
		setContentView(R.layout.register);
		initViews();
		stepOneLayout.setVisibility(View.VISIBLE);
		stepTwoLayout.setVisibility(View.GONE);
		stepThreeLayout.setVisibility(View.GONE);
		stepFourLayout.setVisibility(View.GONE);
		loadLookupLists(); 
		// Used only for the popup width in showFilterPopup.
		display = getWindowManager().getDefaultDisplay();
	}

	private void initViews() {
		activities.add(this);
		titleLeftImage=(ImageView)findViewById(R.id.title_iv_left);
		titleRightImage=(ImageView)findViewById(R.id.title_iv_right);
		titleLeftImage.setVisibility(View.VISIBLE);
		titleRightImage.setVisibility(View.GONE);
		titleLeftImage.setOnClickListener(this);
		titleText=(TextView)findViewById(R.id.title_text_center);
		titleText.setText("账户信息");
		
		stepOneLayout=(LinearLayout)findViewById(R.id.layout1);
		stepTwoLayout=(LinearLayout)findViewById(R.id.layout2);
		stepThreeLayout=(LinearLayout)findViewById(R.id.layout3);
		stepFourLayout=(LinearLayout)findViewById(R.id.layout4);
	
		nextButton1=(Button)findViewById(R.id.btn_next1);
		nextButton2=(Button)findViewById(R.id.btn_next2);
		nextButton3=(Button)findViewById(R.id.btn_next3);
		nextButton4=(Button)findViewById(R.id.btn_next4);
		
		accountEdit=(EditText)findViewById(R.id.edit_account);
		codeEdit=(EditText)findViewById(R.id.edit_code);
		getCodeButton=(Button)findViewById(R.id.btn_get_code);
		passwordEdit=(EditText)findViewById(R.id.edit_pwd);
		confirmPasswordEdit=(EditText)findViewById(R.id.edit_pwd2);
		
		tradeText=(TextView)findViewById(R.id.txt_trades);
		tradeText.setOnClickListener(this);
		tradeLayout=(RelativeLayout)findViewById(R.id.layout_trade);
		shopNameEdit=(EditText)findViewById(R.id.edit_shop_name);
		// Each watcher is given the id of the field it watches, so one watcher class can check a
		// different length limit per field.
		shopNameEdit.addTextChangedListener(new LengthLimitWatcher(R.id.edit_shop_name));
		
		provinceText=(TextView)findViewById(R.id.txt_shopaddress_province);
		provinceText.setOnClickListener(this);
		cityText=(TextView)findViewById(R.id.txt_shopaddress_city);
		cityText.setOnClickListener(this);
		provinceLayout=(RelativeLayout)findViewById(R.id.layout_address_province);
		cityLayout=(RelativeLayout)findViewById(R.id.layout_address_city);
		provinceArrow=(ImageView)findViewById(R.id.img_address_province);
		cityArrow=(ImageView)findViewById(R.id.img_address_city);
		depositProvinceArrow=(ImageView)findViewById(R.id.img_bank_province);
		depositCityArrow=(ImageView)findViewById(R.id.img_bank_city);
		bankNameArrow=(ImageView)findViewById(R.id.img_bank_name);
		fullAddress=(EditText)findViewById(R.id.edit_full_address);
		fullAddress.addTextChangedListener(new LengthLimitWatcher(R.id.edit_full_address));
		
		depositProvinceLayout=(RelativeLayout)findViewById(R.id.layout_bank_province);
		depositCityLayout=(RelativeLayout)findViewById(R.id.layout_bank_city);
		bankNameLayout=(RelativeLayout)findViewById(R.id.layout_bank_name);
		depositProvinceLayout.setOnClickListener(this);
		depositCityLayout.setOnClickListener(this);
		bankNameLayout.setOnClickListener(this);
		
		depositProvince=(TextView)findViewById(R.id.txt_deposit_bank_province);
		depositProvince.setOnClickListener(this);
		depositCity=(TextView)findViewById(R.id.txt_deposit_bank_city);
		depositCity.setOnClickListener(this);

		bankName=(TextView)findViewById(R.id.txt_bank_name);
		bankName.setOnClickListener(this);
		
		depositBranch=(EditText)findViewById(R.id.edit_deposit_bank_branch);
		depositBranch.addTextChangedListener(new LengthLimitWatcher(R.id.edit_deposit_bank_branch));
		householderName=(EditText)findViewById(R.id.edit_householder_name);
		householderName.addTextChangedListener(new LengthLimitWatcher(R.id.edit_householder_name));
		idCard=(EditText)findViewById(R.id.edit_ID_card);
		bankCardAccount=(EditText)findViewById(R.id.edit_bank_card_accout);
		// Warns when focus leaves the card field and its length is outside 12 to 19; the typed
		// text is left as it is.
		bankCardAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(v.getId() == R.id.edit_bank_card_accout && !hasFocus) {
					if(bankCardAccount.getText().length() < 12 || bankCardAccount.getText().length() > 19)
						Toast.makeText(RegisterActivity.this, "银行卡号为12-19位数字", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		posId=(EditText)findViewById(R.id.edit_POS_id);

		stepImage=(ImageView)findViewById(R.id.step);
		posRateText=(TextView)findViewById(R.id.tv_posRate);
		trxLimitSingleText=(TextView)findViewById(R.id.tv_trxLimitSingle);
		trxLimitMonthText=(TextView)findViewById(R.id.tv_trxLimitMonth);
		serviceFeeRateText=(TextView)findViewById(R.id.tv_serviceFeeRate);
		confirmPosId=(TextView)findViewById(R.id.confirm_POS_id);
		confirmAccount=(TextView)findViewById(R.id.confirm_edit_account);
		confirmShopName=(TextView)findViewById(R.id.confirm_shop_name);
		confirmShopAddress=(TextView)findViewById(R.id.confirm_shop_address);
		confirmHouseholderName=(TextView)findViewById(R.id.confirm_householder_name);
		confirmIdCard=(TextView)findViewById(R.id.confirm_ID_card);
		confirmBankCardAccount=(TextView)findViewById(R.id.confirm_bank_card_accout);
		confirmDepositBankName=(TextView)findViewById(R.id.confirm_fullname_deposit_bank);
		
		agreementCheck=(CheckBox)findViewById(R.id.checkbox_agreement);
		// Next is enabled on the confirmation step only while the agreement box is checked.
		agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == false){
					nextButton4.setEnabled(false);
				}else{
					nextButton4.setEnabled(true);
				}
				
			}
		});
		agreementText=(TextView)findViewById(R.id.tv_agreement);
		// Html.fromHtml turns the u tag into underlined text, so the agreement label looks like a
		// link; tapping it opens FAQActivity.
		agreementText.setText((Html.fromHtml("<u>业务协议</u>")));
		agreementText.setOnClickListener(this);
		
		filterImage=(ImageView)findViewById(R.id.filter_img);
		
		getCodeButton.setOnClickListener(this);
		nextButton1.setOnClickListener(this);
		nextButton2.setOnClickListener(this);
		nextButton3.setOnClickListener(this);
		nextButton4.setOnClickListener(this);
		tradeLayout.setOnClickListener(this);
		provinceLayout.setOnClickListener(this);
		cityLayout.setOnClickListener(this);
	
	}

	/**
	 * key 0 goes back one step and key 1 goes forward one step. The target is found by testing
	 * which layout is visible, starting from the furthest step when going back and from the first
	 * when going forward. Each move sets the title, the step image and all four visibilities
	 * together.
	 */
	private void changeStep(int key) {
		if(key == 0){
			if(stepFourLayout.getVisibility() == View.VISIBLE){
				titleText.setText("资质、清算信息");
				stepImage.setImageResource(R.drawable.step3);
				stepOneLayout.setVisibility(View.GONE);
				stepTwoLayout.setVisibility(View.GONE);
				stepThreeLayout.setVisibility(View.VISIBLE);
				stepFourLayout.setVisibility(View.GONE);
				
			}else if(stepThreeLayout.getVisibility() == View.VISIBLE){
				titleText.setText("商户信息");
				stepImage.setImageResource(R.drawable.step2);
				stepOneLayout.setVisibility(View.GONE);
				stepTwoLayout.setVisibility(View.VISIBLE);
				stepThreeLayout.setVisibility(View.GONE);
				stepFourLayout.setVisibility(View.GONE);
				
			}else if(stepTwoLayout.getVisibility() == View.VISIBLE){
				titleText.setText("账户信息");
				stepImage.setImageResource(R.drawable.step1);
				stepOneLayout.setVisibility(View.VISIBLE);
				stepTwoLayout.setVisibility(View.GONE);
				stepThreeLayout.setVisibility(View.GONE);
				stepFourLayout.setVisibility(View.GONE);
			}else if(stepOneLayout.getVisibility() == View.VISIBLE){
				// Going back from step one leaves the activity.
				finish();
			}
		}else if(key == 1){
			if(stepOneLayout.getVisibility() == View.VISIBLE){
				titleText.setText("商户信息");
				stepImage.setImageResource(R.drawable.step2);
				stepOneLayout.setVisibility(View.GONE);				
				stepTwoLayout.setVisibility(View.VISIBLE);
				stepThreeLayout.setVisibility(View.GONE);
				stepFourLayout.setVisibility(View.GONE);
			}else if(stepTwoLayout.getVisibility() == View.VISIBLE){
				titleText.setText("资质、清算信息");
				stepImage.setImageResource(R.drawable.step3);
				stepOneLayout.setVisibility(View.GONE);
				stepTwoLayout.setVisibility(View.GONE);
				stepThreeLayout.setVisibility(View.VISIBLE);
				stepFourLayout.setVisibility(View.GONE);
			}else if(stepThreeLayout.getVisibility() == View.VISIBLE){
				titleText.setText("确认提交信息");
				stepImage.setImageResource(R.drawable.step4);
				stepOneLayout.setVisibility(View.GONE);
				stepTwoLayout.setVisibility(View.GONE);
				stepThreeLayout.setVisibility(View.GONE);
				stepFourLayout.setVisibility(View.VISIBLE);	
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The title back arrow and the hardware back key both step back through changeStep(0), so
		// closing the screen from a later step takes one press per step.
		case R.id.title_iv_left:
			changeStep(0);
			break;
			
		case R.id.btn_get_code:
			// The number is not trimmed here, unlike in the next-button check below, so leading or
			// trailing spaces reach isMobileNumber.
			account=accountEdit.getText().toString();
			System.out.println("account========"+account);
			if(account == null || account.isEmpty()) {
				Toast.makeText(RegisterActivity.this, "账号不能为空", Toast.LENGTH_LONG).show();
			} else if(!InputValidator.isMobileNumber(account)) {
				Toast.makeText(RegisterActivity.this, "手机号不合法，请重新输入", Toast.LENGTH_LONG).show();
			} else {
				// Type 0 with an empty code asks for an SMS code; on success the handler starts
				// the 60-second countdown.
				submitAccount(account,0,"");	
			}
			break;
			
		case R.id.btn_next1:
			account=accountEdit.getText().toString();
			// Trimming lets a number typed with stray spaces pass the mobile check, and the
			// trimmed value is what the final submit sends.
			account = account.trim();
			password=passwordEdit.getText().toString();
			confirmPassword=confirmPasswordEdit.getText().toString();
			codeText = codeEdit.getText().toString();

			// The checks run in order, and only the first failing one shows its toast, so the user
			// fixes one problem at a time.
			if(InputValidator.isBlank(account)) {
				Toast.makeText(RegisterActivity.this, "账号不能为空", Toast.LENGTH_LONG).show();
			} else if (!InputValidator.isMobileNumber(account)) {
				Toast.makeText(RegisterActivity.this, "手机号不合法，请重新输入", Toast.LENGTH_LONG).show();
			} else if (InputValidator.isBlank(password) || InputValidator.isBlank(confirmPassword)) {
				Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
			} else if (!InputValidator.isValidPassword(password)) {
				Toast.makeText(RegisterActivity.this, "密码格式不正确，请输入6-10位数字", Toast.LENGTH_LONG).show();
 			} else if (!password.equals(confirmPassword)) {
				Toast.makeText(RegisterActivity.this, "两次输入密码不同，请重新输入", Toast.LENGTH_LONG).show();
			} else if (InputValidator.isBlank(codeText)) {
				Toast.makeText(RegisterActivity.this, "验证码不能为空", Toast.LENGTH_LONG).show();
			}else{
				// Type 1 sends the typed code for checking; the step changes only when the handler
				// gets code 2.
				submitAccount(account,1,codeText);
				
			}			
			break;
			
		case R.id.layout_trade:
		case R.id.txt_trades:
			// The icon is set from whether the old popup is still showing; showFilterPopup then
			// replaces popupWindow with a new popup.
			if(popupWindow!=null&&popupWindow.isShowing()){
				filterImage.setImageResource(R.drawable.login_checkeduser_pressed);
			}else{
				filterImage.setImageResource(R.drawable.login_checkeduser_normal);
			}
			Log.d("qiqi","click=================");
			// Names are rebuilt from trades in the same order, so a clicked position maps back to
			// the matching trade entry.
			itemNames.clear();
			for(int i=0;i<trades.size();i++){
				itemNames.add(trades.get(i).getName());
			}
			showFilterPopup(itemNames, tradeText);
			break;
			
		case R.id.layout_address_province:
		case R.id.txt_shopaddress_province:
			itemNames.clear();
			for(int i=0;i<provinces.size();i++){
				itemNames.add(provinces.get(i).getName());
			}
			// The layout, not the text view, is passed as the anchor even when the text was
			// tapped, because the item click listener and the arrow icons key off the layout id.
			showFilterPopup(itemNames, provinceLayout);
			break;
			
		case R.id.layout_address_city:
		case R.id.txt_shopaddress_city:
			// A city list only exists after a province is picked, because choosing a province is
			// what starts the city load.
			if(provinceText.getText().toString().equals("")){
				Toast.makeText(RegisterActivity.this, "请先选择省份", Toast.LENGTH_LONG).show();
				return;
			}
			itemNames.clear();
			for (int i = 0; i < cities.size(); i++) {
				itemNames.add(cities.get(i).getName());
			}
			showFilterPopup(itemNames, cityLayout);
			break;
			
		case R.id.btn_next2:
			tradeName = tradeText.getText().toString();
			shopName=shopNameEdit.getText().toString();
			provinceName=provinceText.getText().toString();
			cityName=cityText.getText().toString();
			fullAddressText=fullAddress.getText().toString();
			
			// These checks look only at the visible text; the picker codes were stored when each
			// item was picked.
			if(InputValidator.isBlank(tradeName)){
				Toast.makeText(RegisterActivity.this, "请选择行业类别", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(shopName)){
				Toast.makeText(RegisterActivity.this, "商户简称不能为空", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(provinceName)){
				Toast.makeText(RegisterActivity.this, "选择所在省份", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(cityName)){
				Toast.makeText(RegisterActivity.this, "选择所在城市", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(fullAddressText)){
				Toast.makeText(RegisterActivity.this, "详细地址不能为空", Toast.LENGTH_LONG).show();
			}else{
				changeStep(1);
			}
			break;
			
		case R.id.layout_bank_province:
		case R.id.txt_deposit_bank_province:
			itemNames.clear();
			for(int i=0;i<provinces.size();i++){
				itemNames.add(provinces.get(i).getName());
			}
			// Uses the same provinces list as the shop-address picker; picking here starts a city
			// load of type 2.
			showFilterPopup(itemNames, depositProvinceLayout);
			break;
			
		case R.id.layout_bank_city:
		case R.id.txt_deposit_bank_city:
			if(depositProvince.getText().toString().equals("")){
				Toast.makeText(RegisterActivity.this, "请先选择省份", Toast.LENGTH_LONG).show();
				return;
			}
			itemNames.clear();
			for (int i = 0; i < cities.size(); i++) {
				itemNames.add(cities.get(i).getName());
			}
			showFilterPopup(itemNames, depositCityLayout);
			break;
			
		case R.id.layout_bank_name:
		case R.id.txt_bank_name:
			itemNames.clear();
			for (int i = 0; i < bankNames.size(); i++) {
				itemNames.add(bankNames.get(i).getName());
			}
			showFilterPopup(itemNames, bankNameLayout);
			break;
			
		case R.id.btn_next3:
			depositProvinceName=depositProvince.getText().toString();
			depositCityName=depositCity.getText().toString();
			bankNameText=bankName.getText().toString();
			depositBranchText=depositBranch.getText().toString();
			householderNameText=householderName.getText().toString();
			idCardText=idCard.getText().toString();
			bankCardText=bankCardAccount.getText().toString();
			posIdText=posId.getText().toString();

			if(InputValidator.isBlank(depositProvinceName)){
				Toast.makeText(RegisterActivity.this, "请选择开户行省份", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(depositCityName)){
				Toast.makeText(RegisterActivity.this, "请选择开户行城市", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(bankNameText)){
				Toast.makeText(RegisterActivity.this, "请选择对应银行", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(depositBranchText)){
				Toast.makeText(RegisterActivity.this, "支行信息不能为空", Toast.LENGTH_LONG).show();
			}else if(!InputValidator.isChineseText(depositBranchText)){
				Toast.makeText(RegisterActivity.this, "支行信息只能为汉字", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(householderNameText)){
				Toast.makeText(RegisterActivity.this, "户主姓名不能为空", Toast.LENGTH_LONG).show();
			}else if(householderNameText.length() == 1){
				Toast.makeText(RegisterActivity.this, "请输入完整的中文名", Toast.LENGTH_LONG).show();
			}else if(!InputValidator.isChineseName(householderNameText)){
				Toast.makeText(RegisterActivity.this, "请输入中文户主姓名", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(idCardText)){
				Toast.makeText(RegisterActivity.this, "请输入身份证号", Toast.LENGTH_LONG).show();
			}else if(!InputValidator.isIdCardNumber(idCardText)){
				Toast.makeText(RegisterActivity.this, "身份证号不合法，请重新输入", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(bankCardText)){
				Toast.makeText(RegisterActivity.this, "请输入银行卡号", Toast.LENGTH_LONG).show();
			}else if(bankCardText.length() < 12){
				Toast.makeText(RegisterActivity.this, "银行卡号为12-19位数字", Toast.LENGTH_LONG).show();
			}else if(InputValidator.isBlank(posIdText)){
				Toast.makeText(RegisterActivity.this, "请输入POS背面机具号", Toast.LENGTH_LONG).show();
			}else{
				// fillConfirmation must run before the step change because the confirmation views
				// it fills are what submitRegistration later sends.
				fillConfirmation();
				changeStep(1);
			}
			break;
			
		case R.id.tv_agreement:
			Intent intent=new Intent(RegisterActivity.this,FAQActivity.class);
			intent.putExtra("whichUrl", "Agreement");
			startActivity(intent);
			break;
			
		case R.id.btn_next4:
			submitRegistration();
			break;
			
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here and handled as a step back; other keys go to the
		// default handling.
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeStep(0);
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}
	
	/**
	 * type 0 asks for an SMS code for the account, and type 1 sends the typed code to be checked.
	 * On success, type 0 posts message 1 and type 1 posts message 2. On failure it posts message 0
	 * with the server's error text, or with the network-failure string if there was no response.
	 */
	public void submitAccount(final String account,final int type,final String smsCode) {
		new Thread(new Runnable() {
			
			public void run() {
				if(type == 0)
					showProgress(7);
				else if(type == 1)
					showProgress(56);
				
				// This runs on the worker thread, and the result reaches the UI only through the
				// handler messages below.
				ApiResponse apiResponse = ApiFacade.sendSmsCode(account, "CUSTOMERCH_REGIST", type, smsCode);
				
				if (apiResponse != null && apiResponse.isSuccess()) {
					if(type == 0)
						handler.sendEmptyMessage(1);
					else if(type == 1)
						handler.sendEmptyMessage(2);
					
				} else if (apiResponse != null) {
					handler.obtainMessage(0, apiResponse.getErrorMsg()).sendToTarget();
				} else {
					handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Passes the three shared lookup lists to getRegisterOptions. A successful call posts no
	 * message, and the pickers read whatever the lists hold when they are opened. A failure posts
	 * 7 so the handler retries.
	 */
	public void loadLookupLists() {
		new Thread(new Runnable() {
			
			public void run() {
				ApiResponse apiResponse = ApiFacade.getRegisterOptions(provinces, bankNames, trades);
				if(apiResponse==null||!apiResponse.isSuccess()){
					handler.sendEmptyMessage(7);
				}
			}
		}).start();
		
	}
	
	/**
	 * Reloads the given list with the sub-regions of code. type is not used in the request; it is
	 * carried only in message 8, so the retry dialog knows which province label to reset.
	 */
	public void loadSubRegions(final ArrayList<Customer> list,final String code,final int type) {
		// The list is cleared on the caller's thread before the worker starts, so a city popup
		// opened during the load finds it empty and shows a toast instead of a list.
		list.clear();
		parentCode=code;
		new Thread(new Runnable() {
			
			public void run() {
				showProgress(57);
				ApiResponse apiResponse = ApiFacade.listCities(list, code);
				
				if (apiResponse != null && apiResponse.isSuccess()) {
					handler.sendEmptyMessage(3);
					
				} else {
					handler.obtainMessage(8, type, 0).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must either retry or cancel. Retry reloads
	 * cities with the stored parentCode. Cancel resets the province label chosen by type, and the
	 * city label stays empty.
	 */
	public void showCityRetryDialog(final int type){
		final AlertDialog mAlertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
		Window mWindow = mAlertDialog.getWindow();
		mWindow.setContentView(R.layout.dialog_redsubmitted);
	
		TextView tvMessage = (TextView) mWindow.findViewById(R.id.tv_content);
		tvMessage.setText("获取对应城市信息失败，点击确定重新获取");
		
		Button btnOK = (Button) mWindow.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mAlertDialog.dismiss();	
				loadSubRegions(cities,parentCode,type);
			}
		});
		Button btnCancel = (Button) mWindow.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mAlertDialog.dismiss();
				// type 1 resets the shop-address province label and type 2 resets the bank
				// province label.
				if(type==1)
					provinceText.setText("XX省");
				else if(type==2)
					depositProvince.setText("XX省");
			}
		});
	}
	
	/**
	 * Builds a new list view, adapter and popup on every call, with the given names and the view
	 * that decides both the anchor and which field a click fills. An empty list shows a toast and
	 * no popup.
	 */
	private void showFilterPopup(ArrayList<String> arrayList,View view) {
		popupView=LayoutInflater.from(this).inflate(R.layout.filter_popwindow, null);
		filterList=(ListView)popupView.findViewById(R.id.listview);
		filterAdapter=new FilterAdapter(this);
		filterAdapter.setItems(arrayList);
		filterList.setAdapter(filterAdapter);
		filterList.setOnItemClickListener(new FilterItemClickListener(view));
		
		// An empty list here usually means cities are still loading or failed to load, which is
		// why the toast asks the user to pick a province first.
		if(arrayList.size()<=0){
			Toast.makeText(RegisterActivity.this, "请先选择省份", Toast.LENGTH_LONG).show();
		}else{
			Log.d("qiqi", "arrayList.size===="+arrayList);
			// The popup is 60 percent of the display width, cut to an int; for example, a
			// 1080-pixel-wide display gives 648. The true focus flag lets the list take touches,
			// and together with the background drawable and the outside-touch flag, a tap outside
			// closes the popup.
			popupWindow=new PopupWindow(popupView, (int)(display.getWidth()*0.6), ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
	        // The city list drops down under the province row rather than under the city row.
	        if(view.getId() == R.id.layout_address_city){
	        	popupWindow.showAsDropDown(provinceLayout);	
	        }else{
	        	popupWindow.showAsDropDown(view);
	        }
			
	        // Only the arrow for this anchor is shown as pressed; the dismiss listener below sets
	        // every arrow back to normal, so each popup resets all of them when it closes.
	        if(view.getId() == R.id.txt_trades)
	        	filterImage.setImageResource(R.drawable.login_checkeduser_pressed);
	        else if(view.getId() == R.id.layout_address_province)	
	        	provinceArrow.setImageResource(R.drawable.login_checkeduser_pressed);	
	        else if(view.getId() == R.id.layout_address_city)	
	        	cityArrow.setImageResource(R.drawable.login_checkeduser_pressed);
	        else if(view.getId() == R.id.layout_bank_province)	
	        	depositProvinceArrow.setImageResource(R.drawable.login_checkeduser_pressed);	
	        else if(view.getId() == R.id.layout_bank_city)	
	        	depositCityArrow.setImageResource(R.drawable.login_checkeduser_pressed);		
	        else if(view.getId() == R.id.layout_bank_name)	
	        	bankNameArrow.setImageResource(R.drawable.login_checkeduser_pressed);	
			
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				
				public void onDismiss() {
					filterImage.setImageResource(R.drawable.login_checkeduser_normal);
					provinceArrow.setImageResource(R.drawable.login_checkeduser_normal);	
					cityArrow.setImageResource(R.drawable.login_checkeduser_normal);
					depositProvinceArrow.setImageResource(R.drawable.login_checkeduser_normal);	
					depositCityArrow.setImageResource(R.drawable.login_checkeduser_normal);
					bankNameArrow.setImageResource(R.drawable.login_checkeduser_normal);
				}
			});
		}
		
	}
	
	/**
	 * Shows a dialog with the registration-success layout. Its OK button finishes the activity,
	 * and the dialog can also be closed with back.
	 */
	private void showSuccessDialog(Activity context) {
		Dialog mAlertDialog = new Dialog(context, R.style.dialog);
		mAlertDialog.setCancelable(true);
		mAlertDialog.show();
		mAlertDialog.setContentView(R.layout.register_success_dialog);
		mAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mAlertDialog.show();
		Window mWindow = mAlertDialog.getWindow();
	
		Button btnOK = (Button) mWindow.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Copies the inputs into the confirmation page. The address is city plus full address, and the
	 * bank line is bank name + city + the branch suffix + branch text, with no separators. The
	 * rate and limit lines come from the trade at selectedTradeIndex.
	 */
	private void fillConfirmation(){
		confirmPosId.setText(posId.getText().toString());
		confirmAccount.setText(account);
		confirmShopName.setText(shopNameEdit.getText().toString());
		confirmShopAddress.setText(cityText.getText().toString()+fullAddress.getText().toString());
		confirmHouseholderName.setText(householderName.getText().toString());
		confirmIdCard.setText(idCard.getText().toString());
		confirmBankCardAccount.setText(bankCardAccount.getText().toString());
		confirmDepositBankName.setText(bankName.getText().toString()+depositCity.getText().toString()+"分行"+depositBranch.getText().toString());
		
		// trades must still hold the entry at selectedTradeIndex; with nothing picked, the index
		// is 0 and the first trade is shown.
		posRateText.setText("每笔"+trades.get(selectedTradeIndex).getPosRate()+"%");
		trxLimitSingleText.setText(trades.get(selectedTradeIndex).getTrxLimitSingle()+"元");
		trxLimitMonthText.setText(trades.get(selectedTradeIndex).getTrxLimitMonth()+"元");
		serviceFeeRateText.setText("新增红包交易额的"+trades.get(selectedTradeIndex).getServiceFeeRate()+"%");
		
	}
	
	/**
	 * Sends the registration on a worker thread. Success posts message 5, which shows the success
	 * dialog. Failure posts message 0 with the error text.
	 */
	public void submitRegistration() {
		new Thread(new Runnable() {
			
			public void run() {
				showProgress(58);
				// The shop name, householder, ID and card are read from the confirmation views
				// filled by fillConfirmation, while the other values come from the inputs and the
				// stored picker codes.
				ApiResponse apiResponse = ApiFacade.register(
						account,confirmShopName.getText().toString(),password,provinceCode,tradeCode,cityCode,
						fullAddress.getText().toString(),depositProvinceCode,depositCityCode,bankCode,
						depositBranch.getText().toString(),confirmHouseholderName.getText().toString(),
						confirmIdCard.getText().toString(),confirmBankCardAccount.getText().toString(),
						posId.getText().toString());
				
				if (apiResponse != null && apiResponse.isSuccess()) {
					handler.sendEmptyMessage(5);
					
				} else if (apiResponse != null) {
					handler.obtainMessage(0, apiResponse.getErrorMsg()).sendToTarget();
				} else {
					handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}
	
	//自定义ListView数据适配器
	public class FilterAdapter extends BaseAdapter {
		
		/**
		 * The list is used as given; showFilterPopup passes the shared itemNames, so the adapter
		 * shows whatever that list holds.
		 */
		private ArrayList<String> items;
		private LayoutInflater inflater;
		private FilterViewHolder holder;
		
		public FilterAdapter(Activity baseAcitivty) {
			inflater = LayoutInflater.from(baseAcitivty);
		}
		
		public void setItems(ArrayList<String> items) {
			this.items = items;
		}
		
		public int getCount() {
			return items.size();
		}

		/**
		 * The item click listener uses only the position, so no item object or id is needed.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new row inflates the item layout and stores a holder in the view's tag; a recycled row
		 * reuses its holder, so findViewById runs once per row view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				holder = new FilterViewHolder();
				convertView = inflater.inflate(R.layout.filter_popwindow_item, null);
				holder.label = (TextView) convertView.findViewById(R.id.txt_filter_item);
				convertView.setTag(holder);
			} else {
				holder = (FilterViewHolder) convertView.getTag();
			}
			
			CharSequence label = items.get(position); 
			holder.label.setText(label);
			return convertView;
		}	
	}
	
	public class FilterViewHolder {
		public TextView label;
	}
	
	//ListView条目点击监听器
	public class FilterItemClickListener implements AdapterView.OnItemClickListener{
		View anchorView;
		
		public FilterItemClickListener(View view){
			this.anchorView = view;
		}
		
		/**
		 * anchorView's id picks which field is filled. position indexes both itemNames and the
		 * matching source list, which stay in step because itemNames was built from that list just
		 * before the popup opened.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			if(anchorView.getId() == R.id.txt_trades){
				tradeCode=trades.get(position).getCode();
				tradeText.setText(itemNames.get(position));
				selectedTradeIndex=position;
			}else if(anchorView.getId() == R.id.layout_address_province){
				provinceCode = provinces.get(position).getCode();
				provinceText.setText(itemNames.get(position));
				// Choosing a province clears the city label and reloads the shared cities list, so
				// a city picked for the old province has to be picked again.
				cityText.setText("");
				loadSubRegions(cities, provinceCode, 1);
			}else if(anchorView.getId() == R.id.layout_address_city){
				cityCode=cities.get(position).getCode();
				cityText.setText(itemNames.get(position));
			}else if(anchorView.getId() == R.id.layout_bank_province){
				depositProvinceCode = provinces.get(position).getCode();
				depositProvince.setText(itemNames.get(position));
				depositCity.setText("");
				loadSubRegions(cities, depositProvinceCode, 2);
			}else if(anchorView.getId() == R.id.layout_bank_city){
				depositCityCode=cities.get(position).getCode();
				depositCity.setText(itemNames.get(position));
			}else if(anchorView.getId() == R.id.layout_bank_name){
				bankCode=bankNames.get(position).getCode();
				bankName.setText(itemNames.get(position));
			}
			// Closing the popup also runs its dismiss listener, which resets every arrow icon.
			popupWindow.dismiss();
		}
	}
	
	//输入长度达到上限时给出提示
	public class LengthLimitWatcher implements TextWatcher{
		private int fieldId;
		
		/**
		 * key is the id of the watched field and selects the limit checked in afterTextChanged.
		 */
		public LengthLimitWatcher(int key) {
			this.fieldId = key;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s,int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s,int start, int before, int count) {	
		}
		
		@Override
		public void afterTextChanged(Editable text) {
			// The limits only warn and never cut the text. For example, once the shop name reaches
			// 30 characters, every further change, deletions included, shows the toast again until
			// the length drops below 30.
			switch(fieldId) {
			
			case R.id.edit_shop_name:
				if(shopNameEdit.getText().length() >= 30) {
					Toast.makeText(RegisterActivity.this, "商户简称最多只能输入30个字符", Toast.LENGTH_LONG).show();
				}
				break; 
			
			case R.id.edit_full_address:
				if(fullAddress.getText().length() >= 50) {
					Toast.makeText(RegisterActivity.this, "详细地址最多只能输入50个字符", Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.edit_deposit_bank_branch:
				if(depositBranch.getText().length() >= 10) {
					Toast.makeText(RegisterActivity.this, "支行信息最多只能输入10个汉字", Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.edit_householder_name:
				if(householderName.getText().length() >= 10) {
					Toast.makeText(RegisterActivity.this, "户主姓名最多只能输入10个汉字", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

}
