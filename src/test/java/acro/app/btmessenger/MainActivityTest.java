/*
 * Robolectric tests that start MainActivity, put messages into the ChatMsgAdapter behind its list,
 * and check the rows the list shows. Before each test a fresh activity is built, and its list and
 * adapter are captured. The row helper runs pending main-looper work, then lays the list out at
 * 480 by 800 pixels, so rows exist as they would on screen. Audio clips are registered with
 * ShadowMediaPlayer under a duration, and the tests advance the main looper's clock to drive
 * playback and the repeating refresh.
 */
package acro.app.btmessenger;

import static android.view.View.INVISIBLE;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts MainActivity under Robolectric and shows messages through the adapter its list uses.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that a test can run the activity on through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;
    private ChatMsgAdapter adapter;

    @Before
    public void startMainActivity() {
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // already set chatListView.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.chatListView;
        // The cast holds because onCreate installs a ChatMsgAdapter.
        adapter = (ChatMsgAdapter) list.getAdapter();
    }

    /**
     * Returns the same message, so it can be passed straight into add().
     */
    private static MessageInstance sent(MessageInstance msg, boolean send) {
        msg.send = send;
        return msg;
    }

    /** An audio message whose clip the device's player (ShadowMediaPlayer) knows to last durationMs. */
    private MessageInstance clip(int durationMs) {
        // The file name carries the duration, so each duration gets its own data source; only the
        // registration below gives the shadow player a length to report.
        File file = new File(activity.getCacheDir(), durationMs + ".3gp");
        // The second MediaInfo argument is the preparation delay, set to zero.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return new MessageInstance("12:00", file);
    }

    /** Lays the list out at a fixed size and returns the row shown for position. */
    private View row(int position) {
        // Runs posted work first, such as the adapter's change notifications, so the layout sees
        // every added message.
        ShadowLooper.idleMainLooper();
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible position; for example, position 40 with
        // position 38 first on screen is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int gravity(View row) {
        View layout = row.findViewById(R.id.chat_linear_layout);
        return ((LinearLayout.LayoutParams) layout.getLayoutParams()).gravity;
    }

    /**
     * Gives the resource id the background drawable was loaded from, which tells the outgoing
     * balloon from the incoming one.
     */
    private static int balloon(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSentAndReceivedTextAndImages() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        adapter.add(sent(new MessageInstance("12:00", "hello"), true));
        adapter.add(sent(new MessageInstance("12:01", "hi"), false));
        adapter.add(sent(new MessageInstance("12:02", bitmap), true));

        View mine = row(0), theirs = row(1), image = row(2);
        assertEquals("hello", text(mine, R.id.singleMessage));
        assertEquals(Gravity.END, gravity(mine));
        assertEquals(R.drawable.balloon_outgoing_normal, balloon(mine.findViewById(R.id.singleMessage)));
        assertEquals("hi", text(theirs, R.id.singleMessage));
        assertEquals(Gravity.START, gravity(theirs));
        assertEquals(R.drawable.balloon_incoming_normal, balloon(theirs.findViewById(R.id.singleMessage)));
        ImageView imageView = image.findViewById(R.id.chat_image);
        assertSame(bitmap, ((BitmapDrawable) imageView.getDrawable()).getBitmap());
        assertEquals(Gravity.END, gravity(image));
    }

    @Test
    public void chatMessageAdapterGivesARowForEachKind() {
        // A second adapter, not attached to the list; its getView is called directly for each
        // kind.
        ChatMessageAdapter kinds = new ChatMessageAdapter(activity, R.layout.chat_message);
        kinds.add(new MessageInstance("12:00", "hello"));
        kinds.add(new MessageInstance("12:01", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        kinds.add(clip(1000));
        // After each text item is added, its dataType is overwritten; dataType 4 lands on index 3,
        // 5 on index 4 and 6 on index 5.
        for (int dataType = 4; dataType <= 6; dataType++) {
            kinds.add(new MessageInstance("12:02", "other"));
            kinds.getItem(dataType - 1).dataType = dataType;
        }

        assertEquals("hello", text(kinds.getView(0, null, list), R.id.singleMessage));
        assertEquals(ImageView.class, kinds.getView(1, null, list).findViewById(R.id.chat_image).getClass());
        // The audio row's layout is expected to be 400 pixels wide.
        assertEquals(400, kinds.getView(2, null, list).findViewById(R.id.chat_linear_layout).getLayoutParams().width);
        assertEquals("Video", ((TextView) kinds.getView(3, null, list)).getText().toString());
        assertEquals("File", ((TextView) kinds.getView(4, null, list)).getText().toString());
        View passed = new View(activity);
        // For dataType 6, the view passed in must come back unchanged.
        assertSame(passed, kinds.getView(5, passed, list));
    }

    @Test
    public void audioRowPlaysPausesAndShowsItsTimes() {
        // 65000 ms is 65 s, shown as 1:05, and it also sets the seek bar maximum.
        adapter.add(clip(65000));
        View row = row(0), play = row.findViewById(R.id.play), pause = row.findViewById(R.id.pause);
        SeekBar seekBar = row.findViewById(R.id.media_seekbar);
        assertEquals("1:05", text(row, R.id.total_time));
        assertEquals(65000, seekBar.getMax());
        assertEquals(VISIBLE, play.getVisibility());
        assertEquals(INVISIBLE, pause.getVisibility());

        play.performClick();
        assertEquals(INVISIBLE, play.getVisibility());
        assertEquals(VISIBLE, pause.getVisibility());
        // 5 s of play, then one 100 ms refresh of the seek bar
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertEquals("0:05", text(row, R.id.run_time));
        // The tolerance of 100 covers one refresh period of drift.
        assertEquals(5000, seekBar.getProgress(), 100);

        pause.performClick();
        assertEquals(VISIBLE, play.getVisibility());
        assertEquals(INVISIBLE, pause.getVisibility());
        // Once paused, three more seconds must leave the run time at 0:05.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("0:05", text(row, R.id.run_time));
    }

    @Test
    public void clipThatCannotBeOpenedShowsARowThatDoesNotPlay() {
        adapter.add(clip(65000));
        // No media info is registered for this file, so the player cannot open it.
        adapter.add(new MessageInstance("12:01", new File(activity.getCacheDir(), "missing.3gp")));
        View row = row(0);
        row.findViewById(R.id.play).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // Position 1 is bound into the row view that has been playing position 0's clip, and that
        // same view must come back.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("", text(row, R.id.total_time));
        assertEquals("", text(row, R.id.run_time));
        row.findViewById(R.id.play).performClick();
        assertEquals(VISIBLE, row.findViewById(R.id.play).getVisibility());
        assertEquals("", text(row(1), R.id.total_time));
        // Binding position 0 back into the same view must restore the clip's 1:05.
        assertEquals("1:05", text(adapter.getView(0, row, list), R.id.total_time));
    }

    @Test
    public void closingTheChatStopsItsClips() {
        adapter.add(clip(65000));
        View row = row(0);
        row.findViewById(R.id.play).performClick();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        // Destroying the activity runs onDestroy, which releases every audio holder; after that,
        // the run time must stay at 0:02.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("0:02", text(row, R.id.run_time));
    }

    @Test
    public void onlyTheUsersDragSeeksTheClip() {
        adapter.add(clip(65000));
        View row = row(0);
        SeekBar seekBar = row.findViewById(R.id.media_seekbar);

        // Calls the listener with fromUser true, as a drag would, which must seek the clip to 30
        // s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("0:30", text(row, R.id.run_time));
        // A change made from code arrives with fromUser false and must not seek.
        seekBar.setProgress(10000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("0:30", text(row, R.id.run_time));
    }

    @Test
    public void scrolledRowsShowTheirOwnMessages() {
        // The kinds cycle through text, image and audio, and sent alternates with i. Each clip
        // lasts i seconds, so the highest index, 59, still fits the 0:%02d pattern.
        for (int i = 0; i < 60; i++) {
            MessageInstance msg = i % 3 == 0 ? new MessageInstance("12:00", "message " + i)
                    : i % 3 == 1 ? new MessageInstance("12:00", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
                    : clip(i * 1000);
            adapter.add(sent(msg, i % 2 == 0));
        }
        // The positions are out of order, so recycled rows get rebound to messages of other kinds.
        for (int position : new int[] {40, 0, 55, 20}) {
            list.setSelection(position);
            row(position);
            for (int i = 0; i < list.getChildCount(); i++) {
                int shown = list.getFirstVisiblePosition() + i;
                MessageInstance msg = adapter.getItem(shown);
                View row = list.getChildAt(i);
                assertEquals("row " + shown, msg.send ? Gravity.END : Gravity.START, gravity(row));
                if (msg.dataType == 1) {
                    assertEquals(msg.message, text(row, R.id.singleMessage));
                } else if (msg.dataType == 2) {
                    ImageView imageView = row.findViewById(R.id.chat_image);
                    assertSame(msg.imageBitmap, ((BitmapDrawable) imageView.getDrawable()).getBitmap());
                } else {
                    // The clip for index shown lasts shown seconds, so it must display 0:shown.
                    assertEquals(String.format("0:%02d", shown), text(row, R.id.total_time));
                }
            }
        }
    }

    @Test
    public void playingClipGoesOnWhenAMessageIsAdded() {
        adapter.add(clip(65000));
        row(0).findViewById(R.id.play).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The new message is appended, so the clip stays at row 0 through the data change.
        adapter.add(new MessageInstance("12:00", "hello"));
        row(0);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Two seconds before the add and three after make 0:05, and the pause button still being
        // visible shows that playback went on.
        assertEquals("0:05", text(row(0), R.id.run_time));
        assertEquals(VISIBLE, row(0).findViewById(R.id.pause).getVisibility());
    }
}
