/*
 * Classifies the external storage volume and a target folder into a DetailStorageState for the
 * camera. updateStorageState maps Environment.getExternalStorageState() to a state. Only when the
 * volume is mounted does it check that the folder exists or can be created and is writable, and
 * then measure free space. Free space comes from StatFs, which GetStatFsTask builds on a
 * single-thread executor while the caller waits at most TIMEOUT_GET_STATFS milliseconds. A stalled
 * file system therefore yields null and zero kilobytes instead of blocking. A shared instance is
 * held in sInstance, though the constructor stays public.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CameraStorageManager {
    private static final String TAG = CameraStorageManager.class.getSimpleName();

    /**
     * Milliseconds that getStatFs waits for the StatFs task before it gives up and returns null.
     */
    public static final int TIMEOUT_GET_STATFS = 3000; // 3sec
    /**
     * Kilobytes, compared with the KB result of updateAvailableStorageSize: 60 × 1024 = 61,440 KB,
     * and free space at or below it gives MEMORY_ERR_FULL.
     */
    private static final long STORAGE_REMAIN_MIN = 60 * 1024; // 60MB
    /**
     * Kilobytes: 150 × 1024 = 153,600 KB; free space must be strictly above it for MEMORY_READY,
     * so exactly 153,600 KB gives MEMORY_READY_LOW.
     */
    private static final long STORAGE_REMAIN_ENOUGH = 150 * 1024; // 150MB

    public static enum DetailStorageState {
        MEMORY_READY,
        MEMORY_ERR_NO_MEMORY_CARD,
        MEMORY_ERR_READ_ONLY,
        MEMORY_ERR_ACCESS,
        MEMORY_ERR_FORMAT,
        MEMORY_ERR_FULL,
        MEMORY_ERR_SHARED,
        MEMORY_ERR_UNKNOWN,
        MEMORY_READY_LOW,
        MEMORY_CHECKING
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static CameraStorageManager sInstance = new CameraStorageManager();

    /**
     * Constructor
     */
    public CameraStorageManager() {
    }

    /**
     * Get an instance of the CameraStorageManager class
     *
     * @return the instance of CameraStorageManager
     */
    public static CameraStorageManager getInstance() {
        return sInstance;
    }

    /**
     * Update the state of the storage
     *
     * @param storage : non-null:Camera Folder or external storage(SD card).
     * @return the state of the storage.
     */
    public DetailStorageState updateStorageState(String storage, Context context) {
        // The volume state is read from the primary external storage, not from the storage
        // argument, which is used only in the mounted case.
        String volumeState = Environment.getExternalStorageState();
        DetailStorageState state;
        Debug.v(TAG, "updateStorageState() storage = " + storage + " , volume state = " + volumeState);

        if (Environment.MEDIA_BAD_REMOVAL.equals(volumeState)) {
            state = DetailStorageState.MEMORY_ERR_NO_MEMORY_CARD;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(volumeState)) {
            state = DetailStorageState.MEMORY_ERR_READ_ONLY;
        } else if (Environment.MEDIA_REMOVED.equals(volumeState)) {
            state = DetailStorageState.MEMORY_ERR_NO_MEMORY_CARD;
        } else if (Environment.MEDIA_SHARED.equals(volumeState)) {
            state = DetailStorageState.MEMORY_ERR_SHARED;
        } else if (Environment.MEDIA_UNMOUNTABLE.equals(volumeState)) {
            state = DetailStorageState.MEMORY_ERR_FORMAT;
        } else if (Environment.MEDIA_UNMOUNTED.equals(volumeState)) {
            // An unmounted volume is reported the same way as a shared one.
            state = DetailStorageState.MEMORY_ERR_SHARED;
        } else if (Environment.MEDIA_CHECKING.equals(volumeState)) {
            state = DetailStorageState.MEMORY_CHECKING;
        } else if (Environment.MEDIA_MOUNTED.equals(volumeState)) {
            // Writability is checked before space, so a read-only folder reports
            // MEMORY_ERR_READ_ONLY even with plenty of room. Example: 204,800 KB free is above
            // 153,600, giving READY; 100,000 KB lies between the two thresholds, giving READY_LOW.
            if (checkFsWritable(storage)) {
                long availableSize = updateAvailableStorageSize(storage);
                if (availableSize > STORAGE_REMAIN_ENOUGH) {
                    state = DetailStorageState.MEMORY_READY;
                } else if (availableSize > STORAGE_REMAIN_MIN) {
                    state = DetailStorageState.MEMORY_READY_LOW;
                } else {
                    state = DetailStorageState.MEMORY_ERR_FULL;
                }
            } else {
                state = DetailStorageState.MEMORY_ERR_READ_ONLY;
            }
        } else {
            // Any volume state not matched above, such as an ejecting one, lands here.
            state = DetailStorageState.MEMORY_ERR_ACCESS;
        }

        Debug.v(TAG, "updateStorageState() storage = " + storage + " , detail state = " + state);

        return state;
    }

    /**
     * Check whether the specified storage is read-only or not
     *
     * @param storage
     * @return writing availability. true:writing is available, false:writing
     *         is not available
     */
    private boolean checkFsWritable(String storage) {
        // Creates the folder tree if it is missing. A path that exists as a plain file is not a
        // directory and mkdirs fails on it, so it counts as not writable.
        File dir = new File(storage);
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;

        return dir.canWrite();
    }

    /**
     * Get StatFs data (Executed in a separate thread)
     *
     * @param path the path to be got
     * @return data
     */
    public StatFs getStatFs(String path) {
        Debug.v(TAG, "getStatFs: " + path);

        StatFs fs = null;
        // A fresh executor on each call keeps a hung StatFs constructor from holding the calling
        // thread past the timeout.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // GetStatFsTask's constructor runs here on the calling thread, so a null path throws
        // IllegalArgumentException out of this method and is not caught below.
        Future<StatFs> future = executorService.submit(new GetStatFsTask(path));
        try {
            fs = future.get(TIMEOUT_GET_STATFS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Debug.e(TAG, "GetStatFsTask has been interrupted.");
        } catch (ExecutionException e) {
            Debug.e(TAG, "GetStatFsTask failed. ExecutionException.");
        } catch (TimeoutException e) {
            Debug.e(TAG, "GetStatFsTask failed. TimeoutException.");
        } finally {
            // Runs on every path, so the worker thread can end once the task finishes or answers
            // the interrupt. On success, cancel has no effect on the already completed future.
            future.cancel(true);
            executorService.shutdown();
        }
        // Null after an interrupt, a task failure or a timeout, or when the task itself could not
        // build StatFs.
        return fs;
    }

    /**
     * @return available storage size (KBytes)
     */
    @SuppressLint("NewApi")
    private long updateAvailableStorageSize(String path) {
        // Stays 0 when StatFs is unavailable, and updateStorageState then reports MEMORY_ERR_FULL.
        long result = 0;
        StatFs fs = getStatFs(path);
        if (fs == null) {
            Debug.e(TAG, "Failed to get StatFs: " + path);
        } else {
            long blocksize;
            long blocknum;
            // The long getters exist from API 18; older releases use the int versions.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                blocksize = fs.getBlockSize();
                blocknum = fs.getAvailableBlocks();
            } else {
                blocksize = fs.getBlockSizeLong();
                blocknum = fs.getAvailableBlocksLong();
            }

            Debug.v(TAG, "getAvailableSize size: " + blocksize);
            Debug.v(TAG, "getAvailableSize num: " + blocknum);

            // Bytes to KB: 4096-byte blocks × 51,200 free blocks = 209,715,200 bytes, and dividing
            // by 1024 gives 204,800 KB.
            result = blocksize * blocknum / 1024;
            // Keeps the size non-negative for the threshold comparisons.
            result = Math.max(0, result);

            Debug.v(TAG, "getAvailableSize total[KB]: " + result);
        }

        return result;
    }

    /**
     * Class for getting StatFs data
     */
    public static class GetStatFsTask implements Callable<StatFs> {
        private final String mPath;

        public GetStatFsTask(String path) {
            if (path == null) {
                throw new IllegalArgumentException("Target path is null.");
            }

            mPath = path;
        }

        @Override
        public StatFs call() {
            StatFs fs = null;
            try {
                fs = new StatFs(mPath);
            } catch (IllegalArgumentException e) {
                Debug.e(TAG, "Create StatFs failed.");
            }

            return fs;
        }
    }

}
