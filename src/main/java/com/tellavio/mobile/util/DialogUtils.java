/*
 * Shared dialogs: an error box, an exit confirmation and a one-time launcher shortcut. The error
 * box leads to the exit confirmation when its message is the login prompt. Confirming exit first
 * requests the shortcut, then finishes each activity in ParentActivity.activities and kills the
 * process.
 */
package com.tellavio.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.WelcomeActivity;

/**
 * 给予用户提醒、确认等公共方法
 */
public class DialogUtils {
	
	
	/**
	 * 错误提醒框：如果消息正文为“请登录后继续操作”，则“确定”调用 退出程序对话框； 其他消息则关闭对话框
	 */
	public static void showErrorDialog(final ParentActivity context, final String message) {
		// Nothing is shown if the activity is already finishing.
		if (!context.isFinishing()) {
			final Dialog dialog = new Dialog(context, R.style.dialog);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_err);
			TextView title = (TextView) window.findViewById(R.id.tv_title);
			TextView content = (TextView) window.findViewById(R.id.tv_content);
			title.setText("");
			content.setText(message);
			Button ok = (Button) window.findViewById(R.id.btn_ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the exact login prompt text opens the exit confirmation, and this
					// dialog stays open behind it; any other message just closes the dialog.
					if ("请登录后继续操作".equals(message)) {
						showExitDialog(context);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}


	/**
	 * 显示退出对话框
	 */
	public static void showExitDialog(final ParentActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("");
		builder.setMessage("确定退出程序吗?"); 
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				createDesktopShortcut(activity);
				// 应用内所有打开的界面逐个销毁
				for (Activity act : ParentActivity.activities) {
					if (act != null)
						act.finish();
				}
				// 强制杀死应用进程
				android.os.Process.killProcess(android.os.Process.myPid());
				// 终止虚拟机，释放虚拟机内存资源
				System.exit(0);
				activity.finish();
			}
		});
		builder.setNeutralButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	
	/**
	 * 创建桌面快捷方式（仅首次调用时）
	 */
	public static void createDesktopShortcut(Activity activity) {
		// The int "num" in the "user" preferences stays 0 until the first call sets it to 1,
		// committed before the broadcast. The shortcut is therefore requested at most once unless
		// the preferences are cleared.
		SharedPreferences preferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
		int num = preferences.getInt("num", 0);
		if (num == 0) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("num", 1);
			editor.commit();
			// The launcher install-shortcut broadcast carries the app name, the launcher icon and
			// an intent that opens WelcomeActivity, with duplicate set to false.
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut.getBooleanExtra("duplicate", false);
			shortcut.putExtra("duplicate", false);// 不允许重复创建
			// 创建快捷方式的名称
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
			// 指定快捷方式的图标
			Parcelable icon = Intent.ShortcutIconResource.fromContext(
					activity.getApplicationContext(), R.drawable.ic_launcher);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			// 点击快捷方式后跳转到的具体Intent，此处跳转到欢迎页面
			final Intent intent = new Intent(activity.getApplicationContext(), WelcomeActivity.class);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			// 发送以上广播
			activity.sendBroadcast(shortcut);
		}
	}
	
}
