/*
 * Builds list rows for a chat, each message shown as a balloon of text, image or playable audio,
 * aligned to the end when the message was sent and to the start otherwise. getView inflates a row
 * for the message's kind on first use and stores a holder in the row's tag; when the list hands
 * back a recycled row, that tag decides which views receive the new message's content. Each audio
 * holder owns a MediaPlayer and a Handler loop that keep its seek bar and clock in step with
 * playback, and it is released when its row is rebound to another message.
 */
package acro.app.btmessenger;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ChatMsgAdapter extends ArrayAdapter<MessageInstance> {

    /**
     * Cast to Activity when a row is inflated, so it must be an Activity.
     */
    Context context;
    int layoutResourceId;
    /**
     * Backing list, also handed to the superclass; getItem, getCount and getView read it directly.
     */
    ArrayList<MessageInstance> chatMessageList;

    public ChatMsgAdapter(Context context, int layoutResourceId,
                          ArrayList<MessageInstance> chatMessageList) {
        super(context, layoutResourceId, chatMessageList);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.chatMessageList = chatMessageList;
    }

    /**
     * Reads the backing list directly, so the position must be within 0 to getCount() - 1.
     */
    public MessageInstance getItem(int position) {
        return chatMessageList.get(position);
    }

    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return chatMessageList != null ? chatMessageList.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Three view types, one per message kind, so the list only offers a recycled row to a
        // position of the same kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps dataType 1, 2 and 3 (text, image, audio) to view types 0, 1 and 2; for example, an
        // audio message with dataType 3 gets type 2. dataType must stay within 1 to 3 to fit the
        // count declared above.
        return chatMessageList.get(position).dataType - 1;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        MessageInstance msgInstance = chatMessageList.get(position);
        // No row to reuse: inflate the layout for this message's kind and fill it in. The else
        // branch rebinds a recycled row instead.
        if (row == null) {
            switch (msgInstance.dataType) {
                case 1: {
                    if (row == null) {
                        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                        row = inflater.inflate(R.layout.chat_message, parent, false);
                        TextView messageView = row.findViewById(R.id.singleMessage);
                        LinearLayout layout = row.findViewById(R.id.chat_linear_layout);
                        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Sent messages sit at the end of the row and received ones at the start;
                        // the same flag picks the outgoing or incoming balloon below.
                        layout_params.gravity = (msgInstance.send) ? Gravity.END : Gravity.START;
                        layout.setLayoutParams(layout_params);
                        messageView.setText(msgInstance.message);
                        messageView.setBackgroundResource(msgInstance.send ? R.drawable.balloon_outgoing_normal : R.drawable.balloon_incoming_normal);
                        // setTextSize(float) takes scaled pixels.
                        messageView.setTextSize(14.0f);

                        MessageViewHolder messageViewHolder = new MessageViewHolder();
                        messageViewHolder.messageView = row.findViewById(R.id.singleMessage);
                        // The holder saves the findViewById call when this row is recycled.
                        row.setTag(messageViewHolder);
                    }
                }
                break;
                case 2: {
                    if (row == null) {
                        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                        row = inflater.inflate(R.layout.chat_image, parent, false);

                        LinearLayout image_layout = row.findViewById(R.id.chat_linear_layout);
                        LinearLayout.LayoutParams image_layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        image_layout_params.gravity = (msgInstance.send) ? Gravity.END : Gravity.START;
                        image_layout.setLayoutParams(image_layout_params);

                        ImageViewHolder imageViewHolder = new ImageViewHolder();
                        imageViewHolder.imageView = row.findViewById(R.id.chat_image);
                        // The message's bitmap is set as it is; nothing here loads or decodes it.
                        imageViewHolder.imageView.setImageBitmap(msgInstance.imageBitmap);
                        imageViewHolder.imageView.setBackgroundResource(msgInstance.send ? R.drawable.balloon_outgoing_normal : R.drawable.balloon_incoming_normal);

                        row.setTag(imageViewHolder);
                    }

                }

                break;
                case 3: {
                    if (row == null) {
                        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                        row = inflater.inflate(R.layout.chat_audio, parent, false);

                        LinearLayout audio_layout = row.findViewById(R.id.chat_linear_layout);
                        LinearLayout.LayoutParams audio_layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // LayoutParams width is in pixels, so audio balloons are 400 px wide.
                        // Recycled rows keep this width, because only the gravity is changed
                        // later.
                        audio_layout_params.width = 400;
                        audio_layout_params.gravity = (msgInstance.send) ? Gravity.END : Gravity.START;
                        audio_layout.setLayoutParams(audio_layout_params);
                        // For audio, the balloon goes on the whole layout that holds the controls,
                        // not on a single view.
                        audio_layout.setBackgroundResource(msgInstance.send ? R.drawable.balloon_outgoing_normal : R.drawable.balloon_incoming_normal);


                        // The constructor opens the clip, finds the controls and wires their
                        // listeners; the assignments below set the same views again.
                        ChatMsgAdapter.AudioViewHolder audioViewHolder = new AudioViewHolder(row, context, msgInstance);
                        audioViewHolder.mPlayMedia = row.findViewById(R.id.play);
                        audioViewHolder.mPauseMedia = row.findViewById(R.id.pause);
                        audioViewHolder.mMediaSeekBar = row.findViewById(R.id.media_seekbar);
                        audioViewHolder.mRunTime = row.findViewById(R.id.run_time);
                        audioViewHolder.mTotalTime = row.findViewById(R.id.total_time);

                        row.setTag(audioViewHolder);
                    }
                }
                break;
            }
        } else {
            // Recycled row: set this message on the views held by its tag
            Object tag = row.getTag();
            // Every row layout has a chat_linear_layout, so alignment is reset here for any kind.
            // The existing params object is reused and keeps the width it was created with.
            LinearLayout layout = row.findViewById(R.id.chat_linear_layout);
            LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            layout_params.gravity = (msgInstance.send) ? Gravity.END : Gravity.START;
            layout.setLayoutParams(layout_params);
            int balloon = msgInstance.send ? R.drawable.balloon_outgoing_normal : R.drawable.balloon_incoming_normal;
            // The tag's type shows which kind the row was inflated for.
            if (tag instanceof MessageViewHolder) {
                MessageViewHolder messageViewHolder = (MessageViewHolder) row.getTag();
                TextView messageView = messageViewHolder.messageView;
                messageView.setText(msgInstance.message);
                messageView.setBackgroundResource(balloon);
            } else if (tag instanceof ImageViewHolder) {
                ImageViewHolder imageViewHolder = (ImageViewHolder) row.getTag();
                ImageView imageView = imageViewHolder.imageView;
                imageView.setImageBitmap(msgInstance.imageBitmap);
                imageView.setBackgroundResource(balloon);
            } else {
                // Any tag that is neither a text holder nor an image holder is taken to be an
                // audio holder.
                AudioViewHolder audioViewHolder = (AudioViewHolder) row.getTag();
                View playMedia = audioViewHolder.mPlayMedia;
                View pauseMedia = audioViewHolder.mPauseMedia;
                TextView totalTime = audioViewHolder.mTotalTime;
                TextView runTime = audioViewHolder.mRunTime;
                SeekBar seekBar = audioViewHolder.mMediaSeekBar;
                layout.setBackgroundResource(balloon);
                // Another message's clip: its own holder and player; the same message keeps playing
                if (audioViewHolder.msg != msgInstance) {
                    // Frees the previous message's player and stops its refresh loop. The controls
                    // are then reset so the new clip starts at zero, showing the play button.
                    audioViewHolder.release();
                    playMedia.setVisibility(View.VISIBLE);
                    pauseMedia.setVisibility(View.INVISIBLE);
                    totalTime.setText("");
                    runTime.setText("");
                    seekBar.setProgress(0);
                    // The new holder opens this message's clip and rewires the buttons and seek
                    // bar, replacing the old holder's listeners.
                    row.setTag(new AudioViewHolder(row, context, msgInstance));
                }
            }
        }

        // The returned row carries its holder in the tag for the next time the list recycles it.
        return row;
    }

    static class MessageViewHolder {
        TextView messageView;
    }

    static class ImageViewHolder {
        ImageView imageView;
    }

    static class AudioViewHolder {
        /**
         * The message this holder plays. getView compares it by reference to decide whether a
         * recycled row needs a new holder.
         */
        private MessageInstance msg;
        /**
         * Null when the clip could not be opened. Every listener checks for that, and the refresh
         * loop is only started when it is not null.
         */
        private MediaPlayer mediaPlayer;
        /**
         * Created only when the player exists, so release checks the player before touching it.
         */
        private Handler seekBarHandler;
        private View mPlayMedia, mPauseMedia;
        private TextView mTotalTime, mRunTime;
        private SeekBar mMediaSeekBar;

        /**
         * Refreshes the elapsed time and seek bar every 100 ms and re-posts itself, so it keeps
         * running until release() removes it.
         */
        public Runnable updateSeekBar = new Runnable() {
            @Override
            public void run() {
                // Shown as minutes and zero-padded seconds: 75,000 ms gives 1 minute and 75 % 60 =
                // 15 seconds, so "1:15".
                mRunTime.setText(String.format("%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getCurrentPosition()),
                        TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition()) % 60));
                // Progress is in milliseconds, matching the maximum that the constructor sets from
                // getDuration.
                mMediaSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                seekBarHandler.postDelayed(this, 100);
            }
        };

        /**
         * Field initializers, including updateSeekBar, run before this body, so the runnable
         * already exists when it is posted below.
         */
        public AudioViewHolder(View view, Context ctx, MessageInstance msg) {
            this.msg = msg;
            mPlayMedia = view.findViewById(R.id.play);
            mPauseMedia = view.findViewById(R.id.pause);
            mMediaSeekBar = view.findViewById(R.id.media_seekbar);
            mRunTime = view.findViewById(R.id.run_time);
            mTotalTime = view.findViewById(R.id.total_time);

            // MediaPlayer.create returns a player that is already prepared, so getDuration is
            // usable right away; it returns null if the file cannot be opened, and the row then
            // shows no times and its controls do nothing.
            mediaPlayer = MediaPlayer.create(ctx, Uri.fromFile(msg.audioFile));
            if (mediaPlayer != null) {
                mTotalTime.setText(String.format("%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getDuration()),
                        TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getDuration()) % 60));
                mMediaSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                mMediaSeekBar.setMax(mediaPlayer.getDuration());
                // A Handler made with no arguments uses the current thread's Looper. getView runs
                // on the UI thread, so the refreshes update views on that thread.
                seekBarHandler = new Handler();
                seekBarHandler.postDelayed(updateSeekBar, 100);
            }

            mPlayMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mediaPlayer != null) {
                        mPlayMedia.setVisibility(View.INVISIBLE);
                        mPauseMedia.setVisibility(View.VISIBLE);
                        // Play hides itself and shows pause, so only one of the two buttons is
                        // visible at a time.
                        mediaPlayer.start();
                    }
                }
            });

            mPauseMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mediaPlayer != null) {
                        mPlayMedia.setVisibility(View.VISIBLE);
                        mPauseMedia.setVisibility(View.INVISIBLE);
                        mediaPlayer.pause();
                    }
                }
            });

            mMediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. The refresh loop's own setProgress calls report
                    // fromUser as false, so they don't move playback.
                    if(mediaPlayer != null && fromUser) {
                        mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if(mediaPlayer != null) {
                        mPlayMedia.setVisibility(View.VISIBLE);
                        mPauseMedia.setVisibility(View.INVISIBLE);
                        // Pauses during a drag. The stop handler below then restarts playback, so
                        // letting go always resumes, even if the clip was paused before.
                        mediaPlayer.pause();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if(mediaPlayer != null) {
                        mPlayMedia.setVisibility(View.INVISIBLE);
                        mPauseMedia.setVisibility(View.VISIBLE);
                        mediaPlayer.start();
                    }
                }
            });
        }

        /**
         * Frees this row's player and stops its refreshes; a clip that could not be opened has
         * neither.
         */
        void release() {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                // Removing the callback ends the loop that updateSeekBar keeps re-posting; without
                // it, the runnable would keep calling into the released player.
                seekBarHandler.removeCallbacks(updateSeekBar);
            }
        }
    }
}
