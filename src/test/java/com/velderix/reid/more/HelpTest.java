/*
 * Walks through the help screens reached from the More tab, with no server involved. The More
 * tab's help row must start HelpActivity. Each of three topic rows must open HelpInfoActivity with
 * the matching title and a bundled asset page in its WebView. Three further rows are checked only
 * for the screen they start. A link on the videos screen must hand a clip URL to an external
 * viewer.
 */
package com.velderix.reid.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.ui.HelpActivity;
import com.velderix.reid.ui.HelpInfoActivity;
import com.velderix.reid.ui.MainActivity;
import com.velderix.reid.ui.UserManualActivity;
import com.velderix.reid.ui.VideosActivity;
import com.velderix.reid.ui.WeChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help, from the More tab's entry: its three topics open their bundled pages; manual, videos and WeChat open their screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpLeadsToEachTopicAndScreen() throws Exception {
        // HelpTest does not extend ServerCase, so no server is started for these screens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // openMoreTab switches MainActivity to the More tab and returns its view, where the help
        // row lives.
        MoreTest.openMoreTab(main).findViewById(R.id.ll_more_info_help).performClick();
        Intent entry = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), entry.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, entry).setup().get();
        // The three arrays run in parallel: row i must open a page titled titles[i] that loads
        // pages[i].
        int[] rows = {R.id.help_introduction, R.id.help_common_problems, R.id.help_customer_service};
        int[] titles = {R.string.help_introduction, R.string.help_common_problems, R.string.help_customer_service};
        String[] pages = {"introduction_en.html", "problems_en.html", "service_en.html"};
        for (int i = 0; i < rows.length; i++) {
            help.findViewById(rows[i]).performClick();
            Intent next = shadowOf(help).getNextStartedActivity();
            assertEquals(HelpInfoActivity.class.getName(), next.getComponent().getClassName());
            // Built from the captured intent, so it receives whatever extras HelpActivity set for
            // the topic.
            HelpInfoActivity info = Robolectric.buildActivity(HelpInfoActivity.class, next).setup().get();
            assertEquals(help.getString(titles[i]), ((TextView) info.findViewById(R.id.text_title)).getText().toString());
            WebView web = (WebView) info.findViewById(R.id.webView);
            // The WebView shadow records the last loaded URL; the page comes from the app's
            // assets, the English version here.
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            // Opening the asset throws if it is absent, which fails the test.
            info.getAssets().open(pages[i]).close(); // the page is bundled
        }
        // These rows are checked only for which activity they start.
        int[] entries = {R.id.help_user_manual, R.id.help_videos, R.id.help_we_chat};
        Class<?>[] screens = {UserManualActivity.class, VideosActivity.class, WeChatActivity.class};
        for (int i = 0; i < entries.length; i++) {
            help.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        }
        // Built on its own with no intent; its second link must start an ACTION_VIEW intent whose
        // data is the clip's URL.
        VideosActivity videos = Robolectric.buildActivity(VideosActivity.class).setup().get();
        videos.findViewById(R.id.video_url02).performClick();
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://videos.example/play/clip02.mp4", play.getDataString());
    }
}
