/*
 * Plays the game's named sounds: short effects through one shared SoundPool and music through a
 * MediaPlayer created per call. The single instance, built on the first getInstance call, fills
 * the name-to-entry table, scales every volume down when the system music volume is high, then
 * loads each non-music entry into the pool and records the returned sample ID on the entry. Effect
 * plays and player releases are queued on one lazily created single-thread executor, so they run
 * in submission order. If pool setup fails the pool stays null, and playEffect, playMusic and
 * prepareMusic then do nothing.
 */
package app.analytics;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.SettingManager;
import app.util.AppUtility;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ValueCallback;

public class SoundManager {

    /**
     * Kept from the first getInstance call and used for system services, resources, settings and
     * vibration.
     */
    private Context context;
    private SoundPool soundPool;
    /**
     * Raw map from sound name to SoundEntry; each key equals its entry's name, and every read
     * casts the value back to SoundEntry.
     */
    private Map sounds;
    private static SoundManager instance = null;
    /**
     * Created by whichever of playPoolSound or releasePlayer runs first, then shared by both.
     */
    private ExecutorService executor = null;

    private SoundManager(Context context) {
        this.context = context;
        initSoundPool();
    }

    /**
     * Turns the music stream volume into a percentage with integer division and, for each point
     * above 75, cuts every entry's volume by one percent of itself. Example: stream at 13 of 15
     * gives 1300/15 = 86, so decreasePower is 11 and an entry at 80 becomes (int)(80 * 89 / 100f)
     * = 71. It runs only during setup, so later system volume changes leave entries as they are.
     */
    private void applySystemVolume() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A maximum of zero throws here; the catch logs it and no volume is changed.
            int currentVolume = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100)
                    / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int threshold = 75;
            int decreasePower = 0;
            if (currentVolume <= 100 && currentVolume > threshold) {
                decreasePower = currentVolume - threshold;
            }
            if (decreasePower != 0) {
                for(Object entryAsObj: this.sounds.values()) {
                    SoundEntry entry = (SoundEntry) entryAsObj;
                    entry.setVolume((int) (entry.getVolume() * (100 - decreasePower) / 100f));
                }
            }


        } catch (Exception ex) {
            AppUtility.logException(ex);
        }
    }

    /**
     * Rebuilds the table from scratch. Several names share one raw resource, such as the three
     * that use the coin purchase sound, but each keeps its own volume. Entries flagged true are
     * music and stay out of the pool.
     */
    private void loadSounds() {
        this.sounds = new HashMap<>();

        //music
        this.sounds.put("music_game_background_1", new SoundEntry("music_game_background_1", R.raw.background_my_love_piano_loop, 85, true));
        this.sounds.put("music_game_background_2", new SoundEntry("music_game_background_2", R.raw.background_snowfall_loop, 80, true));
        this.sounds.put("music_game_background_3", new SoundEntry("music_game_background_3", R.raw.background_music_box_loop, 45, true));
        this.sounds.put("music_game_background_4", new SoundEntry("music_game_background_4", R.raw.background_inside_loop, 75, true));

        this.sounds.put("puzzle_piece_rotate", new SoundEntry("puzzle_piece_rotate", R.raw.piece_board_rotate, 35, false));
        //picking up an object from the inventory
        this.sounds.put("puzzle_inventory_pick", new SoundEntry("puzzle_inventory_pick", R.raw.piece_inventory_pick, 70, false));
        //let loose object to the inventory
        this.sounds.put("puzzle_inventory_put", new SoundEntry("puzzle_inventory_put", R.raw.piece_inventory_put, 60, false));
        //let loose object to the board
        this.sounds.put("puzzle_piece_put", new SoundEntry("puzzle_piece_put", R.raw.piece_inventory_put, 50, false));
        //user clicks a button
        this.sounds.put("button_click", new SoundEntry("button_click", R.raw.button_click, 40, false));
        this.sounds.put("puzzle_inventory_filter_box", new SoundEntry("puzzle_inventory_filter_box", R.raw.inventory_auto_filter, 45, false));
        this.sounds.put("puzzle_inventory_filter_manual", new SoundEntry("puzzle_inventory_filter_manual", R.raw.inventory_manual_filter, 60, false));
        this.sounds.put("puzzle_inventory_import", new SoundEntry("puzzle_inventory_import", R.raw.inventory_import, 50, false));
        this.sounds.put("arc_menu_visibility_changed", new SoundEntry("arc_menu_visibility_changed", R.raw.menu_visibility_changed, 70, false));
        this.sounds.put("puzzle_game_fade_in_out", new SoundEntry("puzzle_game_fade_in_out", R.raw.piece_fade_in_out, 95, false));
        this.sounds.put("puzzle_background_fade_out", new SoundEntry("puzzle_background_fade_out", R.raw.puzzle_background_fade, 90, false));
        //dialog is opened (generic)
        this.sounds.put("dialog_open", new SoundEntry("dialog_open", R.raw.dialog_opened, 65, false));
        //dialog is closed (generic)
        this.sounds.put("dialog_close", new SoundEntry("dialog_close", R.raw.dialog_closed, 35, false));
        //item download was successfully
        this.sounds.put("puzzle_item_downloaded", new SoundEntry("puzzle_item_downloaded", R.raw.item_downloaded, 80, false));
        this.sounds.put("not_enough_coins_available", new SoundEntry("not_enough_coins_available", R.raw.error_sound, 55, false));
        //failed to download a puzzle package
        this.sounds.put("puzzle_package_download_failed", new SoundEntry("puzzle_package_download_failed", R.raw.error_sound, 55, false));
        //package was downloaded successfully
        this.sounds.put("puzzle_package_downloaded", new SoundEntry("puzzle_package_downloaded", R.raw.package_downloaded, 40, false));
        //a piece has joined another piece
        this.sounds.put("puzzle_piece_connect_1", new SoundEntry("puzzle_piece_connect_1", R.raw.piece_joined, 15, false));

        this.sounds.put("own_puzzle_built", new SoundEntry("own_puzzle_built", R.raw.coin_purchase, 80, false));
        this.sounds.put("coin_purchase", new SoundEntry("coin_purchase", R.raw.coin_purchase, 80, false));
        //a package has been purchased
        this.sounds.put("puzzle_package_purchased", new SoundEntry("puzzle_package_purchased", R.raw.coin_purchase, 85, false));
        this.sounds.put("puzzle_game_completed", new SoundEntry("puzzle_game_completed", R.raw.game_finished, 70, false));
        this.sounds.put("reward_granted", new SoundEntry("reward_granted", R.raw.reward_granted, 40, false));
        //a speech bubble has been opened
        this.sounds.put("speech_bubble_open", new SoundEntry("speech_bubble_open", R.raw.button_click, 50, false));
        this.sounds.put("speech_bubble_close", new SoundEntry("speech_bubble_close", R.raw.item_downloaded, 95, false));
        this.sounds.put("booster_received", new SoundEntry("booster_received", R.raw.inventory_import, 65, false));
        //the daily reward has been offered
        this.sounds.put("daily_reward_offered", new SoundEntry("daily_reward_offered", R.raw.reward_granted, 10, false));
    }

    /**
     * The context passed on the first call is kept for the life of the instance; contexts passed
     * later are ignored.
     */
    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    /**
     * Order matters: the table must exist before applySystemVolume scales it, and volumes are
     * settled before samples load. Any exception leaves soundPool null, which the play methods
     * check.
     */
    private void initSoundPool() {
        try {
            loadSounds();
            applySystemVolume();
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // At most 10 pool streams play at the same time.
            this.soundPool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(audioAttributes)
                    .build();
            //load all non-music sound resources into the pool
            for (Object entryAsObj : this.sounds.entrySet()) {
                Map.Entry entry = (Map.Entry) entryAsObj;
                // load returns the pool's sample ID, stored in the entry's streamId field and
                // later passed to play; music entries keep 0.
                if (!((SoundEntry) entry.getValue()).isMusic()) {
                    ((SoundEntry) entry.getValue()).setStreamId(this.soundPool.load(this.context, ((SoundEntry) entry.getValue()).getResId(), 1));
                }
            }
        } catch (Exception ex) {
            this.soundPool = null;
            AppUtility.logException(ex);
        }
    }

    /**
     * Queues the play so the caller never waits on SoundPool; soundPool is read when the task
     * runs, not when it is queued, and a failure inside the task only prints a stack trace.
     */
    private void playPoolSound(final int soundId, final float leftVolume, final float rightVolume, final int priority, final int loop, final float rate) {
        try {
            if(this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (soundPool != null) {
                            soundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent calls create players one at a time. Returns null for an unknown
     * name, a failed pool or a null from MediaPlayer.create (the next call then throws and the
     * exception is swallowed). Otherwise it returns the started player, which the completion
     * listener releases when a non-looping track ends, so the caller's reference cannot be used
     * after that.
     */
    public synchronized MediaPlayer playMusic(String name, final boolean loop) {
        MediaPlayer mediaPlayer = null;
        try {
            // The pool is not used below, but if it is missing no music plays.
            if (this.soundPool != null && this.sounds != null && name != null && name.length() > 0 && this.sounds.containsKey(name)) {
                final SoundEntry soundEntry = (SoundEntry) this.sounds.get(name);
                //create mediaPlayer
                mediaPlayer = MediaPlayer.create(this.context, soundEntry.getResId());
                //endless loop
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // A non-looping track releases its player on completion; a looping one is
                        // started again.
                        if (mp != null) {
                            try {
                                if (loop) {
                                    AppUtility.logInfo("SoundManager", "manually restarting mediaPlayer");
                                    mp.start();
                                } else {
                                    mp.release();
                                }
                            } catch (Exception ex) {
                                AppUtility.logException(ex);
                            }
                        }
                    }
                });
                // Maps the 0 to 100 entry volume onto a log curve, 1 - ln(100 - v) / ln(100).
                // Example: v = 85 gives 1 - 2.708 / 4.605, about 0.41; v = 45 gives about 0.13; v
                // = 0 gives 0.
                float volume = (float) (1 - (Math.log(100 - soundEntry.getVolume()) / Math.log(100)));
                // At v = 100, ln(0) is infinite, and above 100 the log is NaN; both fail this
                // check, so the player keeps its default volume.
                if (volume >= 0 && volume <= 1) {
                    mediaPlayer.setVolume(volume, volume);
                }

                mediaPlayer.setLooping(loop);

                //start playing as usual
                mediaPlayer.start();
            }

        } catch (Exception ex) {
        }
        return mediaPlayer;
    }

    /**
     * it prepares the sound asynchronously. As soon as mediaPlayer is prepared it is started
     * and the listener is notified
     */
    public void prepareMusic(String name, final boolean loop, final MediaPlayer.OnPreparedListener listener) {
        // Returns nothing; the player reaches the caller only through listener, and only after it
        // has started. An unknown name, a failed pool, a null descriptor or any exception means
        // the listener is never called, and exceptions are swallowed silently.
        try {
            if (this.soundPool != null && this.sounds != null && name != null && name.length() > 0 && this.sounds.containsKey(name)) {

                final SoundEntry soundEntry = (SoundEntry) this.sounds.get(name);
                //create mediaPlayer
                final MediaPlayer mediaPlayer = new MediaPlayer();
                // Reads the raw resource through a file descriptor, with its offset and length;
                // the descriptor is closed right after setDataSource.
                AssetFileDescriptor afd = this.context.getResources().openRawResourceFd(soundEntry.getResId());
                if (afd != null) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Playback starts before the caller's listener runs, so the listener
                            // receives a player that is already playing.
                            mp.start();
                            listener.onPrepared(mp);
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener; reset puts the player back to
                            // idle without releasing it.
                            mp.reset();
                            return true;
                        }
                    });
                    //endless loop
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (mp != null) {
                                try {
                                    if (loop) {
                                        AppUtility.logInfo("SoundManager", "manually restarting mediaPlayer");
                                        mp.start();
                                    } else {
                                        mp.release();
                                    }
                                } catch (Exception ex) {
                                    AppUtility.logException(ex);
                                }
                            }
                        }
                    });
                    // Same log curve and range check as in playMusic.
                    float volume = (float) (1 - (Math.log(100 - soundEntry.getVolume()) / Math.log(100)));
                    if (volume >= 0 && volume <= 1) {
                        mediaPlayer.setVolume(volume, volume);
                    }

                    mediaPlayer.setLooping(loop);

                    mediaPlayer.prepareAsync();
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Vibration and sound each have a setting that defaults to on, but both need a known name and
     * a live pool, so a failed pool also stops vibration. Vibration also needs a positive
     * duration. The sound plays at volume / 100 on both channels, priority 0, no loop, normal
     * rate: an entry at 40 plays at 0.4.
     */
    public void playEffect(String name, long vibrateDurationMs) {
        try {
            long effectStartTime = new Date().getTime();
            if (this.context != null && this.soundPool != null && this.sounds != null && name != null && name.length() > 0 && this.sounds.containsKey(name)) {

                if ((boolean) SettingManager.getInstance(this.context).getBoolean("isInGameVibrationEffectsOn", true) && vibrateDurationMs > 0) {
                    AppUtility.vibrate(this.context, vibrateDurationMs);
                }

                if ((boolean) SettingManager.getInstance(this.context).getBoolean("isInGameSoundEffectsOn", true)) {
                    SoundEntry soundEntry = (SoundEntry) this.sounds.get(name);
                    // getStreamId holds the sample ID from load, which is what SoundPool.play
                    // expects.
                    playPoolSound(soundEntry.getStreamId(), (soundEntry.getVolume() * 1f / 100), (soundEntry.getVolume() * 1f / 100), 0, 0, 1);
                }
            }
        } catch (Exception ex) {
            AppUtility.logException(ex);
        }

    }

    /**
     * Runs on the same executor as pool plays, so it waits behind any effects already queued. The
     * player is released only while it is playing. The callback gets true then, and false if the
     * task or the queueing throws; it is never called when the player is null or already stopped.
     */
    public void releasePlayer(final MediaPlayer mediaPlayer, final ValueCallback callback) {
        try {
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.release();
                            mediaPlayer.setOnCompletionListener(null);
                            if(callback != null) {
                                callback.onValue(true);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if(callback != null) {
                            callback.onValue(false);
                        }
                    }
                }
            });
        } catch (Exception ex2) {
            ex2.printStackTrace();
            if(callback != null) {
                callback.onValue(false);
            }
        }
    }
}
