/*
 * Rewrites the tags of the chosen audio files with a target charset and reports each step through
 * a Handler. It has two modes, fixed by the constructor that was used. A path list is fixed path
 * by path. Otherwise, a media store query with the given selection is filtered by a map of
 * selected ids. For each file, one of the fixID3 overloads is chosen from the manual data set
 * through setManualData. A path file looks for a per-path entry first, then the single manual
 * type, then the automatic fix. The selection mode also restores album art after a successful fix.
 */
package com.ixrevo.ID3Fixer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rewrites the tags of a set of audio files and reports to the handler as it goes. It sends
 * MSG_FIX_FAILED with "file" for each failure (with no "file" where the media store could not be
 * read), MSG_UPDATE_PROGRESS with the running "progress" count after every file, and
 * MSG_PROGRESS_FINISHED once at the end.
 */
public class BackgroundWorker implements Runnable{

    private static final String TAG = "ID3Fixer";

    private Context mContext = null;
    private Handler mHandler = null;
    private ContentResolver mResolver = null;

    /**
     * Selection and arguments for the media store query, used only when no path list was given.
     */
    private String mSelection = null;
    private String[] mSelectionArgs = null;

    /**
     * Maps a media _id string to whether that song is selected. Only ids that map to true are
     * fixed, and ids absent from the query result are never touched.
     */
    private HashMap<String, Boolean> mItemStatusMap = null;
    /**
     * When non-null, run works through these paths and ignores the selection fields.
     */
    private ArrayList<String> mPathList = null;

    /**
     * Passed to every fixID3 call unchanged.
     */
    private String mTargetCharset;

    // manual
    private int mManualType = Utils.MANUAL_SET_NONE;
    /**
     * Only used when setManualData(int, String) has changed mManualType from its default of
     * MANUAL_SET_NONE.
     */
    private String mManualData;
    /**
     * Per-path manual values keyed by file path. Only path mode reads it, and there an entry for a
     * path wins over mManualType.
     */
    private HashMap<String, SparseArray<String>> mManualDataset = null;

    public BackgroundWorker(Context context, Handler handler, ContentResolver resolver, String selection, String[] selectionArgs,
            HashMap<String, Boolean> itemstatus, String targetCharset) {
        mContext = context;
        mHandler = handler;
        mResolver = resolver;

        mSelection = selection;
        mSelectionArgs = selectionArgs;

        mItemStatusMap = itemstatus;

        mTargetCharset = targetCharset;

        Log.d(TAG, "cur selection: " + selection + ", args: " + selectionArgs);
    }

    public BackgroundWorker(Context context, Handler handler, ContentResolver resolver, ArrayList<String> pathList, String targetCharset){
        mContext = context;
        mHandler = handler;
        mResolver = resolver;

        mPathList = pathList;

        mTargetCharset = targetCharset;
    }

    /**
     * Any type other than MANUAL_SET_NONE replaces the automatic fix for every file that has no
     * per-path entry. Passing MANUAL_SET_NONE brings back the automatic fix.
     */
    public void setManualData(int type, String data){
        mManualType = type;
        mManualData = data;
    }

    /**
     * Read only in path mode, where each path is looked up in this map before anything else.
     */
    public void setManualData(HashMap<String, SparseArray<String>> dataset){
        mManualDataset = dataset;
    }

