/*
 * Turns each MessageInstance in the list into a chat row, picking a layout by the message's
 * numeric type code and aligning the bubble right for sent messages and left for received ones.
 * Text and image rows get their content and balloon background bound here; audio rows only get
 * width, alignment and background, while video and file rows are inflated with nothing bound. The
 * MediaPlayer, seek bar and time-label fields, together with updateSeekBar and myHandler, form a
 * playback ticker that is separate from getView.
 */
package acro.app.btmessenger;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class ChatMessageAdapter extends ArrayAdapter<MessageInstance> {
    private Context ctx;

    //reference between Media Button and Seek Bar
    private MediaPlayer mPlayer = null;
    private SeekBar mMediaSeekBar = null;
    private View mPlayMedia = null;
    private View mPauseMedia = null;
    private TextView mRunTime = null;
    private TextView mTotalTime = null;

    //timing objects
    private Handler myHandler = new Handler();
    /**
     * Reads mPlayer, mRunTime and mMediaSeekBar directly, so all three must be assigned before
     * this runnable is first posted.
     */
    public Runnable updateSeekBar = new Runnable() {
        @Override
        public void run() {
            // Minutes and seconds both come from the same millisecond position with no zero
            // padding, so 5000 ms prints as "0:5".
            mRunTime.setText(String.format("%d:%d",
                    TimeUnit.MILLISECONDS.toMinutes(mPlayer.getCurrentPosition()),
                    TimeUnit.MILLISECONDS.toSeconds(mPlayer.getCurrentPosition())));
            // Progress is set in milliseconds, so the bar's maximum must be the track duration in
            // milliseconds for the thumb to line up.
            mMediaSeekBar.setProgress(mPlayer.getCurrentPosition());
            // Reposts itself every 100 ms and keeps ticking until it is removed from myHandler
            // with removeCallbacks.
            myHandler.postDelayed(this, 100);
        }
    };

    /**
     * The res layout is only handed to ArrayAdapter; getView inflates its own layout for each
     * type.
     */
    ChatMessageAdapter(Context ctx, int res) {
        super(ctx, res);
        this.ctx = ctx;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Starting from the recycled view means an unknown type code returns it unchanged.
        View v = convertView;

        // get data item for this position first and check its type
        final MessageInstance msg = getItem(position);
        // Codes 1 to 3 are set by the MessageInstance constructors; 4 and 5 select the video and
        // file layouts.
        int dataType = msg.dataType;


        switch (dataType) {
            case 1: // text
                // A new view is inflated on every call with no parent, so recycled rows are not
                // reused here.
                v = (LayoutInflater.from(getContext())).inflate(R.layout.chat_message, null);
                TextView messageView = v.findViewById(R.id.singleMessage);

                LinearLayout layout = v.findViewById(R.id.chat_linear_layout);
                LinearLayout.LayoutParams chat_layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);        // msg own ? push to right side : left side
                // END places this device's own messages on the trailing side, START places
                // received ones on the leading side.
                chat_layout.gravity = (msg.send) ? Gravity.END : Gravity.START;
                layout.setLayoutParams(chat_layout);

                messageView.setText(msg.message);
                // The balloon drawable follows the same send flag as the alignment, so bubble
                // shape and side always match.
                messageView.setBackgroundResource(msg.send ? R.drawable.balloon_outgoing_normal : R.drawable.balloon_incoming_normal);
                // The single-argument setTextSize interprets 14 as scaled pixels (sp).
                messageView.setTextSize(14);

                break;
            case 2: // image
                //inflate a image layout
                v = (LayoutInflater.from(getContext())).inflate(R.layout.chat_image, null);
                ImageView imageView = v.findViewById(R.id.chat_image);

                //inflate a image into layout
                LinearLayout image_layout = v.findViewById(R.id.chat_linear_layout);
                LinearLayout.LayoutParams chat_image_layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                chat_image_layout.gravity = (msg.send) ? Gravity.END : Gravity.START;
                image_layout.setLayoutParams(chat_image_layout);

                // The image constructor is the one that sets dataType to 2 and fills imageBitmap.
                imageView.setImageBitmap(msg.imageBitmap);
                imageView.setBackgroundResource(msg.send ? R.drawable.balloon_outgoing_normal : R.drawable.balloon_incoming_normal);
                break;
            case 3: // audio
                //inflate an audio layout
                v = (LayoutInflater.from(getContext())).inflate(R.layout.chat_audio, null);

                LinearLayout audio_layout = v.findViewById(R.id.chat_linear_layout);
                LinearLayout.LayoutParams chat_audio_layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // The fixed 400-pixel width overrides WRAP_CONTENT.
                chat_audio_layout.width = 400;
                chat_audio_layout.gravity = (msg.send) ? Gravity.END : Gravity.START;
                audio_layout.setLayoutParams(chat_audio_layout);

                // The balloon is set on the whole row layout here rather than on a single child
                // view.
                audio_layout.setBackgroundResource(msg.send ? R.drawable.balloon_outgoing_normal : R.drawable.balloon_incoming_normal);

                break;
            case 4: // video
                //inflate a video layout
                v = (LayoutInflater.from(getContext())).inflate(R.layout.chat_video, null);

                break;
            case 5: // file
                //inflate a file layout
                v = (LayoutInflater.from(getContext())).inflate(R.layout.chat_file, null);


                break;
            default:
                break;
        }

        return v;
    }

    static class ChatMessageViewHolder{
        TextView messageView; // single message that user talk each other
    }

    static class ChatImageViewHolder{
        ImageView imageView;
    }

    static class ChatAudioViewHolder{
        //reference between Media Button and Seek Bar
        private MediaPlayer mPlayer = null;
        private SeekBar mMediaSeekBar = null;
        private View mPlayMedia = null;
        private View mPauseMedia = null;
        private TextView mRunTime = null;
        private TextView mTotalTime = null;
    }
}
