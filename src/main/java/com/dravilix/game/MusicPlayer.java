/*
 * Plays audio tracks from the app's assets, each kept under an id the caller chooses. Each Track
 * wraps a MediaPlayer that prepares asynchronously, so play, setTime and stop record what is
 * wanted in flags and _Time, and onPrepared applies them once preparation completes. Calls naming
 * an id that isn't loaded do nothing or return 0 or false. The owner forwards the activity
 * lifecycle: onPause and onResume pause and restart tracks, and onDestroy releases them all.
 * onSaveInstanceState and onRestoreInstanceState carry each track's path, position and playing
 * state through a Bundle stored under "musicPlayer".
 */
package com.dravilix.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MusicPlayer {

    Context _Context;
    Map<Long, Track> _Tracks;

    public MusicPlayer(Context c) {
        _Context = c;
        _Tracks = new HashMap<>(1);
    }

    public MusicPlayer(Context c, Bundle savedInstanceState) {
        _Context = c;
        _Tracks = new HashMap<>(1);
        onRestoreInstanceState(savedInstanceState);
    }

    public void load(String path, long id) {
        // A duplicate id keeps its existing track, even when the path differs.
        if (!_Tracks.containsKey(id)) {
            Track t = new Track(_Context, path);
            _Tracks.put(id, t);
        }
    }

    public void play(long id) {
        if (_Tracks.containsKey(id)) {
            _Tracks.get(id).play();
        }
    }

    public void pause(long id) {
        if (_Tracks.containsKey(id)) {
            _Tracks.get(id).pause();
        }
    }

    public void stop(long id) {
        if (_Tracks.containsKey(id)) {
            _Tracks.get(id).stop();
        }
    }

    /**
     * Removed after release, so later calls with this id do nothing.
     */
    public void free(long id) {
        if (_Tracks.containsKey(id)) {
            _Tracks.get(id).free();
            _Tracks.remove(id);
        }
    }

    public void setTime(long id, int time) {
        if (_Tracks.containsKey(id)) {
            _Tracks.get(id).setTime(time);
        }
    }

    public void setVolume(long id, float volume) {
        if (_Tracks.containsKey(id)) {
            _Tracks.get(id).setVolume(volume);
        }
    }

    /**
     * 0 for an unknown id, and also when the player can't report a position.
     */
    public int getTime(long id) {
        if (_Tracks.containsKey(id)) {
            return _Tracks.get(id).getPosition();
        }
        return 0;
    }

    public void setLoopCount(long id, int count) {

        if (_Tracks.containsKey(id)) {
            _Tracks.get(id).setLoopCount(count);
        }
    }

    public int getDuration(long id) {
        if (_Tracks.containsKey(id)) {
            return _Tracks.get(id).getDuration();
        }
        return 0;
    }

    public boolean isPlaying(long id) {
        if (_Tracks.containsKey(id)) {
            return _Tracks.get(id).isPlaying();
        }
        return false;
    }

    public void onDestroy() {
        for (Track track : _Tracks.values()) {
            track.onDestroy();
        }
        _Tracks.clear();
    }

    public void onPause() {
        for (Track track : _Tracks.values()) {
            track.onPause();
        }
    }

    public void onResume() {
        for (Track track : _Tracks.values()) {
            track.onResume();
        }
    }

    /**
     * Each key is a track id written in decimal by onSaveInstanceState, so the key "7" restores
     * track 7. Loading, seeking and playing in that order means a track still preparing starts at
     * its saved time.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Bundle tracks = savedInstanceState.getBundle("musicPlayer");
            if (tracks != null) {
                for (String key : tracks.keySet()) {
                    Bundle b = tracks.getBundle(key);
                    long id = Long.parseLong(key);
                    load(b.getString("path"), id);
                    setTime(id, b.getInt("time"));
                    if (b.getBoolean("isPlaying")) {
                        play(id);
                    }
                }
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle tracks = new Bundle();
        // Track's private fields are read directly, which Java allows from the enclosing class.
        for (Long id : _Tracks.keySet()) {
            Track t = _Tracks.get(id);

            Bundle b = new Bundle();
            // A track still preparing keeps the time it is to start at.
            b.putInt("time", t._Prepared ? t.getPosition() : t._Time);
            b.putBoolean("isPlaying", t._Playing);
            b.putString("path", t._Path);
            tracks.putBundle(id.toString(), b);
        }
        outState.putBundle("musicPlayer", tracks);
    }

    public class Track {

        private MediaPlayer _MediaPlayer;
        /**
         * Whether playback is wanted: set by play, cleared by pause, stop and the final
         * completion, and applied by onPrepared.
         */
        private boolean _Playing;
        /**
         * True from onPrepared until the next stop; until then play and setTime only record what
         * is wanted.
         */
        private boolean _Prepared;
        /**
         * Records at onPause whether playback was wanted, so onResume restarts only those tracks.
         */
        private boolean _PausedOnPause;
        private String _Path;
        /**
         * Position in milliseconds that the next onPrepared seeks to.
         */
        private int _Time;
        /**
         * -1 matches the looping switched on in the constructor.
         */
        private int _LoopCount = -1;

        public Track(Context c, String path) {
            _Path = path;
            _MediaPlayer = new MediaPlayer();
            _Playing = false;
            _Prepared = false;

            try {

                AssetManager am = c.getAssets();
                AssetFileDescriptor assetDescriptor = am.openFd(path);
                _MediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(), assetDescriptor.getLength());
                // Every track loops forever until setLoopCount gives it a count.
                _MediaPlayer.setLooping(true);
                assetDescriptor.close();

                _MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        _Prepared = true;
                        // Applies what was asked while preparing; setTime(5000) followed by play()
                        // before preparation ends starts the track at 5 seconds.
                        mp.seekTo(_Time);
                        if (_Playing) {
                            mp.start();
                        }
                    }
                });
                // Without looping, a track with plays left starts again at its end.
                _MediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // With setLoopCount(2) the track restarts with counts 2 and then 1, and
                        // stops after its third play.
                        if (_LoopCount > 0) {
                            _LoopCount--;
                            mp.start();
                        } else {
                            _Playing = false;
                        }
                    }
                });
                _MediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e("game", e.getLocalizedMessage());
            }
        }

        public void onDestroy() {
            // A player still preparing or whose setup failed can't stop, and is released all the
            // same.
            try {
                _MediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            _MediaPlayer.release();
        }

        public void onPause() {
            // Based on _Playing, not on whether the player was actually sounding.
            _PausedOnPause = _Playing;
            try {
                if (_MediaPlayer.isPlaying()) {
                    _MediaPlayer.pause();
                }
            } catch (Exception e1) {
            }
        }

        public void onResume() {
            if (_PausedOnPause) {
                _PausedOnPause = false;
                try {
                    _MediaPlayer.start();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        public void play() {
            _Playing = true;
            if (_Prepared) {
                try {
                    _MediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void pause() {
            _Playing = false;
            try {
                _MediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getPosition() {
            try {
                return _MediaPlayer.getCurrentPosition();
            } catch (Exception e) {
            }
            return 0;
        }

        public int getDuration() {
            return _MediaPlayer.getDuration();
        }

        public void stop() {
            _Playing = false;
            // After stop the player is prepared again, and a later play starts it from the
            // beginning once prepared.
            _Prepared = false;
            // Reset so the next onPrepared seeks to the start.
            _Time = 0;
            try {
                _MediaPlayer.stop();
                _MediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void free() {
            try {
                _MediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setTime(int time) {
            _Time = time;
            if (_Prepared) {
                try {
                    _MediaPlayer.seekTo(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void setVolume(float volume) {
            try {
                _MediaPlayer.setVolume(volume, volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean isPlaying() {
            return _MediaPlayer.isPlaying();
        }

        /**
         * The count is how many more times the track plays after it first ends; a negative count
         * repeats it forever.
         */
        public void setLoopCount(int count) {
            _LoopCount = count;
            // Any non-negative count turns off built-in looping, so the completion listener can
            // count the remaining plays.
            _MediaPlayer.setLooping(count < 0);
        }
    }
}
