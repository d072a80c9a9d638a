/*
 * Lets the user change the password kept for the Bluetooth link. The save button runs
 * ChangeBluetoothPwd, which reads the three fields and checks the old entry against the value
 * stored in the shared preferences, then hands the new one to changePassword. changePassword
 * requires an exact length of six and a matching confirmation, sends the new value to the device
 * through LFBluetootService, and only then stores it in the preferences and closes the screen.
 * Each failed check shows a toast and leaves the fields as they are.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {
	private EditText oldPasswordEt;
	private EditText newPasswordEt;
	private EditText confirmPaswordEt;
	private String oldPassword;
	private String oldPWD;
	private String newPassword;
	private String confirmPassword;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd_ble);
		SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color); // 设置status bar颜色
		
		initView();
		initEvent();
	}

	private void initView() {
		mTitle=(TextView) findViewById(R.id.text_title);
		mTitle.setText(getText(R.string.change_password_title));
		
		oldPasswordEt = (EditText) findViewById(R.id.enter_old_password);
		newPasswordEt = (EditText) findViewById(R.id.enter_new_password);
		confirmPaswordEt = (EditText) findViewById(R.id.confirm_new_password);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	

	private void initEvent() {
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.change_password_save).setOnClickListener(this);
		findViewById(R.id.ble_pwd_ll).setOnClickListener(this);
		// The preferences object is the application-wide one, so the password stored by
		// changePassword is the one read back on the next attempt; the single editor taken here is
		// reused by changePassword.
		preferences = MyApplication.preferences;
		editor = preferences.edit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.change_password_save:
			ChangeBluetoothPwd();
			break;
		case R.id.ble_pwd_ll:
			// Tapping the surrounding layout hides the soft keyboard.
			SystemUtility.hideInputMethod(this,v);
			break;
		}

	}
	

	private void ChangeBluetoothPwd() {
		oldPassword = oldPasswordEt.getText().toString();
		newPassword = newPasswordEt.getText().toString();
		confirmPassword = confirmPaswordEt.getText().toString();
		// When nothing has been stored yet, the old-password comparison below runs against this
		// default.
		oldPWD=preferences.getString(Constants.PREFERENCES_BLUETOOTH_PASSWORD, "000000");
		// The blank checks use trimmed text, but the comparisons below use the raw text, so
		// surrounding spaces count as part of the password.
		if (oldPassword.trim().isEmpty() || newPassword.trim().isEmpty()
				|| confirmPassword.trim().isEmpty()) {
			Toast.makeText(ChangePasswordActivity.this,
					R.string.label_is_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (oldPassword.equals(oldPWD)) {
			if (oldPassword.equals(newPassword)) {
				Toast.makeText(
						ChangePasswordActivity.this,
						getText(R.string.validation_error_old_password_equals_new),
						Toast.LENGTH_SHORT).show();
				return;
			}
			changePassword(newPassword, confirmPassword);
		} else {
			Toast.makeText(ChangePasswordActivity.this,
					R.string.validation_error_old_password, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Empty text is rejected before the length checks. Lengths below and above six give separate
	 * messages, so "12345" and "1234567" both fail, and only a six-character entry that equals the
	 * confirmation goes on.
	 */
	private boolean changePassword(String newPassword, String ConfirPassword) {

		if (newPassword.isEmpty()) {
			Toast.makeText(ChangePasswordActivity.this,
					R.string.validation_error_password_empty,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (newPassword.length() < 6) {
			Toast.makeText(ChangePasswordActivity.this,
					R.string.validation_error_password_too_short,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (newPassword.length() > 6) {
			Toast.makeText(ChangePasswordActivity.this,
					R.string.validation_error_password_too_long,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!newPassword.equals(ConfirPassword)) {
			Toast.makeText(ChangePasswordActivity.this,
					R.string.validation_error_password_not_match,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// The command is the prefix "SC+" followed by the new password. It is sent before the
		// value is stored, and commit writes the preference synchronously before the screen
		// finishes.
		LFBluetootService.getInstent().sendString("SC+" + newPassword);
		editor.putString(Constants.PREFERENCES_BLUETOOTH_PASSWORD, newPassword);
		
		
		editor.commit();
		
		Log.d("BluPwdActivity", "pwdChanged");
		Toast.makeText(ChangePasswordActivity.this,R.string.validation_password_success, Toast.LENGTH_SHORT).show();
		finish();
		return true;
	}

}
