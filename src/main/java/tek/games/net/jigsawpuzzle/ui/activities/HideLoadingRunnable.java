/*
 * Posted when a load fails; it makes only the showBodyLoader(0) call that a successful load also
 * makes.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

class HideLoadingRunnable implements Runnable {
    final LoadCallback callback;

    HideLoadingRunnable(LoadCallback ref) {
        callback = ref;
    }

    @Override
    public void run() {
        callback.loader.activity.showBodyLoader(0);
    }
}
