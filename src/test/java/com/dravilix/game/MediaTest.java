/*
 * Robolectric tests of MusicPlayer and VideoPlayer on shadow media players, where every medium
 * reports a length of one second. Time passes only when play advances the main looper's clock. The
 * music tests cover play, pause, stop, loop counts, state kept across recreation, and release on
 * destroy. The video tests cover when a video counts as done, its skip button, subtitles and
 * removal on stop.
 */
package com.dravilix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dravilix.sudoku.Sudoku;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
    private ActivityController<Sudoku> controller;
    private Sudoku sudoku;

    @Before
    public void launch()
    {
        // Every medium lasts a second, as the device's decoder would report it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = TestGame.start();
        sudoku = controller.get();
    }

    /**
     * Advances the main looper's clock by the given time and runs what falls due; play(0) runs
     * only pending work.
     */
    private static void play(long milliseconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void tracksPlayPauseStopAndReplayFromTheStart()
    {
        MusicPlayer music = sudoku._MusicPlayer;
        music.load("music/theme.ogg", 1);
        music.load("music/win.ogg", 2);
        // Only track 1 is played; track 2 stays loaded but silent.
        music.play(1);
        music.setVolume(1, 0.5f);
        play(0);
        assertTrue(music.isPlaying(1));
        assertFalse(music.isPlaying(2));
        assertEquals(1000, music.getDuration(1));

        music.setTime(1, 400);
        play(0);
        assertEquals(400, music.getTime(1));
        // Pausing the activity pauses the playing track, and resuming plays it again.
        controller.pause();
        assertFalse(music.isPlaying(1));
        controller.resume();
        assertTrue(music.isPlaying(1));

        music.pause(1);
        assertFalse(music.isPlaying(1));
        // After stop, play starts the track again from time 0 rather than from where it was
        // paused.
        music.stop(1);
        music.play(1);
        play(0);
        assertTrue(music.isPlaying(1));
        assertEquals(0, music.getTime(1));

        music.free(2);
        assertFalse(music.isPlaying(2));
    }

    @Test
    public void aLoopCountPlaysTheTrackThatManyMoreTimesWhileANegativeOneLoopsOn()
    {
        MusicPlayer music = sudoku._MusicPlayer;
        music.load("music/theme.ogg", 1);
        music.load("music/win.ogg", 2);
        // A loop count of 2 plays track 1 three times, 3000 ms in all: it is still playing at 2900
        // ms and done by 3100 ms. With -1, track 2 still plays after 13100 ms.
        music.setLoopCount(1, 2);
        music.setLoopCount(2, -1);
        music.play(1);
        music.play(2);

        play(2900);
        assertTrue(music.isPlaying(1));
        play(200);
        assertFalse(music.isPlaying(1));
        play(10000);
        assertTrue(music.isPlaying(2));
    }

    @Test
    public void playingTracksComeBackWithTheirTimesAfterASavedState()
    {
        sudoku._MusicPlayer.load("music/theme.ogg", 1);
        sudoku._MusicPlayer.load("music/win.ogg", 2);
        sudoku._MusicPlayer.play(1);
        sudoku._MusicPlayer.play(2);
        play(0);
        sudoku._MusicPlayer.setTime(1, 300);
        sudoku._MusicPlayer.setTime(2, 500);
        play(0);

        // recreate saves the instance state and builds a new activity whose music player restores
        // both tracks at 300 and 500 ms.
        MusicPlayer restored = controller.recreate().get()._MusicPlayer;
        play(0);

        assertTrue(restored.isPlaying(1) && restored.isPlaying(2));
        assertEquals(300, restored.getTime(1));
        assertEquals(500, restored.getTime(2));
    }

    /** A player that throws when told to stop before it has a source, as a device's does. */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer
    {
        @Implementation
        @Override
        protected void _stop()
        {
            // Stopping a player that never got a source throws, as a missing file leaves it.
            if (getState() == State.IDLE)
                throw new IllegalStateException();
            super._stop();
        }
    }

    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void destroyingTheGameReleasesEveryTrackEvenOneThatFailedToLoad()
    {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records the shadow of each MediaPlayer created, one per load, so the test
        // can check them all after destroy.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        sudoku._MusicPlayer.load("music/missing.ogg", 1);
        sudoku._MusicPlayer.load("music/theme.ogg", 2);
        play(0);

        controller.pause().stop().destroy();
        assertEquals(2, players.size());
        // Both players must end released, including the one whose stop throws.
        for (ShadowMediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    private VideoPlayer.Parameters video(String path)
    {
        VideoPlayer.Parameters parameters = new VideoPlayer.Parameters();
        parameters.Path = path;
        // Aspect-fill stretching with a skip button image; the path is set by the caller.
        parameters.VideoStretchMode = VideoPlayer.VideoStretchModeAspectFill;
        parameters.SkipButtonImagePath = "skip.png";
        return parameters;
    }

    @Test
    public void anAssetVideoPlaysToItsEndWithASkipButtonAndIsRemovedByStop()
    {
        VideoPlayer videos = sudoku._VideoPlayer;
        videos.playVideo(video("intro.mp4"));
        assertFalse(videos.isVideoDone("intro.mp4"));
        MediaPlayer player = videos._VideoViews.get("intro.mp4").player;

        ViewGroup layout = sudoku.getWindow().getDecorView().findViewWithTag("outer-layout");
        // The skip button is the second child of the layout tagged "outer-layout".
        ImageButton skip = (ImageButton) layout.getChildAt(1);
        play(1000);
        // A one-second asset video is done after 1000 ms; three seconds later the skip button is
        // fully opaque.
        assertTrue(videos.isVideoDone("intro.mp4"));
        play(3000);
        assertEquals(1f, skip.getAlpha(), 0f);
        assertEquals(255, skip.getImageAlpha());

        videos.stopVideo("intro.mp4");
        // Stopping removes the layout from the window and releases the player.
        assertNull(sudoku.getWindow().getDecorView().findViewWithTag("outer-layout"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void anAssetVideoThatFailsBeforePlayingIsDone()
    {
        VideoPlayer videos = sudoku._VideoPlayer;
        videos.playVideo(video("intro.mp4"));
        MediaPlayer player = videos._VideoViews.get("intro.mp4").player;

        // An error before playback starts also counts as done, so the game is not left waiting.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        assertTrue(videos.isVideoDone("intro.mp4"));
    }

    @Test
    public void aRawVideoIsDoneOnceItHasStartedAndPlayedToItsEnd() throws IOException
    {
        VideoPlayer videos = sudoku._VideoPlayer;
        videos.playVideo(video("cutscene.mp4"));
        ShadowVideoView view = shadowOf(videos._VideoViews.get("cutscene.mp4").videoView);

        // The VideoView's own player, prepared and handed to its listeners as on a device.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(sudoku, Uri.parse(view.getVideoURIString()));
        player.setOnCompletionListener(view.getOnCompletionListener());
        player.prepare();
        view.getOnPreparedListener().onPrepared(player);
        // Being prepared is not enough; the video is done only once the completion listener fires
        // after 1000 ms.
        assertFalse(videos.isVideoDone("cutscene.mp4"));

        play(1000);
        assertTrue(videos.isVideoDone("cutscene.mp4"));
    }

    private String subtitleAt(VideoPlayer videos, int position) throws InterruptedException
    {
        // Seeks the raw video, waits a quarter second of real time and runs the main looper's
        // pending work before reading the subtitle text.
        videos._VideoViews.get("cutscene.mp4").videoView.seekTo(position);
        Thread.sleep(250);
        play(0);
        return videos._SubtitleView._TextView.getText().toString();
    }

    @Test
    public void aRawVideoShowsEachSubtitleLineUntilItsEndTime() throws InterruptedException
    {
        VideoPlayer videos = sudoku._VideoPlayer;
        VideoPlayer.Parameters parameters = video("cutscene.mp4");
        parameters.SubtitlePath = "subtitles.srt";
        videos.playVideo(parameters);

        View view = videos._VideoViews.get("cutscene.mp4").videoView;
        // The video's name without its extension resolves to a raw resource, so the view plays the
        // raw resource URI.
        assertEquals("android.resource://com.banananadco.sudoku/raw/cutscene",
            shadowOf((android.widget.VideoView) view).getVideoURIString());
        assertEquals("Once upon a time", subtitleAt(videos, 1500));
        // Between two subtitle lines the text is empty; each line shows only until its end time.
        assertEquals("", subtitleAt(videos, 2200));
        assertEquals("The end", subtitleAt(videos, 2500));

        videos.stopVideo("cutscene.mp4");
        assertNull(sudoku.getWindow().getDecorView().findViewWithTag("outer-layout"));
    }
}