    @Override
    public void run() {
        if(mPathList != null){
            int progress = 0;
            for(int i = 0; i < mPathList.size(); i++){
                String path = mPathList.get(i);
                boolean result = false;
                // The media store id is looked up from the path. An empty id leaves result false,
                // so that path is reported as failed without any fix being tried.
                String _id = Utils.getDatabaseId(mContext, path);
                if(_id.length() > 0){
                    if(mManualDataset.containsKey(path)){
                        result = Utils.fixID3(mContext, mResolver, mTargetCharset, _id, path, mManualDataset.get(path));
                    } else if(mManualType != Utils.MANUAL_SET_NONE){
                       result = Utils.fixID3(mContext, mResolver, mTargetCharset, _id, path, mManualType, mManualData);
                    } else {
                        result = Utils.fixID3(mContext, mResolver, mTargetCharset, _id, path);
                    }
                } else {
                    Log.d(TAG, "Could not get database id for path: " + path);
                }

                // The failure message carries the path under "file", and the progress message
                // below is still sent for this file.
                if(!result){
                    Message msg = mHandler.obtainMessage();
                    msg.what = Utils.MSG_FIX_FAILED;

                    Bundle b = new Bundle();
                    b.putString("file", path);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }

                // Progress counts files handled, not files fixed. For three paths where the second
                // fails, the handler gets FIX_FAILED for the second and progress 1, 2 and 3.
                progress++;

                // update progress bar
                Message msg = mHandler.obtainMessage();
                msg.what = Utils.MSG_UPDATE_PROGRESS;

                Bundle b = new Bundle();
                b.putInt("progress", progress);
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        } else {
            Cursor cursor = mResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null /* projection */,
                    mSelection,
                    mSelectionArgs,
                    null /* sortOrder */);
            if (cursor == null) {
                // The media store could not be read: every selected song is reported as failed,
                // with no path, and the end message below is still sent.
                for (Boolean selected : mItemStatusMap.values()) {
                    if (selected) mHandler.sendEmptyMessage(Utils.MSG_FIX_FAILED);
                }
            } else {
                // Column indexes are read once so that each row only needs a lookup by index.
                int _id_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                int data_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                int album_id_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);

                HashMap<String, String> itemsMap = new HashMap<String, String>();
                HashMap<String, String> itemsAlbumArtMap = new HashMap<String, String>();
                // The selected ids are first collected into maps so the cursor can be closed
                // before any file is rewritten.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String _id = cursor.getString(_id_index);
                    if(mItemStatusMap != null && mItemStatusMap.containsKey(_id)){
                        // Unboxes the flag, so only entries marked true are collected.
                        if(mItemStatusMap.get(_id) == true){
                            String data = cursor.getString(data_index);
                            itemsMap.put(_id, data);

                            long album_id = cursor.getLong(album_id_index);
                            // The album art is looked up from the album id while the row is still
                            // read, before the tags change. It is put back later only if the fix
                            // succeeds.
                            String album_art = Utils.getAlbumArt(mContext, album_id);
                            itemsAlbumArtMap.put(_id, album_art);
                        }
                    }

                    // If the cursor has been closed during the walk, the loop stops, and the files
                    // collected so far are still fixed.
                    if(cursor.isClosed()){
                        Log.w(TAG, "Got some error, cursor closed, skip to move to next!");
                        break;
                    }
                    cursor.moveToNext();
                }
                cursor.close();

                int progress = 0;
                // HashMap order is unspecified, so files are fixed and counted in no set order.
                // Per-path manual entries are not consulted in this mode.
                for (Map.Entry<String, String> entry : itemsMap.entrySet())
                {
                    String _id = entry.getKey();
                    String data = entry.getValue();

                    boolean result = false;
                    if(mManualType != Utils.MANUAL_SET_NONE){
                        result = Utils.fixID3(mContext, mResolver, mTargetCharset, _id, data, mManualType, mManualData);
                    } else {
                        result = Utils.fixID3(mContext, mResolver, mTargetCharset, _id, data);
                    }

                    if(result){
                        // Runs only after a successful fix, and uses the art path recorded for
                        // this id before the rewrite.
                        Utils.repairAlbumArt(mContext, mResolver, _id, itemsAlbumArtMap.get(_id));
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = Utils.MSG_FIX_FAILED;

                        Bundle b = new Bundle();
                        b.putString("file", data);
                        msg.setData(b);
                        mHandler.sendMessage(msg);
                    }

                    progress++;

                    // update progress bar
                    Message msg = mHandler.obtainMessage();
                    msg.what = Utils.MSG_UPDATE_PROGRESS;

                    Bundle b = new Bundle();
                    b.putInt("progress", progress);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }
            }
        }

        // Sent on every path out of run, including an unreadable store and an empty selection, so
        // the receiver can always close its progress display.
        Message msg = mHandler.obtainMessage();
        msg.what = Utils.MSG_PROGRESS_FINISHED;
        mHandler.sendMessage(msg);
    }
}
