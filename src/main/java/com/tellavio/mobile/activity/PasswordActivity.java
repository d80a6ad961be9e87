/*
 * Lets the user change their password. The update button reads and trims the three fields, checks
 * the old and new passwords for length and the confirmation for equality, then calls
 * ApiFacade.changePassword on a worker thread. The result comes back as a handler message: 0 shows
 * an error dialog with the given text, and 1 closes the screen with a success toast.
 */
package com.tellavio.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.util.DialogUtils;

/**
 * 修改密码界面
 */
public class PasswordActivity extends ParentActivity implements View.OnClickListener {
	private ImageView backButton, rightIcon;
	private TextView titleText;
	private Button updateButton;
	private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
	/**
	 * These fields hold the trimmed input from the last update click, so the worker thread reads
	 * them after onClick returns.
	 */
	private String oldPassword = "", newPassword = "", confirmPassword = "";

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message hides the progress indicator first, whether the change worked or not.
			hideProgress();
			if (msg.what == 0) {
				DialogUtils.showErrorDialog(PasswordActivity.this,
						msg.obj.toString());
			} else if (msg.what == 1) {
				finish();
				Toast.makeText(PasswordActivity.this, "修改密码成功",
						Toast.LENGTH_LONG).show();
			}
		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		initViews();
		setListeners();
	}

	/**
	 * 绑定按钮事件
	 */
	private void setListeners() {
		backButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
	}

	/**
	 * 页面加载
	 */
	private void initViews() {
		// Adds this screen to the inherited activities list.
		activities.add(this);
		backButton = (ImageView) findViewById(R.id.title_iv_left);
		rightIcon = (ImageView) findViewById(R.id.title_iv_right);
		rightIcon.setVisibility(View.GONE);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("修改密码");
		updateButton = (Button) findViewById(R.id.btn_update);

		oldPasswordEdit = (EditText) findViewById(R.id.et_old_password_1);
		newPasswordEdit = (EditText) findViewById(R.id.et_new_password_1);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_new_password_2);
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_update: {
			oldPassword = oldPasswordEdit.getText().toString().trim();
			newPassword = newPasswordEdit.getText().toString().trim();
			confirmPassword = confirmPasswordEdit.getText().toString().trim();
			
			// The && stops at the first failing check, so at most one validation toast shows per
			// click. The confirmation is only compared, not length-checked, because it must equal
			// the new password, which was already checked.
			if (checkPassword(oldPassword) && checkPassword(newPassword)) {
				if (newPassword.equals(confirmPassword)) {

					new Thread(new Runnable() {
						public void run() {
							showProgress(42);
							ApiResponse response = ApiFacade.changePassword(
									oldPassword, newPassword);
							// Success sends 1 and a failed response sends 0 with the server's
							// message. A null response sends 0 with the network failure text.
							if (response != null && response.isSuccess()) {
								handler.obtainMessage(1, response.getData())
										.sendToTarget();

							} else if (response != null) {
								handler.obtainMessage(0, response.getMessage())
										.sendToTarget();
							} else {
								handler.obtainMessage(0, getString(R.string.network_fail))
										.sendToTarget();
							}
						}
					}).start();
				} else {
					Toast.makeText(this, "两次输入的新密码不一致，请重新输入", 2)
							.show();
				}
			}
			break;
		}

		case R.id.title_iv_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 判断是否已经输入密码且长度为4-8位
	 * 
	 * @param inputPassword 输入的密码
	 */
	private boolean checkPassword(String inputPassword) {
		// Input arrives trimmed, so input made only of spaces counts as empty. Lengths 4 to 8
		// pass: "123" and a nine-character password are rejected, "1234" is accepted.
		if (inputPassword.equals("")) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
			return false;
		} else if (inputPassword.length() < 4 || inputPassword.length() > 8) {
			Toast.makeText(this, "密码为4-8位数字，请重新输入", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

}
