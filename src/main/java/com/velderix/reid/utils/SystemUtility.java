/*
 * Static helpers shared by the screens: status-bar colouring, the current locale's language code,
 * password hashing, hiding the soft keyboard, and a dialog saying the vehicle is not connected.
 * None of them keep state between calls.
 */
package com.velderix.reid.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velderix.reid.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SystemUtility {

    /**
     * 设置状态栏颜色
     */
    public static void setWindowStatusBarColor(Activity activity, int colorResId) {
        // Window.setStatusBarColor needs API 21 or later.
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorResId));
    }

    /**
     * 系统语言, 如 "zh", "en"
     */
    public static String getLocaleLanguage(Context context) {
        // Configuration.getLocales needs API 24; its first entry is the user's top-priority
        // language.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage();
    }

    /**
     * SHA-256 digest of a password, as lowercase hex. The preferences keep this, never the password.
     */
    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Two zero-padded hex digits per byte, so the result is always 64 characters. For
                // example, 0x0a gives "0a" and byte -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every Java platform has SHA-256
        }
    }

    public static void hideInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With flags 0, the keyboard is hidden however it was opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 车辆未连接提示
     */
    public static void disconnectDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.dialog_warn);
        // Reuses the dialog_no_login layout, inflated without a parent, and replaces its text with
        // the disconnect message.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_no_login, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.tv_no_data)).setText(R.string.disconnect_info);
        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button closes the dialog.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
