/*
 * Shows one item passed in through intent extras: a title, a body text, an image loaded by
 * Picasso, and an audio track from the "music" URI. Playback starts on open when MediaPlayer can
 * prepare the track. A Handler runnable then copies the playback position into the seek bar every
 * 100 ms. play() and pause() keep the is_start flag and the button background in step, and onClick
 * uses that flag to toggle. The booking button forwards the item's "mid" to BookingActivity.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.lorvito.guide.R;

public class MuseumActivity extends Activity implements View.OnClickListener {

    private TextView back_txt, title_txt, content_txt;
    private ImageView img_view;
    private Button play_btn, booking_btn;
    private SeekBar seek;

    /**
     * This stays null when MediaPlayer.create fails, so each use below is guarded by a null check.
     */
    private MediaPlayer player;
    private Handler durationHandler = new Handler();
    /**
     * True while the track is playing. Only play() and pause() change it, and onClick reads it to
     * decide which one to call.
     */
    private boolean is_start = false;

    private String mid, music;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_museum);

        // These extras are read with no defaults. A missing "music" extra makes Uri.parse fail
        // before the player is created.
        mid = getIntent().getStringExtra("mid");
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        String img = getIntent().getStringExtra("img");
        music = getIntent().getStringExtra("music");

        back_txt = (TextView) findViewById(R.id.museum_back);
        back_txt.setOnClickListener(this);

        title_txt = (TextView) findViewById(R.id.museum_title);
        title_txt.setText(title);

        img_view = (ImageView) findViewById(R.id.museum_img);
        Picasso.with(this).load(img).into(img_view);

        content_txt = (TextView) findViewById(R.id.museum_content);
        content_txt.setText(content);

        seek = (SeekBar) findViewById(R.id.museum_seek);
        play_btn = (Button) findViewById(R.id.museum_play);
        play_btn.setOnClickListener(this);

        booking_btn = (Button) findViewById(R.id.museum_booking_btn);
        booking_btn.setOnClickListener(this);

        player = MediaPlayer.create(this, Uri.parse(music));
        // The seek bar range is the track length in milliseconds, so getCurrentPosition() maps
        // directly onto progress. create() gives null when the audio cannot be prepared, and the
        // screen then opens without it.
        if (player != null)
            seek.setMax(player.getDuration());
        seek.setClickable(false);

        if (player != null)
            play();
    }


    /**
     * The runnable reschedules itself, so after the first post it keeps updating every 100 ms
     * until removeCallbacks in onDestroy.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            seek.setProgress(player.getCurrentPosition());

            durationHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen pauses the audio and resets the button. Returning does not resume
        // playback until the button is tapped.
        if (player != null)
            pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Callbacks are removed before release() so the runnable does not ask a released player
        // for its position.
        durationHandler.removeCallbacks(updateSeekBarTime);
        if (player != null)
            player.release();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.museum_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.museum_play:
                if (player != null) {
                    if (is_start) {

                        pause();
                    } else {

                        play();
                    }
                }
                break;

            case R.id.museum_booking_btn:
                final Intent intent = new Intent(MuseumActivity.this, BookingActivity.class);
                intent.putExtra("mid", mid);
                startActivity(intent);

                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;

        }

    }

    /**
     * Sets the progress at once so the bar does not lag up to 100 ms, then starts the periodic
     * runnable.
     */
    public void play() {
        player.start();
        seek.setProgress(player.getCurrentPosition());
        durationHandler.postDelayed(updateSeekBarTime, 100);
        is_start = true;
        play_btn.setBackgroundResource(R.drawable.music_pause_btn);
    }

    /**
     * The seek-bar runnable is not removed here. It keeps posting and simply reads an unchanged
     * position while paused.
     */
    public void pause() {
        player.pause();
        is_start = false;
        play_btn.setBackgroundResource(R.drawable.music_play_btn);
    }
}
