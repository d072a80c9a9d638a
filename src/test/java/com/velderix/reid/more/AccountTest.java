/*
 * Drives the account screen against the local server. The first test signs a user in through
 * ServerCase before the activity is built, then checks the shown name, email and age. It renames
 * the user through the dialog, which must change both the label and the server record. Logging out
 * must clear the login flag and return home in mode 0. The second test writes a 60 by 40 PNG into
 * the public pictures folder and picks it through the image selector. The uploaded path must land
 * in preferences, match the server's portrait URL and serve back a 40-pixel-wide image.
 */
package com.velderix.reid.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.ui.AccountActivity;
import com.velderix.reid.ui.MainActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.yancy.imageselector.ImageSelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

/** Account: profile shown and renamed on the server, avatar picked and uploaded, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerCase {

    @Test
    public void profileShownRenamedAndLoggedOut() throws Exception {
        // The sign-in comes first because the screen reads the stored login when it is set up; the
        // id is kept for querying the server afterwards.
        String id = signIn("Ann", "ann@example.com", "pw1234").getString("id");
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        final TextView name = (TextView) account.findViewById(R.id.account_name);
        assertEquals("Ann", name.getText().toString());
        assertEquals("ann@example.com", ((TextView) account.findViewById(R.id.account_email)).getText().toString());
        // signIn registers the birth date 1990/05/01, so the expected age is the current year
        // minus 1990; this expectation ignores the month and day.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990),
                ((TextView) account.findViewById(R.id.account_age)).getText().toString());

        account.findViewById(R.id.account_name_ll).performClick();
        // The rename dialog is the latest dialog shown; the new name is typed into it before it is
        // confirmed.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.account_new_name)).setText("Bea");
        rename.findViewById(R.id.account_change_name_ok).performClick();
        // The rename answer arrives from a background request, so the label is polled rather than
        // asserted at once.
        idleUntil(() -> "Bea".equals(name.getText().toString()));
        // The server's own record is checked too, so a label changed only on screen fails here.
        assertEquals("Bea", new JSONObject(server.call("user.php", "method", "getTopInfo", "id", id))
                .getString("nickName"));

        account.findViewById(R.id.account_log_out).performClick();
        // Log out first opens a confirm dialog; the login is cleared only by its OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.blt_set_ok_fix).performClick();
        assertFalse(MyApplication.preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, true));
        Intent home = shadowOf(account).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // A default of -1 makes a missing personal-mode extra fail instead of passing as 0.
        assertEquals(0, home.getIntExtra(Constants.PREFERENCES_PERSONAL_MODE, -1));
    }

    @Test
    public void avatarPickedUploadedAndServedBack() throws Exception {
        String id = signIn("Ann", "ann@example.com", "pw1234").getString("id");
        // The selector lists images from the public pictures folder, so a test image is written
        // there first.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "me.png"))) {
            // The image is 60 wide and 40 tall, so a centred square cut from it is 40 by 40.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.account_change_photo).performClick();
        // The photo button starts the selector for a result; the captured intent builds the
        // selector with the same extras and routes its result back.
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        Activity selector = Robolectric.buildActivity(ImageSelectorActivity.class, pick.intent).setup().get();
        ListView list = (ListView) selector.findViewById(R.id.imageselector_list);
        // The first row is the single image written above.
        list.performItemClick(null, 0, 0);
        // Hands the selector's result code and data to the account screen as if the selector had
        // finished.
        shadowOf(account).receiveResult(pick.intent, shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());

        // The stored path becomes an "upload/" path only once the server's upload answer is
        // handled.
        idleUntil(() -> MyApplication.preferences.getString(Constants.PREFERENCES_PICTURE_PATH, "")
                .startsWith("upload/"));
        String url = MyApplication.preferences.getString(Constants.PREFERENCES_PICTURE_PATH, "");
        assertEquals(url, new JSONObject(server.call("user.php", "method", "getTopInfo", "id", id))
                .getString("portraitUrl"));
        Bitmap served;
        // The stored path is relative; the base URL is prefixed to fetch the file from the server.
        try (InputStream in = new URL(Constants.ABSOLUTE_URL + url).openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        assertEquals(40, served.getWidth()); // the centred square the picker cut

        account.findViewById(R.id.account_log_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.blt_set_ok_fix).performClick();
        // Logging out leaves the avatar path in preferences.
        assertEquals(url, MyApplication.preferences.getString(Constants.PREFERENCES_PICTURE_PATH, ""));
    }
}
