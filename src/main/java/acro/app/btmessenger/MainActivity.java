package acro.app.btmessenger;

import android.app.Activity;
import android.os.Bundle;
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
}
