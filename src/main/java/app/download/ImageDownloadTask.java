package app.download;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util.AppUtility;

/**
 * Downloads puzzle images one after the other on a worker thread and saves each one under its
 * target folder (the puzzleImages folder). Glide fetches the image into its own disk cache; the
 * file is then copied to the target path. A request with an empty folder already names a local
 * image and only has to exist. Progress is reported after every item and the result once all
 * items are done; a cancelled task reports nothing more.
 */
public class ImageDownloadTask extends AsyncTask<ImageDownloadTask.DownloadRequest, ImageDownloadTask.DownloadProgressListener, ImageDownloadTask.DownloadResult> {

    public interface DownloadResultListener {
        void onComplete(DownloadResult result);
        void onProgress(DownloadProgressListener progress);
    }

    /**
     * One image to fetch: its url and the folder and file name it is saved as.
     */
    public static class DownloadRequest {
        private final String url;
        private final String targetDir;
        private final String fileName;
        private boolean saved = false;

        public DownloadRequest(Context context, String url, String targetDir, String fileName) {
            this.url = url;
            this.targetDir = targetDir;
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }

        public boolean isSaved() {
            return saved;
        }

        public String getSavedPath() {
            return targetDir + "/" + fileName;
        }

        final boolean isLocal() {
            return targetDir == null || targetDir.length() == 0;
        }
    }

    /**
     * Progress after one item: that item's request and the number of items handled so far.
     */
    public static class DownloadProgressListener {
        private final DownloadRequest request;
        private final int completedCount;

        DownloadProgressListener(DownloadRequest request, int completedCount) {
            this.request = request;
            this.completedCount = completedCount;
        }

        public DownloadRequest getRequest() {
            return request;
        }

        public int getCompletedCount() {
            return completedCount;
        }
    }

    /**
     * Final outcome: the requests that succeeded or failed, and each failure's exception by url.
     */
    public static class DownloadResult {
        public final List<DownloadRequest> succeeded = new ArrayList<>();
        public final List<DownloadRequest> failed = new ArrayList<>();
        public final Map<String, Exception> errors = new LinkedHashMap<>();
    }

    private final RequestManager imageLoader;
    private final int timeoutSeconds;
    private final int delayMillis;
    private final boolean retryOnFailure;
    private final DownloadResultListener listener;

    /**
     * @param imageLoader    the Glide request manager used to fetch the images
     * @param timeoutSeconds the longest wait for one image
     * @param delayMillis    the pause before each item after the first one (and before a retry)
     * @param retryOnFailure a failed item is tried once more
     * @param listener       receives progress and the final result on the main thread
     */
    public ImageDownloadTask(RequestManager imageLoader, int timeoutSeconds, int delayMillis, boolean retryOnFailure, DownloadResultListener listener) {
        this.imageLoader = imageLoader;
        this.timeoutSeconds = timeoutSeconds;
        this.delayMillis = delayMillis;
        this.retryOnFailure = retryOnFailure;
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(DownloadRequest... requests) {
        DownloadResult result = new DownloadResult();
        int completed = 0;

        for (int i = 0; i < requests.length; i++) {
            if (isCancelled()) {
                break;
            }
            DownloadRequest request = requests[i];
            if (i > 0) {
                pause();
            }

            Exception error = null;
            try {
                fetch(request);
            } catch (Exception e) {
                error = e;
            }
            if (error != null && retryOnFailure && !isCancelled()) {
                pause();
                try {
                    fetch(request);
                    error = null;
                } catch (Exception e) {
                    error = e;
                }
            }

            if (error == null) {
                result.succeeded.add(request);
            } else {
                result.failed.add(request);
                result.errors.put(request.getUrl(), error);
            }
            completed++;
            publishProgress(new DownloadProgressListener(request, completed));
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(DownloadProgressListener... values) {
        if (listener != null && values.length > 0) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (listener != null) {
            listener.onComplete(result);
        }
    }

    private void pause() {
        if (delayMillis > 0) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // cancel(true) interrupts the sleep; the loop then sees isCancelled
            }
        }
    }

    /**
     * Saves one image to its target path, first to a temporary file, so a broken download never
     * leaves a partial image under the final name.
     */
    private void fetch(DownloadRequest request) throws Exception {
        if (request.isLocal()) {
            if (!new File(request.getUrl()).exists()) {
                throw new java.io.FileNotFoundException(request.getUrl());
            }
            return;
        }

        FutureTarget<File> target = imageLoader.downloadOnly().load(request.getUrl()).submit();
        try {
            File cached = target.get(timeoutSeconds, TimeUnit.SECONDS);

            File dir = new File(request.targetDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File temp = new File(dir, request.fileName + ".tmp");
            InputStream in = new FileInputStream(cached);
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            File file = new File(dir, request.fileName);
            if (file.exists()) {
                file.delete();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new java.io.IOException("unable to save " + file.getAbsolutePath());
            }
            request.saved = true;
        } finally {
            try {
                imageLoader.clear(target);
            } catch (Exception e) {
                AppUtility.logException(e);
            }
        }
    }
}
