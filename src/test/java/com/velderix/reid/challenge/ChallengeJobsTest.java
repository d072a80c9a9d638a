/*
 * Runs the challenge screens end to end under Robolectric against an in-process AppServer that is
 * started fresh for each test and stopped after it. setUp registers three users through user.php
 * and makes the first friends with the other two. Tests then seed server state through call(),
 * create() and accept(), sign a user in by writing preferences, drive the activities by clicks,
 * and check both the screens and the server's answers. Server replies reach the screens
 * asynchronously, so waitFor() polls while idling the main looper, and row() lays a list out so
 * its rows can be found by name.
 */
package com.velderix.reid.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ViewFlipper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velderix.reid.R;
import com.velderix.reid.ui.MainActivity;
import com.velderix.reid.fragments.ChallengeFragment;
import com.velderix.reid.fragments.HistoryFragment;
import com.velderix.reid.fragments.ProgressFragment;
import com.velderix.reid.server.AppServer;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;

import org.json.JSONArray;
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
import com.velderix.reid.ui.RulesActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The challenge jobs against the server replacement: create, invitations, a challenge's page, ranking, rules. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeJobsTest {
    /**
     * Replaced when a test restarts the server, so tearDown stops whichever instance is current.
     */
    private AppServer server;
    /** [id, token] of Ann, Bob and Cat; Ann is friends with Bob and Cat. */
    private String[] ann, bob, cat;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test. The literal ids asserted in the pick tests, 1 for Ann, 2 for
        // Bob and 12 for U12, rest on users being registered in this order.
        server = AppServer.start();
        ann = user("Ann");
        bob = user("Bob");
        cat = user("Cat");
        befriend(ann, bob);
        befriend(ann, cat);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String[] user(String name) throws Exception {
        // Each user gets a distinct email from the lower-cased name and the same password, then
        // logs in to get the id and token.
        String email = name.toLowerCase() + "@x.y";
        server.call("user.php", "method", "register", "email", email, "password", "pw", "userName", name,
                "age", "1990/01/01");
        JSONObject u = new JSONObject(server.call("user.php", "method", "login", "email", email, "password", "pw"));
        // The third entry is the name, which signIn stores as the user name.
        return new String[]{u.getString("id"), u.getString("token"), name};
    }

    private void befriend(String[] a, String[] b) {
        // a asks and b confirms with choose Y, each side using its own token and the other's id.
        server.call("friend.php", "method", "requestAdd", "token", a[1], "friendId", b[0]);
        server.call("friend.php", "method", "confirmAdd", "token", b[1], "friendId", a[0], "choose", "Y");
    }

    private static SharedPreferences.Editor signIn(String[] u) {
        SharedPreferences.Editor e = MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true)
                .putString(Constants.PREFERENCES_USERID, u[0]).putString(Constants.PREFERENCES_TOKEN, u[1])
                .putString(Constants.PREFERENCES_USERNAME, u[2]);
        // Committed at once so an activity built next sees the login; the editor is returned so
        // callers can add keys and commit again.
        e.commit();
        return e;
    }

    private JSONObject call(String method, String... kv) throws Exception {
        // Prepends the method pair to the key-value list: call("seeChallengeInfo", "cid", c) sends
        // method, seeChallengeInfo, cid, c to challenge.php and parses the reply as a JSON object.
        String[] all = new String[kv.length + 2];
        all[0] = "method";
        all[1] = method;
        System.arraycopy(kv, 0, all, 2, kv.length);
        return new JSONObject(server.call("challenge.php", all));
    }

    /** Ann's challenge with the given others invited; returns its id. */
    private String create(String type, String hours, String[]... others) throws Exception {
        // The uid list is bracketed and comma-separated and starts with the creator; with Bob and
        // Cat it is Ann's, Bob's and Cat's ids, and with no others it holds Ann's id alone.
        StringBuilder uids = new StringBuilder("[" + ann[0]);
        for (String[] o : others) uids.append(",").append(o[0]);
        // The challenge type and the duration in hours go as given; the reply's challengeId is
        // returned.
        return call("createChallenge", "token", ann[1], "uid", uids + "]", "challengeType", type,
                "longTime", hours).getString("challengeId");
    }

    private void accept(String[] u) throws Exception {
        // Invitations are listed by the user's id but answered with their token, one
        // acceptChallenge per mid, so every pending invite is accepted.
        JSONArray invites = call("addChallengeShow", "id", u[0]).getJSONArray("userArrs");
        for (int i = 0; i < invites.length(); i++) {
            call("acceptChallenge", "token", u[1], "mid", invites.getJSONObject(i).getString("mid"), "choose", "Y");
        }
    }

    private void ride(String[] u, double topSpeed, double metres) throws Exception {
        // Seconds since the epoch, cut to whole seconds by integer division before the double
        // conversion: 12345678 ms gives the key 12345.0.
        String at = String.valueOf((double) (System.currentTimeMillis() / 1000));
        // One mileage record keyed by that time, with top speed and distance; the ranking test
        // reads 300 and 800 metres back as 0.3 and 0.8.
        call("updateActivityInfo", "token", u[1], "carNumber", "REID L1",
                "mileageArr", "{\"" + at + "\":{\"topSpeed\":" + topSpeed + ",\"distance\":" + metres + "}}");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 polls 20 ms apart, about two seconds; idling the main looper each time lets
        // replies posted from other threads reach the views.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the last poll fails the test with timed out.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Intent next(Activity activity) {
        // Each call removes the intent it returns, so a second call sees the next started
        // activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The laid-out row of a list whose TextView nameId shows name. */
    private static View row(ListView list, int nameId, String name) {
        // Measured and laid out 480 by 1600 so the adapter's rows become children; only rows that
        // fit are searched, and null means no shown row matched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (name.equals(((TextView) r.findViewById(nameId)).getText().toString())) return r;
        }
        return null;
    }

    private static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void annCreatesATwoHourDistanceChallengeWithBob() throws Exception {
        signIn(ann);
        ActivityController<ChallengeMainActivity> main = Robolectric.buildActivity(ChallengeMainActivity.class).setup();
        main.get().findViewById(R.id.challenge_add_friend).performClick();
        // The picker is built from the intent the main screen started, so it gets the same extras.
        Intent pickIntent = next(main.get());
        assertEquals(ChallengeAddFriendsActivity.class.getName(), pickIntent.getComponent().getClassName());
        // Paused and stopped while the picker is in front, then restarted below as on return from
        // the picker.
        main.pause().stop();

        Activity pick = Robolectric.buildActivity(ChallengeAddFriendsActivity.class, pickIntent).setup().get();
        assertEquals(text(R.string.challenge_by_distance), label(pick, R.id.challenge_title));
        ListView friends = pick.findViewById(R.id.challenge_add_friends);
        // Ann has two friends, Bob and Cat, and both are offered.
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
        row(friends, R.id.friends_name, "Bob").findViewById(R.id.add_friends).performClick();
        pick.findViewById(R.id.challenge_friends_confirm).performClick();
        assertTrue(pick.isFinishing());

        main.restart().start().resume();
        main.get().findViewById(R.id.select_time).performClick();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.ll_select_challenge_time).getVisibility());
        ListView hours = main.get().findViewById(R.id.lv_select_time);
        // Row 22 is the one that reads 2 H, as the next check shows.
        hours.performItemClick(null, 22, 22);
        assertEquals("2 H", label(main.get(), R.id.select_challenge_time));
        main.get().findViewById(R.id.challenge_start).performClick();
        // Waits for the screen to finish, then checks the success toast and that the ranking
        // screen was started.
        waitFor(() -> main.get().isFinishing());
        assertEquals(text(R.string.challenge_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(ChallengeRankingActivity.class.getName(), next(main.get()).getComponent().getClassName());

        // The new challenge's id is read back from preferences and checked on the server: its
        // type, its hours, and an invitation for Bob only.
        String cid = MyApplication.preferences.getString(Constants.PREFERENCES_CIDSTRING, "");
        JSONObject info = call("seeChallengeInfo", "cid", cid);
        assertEquals("daily distance", info.getString("challengeType"));
        assertEquals("2", info.getString("longTime"));
        JSONArray invited = call("addChallengeShow", "id", bob[0]).getJSONArray("userArrs");
        assertEquals(1, invited.length());
        assertEquals(cid, invited.getJSONObject(0).getString("cid"));
        assertEquals(0, call("addChallengeShow", "id", cat[0]).getJSONArray("userArrs").length());
    }

    @Test
    public void startChecksNetworkAndLoginThenCreatesASpeedChallengeWithTheDefaults() throws Exception {
        ActivityController<ChallengeMainActivity> main = Robolectric.buildActivity(ChallengeMainActivity.class).setup();
        // Signed out, start only shows the not-logged-in toast.
        main.get().findViewById(R.id.challenge_start).performClick();
        assertEquals(text(R.string.challenge_no_log), ShadowToast.getTextOfLatestToast());

        signIn(ann);
        main.pause().resume();
        ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the no-network check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.get().findViewById(R.id.challenge_start).performClick();
        assertEquals(text(R.string.homefragment_check_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Neither refused start left a challenge on the server.
        assertEquals(0, call("allChallenge", "uid", ann[0]).getJSONArray("challengeArr").length());

        // the arrow shows the speed page; a left swipe there stays on it
        ViewFlipper flipper = main.get().findViewById(R.id.viewFlipper);
        main.get().findViewById(R.id.challenge_next_distance).performClick();
        // A drag from x 300 to x 100, 200 px leftwards, on the page the arrow opened; the flipper
        // must still show child 1.
        flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(1, flipper.getDisplayedChild());
        main.get().findViewById(R.id.challenge_start).performClick();
        waitFor(() -> main.get().isFinishing());
        JSONArray mine = call("allChallenge", "uid", ann[0]).getJSONArray("challengeArr");
        assertEquals(1, mine.length());
        assertEquals("daily speed", mine.getJSONObject(0).getString("challengeType"));
        // The defaults when nothing was picked: 8 hours, one member, and no invitation for Bob.
        assertEquals("8", mine.getJSONObject(0).getString("longTime"));
        assertEquals("1", mine.getJSONObject(0).getString("count"));
        assertEquals(0, call("addChallengeShow", "id", bob[0]).getJSONArray("userArrs").length());
    }

    @Test
    public void bobAcceptsAnnsInvitationAndCatDeclinesIt() throws Exception {
        // Both Bob and Cat are invited to a five-hour speed challenge.
        String cid = create("daily speed", "5", bob, cat);
        signIn(bob);
        Activity inbox = Robolectric.buildActivity(ChallengeMessageActivity.class).setup().get();
        ListView list = inbox.findViewById(R.id.challenge_messages);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View invite = row(list, R.id.messages_friend_name, "Ann");
        // The invite line is the invite text and the type label joined by one space.
        assertEquals(text(R.string.messages_invite) + " " + text(R.string.speed),
                ((TextView) invite.findViewById(R.id.messages_invite)).getText().toString());
        // Accepting asks for confirmation, and the positive button is clicked on the dialog that
        // opens.
        invite.findViewById(R.id.message_accept).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(inbox::isFinishing);
        assertEquals(ChallengeActivity.class.getName(), next(inbox).getComponent().getClassName());
        // Accepting stores the challenge id in preferences and opens the challenge page; the
        // server then counts two members.
        assertEquals(cid, MyApplication.preferences.getString(Constants.PREFERENCES_CIDSTRING, ""));
        assertEquals("2", call("seeChallengeInfo", "cid", cid).getString("count"));

        signIn(cat);
        Activity catInbox = Robolectric.buildActivity(ChallengeMessageActivity.class).setup().get();
        ListView catList = catInbox.findViewById(R.id.challenge_messages);
        waitFor(() -> catList.getAdapter() != null && catList.getAdapter().getCount() == 1);
        // The refusal is confirmed by the list getting a new adapter, which is checked by
        // identity.
        Object shown = catList.getAdapter();
        row(catList, R.id.messages_friend_name, "Ann").findViewById(R.id.message_refuse).performClick();
        waitFor(() -> catList.getAdapter() != shown);
        assertEquals(0, catList.getAdapter().getCount());
        assertEquals(0, call("addChallengeShow", "id", cat[0]).getJSONArray("userArrs").length());
        // Cat's refusal leaves the member count at two.
        assertEquals("2", call("seeChallengeInfo", "cid", cid).getString("count"));
    }

    @Test
    public void challengePageListsPlayersInvitesCatAndBobLeaves() throws Exception {
        String cid = create("daily distance", "24", bob);
        accept(bob);
        // Opens the page as the creator with INCHALLENGE 00; Bob's 01 below hides the add button.
        signIn(ann).putString(Constants.PREFERENCES_CIDSTRING, cid).putString(Constants.PREFERENCES_INCHALLENGE, "00")
                .putBoolean(Constants.PREFERENCES_IN_PROGRESS, true).commit();
        Activity page = Robolectric.buildActivity(ChallengeActivity.class).setup().get();
        ListView players = page.findViewById(R.id.challenge_player);
        waitFor(() -> players.getAdapter() != null && players.getAdapter().getCount() == 2);
        assertTrue(row(players, R.id.friends_item_name, "Bob") != null);
        assertEquals("2", label(page, R.id.challenge_people_count));
        assertEquals(text(R.string.challenge_by_distance), label(page, R.id.challenge_style));

        page.findViewById(R.id.challenge_start_add).performClick();
        Activity pick = Robolectric.buildActivity(ChallengeAddFriendsActivity.class, next(page)).setup().get();
        ListView friends = pick.findViewById(R.id.challenge_add_friends);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
        row(friends, R.id.friends_name, "Cat").findViewById(R.id.add_friends).performClick();
        // From the challenge page a pick invites at once, signalled by the toast, and the server
        // then lists the invitation for Cat.
        waitFor(() -> text(R.string.challenge_add_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(cid, call("addChallengeShow", "id", cat[0]).getJSONArray("userArrs").getJSONObject(0).getString("cid"));

        signIn(bob).putString(Constants.PREFERENCES_INCHALLENGE, "01").commit();
        Activity bobPage = Robolectric.buildActivity(ChallengeActivity.class).setup().get();
        assertEquals(View.GONE, bobPage.findViewById(R.id.challenge_start_add).getVisibility());
        bobPage.findViewById(R.id.challenge_activity_quit).performClick();
        // The OK view of the quit dialog confirms leaving.
        ShadowDialog.getLatestDialog().findViewById(R.id.blt_set_ok_fix).performClick();
        waitFor(bobPage::isFinishing);
        assertEquals(text(R.string.quit_success), ShadowToast.getTextOfLatestToast());
        // Bob's leaving drops the count to one.
        assertEquals("1", call("seeChallengeInfo", "cid", cid).getString("count"));

        // once the challenge is over, leaving it says so and the page stays
        server.advance(25 * 3600);
        // Moved 25 hours ahead, past the 24-hour duration; the top info view then opens a dialog
        // with the same OK view.
        page.findViewById(R.id.top_info_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.blt_set_ok_fix).performClick();
        waitFor(() -> text(R.string.quit_end_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!page.isFinishing());
    }

    @Test
    public void rankingPutsTheLongerDistanceFirstAndItsPlayerIsCheered() throws Exception {
        String cid = create("daily distance", "24", bob);
        accept(bob);
        // Ann rides 300 m at top speed 4 and Bob 800 m at top speed 3, so distance decides the
        // order, not speed.
        ride(ann, 4, 300);
        ride(bob, 3, 800);
        signIn(ann).putString(Constants.PREFERENCES_CIDSTRING, cid).commit();
        Activity ranking = Robolectric.buildActivity(ChallengeRankingActivity.class).setup().get();
        ListView list = ranking.findViewById(R.id.challenge_ranking);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View first = row(list, R.id.ranking_item_name, "Bob");
        // Bob's row must be the first child, so Bob ranks first.
        assertEquals(first, list.getChildAt(0));
        // 800 and 300 metres are shown as 0.8 and 0.3.
        assertEquals("0.8", ((TextView) first.findViewById(R.id.ranking_item_value)).getText().toString());
        View second = list.getChildAt(1);
        assertEquals("Ann", ((TextView) second.findViewById(R.id.ranking_item_name)).getText().toString());
        assertEquals("0.3", ((TextView) second.findViewById(R.id.ranking_item_value)).getText().toString());
        assertEquals("2", ((TextView) second.findViewById(R.id.ranking_item_rank)).getText().toString());

        // Clicking a row starts that player's profile, and the started intent builds it.
        first.performClick();
        Intent profileIntent = next(ranking);
        assertEquals(ChallengeProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        Activity profile = Robolectric.buildActivity(ChallengeProfileActivity.class, profileIntent).setup().get();
        waitFor(() -> "Bob".equals(label(profile, R.id.player_name)));
        profile.findViewById(R.id.profile_cheer).performClick();
        waitFor(() -> (text(R.string.profile_cheer) + "(1)").equals(label(profile, R.id.profile_cheer)));
        profile.findViewById(R.id.profile_taunt).performClick();
        // Each button shows its label with a count in parentheses; taunting leaves the cheer count
        // at one.
        waitFor(() -> (text(R.string.profile_taunt) + "(1)").equals(label(profile, R.id.profile_taunt)));
        assertEquals(text(R.string.profile_cheer) + "(1)", label(profile, R.id.profile_cheer));
    }

    @Test
    public void rulesOpenFromTheNewChallengeScreenAndClose() {
        signIn(ann);
        Activity main = Robolectric.buildActivity(ChallengeMainActivity.class).setup().get();
        main.findViewById(R.id.challenge_rule).performClick();
        Intent rulesIntent = next(main);
        assertEquals(RulesActivity.class.getName(), rulesIntent.getComponent().getClassName());
        Activity rules = Robolectric.buildActivity(RulesActivity.class, rulesIntent).setup().get();
        // The rules text must appear somewhere among the screen's TextViews.
        assertTrue(shownTexts(rules.getWindow().getDecorView()).contains(text(R.string.challenge_rules_text)));
        rules.findViewById(R.id.top_back).performClick();
        assertTrue(rules.isFinishing());
    }

    private static String shownTexts(View v) {
        // Depth-first concatenation of every TextView's text, including subclasses such as
        // buttons; views that are neither contribute nothing.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(shownTexts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void pickingTogglesEachFriendAndBackKeepsThePick() throws Exception {
        String[] u12 = null;
        // U4 to U12 are registered, but only U12 becomes Bob's friend, so Bob has two friends, Ann
        // and U12.
        for (int n = 4; n <= 12; n++) u12 = user("U" + n);
        befriend(bob, u12);
        // Bob picks, with picker type 01 stored in preferences.
        signIn(bob).putString(Constants.PREFERENCES_ADDFRIENDTYPE, "01").commit();
        Activity pick = Robolectric.buildActivity(ChallengeAddFriendsActivity.class).setup().get();
        ListView friends = pick.findViewById(R.id.challenge_add_friends);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
        row(friends, R.id.friends_name, "U12").findViewById(R.id.add_friends).performClick();
        row(friends, R.id.friends_name, "Ann").findViewById(R.id.add_friends).performClick();
        // A second click on Ann takes her pick back.
        row(friends, R.id.friends_name, "Ann").findViewById(R.id.add_friends).performClick();
        pick.findViewById(R.id.challenge_friends_confirm).performClick();
        // The saved list starts with the signed-in user's id, 2, followed by the picks; Ann,
        // toggled twice, is absent.
        assertEquals("[2,12]", MyApplication.preferences.getString(Constants.PREFERENCES_UIDADDSTRING, ""));

        Activity again = Robolectric.buildActivity(ChallengeAddFriendsActivity.class).setup().get();
        ListView list = again.findViewById(R.id.challenge_add_friends);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        row(list, R.id.friends_name, "Ann").findViewById(R.id.add_friends).performClick();
        again.findViewById(R.id.top_back).performClick();
        // Reopened, picking Ann and leaving by back stores Bob's id and Ann's, 1, without U12.
        assertEquals("[2,1]", MyApplication.preferences.getString(Constants.PREFERENCES_UIDADDSTRING, ""));
    }

    @Test
    public void challengeTabListsRunningAndFinishedChallengesAndRefreshes() throws Exception {
        // A one-hour speed challenge that Ann rides in, moved two hours on past its end, and then
        // a running 24-hour distance one; Bob is in both.
        String ended = create("daily speed", "1", bob);
        accept(bob);
        ride(ann, 5, 100);
        server.advance(2 * 3600);
        String running = create("daily distance", "24", bob);
        accept(bob);
        signIn(bob);
        // The home screen is opened with personal mode 1; its challenge tab shows the in-progress
        // list, not the history.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Constants.PREFERENCES_PERSONAL_MODE, 1);
        MainActivity host = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        host.findViewById(R.id.main_challenge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fragments(host, ProgressFragment.class));
        assertEquals(0, fragments(host, HistoryFragment.class));

        ListView inProgress = host.findViewById(R.id.challenge_subject);
        waitFor(() -> inProgress.getAdapter() != null && inProgress.getAdapter().getCount() == 1);
        // The row's title is the distance label, a space and the creator's name.
        row(inProgress, R.id.tv_challenges_title, text(R.string.challenges_by_distance) + " Ann").performClick();
        assertEquals(ChallengeRankingActivity.class.getName(), next(host).getComponent().getClassName());
        SharedPreferences prefs = MyApplication.preferences;
        assertEquals(running, prefs.getString(Constants.PREFERENCES_CIDSTRING, ""));
        // Opening a running challenge stores its id, INCHALLENGE 01 and the in-progress flag.
        assertEquals("01", prefs.getString(Constants.PREFERENCES_INCHALLENGE, ""));
        assertTrue(prefs.getBoolean(Constants.PREFERENCES_IN_PROGRESS, false));

        // left elsewhere, the challenge is gone after a pull to refresh
        call("outChallenge", "token", bob[1], "cid", running);
        // The in-progress tab is found among the home tabs and their children and refreshed
        // directly.
        ProgressFragment progress = (ProgressFragment) tabs(host).stream()
                .filter(f -> f instanceof ProgressFragment).findFirst().get();
        progress.onRefresh();
        // Two seconds of looper time let any delayed refresh work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> host.findViewById(R.id.challenges_no_info).getVisibility() == View.VISIBLE);
        assertEquals(0, inProgress.getAdapter().getCount());

        host.findViewById(R.id.challenge_history_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = host.findViewById(R.id.ranking_listView);
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
        // History titles join the speed label and the name with no space; Bob, who did not ride,
        // ranks 2.
        View done = row(history, R.id.ranking_item_name, text(R.string.challenge_by_speed) + "Ann");
        assertEquals("2", ((TextView) done.findViewById(R.id.ranking_item_rank)).getText().toString());
        done.performClick();
        assertEquals(ChallengeRankingActivity.class.getName(), next(host).getComponent().getClassName());
        assertEquals(ended, prefs.getString(Constants.PREFERENCES_CIDSTRING, ""));
        // Opening a finished challenge stores its id and clears the in-progress flag.
        assertTrue(!prefs.getBoolean(Constants.PREFERENCES_IN_PROGRESS, true));

        host.findViewById(R.id.challenge_intent).performClick();
        assertEquals(ChallengeMessageActivity.class.getName(), next(host).getComponent().getClassName());
        host.findViewById(R.id.challenge_create).performClick();
        assertEquals(ChallengeMainActivity.class.getName(), next(host).getComponent().getClassName());
    }

    /**
     * Counts the visible fragments of the given type among the home tabs and their children.
     */
    private static int fragments(FragmentActivity host, Class<?> type) {
        int n = 0;
        for (Fragment f : tabs(host)) if (type.isInstance(f) && f.isVisible()) n++;
        return n;
    }

    /** The home screen's tabs and the tabs inside them. */
    private static List<Fragment> tabs(FragmentActivity host) {
        List<Fragment> all = new ArrayList<>();
        // Only added fragments are asked for their child manager, which throws for a fragment that
        // is not attached; children are gathered one level down.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            all.add(f);
            if (f.isAdded()) all.addAll(f.getChildFragmentManager().getFragments());
        }
        return all;
    }

    @Test
    public void challengeTabSurvivesAClearedPickAndARotation() throws Exception {
        signIn(bob);
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        host.get().findViewById(R.id.main_challenge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioGroup) host.get().findViewById(R.id.challenge_bottom_rg)).clearCheck();

        // With no tab checked, the home screen is recreated as on rotation; its challenge tab must
        // come back once and hold exactly one list.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0;
        for (Fragment f : host.get().getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ChallengeFragment) || f.getView() == null) continue;
            ViewGroup container = f.getView().findViewById(R.id.fragment_container01);
            assertEquals("one list per challenge tab", 1, container.getChildCount());
            shown++;
        }
        assertEquals("one challenge tab on the recreated home screen", 1, shown);
    }

    /** The list laid out h pixels high; rows scrolled away give their views to the rows coming in. */
    private static void layOut(ListView list, int h) {
        // 480 wide and exactly h tall; a short height keeps only the rows that fit as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, h);
    }

    /**
     * Like row() but without laying out: only the current children are searched, by friend name,
     * and null means none shows it.
     */
    private static View shown(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (name.equals(((TextView) r.findViewById(R.id.friends_name)).getText().toString())) return r;
        }
        return null;
    }

    @Test
    public void pickedFriendsShowOnTheirOwnRowsAndSearchRowsAreNotMixed() throws Exception {
        Activity signedOut = Robolectric.buildActivity(ChallengeAddFriendsActivity.class).setup().get();
        // Signed out, leaving by back stores an empty pick list.
        signedOut.findViewById(R.id.top_back).performClick();
        assertEquals("[]", MyApplication.preferences.getString(Constants.PREFERENCES_UIDADDSTRING, ""));

        befriend(ann, user("Dan"));
        signIn(ann);
        // Both picker types, 01 and 02, are checked the same way.
        for (String type : new String[]{"01", "02"}) {
            MyApplication.preferences.edit().putString(Constants.PREFERENCES_ADDFRIENDTYPE, type).commit();
            Activity pick = Robolectric.buildActivity(ChallengeAddFriendsActivity.class).setup().get();
            ListView list = pick.findViewById(R.id.challenge_add_friends);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
            // Laid out 100 tall to learn a row's height, then one and a half rows tall, so only
            // part of the list is bound.
            layOut(list, 100);
            int h = list.getChildAt(0).getHeight() * 3 / 2;
            layOut(list, h);
            shown(list, "Bob").findViewById(R.id.add_friends).performClick();
            // Scrolling one pixel short of the height moves Bob's picked row away, and the rows
            // coming in may reuse its view; Dan's, unpicked, must still show the add image.
            list.scrollListBy(h - 1);
            layOut(list, h);
            View dan = shown(list, "Dan").findViewById(R.id.add_friends);
            assertEquals(type, View.VISIBLE, dan.getVisibility());
            assertEquals(type, R.mipmap.challenge_addfriend, shadowOf(dan.getBackground()).getCreatedFromResId());
        }

        MyApplication.preferences.edit().putString(Constants.PREFERENCES_ADDFRIENDTYPE, "01").commit();
        ActivityController<ChallengeAddFriendsActivity> pick = Robolectric.buildActivity(ChallengeAddFriendsActivity.class).setup();
        ListView list = pick.get().findViewById(R.id.challenge_add_friends);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        row(list, R.id.friends_name, "Bob").findViewById(R.id.add_friends).performClick();
        // Pause and resume reload the list; Bob is then clicked again, and the confirmed list
        // below still holds him.
        pick.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 3);
        row(list, R.id.friends_name, "Bob").findViewById(R.id.add_friends).performClick();

        // two keystrokes, two answers: the list shows one of them
        ((TextView) pick.get().findViewById(R.id.search_friends_et)).setText("b");
        ((TextView) pick.get().findViewById(R.id.search_friends_et)).setText("bo");
        // Unlike waitFor, this stops early only if a second row appears, so a list holding both
        // answers would be caught; otherwise it idles the full two seconds and then expects one
        // row.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        pick.get().findViewById(R.id.challenge_friends_confirm).performClick();
        // The confirmed list holds Ann's id followed by Bob's.
        assertEquals("[" + ann[0] + "," + bob[0] + "]",
                MyApplication.preferences.getString(Constants.PREFERENCES_UIDADDSTRING, ""));
    }

    /** The list showing half its first row, then dragged up as a finger would, so the next rows are bound. */
    private static void scrollFromHalfARow(ListView list, Runnable meanwhile) {
        layOut(list, 100);
        // Half a row tall: the first row only partly shows, so each scroll binds new rows.
        layOut(list, list.getChildAt(0).getHeight() / 2);
        // Runs between layout and scrolling, so a reload started here is in flight while the list
        // scrolls.
        meanwhile.run();
        // Three drags, each one pixel short of the list's height.
        for (int i = 0; i < 3; i++) list.scrollListBy(list.getHeight() - 1);
    }

    @Test
    public void invitationsOpenAfterAResumeAndTheListKeepsItsRowsAfterNo() throws Exception {
        create("daily speed", "5", cat);
        signIn(cat);
        ActivityController<ChallengeMessageActivity> inbox = Robolectric.buildActivity(ChallengeMessageActivity.class).setup();
        ListView list = inbox.get().findViewById(R.id.challenge_messages);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Object shown = list.getAdapter();
        // The accept button is taken before pause and resume reload the list, and clicked after.
        View accept = row(list, R.id.messages_friend_name, "Ann").findViewById(R.id.message_accept);
        inbox.pause().resume();
        accept.performClick();
        // The wait is for the reload that the resume started; the invitation row is still there
        // after it.
        ShadowAlertDialog.getLatestDialog().dismiss();
        waitFor(() -> list.getAdapter() != shown);
        // Accepted again, and this time answered with the negative button.
        row(list, R.id.messages_friend_name, "Ann").findViewById(R.id.message_accept).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after idling, the ListView's own item count must equal the adapter's; then the
        // list empties and the server holds no invitation for Cat.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, call("addChallengeShow", "id", cat[0]).getJSONArray("userArrs").length());
    }

    @Test
    public void challengesAndRankingScrollWhileTheScreenReloadsOnResume() throws Exception {
        String cid = create("daily distance", "24", bob);
        accept(bob);
        // A second challenge for Ann alone, so her challenge list has two rows.
        create("daily speed", "24");
        signIn(ann).putString(Constants.PREFERENCES_CIDSTRING, cid).commit();
        ActivityController<ChallengeSubjectActivity> subject = Robolectric.buildActivity(ChallengeSubjectActivity.class).setup();
        ListView challenges = subject.get().findViewById(R.id.challenge_subject);
        waitFor(() -> challenges.getAdapter() != null && challenges.getAdapter().getCount() == 2);
        Object shown = challenges.getAdapter();
        scrollFromHalfARow(challenges, () -> subject.pause().resume());
        // The resume reload replaces the adapter, and the list must still show both challenges.
        waitFor(() -> challenges.getAdapter() != shown);
        assertEquals(2, challenges.getAdapter().getCount());

        // Built with the challenge id from the sign-in above still in preferences; it lists Ann
        // and Bob.
        ActivityController<ChallengeRankingActivity> ranking = Robolectric.buildActivity(ChallengeRankingActivity.class).setup();
        ListView players = ranking.get().findViewById(R.id.challenge_ranking);
        waitFor(() -> players.getAdapter() != null && players.getAdapter().getCount() == 2);
        Object ranked = players.getAdapter();
        scrollFromHalfARow(players, () -> ranking.pause().resume());
        waitFor(() -> players.getAdapter() != ranked);
        assertEquals(2, players.getAdapter().getCount());
    }

    @Test
    public void aCreateThatCannotReachTheServerSaysSoAndStartSendsAgain() throws Exception {
        signIn(ann);
        Activity main = Robolectric.buildActivity(ChallengeMainActivity.class).setup().get();
        // Stopped before start is clicked, so the create request cannot get an answer.
        server.stop();
        main.findViewById(R.id.challenge_start).performClick();
        waitFor(() -> text(R.string.challenge_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The new server goes into the field so tearDown stops it.
        server = AppServer.start();
        // With the toasts cleared, the next wait passes only on a new failure toast, so the second
        // click must have sent a request of its own.
        ShadowToast.reset();
        main.findViewById(R.id.challenge_start).performClick();
        waitFor(() -> text(R.string.challenge_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
