package tek.games.net.jigsawpuzzle.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.AppHost;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/**
 * The host's part for the play tests: a fresh process (the app's singletons are kept in static
 * fields, which Robolectric keeps from one test to the next), the launcher started as a device
 * does, the activities the app starts followed, and a finger on the screen.
 */
final class PlayHost {
    /**
     * The controller of the last opened activity, so tests can pause, stop or destroy it.
     */
    ActivityController<? extends Activity> controller;

    /** Starts the launcher and runs until it has started the next screen; returns that Intent. */
    Intent startApp() throws Exception {
        AppHost.startServer();
        // ACTION_MAIN with CATEGORY_LAUNCHER, as a device's launcher starts the app.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        open(intent.setClass(RuntimeEnvironment.getApplication(), IntroLoadingActivity.class));
        // Null if nothing was started within 20000 ms.
        return nextStarted(20000);
    }

    /** The first launch: the demo puzzle's play screen, once its pieces are laid out. */
    Activity startAppToPlay() throws Exception {
        return openGame(startApp());
    }

    /** A play screen, once it has built its pieces and shows the board and the tray. */
    Activity openGame(Intent intent) throws Exception {
        final Activity play = open(intent);
        // waitUntil does not fail on timeout; a layout that never shows makes the caller's
        // assertions fail later.
        waitUntil(10000, () -> play.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        // More time after the layout shows, so the pieces can be laid out.
        AppHost.run(300);
        return play;
    }

    Activity open(Intent intent) throws Exception {
        // The intent must name its class; the activity is built from that name.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        Activity activity = controller.setup().get();
        AppHost.run(100);
        return activity;
    }

    /** The next activity the app starts, waiting up to maxMillis of the app's clock. */
    static Intent nextStarted(long maxMillis) {
        // Polls every 100 ms. Each found intent is taken off Robolectric's queue, so a second call
        // returns the next one. Null when none arrives in time.
        for (long t = 0; t <= maxMillis; t += 100) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            AppHost.run(100);
        }
        return null;
    }

    /**
     * Returns silently on timeout; callers assert the outcome themselves.
     */
    static void waitUntil(long maxMillis, BooleanSupplier done) {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 100) {
            AppHost.run(100);
        }
    }

    /**
     * Like waitUntil, and the screen is drawn after every step as a display does (the board runs
     * its piece animations from its onDraw).
     */
    static void waitDrawing(Activity activity, long maxMillis, BooleanSupplier done) {
        View screen = activity.getWindow().getDecorView();
        // Math.max(1, …) because a view not yet laid out is 0 wide, and createBitmap refuses a 0
        // size.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 100) {
            AppHost.run(100);
            // Drawing each step is what moves the board's animations forward.
            screen.draw(new Canvas(frame));
        }
    }

    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys. The event is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A finger swipes the tray row at index toward the board, carries the piece and lifts where
     * its top-left lands on (left, top) of the board.
     */
    static PuzzlePiece dragFromTray(Activity activity, int index, int left, int top) {
        PuzzlePieceInventory tray = activity.findViewById(R.id.pieceInventory);
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoardView);
        PuzzlePiece piece = (PuzzlePiece) tray.getAdapter().getPieces().get(index);
        tray.scrollToPosition(index);
        AppHost.run(50);
        View row = tray.findViewHolderForAdapterPosition(index).itemView;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f;
        float y = at[1] + row.getHeight() / 2f;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // A small move to the left first, so the tray sees a swipe out before the piece is carried
        // onto the board.
        touch(activity, MotionEvent.ACTION_MOVE, x - 20, y);
        board.getLocationInWindow(at);
        // The drag offsets are added so the piece's top-left, not the finger, lands on (left,
        // top).
        x = at[0] + left + piece.getDragOffsetX();
        y = at[1] + top + piece.getDragOffsetY();
        touch(activity, MotionEvent.ACTION_MOVE, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        AppHost.run(50);
        return piece;
    }

    /**
     * Runs the main thread's work while each of the app's other threads waits a second at its
     * first log line, as on a device where the main thread gets ahead of a background save.
     */
    static void whileBackgroundThreadsLag(Runnable mainThreadWork) {
        Thread main = Thread.currentThread();
        Set<Thread> held = ConcurrentHashMap.newKeySet();
        PrintStream logs = ShadowLog.stream;
        // Log output is dropped while this stream is in place. The stream is restored in finally,
        // even if the work throws.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // Each thread other than main is held once, at its first log line; held.add is
                // false after that.
                if (Thread.currentThread() != main && held.add(Thread.currentThread())) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt visible to the held thread.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        try {
            mainThreadWork.run();
        } finally {
            ShadowLog.stream = logs;
        }
    }

    /** Drags the first tray piece to its place on the board. */
    static PuzzlePiece dragFirstHome(Activity activity) {
        PuzzlePieceInventory tray = activity.findViewById(R.id.pieceInventory);
        PuzzlePiece piece = (PuzzlePiece) tray.getAdapter().getPieces().get(0);
        // Dropped exactly at its home position.
        return dragFromTray(activity, 0, piece.getHomeLeft(), piece.getHomeTop());
    }
}
