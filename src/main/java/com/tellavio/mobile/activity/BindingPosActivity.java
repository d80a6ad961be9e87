/*
 * Lets the user enter a POS serial and a Bluetooth name, binds the serial through
 * ApiFacade.bindPos, and keeps the pair for each operator. onCreate loads a serialized map, keyed
 * by ApiFacade.operatorId, from the private file sn.txt, and initViews fills both fields from this
 * operator's entry. Pressing OK with both fields filled runs the request on a worker thread, and
 * the outcome reaches handler on the main thread. Success saves the entry, the Bluetooth name
 * preference and the file, then closes the screen. If the serial or the name differs from the
 * prefilled value, it also sets SettingActivity.payPending and blanks the stored Bluetooth
 * address.
 */
package com.tellavio.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.util.DialogUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class BindingPosActivity extends ParentActivity implements
		View.OnClickListener {

	private ImageView leftIcon, rightIcon;
	private TextView titleText;
	private EditText posSnInput,bluetoothNameInput;
	private View delPosSnButton,delBluetoothNameButton;
	private Button okButton, cancelButton;
	private ApiResponse posBindResult = null; // 记录Pos绑定请求返回的结果
	private ApiResponse unusedResult = null;

	/** 异步处理POS机的信息 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message hides the progress shown by sendBindRequest.
			hideProgress();
			// Message 0 carries error text and keeps the screen open. Message 1 means bound, or
			// deliberately unbound when both fields were blank.
			if (msg.what == 0) {
				DialogUtils.showErrorDialog(BindingPosActivity.this,
						msg.obj.toString());
			} else if (msg.what == 1) {
				System.out.println(bindingMap.size()+"--size");
				// The stored value is "serial=bluetoothName=address", e.g. "S1=BT=AA" splits into
				// three parts, which initViews requires. If any part contains "=", or address
				// is empty ("S1=BT=" splits into two), the entry is later ignored.
				bindingMap.put(ApiFacade.operatorId, ApiFacade.email
						+ "=" +bluetoothNameInput.getText().toString()+"="+ApiFacade.address);
				// The name is also saved as a shared preference under bluetoothNameKey, separately
				// from the per-operator map.
				PreferenceUtil.putValue(PosConstants.bluetoothNameKey, bluetoothNameInput.getText().toString());
				System.out.println(ApiFacade.operatorId + "---sn---" + ApiFacade.email +"---old-"+originalPosSn+"--bluetoothName---"+bluetoothNameInput.getText().toString());
				saveBindingMap();
				// email now holds the new serial, set by sendBindRequest or blanked by the OK
				// handler. For example, an original S1 and a new S2, or the same serial with a
				// renamed device, both set payPending and clear the saved address.
				if(!originalPosSn.equals(ApiFacade.email) || !bluetoothNameInput.getText().toString().equals(originalBluetoothName)){
					System.out.println(ApiFacade.operatorId + "---222sn---" + ApiFacade.email +"--22bluetoothName---"+bluetoothNameInput.getText().toString());
					SettingActivity.payPending = true;
					PreferenceUtil.putValue(PosConstants.bluetoothAddressKey, "");
				}
				finish();
			}
		}
		// The whole map is rewritten each time; MODE_PRIVATE replaces the file. A failure is only
		// printed, so the in-memory map and the file can differ.
		private void saveBindingMap() {
			try {
				FileOutputStream fos = openFileOutput(snFileName,MODE_PRIVATE);
				ObjectOutputStream out = new ObjectOutputStream(fos);
				out.writeObject(bindingMap);
				out.close();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Maps operatorId to "serial=name=address". loadBindingMap replaces it in onCreate, so this
	 * empty map only lasts until then.
	 */
	Map<String, String> bindingMap = new HashMap<String, String>();
	/**
	 * Opened through openFileInput and openFileOutput, so the file lives in the app's private
	 * storage.
	 */
	private String snFileName = "sn.txt";
	/**
	 * originalBluetoothName and originalPosSn are filled in by initViews for comparison after a
	 * bind. They stay empty when there is no valid entry.
	 */
	String originalBluetoothName = "";
	String originalPosSn = "";
	
	/**
	 * Any failure falls back to an empty map, so callers never see null. Failures include a
	 * missing file on first run, unreadable data, or a stored object that is not a Map.
	 */
	private void loadBindingMap() {
		try {
			FileInputStream fis = openFileInput(snFileName);
			ObjectInputStream in = new ObjectInputStream(fis);
			bindingMap = (Map<String, String>) in.readObject();
			// readObject returns null if null was what the file stored.
			if(bindingMap == null){
				bindingMap = new HashMap<String, String>();
			}
			in.close();
			fis.close();
		} catch (Exception e) {
			bindingMap = new HashMap<String, String>();
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_pos);
		// The map must be loaded before initViews reads it to prefill the fields.
		loadBindingMap();
		initViews();
		// This must follow initViews, which assigns okButton and cancelButton. Before that
		// they are null.
		setButtonListeners();
	}
	
	private void setButtonListeners() {
		okButton.setOnClickListener(this);
    	cancelButton.setOnClickListener(this);
	}

	private void initViews() {
		activities.add(this);
		leftIcon = (ImageView) findViewById(R.id.title_iv_left);
		rightIcon = (ImageView) findViewById(R.id.title_iv_right);
		rightIcon.setVisibility(View.GONE);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("POS机具确认");
		leftIcon.setOnClickListener(this);
		posSnInput = (EditText) findViewById(R.id.posSn);
		// The watchers are attached before the fields are filled below, so setText runs them and
		// the delete buttons match the loaded text.
		posSnInput.addTextChangedListener(posSnWatcher);
		delPosSnButton = findViewById(R.id.delPosSn);
		delPosSnButton.setOnClickListener(this);
		bluetoothNameInput = (EditText) findViewById(R.id.bluetoothName);
		bluetoothNameInput.addTextChangedListener(bluetoothNameWatcher);
		delBluetoothNameButton = findViewById(R.id.delBluetoothName);
		delBluetoothNameButton.setOnClickListener(this);
		
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		okButton = (Button) findViewById(R.id.btn_ok);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		try{
			// If there is no entry, get returns null and split throws NullPointerException, which
			// is caught below and leaves the fields and originals empty. Only a three-part entry
			// fills the fields, and the address part is never shown.
			if(bindingMap.get(ApiFacade.operatorId).split("=").length == 3){
				
				originalPosSn = bindingMap.get(ApiFacade.operatorId).split("=")[0];
				posSnInput.setText(originalPosSn);
				String bluetoothName = bindingMap.get(ApiFacade.operatorId).split("=")[1];
				originalBluetoothName = bluetoothName;
				bluetoothNameInput.setText(bluetoothName);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * For each edit, onTextChanged runs before afterTextChanged, so lastText is set by the time it
	 * is read. The delete button shows for any text and hides when the field becomes empty.
	 */
	TextWatcher posSnWatcher = new TextWatcher() {

		private CharSequence lastText;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			lastText = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			delPosSnButton.setVisibility(View.VISIBLE);
			if (lastText.length() == 0) {
				delPosSnButton.setVisibility(View.GONE);
			}
		}
		
	};
	
	/**
	 * Same logic as posSnWatcher, applied to the Bluetooth field and its delete button.
	 */
	TextWatcher bluetoothNameWatcher = new TextWatcher() {

		private CharSequence lastText;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			lastText = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			delBluetoothNameButton.setVisibility(View.VISIBLE);
			if (lastText.length() == 0) {
				delBluetoothNameButton.setVisibility(View.GONE);
			}
		}
		
	};

	/**
	 * Runs bindPos off the UI thread. sn is the untrimmed text from the field.
	 */
	private void sendBindRequest(final String sn) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				showProgress(61);
				posBindResult = ApiFacade.bindPos(sn);
				// A null result sends 0 with the network failure text, so the progress hides.
				if (posBindResult != null && posBindResult.isSuccess()) {
					// Setting email before posting 1 lets the handler store the new serial and
					// compare it with originalPosSn.
					ApiFacade.email = sn;
					handler.sendEmptyMessage(1);
				} else if (posBindResult != null) {
					handler.obtainMessage(0, posBindResult.getErrorMsg())
							.sendToTarget();
				} else {
					handler.obtainMessage(0, getString(R.string.network_fail))
							.sendToTarget();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delPosSn:
			posSnInput.setText("");
			break;
		case R.id.delBluetoothName:
			bluetoothNameInput.setText("");
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			String posSn = posSnInput.getText().toString();
			String bluetoothName = bluetoothNameInput.getText().toString();
			
			// With both fields blank, the binding is removed without a request: email becomes ""
			// and the success path stores empty serial and name parts. For example, address AA
			// gives "==AA", which splits into three parts and fills blanks next time.
			if(posSn.trim().equals("") && bluetoothName.trim().equals("")){
				ApiFacade.email = "";
				handler.sendEmptyMessage(1);
				System.out.println(ApiFacade.operatorId + "---btn_ok---" + ApiFacade.email +"--btn_ok---"+bluetoothNameInput.getText().toString());
				break;
			}
			
			// If only one field is blank, a toast asks for it and nothing is sent.
			if(posSn.trim().equals("")){
				Toast.makeText(this, "请输入机具号!", Toast.LENGTH_LONG).show();
				break;
			}
			if(bluetoothName.trim().equals("")){
				Toast.makeText(this, "请输入蓝牙号!", Toast.LENGTH_LONG).show();
				break;
			}
			// The checks use trimmed text, but the raw text is sent and later stored, so any
			// spaces around the serial are kept.
			sendBindRequest(posSn);
			break;
		case R.id.title_iv_left:
			finish();
			break;
		}
	}

}
