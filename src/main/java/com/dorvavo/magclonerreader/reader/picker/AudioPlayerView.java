/*
 * Builds a row with a play button and a title, and plays one picker at a time through a single
 * MediaPlayer. setup must run before play, which uses the button and the title. setPickers
 * supplies the list the button falls back to and the issue whose folder is searched. play releases
 * the previous player, then prepares the new one asynchronously and starts it once it is prepared.
 * togglePlayback and pause act on that player and keep the button icon in step.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;
import java.util.ArrayList;

/**
 * The reader's audio bar: plays an issue's audio pickers, from the downloaded copy in the issue's
 * audio folder when there is one, else from their address; a button pauses and resumes.
 */
public class AudioPlayerView extends LinearLayout {

    private ImageButton playButton;
    private TextView title;
    private MediaPlayer player;
    /**
     * The picker being played or paused; null after release.
     */
    private Picker current;
    private ArrayList<Picker> pickers = new ArrayList<>();
    private Issue issue;

    public AudioPlayerView(Context context, FrameLayout container) {
        super(context);
    }

    public void setup() {
        setGravity(Gravity.CENTER_VERTICAL);
        playButton = new ImageButton(getContext());
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing loaded, the button starts the first picker; with an empty list it
                // does nothing.
                if (current != null) {
                    togglePlayback();
                } else if (!pickers.isEmpty()) {
                    play(pickers.get(0));
                }
            }
        });
        addView(playButton);
        title = new TextView(getContext());
        title.setTextColor(Color.WHITE);
        addView(title);
    }

    public void setPickers(ArrayList<Picker> pickers, Issue issue) {
        this.pickers = pickers;
        this.issue = issue;
    }

    public boolean isPlaying(Picker picker) {
        // Compares by identity; stays true while paused, as long as the player exists.
        return picker == current && player != null;
    }

    public void play(Picker picker) {
        // Releasing first keeps a single player and clears current before it is reassigned.
        release();
        current = picker;
        title.setText(picker.Name);
        // The local copy is looked up under the name IssueFiles derives from the picker's
        // Hyperlink.
        File local = new File(IssueFiles.getIssuePath(getContext(), issue) + "audio/" + IssueFiles.getBinNameFromUrl(picker.Hyperlink));
        try {
            player = new MediaPlayer();
            player.setDataSource(local.exists() ? local.getPath() : picker.Hyperlink);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs in the background and onPrepared starts playback, while the pause
            // icon is shown at once.
            player.prepareAsync();
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the player is released and current is cleared, so isPlaying reports
            // false.
            release();
        }
    }

    public void togglePlayback() {
        // With no player yet there is nothing to toggle.
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            pause();
        } else {
            player.start();
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        // The play icon is set even when nothing was playing.
        playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        current = null;
    }
}
