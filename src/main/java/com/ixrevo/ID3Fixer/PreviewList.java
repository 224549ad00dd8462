/*
 * A LinearLayout screen that lists songs for preview, lets the user check them, edit one song's
 * tags in a dialog and then run the fix under a progress dialog. It owns a PreviewAdapter and a
 * Handler. The handler's callback gets messages from the adapter's worker and from the edit
 * dialogs: progress, per-file failures, the end of a run and finished manual edits. Manual edits
 * are kept in a map from file path to tag values. That map prefills the edit dialog when the same
 * file is opened again and goes to the worker on applyFix. The host must forward onResume and
 * onPause, because messages that arrive while paused are dropped.
 */
package com.ixrevo.ID3Fixer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class PreviewList extends LinearLayout implements AdapterView.OnItemClickListener {

  private final String TAG = "ID3Fixer";
  private Context mContext = null;
  /**
   * Gates HandlerCallback; true from construction, false between onPause and onResume.
   */
  private boolean mActive = false;
  private Fragment mParentFragment = null;
  private Handler mParentHandler = null;
  private String mEncoding = null;
  private ArrayList<String> mSongs = null;
  private ListView mMainListView = null;
  private PreviewAdapter mAdapter = null;
  private View mEmptyView = null;
  /**
   * Non-null while a fix run's progress dialog is up; onResume uses it to detect a run still
   * shown.
   */
  private MyDialogFragment mProgressDialogFrag = null;
  /**
   * Non-null only during a run: failures are collected then, and outside a run each failure is
   * toasted at once.
   */
  private ArrayList<String> mFailedList = null;
  /**
   * One entry per file path; a later edit of the same file replaces the earlier one.
   */
  private HashMap<String, SparseArray<String>> mManualDataset = null;

  /**
   * Passed to the adapter, its worker and the edit dialogs. All their messages therefore reach
   * HandlerCallback on the looper of the thread that built this view.
   */
  Handler mHandler = new Handler(new HandlerCallback());

  /**
   * Builds the view without an adapter, so the empty view is shown and the select buttons do
   * nothing.
   */
  public PreviewList(Context context) {
    this(context, null, null, null, null);
  }

  public PreviewList(Context context, Fragment parent, Handler handler, String encoding,
      ArrayList<String> songs) {
    super(context);
    mActive = true;
    mContext = context;
    mParentFragment = parent;
    mParentHandler = handler;
    mEncoding = encoding;
    mSongs = songs;
    mManualDataset = new HashMap<String, SparseArray<String>>();
    // Inflate the songs list layout into this view.
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.songs_list, this);

    mMainListView = (ListView) v.findViewById(R.id.SongsListView);
    mEmptyView = v.findViewById(R.id.SongsEmptyView);
    mMainListView.setEmptyView(mEmptyView);
    mMainListView.setOnItemClickListener(this);
    // An adapter needs both encoding and songs; the select buttons check for a null adapter.
    if (encoding != null && songs != null) {
      mAdapter = new PreviewAdapter(mContext, mHandler, mEncoding, songs);
      mMainListView.setAdapter(mAdapter);
    }
    // No songs: the list is hidden and the empty view shown, even if an adapter was set.
    if (songs == null || songs.size() <= 0) {
      mMainListView.setVisibility(View.GONE);
      mEmptyView.setVisibility(View.VISIBLE);
    }

    Button selectAllButton = (Button) findViewById(R.id.ToolsSelectAll);
    selectAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mAdapter != null) {
          mAdapter.checkAllItem(true);
        }
      }
    });

    Button unselectAllButton = (Button) findViewById(R.id.ToolsUnselectAll);
    unselectAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mAdapter != null) {
          mAdapter.checkAllItem(false);
        }

      }
    });

    // Hides the charset spinner and apply button of the shared layout; here the fix is started
    // through applyFix.
    findViewById(R.id.CharsetSpinner).setVisibility(View.GONE);
    findViewById(R.id.ApplyButton).setVisibility(View.GONE);
    v.findViewById(R.id.HintEdit).setVisibility(View.VISIBLE);

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (position >= 0 && position < mSongs.size()) {
      MyDialogFragment previewDialogFrag = null;
      String path = mSongs.get(position);
      // A file edited before reopens with its saved values instead of freshly parsed ones.
      if (mManualDataset != null && mManualDataset.containsKey(path)) {
        previewDialogFrag =
            MyDialogFragment.newPreviewEditDialog(mHandler, mEncoding, position, path,
                mManualDataset.get(path));
      } else {
        previewDialogFrag =
            MyDialogFragment.newPreviewEditDialog(mHandler, mEncoding, position, path);
      }
      // Without a parent fragment the dialog can't be shown, so the file error toast appears
      // instead.
      if (previewDialogFrag != null && mParentFragment != null) {
        previewDialogFrag.show(mParentFragment);
      } else {
        // The $FILENAME placeholder in the string resource is replaced with the path.
        String error_msg = mContext.getString(R.string.error_fix_file).replace("$FILENAME", path);
        Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
      }
    }
  }

  public void onResume() {
    Log.v(TAG, "preview list enter onResume!!");
    mActive = true;
    // A progress dialog still held here can be left from a run whose finish message came while
    // paused and was dropped; it is closed and the selection cleared.
    if (mProgressDialogFrag != null) {
      mProgressDialogFrag.dismissAllowingStateLoss();
      mProgressDialogFrag = null;
      mAdapter.checkAllItem(false);
    }
  }

  public void onPause() {
    Log.v(TAG, "preview list enter onPause!!");
    mActive = false;
  }

  public int getSelectedCount() {
    return mAdapter != null ? mAdapter.getSelectedCount() : 0;
  }

  /**
   * Replaces any open progress dialog with a new one built with the selected count. It then starts
   * a fresh failure list, and only then starts the worker.
   */
  public void applyFix() {
    if (mProgressDialogFrag != null) {
      mProgressDialogFrag.dismissAllowingStateLoss();
      mProgressDialogFrag = null;
    }
    mProgressDialogFrag =
        MyDialogFragment.newProgressDialog(ProgressDialog.STYLE_HORIZONTAL,
            mContext.getString(R.string.progressing), mAdapter.getSelectedCount());
    if (mProgressDialogFrag != null && mParentFragment != null) {
      mProgressDialogFrag.show(mParentFragment);
    }
    // Created before the worker starts so its first failure message finds a list and is collected,
    // not toasted.
    mFailedList = new ArrayList<String>();
    mAdapter.applyFix(mManualDataset);
  }

  /**
   * Runs on mHandler's looper thread, so it may touch views and the adapter directly.
   */
  class HandlerCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
      Log.v(TAG, "Got handle what: " + msg.what);
      // Do not process the message while the list is paused.
      if (!mActive) {
        Log.v(TAG, "preview list paused, skip to process message.");
        // Returning false passes the message on to Handler.handleMessage, which does nothing for
        // this plain Handler, so the message is lost.
        return false;
      }
      // MSG_PROGRESS_FINISHED ends a run: the progress dialog closes, the selection is cleared,
      // and the failed paths go to the parent as "error" in MSG_FIX_COMPLETED.
      if (msg.what == Utils.MSG_PROGRESS_FINISHED) {
        if (mProgressDialogFrag != null) {
          mProgressDialogFrag.dismissAllowingStateLoss();
          mProgressDialogFrag = null;
        }
        // Clears every checkbox so a new run starts from no selection.
        mAdapter.checkAllItem(false);
        if (mParentHandler != null) {
          Message parentMsg = mParentHandler.obtainMessage();
          parentMsg.what = WizardFragment.MSG_FIX_COMPLETED;
          Bundle b = new Bundle();
          // An empty array is sent when no file failed.
          b.putStringArray("error",
              mFailedList.toArray(new String[] {}));
          parentMsg.setData(b);
          mParentHandler.sendMessage(parentMsg);
        }
        // The run is over: a later failure is shown at once.
        mFailedList = null;
      } else if (msg.what == Utils.MSG_UPDATE_PROGRESS) {
        // A bundle without "progress" yields 0.
        int progress = msg.getData().getInt("progress");
        if (mProgressDialogFrag != null) {
          mProgressDialogFrag.setProgress(progress);
        }
      } else if (msg.what == Utils.MSG_FIX_FAILED) {
        String file = msg.getData().getString("file");
        if (mFailedList == null) {
          String error_msg = mContext.getString(R.string.error_fix_file).replace("$FILENAME", file);
          Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
        } else {
          mFailedList.add(file);
        }
      } else if (msg.what == Utils.MSG_MANUAL_EDIT_FINISHED) {
        // Recreates the map so the edit is still stored and the handler keeps working.
        if (mManualDataset == null) {
          Log.d(TAG, "something wrong, manual dataset is null");
          mManualDataset = new HashMap<String, SparseArray<String>>();
        }
        Bundle bundle = msg.getData();
        // The keys are the TAG_* values: file path, list position and the tag fields.
        if (bundle.containsKey(String.valueOf(Utils.TAG_FILE_PATH))) {
          SparseArray<String> dataset = new SparseArray<String>();
          String filePath = bundle.getString(String.valueOf(Utils.TAG_FILE_PATH));
          // An edit without a usable path is only logged and not stored.
          if (filePath != null && filePath.length() > 0) {
            dataset.put(Utils.TAG_FILE_PATH, filePath);
            // getInt returns 0 when TAG_POSITION is absent, so such an edit targets position 0.
            dataset.put(Utils.TAG_POSITION,
                String.valueOf(bundle.getInt(String.valueOf(Utils.TAG_POSITION))));
            dataset.put(Utils.TAG_TITLE,
                bundle.getString(String.valueOf(Utils.TAG_TITLE)));
            dataset.put(Utils.TAG_ARTIST,
                bundle.getString(String.valueOf(Utils.TAG_ARTIST)));
            dataset.put(Utils.TAG_ALBUM,
                bundle.getString(String.valueOf(Utils.TAG_ALBUM)));
            dataset.put(Utils.TAG_TRACK,
                bundle.getString(String.valueOf(Utils.TAG_TRACK)));
            dataset.put(Utils.TAG_YEAR,
                bundle.getString(String.valueOf(Utils.TAG_YEAR)));
            dataset.put(Utils.TAG_GENRE,
                bundle.getString(String.valueOf(Utils.TAG_GENRE)));
            dataset.put(Utils.TAG_COMMENT,
                bundle.getString(String.valueOf(Utils.TAG_COMMENT)));
            // Stored by path for applyFix and for reopening the dialog, then given to the adapter,
            // which caches the values for that row, checks it and posts a redraw.
            mManualDataset.put(filePath, dataset);
            mAdapter.updateByManuallyDataset(dataset);
          } else {
            Log.d(TAG, "Could not get file path for the edit file");
          }
        }
      } else if (msg.what == Utils.MSG_SELECT_METHOD_FINISHED) {
        if (mParentHandler != null) {
          // MSG_SELECT_METHOD_FINISHED is forwarded to the parent unchanged.
          mParentHandler.sendEmptyMessage(Utils.MSG_SELECT_METHOD_FINISHED);
        }
      }
      // Every message handled while active is reported as consumed, including unknown ones.
      return true;
    }
  }
}
