/*
 * Starts full-screen playback of a video picker. The static starters resolve the source into the
 * intent's data URI and add a start position, and onCreate plays that URI from that position with
 * the standard media controls.
 */
package com.dorvavo.magclonerreader.reader.picker.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.IssueFiles;

import java.io.File;

/**
 * Plays a video picker full screen: the downloaded copy in the issue's video folder when there is
 * one, else the stream at its address.
 */
public class VideoPlayer extends BaseActivity {

    public static void start(Context context, Issue issue, Picker picker) {
        startAt(context, issue, picker, 0);
    }

    public static void startAt(Context context, Issue issue, Picker picker, int seekTo) {
        // The local file name is derived from the picker address by IssueFiles.getBinNameFromUrl,
        // inside the issue's video/ folder; the file is used in place of the stream only if it
        // exists.
        File local = new File(IssueFiles.getIssuePath(context, issue) + "video/" + IssueFiles.getBinNameFromUrl(picker.Hyperlink));
        Intent intent = new Intent(context, VideoPlayer.class);
        intent.setData(local.exists() ? Uri.fromFile(local) : Uri.parse(picker.Hyperlink));
        // Start position under the key seekto, in milliseconds as VideoView.seekTo takes it; start
        // passes 0, so playback begins at the beginning.
        intent.putExtra("seekto", seekTo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(getIntent().getData());
        // The seek comes before start so playback begins at the passed position; the position is 0
        // when the extra is absent.
        video.seekTo(getIntent().getIntExtra("seekto", 0));
        video.start();
        setContentView(video);
    }
}
