/*
 * Robolectric tests drive the friends screens (search, requests, contacts, the Friends tab and a
 * friend's profile) against an AppServer started fresh for each test. Each test registers Ann and
 * Bob, builds any server state it needs by calling friend(), and signs a user in by writing the
 * session preferences. It then builds the activity under test and polls with waitFor until the
 * background answers have reached the main looper. Most tests check the screen and also re-read
 * the server through listed(), so a screen that looks right but sent nothing still fails.
 */
package com.velderix.reid.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.velderix.reid.R;
import com.velderix.reid.bean.FriendsInfo;
import com.velderix.reid.ui.MainActivity;
import com.velderix.reid.fragments.FriendsFragment;
import com.velderix.reid.friendsui.ContactsActivity;
import com.velderix.reid.friendsui.FriendsInfoActivity;
import com.velderix.reid.friendsui.MessagesActivity;
import com.velderix.reid.friendsui.SearchFriendsActivity;
import com.velderix.reid.server.AppServer;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The friends jobs: search and request, accept or refuse, contacts, a friend's profile, the Friends tab. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
    /**
     * Set by users() before each test and stopped by stopServer() after it;
     * searchShowsOneAnswerAndAFailedRequestSaysSo stops it and starts a new one so that stopServer
     * still has a running server to stop.
     */
    private AppServer server;
    /**
     * Login answers whose "id" and "token" fields are read by signIn and friend.
     */
    private JSONObject ann, bob;

    /** The phone's address book as ContactsContract serves it: Bob uses the app, Carl does not. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, selection and sort order and always returns the same two rows.
         * MatrixCursor.addRow rejects a row whose length differs from the column count, so the
         * caller's projection must ask for exactly two columns. Bob's number has a space that his
         * registered phone 5550101 lacks, yet the contacts test expects him matched.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{"Bob", "555 0101"});
            c.addRow(new Object[]{"Carl", "555 0202"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void users() throws Exception {
        // Ann registers with no phone and Bob with 5550101, so only Bob can be matched against the
        // address book.
        server = AppServer.start();
        ann = user("Ann", "ann@example.com", "");
        bob = user("Bob", "bob@example.com", "5550101");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Registers the user, ignores that answer, then logs in and returns the parsed login answer.
     * Every account uses the password "pw".
     */
    private JSONObject user(String name, String email, String phone) throws Exception {
        server.call("user.php", "method", "register", "userName", name, "age", "1990/01/01",
                "email", email, "password", "pw", "phone", phone);
        return new JSONObject(server.call("user.php", "method", "login", "email", email, "password", "pw"));
    }

    private static void signIn(JSONObject user) throws Exception {
        // commit() writes synchronously, so an activity built right after this call already sees
        // the new session.
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true)
                .putString(Constants.PREFERENCES_USERID, user.getString("id"))
                .putString(Constants.PREFERENCES_TOKEN, user.getString("token")).commit();
    }

    /**
     * Puts the acting user's token and id in front of the extra key/value pairs, so more must hold
     * whole pairs. Example: friend("friend.php", ann, "method", "requestAdd", "friendId", "7")
     * sends the 8 strings token, <ann token>, id, <ann id>, method, requestAdd, friendId, 7.
     */
    private String friend(String php, JSONObject user, String... more) throws JSONException {
        String[] kv = new String[more.length + 4];
        kv[0] = "token";
        kv[1] = user.getString("token");
        kv[2] = "id";
        kv[3] = user.getString("id");
        System.arraycopy(more, 0, kv, 4, more.length);
        return server.call(php, kv);
    }

    /** The server's "friends" array for the user: method "search" (friends) or "requestAddShow" (requests). */
    private String listed(String method, JSONObject user) {
        try {
            // Serializes the array back to text so callers can compare it with "[]" or search it
            // for a quoted name such as "\"Bob\"".
            return new JSONObject(friend("friend.php", user, "method", method)).getJSONArray("friends").toString();
        } catch (JSONException e) {
            // Wrapped as unchecked so that listed can be called inside BooleanSupplier lambdas,
            // which cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes up to 150 rounds of 20 ms, about three seconds. Each sleep gives a background answer
     * time to arrive, and each idle runs whatever that answer posted to the main looper. It
     * returns quietly on timeout, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean rows(ListView list, int n) {
        // False while no adapter is set, so a poll waits instead of failing on null.
        return list.getAdapter() != null && list.getAdapter().getCount() == n;
    }

    /** Row i as the ListView lays it out. */
    private static View row(ListView list, int i) {
        // A ListView creates child views only after it is measured and laid out, so the list is
        // given a fixed 480×800 size first. getChildAt counts from the first visible row and
        // returns null for a row that is off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Intent next(Activity activity) {
        // Robolectric removes the intent from its queue, so a second call returns the next one,
        // and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static FriendsFragment friendsTab() {
        // setup() takes the activity through create, start and resume. The click and the idle let
        // the tab's fragment transaction commit before it is looked up. get() throws if no
        // FriendsFragment was added.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_friends).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (FriendsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FriendsFragment).findFirst().get();
    }

    @Test
    public void searchedUserGetsARequestAndAcceptingMakesBothFriends() throws Exception {
        signIn(ann);
        SearchFriendsActivity search = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
        search.findViewById(R.id.search_friends_iv).performClick();
        // Checked before anything is typed. Pressing search with an empty box shows this dialog
        // instead of sending a query.
        assertEquals(string(R.string.search_name_empty),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_no_data)).getText().toString());

        ((EditText) search.findViewById(R.id.search_friends_et)).setText("bob");
        // Typing alone starts the search; no button is pressed after setText.
        ListView found = search.findViewById(R.id.add_friends_listView);
        waitFor(() -> rows(found, 1));
        View bobRow = row(found, 0);
        assertEquals("Bob", text(bobRow, R.id.add_friends_name));
        bobRow.findViewById(R.id.add_friends_iv).performClick();
        waitFor(() -> string(R.string.search_friends_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.search_friends_succeed), ShadowToast.getTextOfLatestToast());

        // The session is switched to Bob before MessagesActivity is built, so it loads Bob's
        // pending requests.
        signIn(bob);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView requests = messages.findViewById(R.id.messages);
        waitFor(() -> rows(requests, 1));
        View annRow = row(requests, 0);
        assertEquals("Ann", text(annRow, R.id.messages_friend_name));
        annRow.findViewById(R.id.message_accept).performClick();
        // Accepting first asks for confirmation, and the answer is sent only when the positive
        // button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls the server rather than the screen, then checks both directions and that Bob's
        // request list has been emptied.
        waitFor(() -> listed("search", ann).contains("\"Bob\""));
        assertTrue(listed("search", ann).contains("\"Bob\""));
        assertTrue(listed("search", bob).contains("\"Ann\""));
        assertEquals("[]", listed("requestAddShow", bob));
    }

    @Test
    public void refusedRequestLeavesBothWithoutFriends() throws Exception {
        // The request is made directly on the server, so only Bob's side of the UI is exercised.
        friend("friend.php", ann, "method", "requestAdd", "friendId", bob.getString("id"));
        signIn(bob);
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView requests = messages.findViewById(R.id.messages);
        waitFor(() -> rows(requests, 1));
        // Refusing asks for no confirmation; the click alone sends the answer.
        row(requests, 0).findViewById(R.id.message_refuse).performClick();
        waitFor(() -> listed("requestAddShow", bob).equals("[]"));
        assertEquals("[]", listed("requestAddShow", bob));
        assertEquals("[]", listed("search", ann));
        assertEquals("[]", listed("search", bob));
    }

    @Test
    public void contactsAreMatchedByPhoneToRequestOrInvite() throws Exception {
        // Registers AddressBook under the contacts authority so the app's ContactsContract queries
        // reach it. The permission grant lets the app's READ_CONTACTS check pass.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        signIn(ann);
        SearchFriendsActivity search = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
        search.findViewById(R.id.contacts).performClick();
        Intent open = next(search);
        assertEquals(ContactsActivity.class.getName(), open.getComponent().getClassName());

        // Built from the intent that the contacts button started, so it gets the same extras the
        // app passed.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, open).setup().get();
        ListView users = contacts.findViewById(R.id.has_sign_listView);
        ListView others = contacts.findViewById(R.id.no_sign_listView);
        // Bob has an account and goes to the users list; Carl has none and goes to the invite
        // list.
        waitFor(() -> rows(users, 1) && rows(others, 1));
        View bobRow = row(users, 0);
        assertEquals("Bob", text(bobRow, R.id.friends_name));
        assertEquals(string(R.string.contacts_add), text(bobRow, R.id.add_friends));
        bobRow.findViewById(R.id.add_friends).performClick();
        waitFor(() -> string(R.string.search_friends_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listed("requestAddShow", bob).contains("\"Ann\""));

        View carlRow = row(others, 0);
        assertEquals("Carl", text(carlRow, R.id.friends_name));
        carlRow.findViewById(R.id.add_friends).performClick();
        // For a contact without an account, the same button starts an SMS invite instead of a
        // request. The number is used exactly as the address book holds it, space included.
        Intent sms = next(contacts);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555 0202", sms.getDataString());
        assertEquals(string(R.string.share_text), sms.getStringExtra("sms_body"));
    }

    @Test
    public void friendsTabListsAFriendWhoseProfileShowsStatsAndChallenges() throws Exception {
        // Request and confirmation with "Y" make Ann and Bob friends before any screen opens.
        friend("friend.php", ann, "method", "requestAdd", "friendId", bob.getString("id"));
        friend("friend.php", bob, "method", "confirmAdd", "friendId", ann.getString("id"), "choose", "Y");
        friend("challenge.php", bob, "method", "createChallenge", "challengeType", "daily distance",
                "longTime", "1", "uid", "[" + bob.getString("id") + "]");
        // Seconds since the epoch. The mileage record is keyed five seconds ahead, carrying 1500 m
        // at speed 5.
        long now = System.currentTimeMillis() / 1000;
        friend("challenge.php", bob, "method", "updateActivityInfo",
                "mileageArr", "{\"" + (now + 5) + "\":{\"topSpeed\":5,\"distance\":1500}}");
        // Called between Bob's uploads and Ann's visit; the profile is then expected to list the
        // challenge with rank 1.
        server.advance(7200);
        signIn(ann);

        FriendsFragment tab = friendsTab();
        ListView list = tab.getView().findViewById(R.id.lv_contact);
        waitFor(() -> rows(list, 1));
        View bobRow = row(list, 0);
        assertEquals("Bob", text(bobRow, R.id.friends_item_name));
        bobRow.findViewById(R.id.social_item).performClick();
        // Tapping the row starts FriendsInfoActivity, and its intent is passed to the build below.
        Intent open = next(tab.getActivity());
        assertEquals(FriendsInfoActivity.class.getName(), open.getComponent().getClassName());

        FriendsInfoActivity info = Robolectric.buildActivity(FriendsInfoActivity.class, open).setup().get();
        ListView challenges = info.findViewById(R.id.ranking_listView);
        View decor = info.getWindow().getDecorView();
        // Waits until both the challenge list and the profile name are filled before either is
        // read.
        waitFor(() -> rows(challenges, 1) && text(decor, R.id.friends_info_name).equals("Bob"));
        // 1500 m appears as 1.5 km. The expected 18.0 km/h equals the uploaded speed of 5
        // multiplied by 3.6.
        assertEquals("1.5(km)", text(decor, R.id.friends_info_odo));
        assertEquals("18.0(km/h)", text(decor, R.id.friends_info_avgspeed));
        View done = row(challenges, 0);
        // The item name is the challenge type's text followed by " of " and the creator's name.
        assertEquals(string(R.string.challenge_by_distance) + " of Bob", text(done, R.id.ranking_item_name));
        assertEquals("1", text(done, R.id.ranking_item_rank));
    }

    @Test
    public void friendsTabRefreshesOnPullAndOpensRequestsAndSearch() throws Exception {
        // Bob's request to Ann is left unanswered, so Ann has no friends yet and one request
        // waiting.
        friend("friend.php", bob, "method", "requestAdd", "friendId", ann.getString("id"));
        signIn(ann);
        FriendsFragment tab = friendsTab();
        View root = tab.getView();
        View noFriends = root.findViewById(R.id.no_friends);
        waitFor(() -> noFriends.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noFriends.getVisibility());
        ImageView requests = root.findViewById(R.id.top_back);
        // getCreatedFromResId gives the resource the drawable came from, which changes to
        // message_info while a request waits.
        waitFor(() -> shadowOf(requests.getDrawable()).getCreatedFromResId() == R.mipmap.message_info);
        assertEquals("a request waits", R.mipmap.message_info, shadowOf(requests.getDrawable()).getCreatedFromResId());

        friend("friend.php", ann, "method", "confirmAdd", "friendId", bob.getString("id"), "choose", "Y");
        // Calls the pull-to-refresh callback directly. idleFor then runs main-looper tasks posted
        // up to two seconds ahead.
        tab.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView list = root.findViewById(R.id.lv_contact);
        waitFor(() -> rows(list, 1));
        assertEquals("Bob", text(row(list, 0), R.id.friends_item_name));
        assertEquals(View.GONE, noFriends.getVisibility());

        root.findViewById(R.id.top_back).performClick();
        assertEquals(MessagesActivity.class.getName(), next(tab.getActivity()).getComponent().getClassName());
        root.findViewById(R.id.top_info).performClick();
        assertEquals(SearchFriendsActivity.class.getName(), next(tab.getActivity()).getComponent().getClassName());
    }

    @Test
    public void signedOutTheFriendsTabShowsTheNotLoggedInDialog() {
        // Only the login flag is cleared; the server and the users registered in users() are not
        // used.
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, false).commit();
        FriendsFragment tab = friendsTab();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.challenge_no_log), ((TextView) dialog.findViewById(R.id.tv_no_data)).getText().toString());
        tab.getView().findViewById(R.id.top_info).performClick();
        assertEquals(string(R.string.challenge_no_log), ShadowToast.getTextOfLatestToast());
        // Null here means the tap started no activity.
        assertNull(next(tab.getActivity()));
    }

    /** The nick names the Friends tab lists, in order. */
    private static String names(ListView list) {
        // Reads adapter items rather than child views, so rows that are off screen are counted
        // too. Yields "" when there is no adapter.
        StringBuilder names = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.append(((FriendsInfo.FriendsBean) list.getAdapter().getItem(i)).getNickName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void theFriendsListFollowsTheSearchBox() throws Exception {
        JSONObject bea = user("Bea", "bea@example.com", "");
        for (JSONObject f : new JSONObject[]{bob, bea}) {
            friend("friend.php", ann, "method", "requestAdd", "friendId", f.getString("id"));
            friend("friend.php", f, "method", "confirmAdd", "friendId", ann.getString("id"), "choose", "Y");
        }
        signIn(ann);
        FriendsFragment tab = friendsTab();
        ListView list = tab.getView().findViewById(R.id.lv_contact);
        EditText box = tab.getView().findViewById(R.id.search_friends_et);
        waitFor(() -> rows(list, 2));

        // a letter typed and deleted at once: each friend once
        box.setText("o");
        box.setText("");
        waitFor(() -> rows(list, 2));
        // The extra 300 ms and idle give any late answer from the deleted "o" time to land, so a
        // duplicated or filtered list would show.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Bea", names(list));

        // typed within two seconds: the list ends up matching the whole text
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idle();
        box.setText("b");
        box.setText("bo");
        waitFor(() -> names(list).equals("Bob"));
        assertEquals("Bob", names(list));
    }

    @Test
    public void leavingTheFriendsTabBeforeAFailedAnswerDoesNotCrash() throws Exception {
        // No token is stored, and the id belongs to no account, so the tab's request fails.
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true)
                .putString(Constants.PREFERENCES_USERID, "99").commit(); // an account the server does not have
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The click, the idle and the whole pause, stop and destroy sequence all happen while this
        // thread holds the server's monitor.
        synchronized (server) { // the server answers once the user has left
            main.get().findViewById(R.id.main_friends).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.pause().stop().destroy();
        }
        // About half a second of idling delivers the failed answer after the activity is gone. The
        // test passes by not throwing.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void contactsFiledUnderTheSameLetterCompareEqual() {
        // Sorts by each model's sort letter only; no names are set.
        PinyinComparator order = new PinyinComparator();
        java.util.List<com.velderix.reid.bean.ContactSortModel> all = new java.util.ArrayList<>();
        for (String letter : new String[]{"#", "@", "B", "#", "@", "A"}) {
            com.velderix.reid.bean.ContactSortModel m = new com.velderix.reid.bean.ContactSortModel();
            m.setSortLetters(letter);
            all.add(m);
        }
        for (com.velderix.reid.bean.ContactSortModel x : all) {
            for (com.velderix.reid.bean.ContactSortModel y : all) {
                // Checked for all 36 ordered pairs. Pairs of a model with itself, or of two models
                // sharing a letter, force compare to return 0.
                assertEquals(Integer.signum(order.compare(x, y)), -Integer.signum(order.compare(y, x)));
            }
        }
        all.sort(order);
        StringBuilder sorted = new StringBuilder();
        for (com.velderix.reid.bean.ContactSortModel m : all) sorted.append(m.getSortLetters());
        // Expects "@" first, letters in alphabetical order, and "#" last.
        assertEquals("@@AB##", sorted.toString());
    }

    @Test
    public void searchShowsOneAnswerAndAFailedRequestSaysSo() throws Exception {
        signIn(ann);
        SearchFriendsActivity search = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_friends_et)).setText("b");
        ((EditText) search.findViewById(R.id.search_friends_et)).setText("bo");
        ListView found = search.findViewById(R.id.add_friends_listView);
        // Expected to run its full three seconds without reaching two rows. That gives a second
        // answer, from "b" or "bo", time to be appended if the search kept both.
        waitFor(() -> rows(found, 2));
        assertTrue(rows(found, 1));

        // With the server down, the add request fails and the network toast appears instead of the
        // success toast.
        server.stop();
        row(found, 0).findViewById(R.id.add_friends_iv).performClick();
        waitFor(() -> string(R.string.homefragment_check_network).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.homefragment_check_network), ShadowToast.getTextOfLatestToast());
        // Restarted so that stopServer in @After has a running server to stop.
        server = AppServer.start();
    }

    /** The list showing half its first row, then dragged up as a finger would, so the next rows are bound. */
    private static void scrollFromHalfARow(ListView list, Runnable meanwhile) {
        // Lays out at full size first so that child 0 exists with a real height. Example: a 100 px
        // row gives h = 50, a 480×50 list and three scrolls of 49 px, 147 px in all.
        row(list, 0);
        int h = list.getChildAt(0).getHeight() / 2;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, h);
        meanwhile.run();
        // Each step stays one pixel under the list's height.
        for (int i = 0; i < 3; i++) list.scrollListBy(h - 1);
    }

    @Test
    public void contactsAndAProfileScrollAfterAnAddAndWhileReloading() throws Exception {
        // Carl's phone 5550202 matches the address book's "555 0202", so both contacts have
        // accounts and the users list holds two rows.
        user("Carl", "carl@example.com", "5550202");
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        signIn(ann);
        SearchFriendsActivity search = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
        search.findViewById(R.id.contacts).performClick();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, next(search)).setup().get();
        ListView users = contacts.findViewById(R.id.has_sign_listView);
        waitFor(() -> rows(users, 2));
        scrollFromHalfARow(users, () -> {
            // The add runs while the list shows half a row, and the scroll that follows must still
            // bind the next rows.
            users.getChildAt(0).findViewById(R.id.add_friends).performClick();
            try {
                waitFor(() -> string(R.string.search_friends_succeed).equals(ShadowToast.getTextOfLatestToast()));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(string(R.string.search_friends_succeed), ShadowToast.getTextOfLatestToast());

        for (int n = 0; n < 2; n++) {
            friend("challenge.php", bob, "method", "createChallenge", "challengeType", "daily speed",
                    "longTime", "1", "uid", "[" + bob.getString("id") + "]");
        }
        server.advance(7200);
        // The profile is built with no intent here, and Bob's id is supplied through this
        // preference.
        MyApplication.preferences.edit().putString(Constants.PREFERENCES_FRIEND_ID, bob.getString("id")).commit();
        org.robolectric.android.controller.ActivityController<FriendsInfoActivity> info =
                Robolectric.buildActivity(FriendsInfoActivity.class).setup();
        ListView challenges = info.get().findViewById(R.id.ranking_listView);
        waitFor(() -> rows(challenges, 2));
        // Kept so that the wait below can tell when the resume has installed a new adapter. A
        // scroll happens while that reload is under way.
        Object shown = challenges.getAdapter();
        scrollFromHalfARow(challenges, () -> info.pause().resume());
        waitFor(() -> challenges.getAdapter() != shown);
        assertTrue(rows(challenges, 2));
    }
}
