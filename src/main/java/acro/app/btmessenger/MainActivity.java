package acro.app.btmessenger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Launcher: the chat list, shown by ChatMsgAdapter; messages reach it through the adapter's add().
 */
public class MainActivity extends Activity {
    ListView chatListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatListView = new ListView(this);
        chatListView.setAdapter(new ChatMsgAdapter(this, R.layout.chat_message, new ArrayList<MessageInstance>()));
        setContentView(chatListView);
    }

    @Override
    protected void onDestroy() {
        // Audio rows, shown or kept for reuse, each hold a player and a repeating refresh
        ArrayList<View> rows = new ArrayList<View>();
        // Collects both the rows on screen and the scrap rows the list keeps for reuse, so no
        // audio row is missed.
        chatListView.reclaimViews(rows);
        for (View row : rows) {
            // instanceof is false for a null tag, so rows without a holder are skipped along with
            // rows of other kinds.
            if (row.getTag() instanceof ChatMsgAdapter.AudioViewHolder) {
                ((ChatMsgAdapter.AudioViewHolder) row.getTag()).release();
            }
        }
        super.onDestroy();
    }
}
