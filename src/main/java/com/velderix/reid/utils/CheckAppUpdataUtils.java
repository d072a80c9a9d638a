/*
 * Checks for a newer release of the app. It fetches a page with OkHttp, pulls a "softwareVersion"
 * number out of the body with a regex and compares it part by part with the installed versionName.
 * checkUpdate starts the chain, and showUpdaDialog runs on OkHttp's callback thread. When the
 * fetched version is higher, showUpdaDialog posts a non-cancelable dialog to the UI thread.
 * Pressing OK calls updateApp, which opens the app's store listing through a market URI.
 */
package com.velderix.reid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.velderix.reid.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckAppUpdataUtils {
    /**
     * 检查更新，如果有更新就让用户选择框，点击确定就跳入应用商店详情页面进行更新
     * @param activity 上下文
     */
    public static void checkUpdate(final Activity activity, String url){
        Log.i("responseJSON", "responseJSON---------onFailure");
        try {
            OkHttpClient client;
            Request request;
            final String packageName = activity.getPackageName();
            // Looks up the app's own PackageInfo before the request so the callback can compare
            // against it. If the lookup throws, the trace is printed and no request is sent.
            final PackageInfo info = activity.getPackageManager().getPackageInfo(
                    packageName, 0);
            request = new Request.Builder().url(url).build();
            client = new OkHttpClient();
            // Only the read timeout is set, to 10 seconds; the connect timeout keeps the client
            // default.
            client.setReadTimeout(10, TimeUnit.SECONDS);  //设置超时时间

            // enqueue runs the call on a background thread, so neither callback runs on the UI
            // thread. A failure is only logged and shows no dialog.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.i("responseJSON", "responseJSON---------onFailure");
                }
                @Override
                public void onResponse(Response response) throws IOException {
                    // Reads the whole body as text without checking the status code, so the body
                    // of an error page is also scanned.
                    String responseJSON = response.body().string();
                    showUpdaDialog(responseJSON,packageName,info,activity);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    private static void showUpdaDialog(String responseJSON,
                                 final String packageName,
                                 final PackageInfo info,
                                 final Activity activity) {
        Log.i("responseJSON", "responseJSON---------" + responseJSON);
        // Finds "softwareVersion", skips the non-word characters after it (quotes, colon, spaces)
        // and captures the digits and dots that follow. For example, "softwareVersion": "1.2.10"
        // captures 1.2.10. If nothing matches, the method does nothing.
        Pattern pattern = Pattern.compile("\"softwareVersion\"\\W*([\\d\\.]+)");
        Matcher matcher = pattern.matcher(responseJSON);
        if (matcher.find()){
            int equal = 0;
            Log.v("ids","ver.:"+matcher.group(1) + "".compareTo( info.versionName));
            String[] store = matcher.group(1).split("\\."), installed = info.versionName.split("\\.");
            // Compares the versions number by number, pads the shorter one with zeros and stops at
            // the first difference. "1.2.10" against "1.2.9" gives 1, because 10 > 9; "1.2"
            // against "1.2.0" gives 0. A part that is not a plain integer, such as "2-beta" or an
            // empty part, makes Integer.parseInt throw NumberFormatException.
            for (int i = 0; equal == 0 && i < Math.max(store.length, installed.length); i++)
                equal = Integer.compare(i < store.length ? Integer.parseInt(store[i]) : 0, i < installed.length ? Integer.parseInt(installed[i]) : 0);
            // Only a strictly higher fetched version prompts. An equal or lower version shows
            // nothing.
            if ( equal > 0) {
                activity.runOnUiThread(new Runnable() {
                        @Override
                    public void run() {
                        // The response may arrive after the activity has closed, and a dialog
                        // cannot be attached to a finishing or destroyed activity, so this returns
                        // early.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        // The dialog is built as non-cancelable, so back or an outside touch does
                        // not dismiss it; only the OK button acts.
                        new AlertDialog.Builder(activity,R.style.MyDialog)
                                .setTitle("Update")
                                .setMessage("App have update,please update!")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        updateApp(activity, packageName);
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });
            }
        }
    }

    private static void updateApp(Activity activity, String packageName) {
        Log.i("ids", "packageName--" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme is handled by an installed store app. If no activity resolves the
        // intent, startActivity throws ActivityNotFoundException.
        intent.setData(Uri.parse("market://details?id="+packageName));
        activity.startActivity(intent);
    }


    public interface startMainActivity{
    }
}
