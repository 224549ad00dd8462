package com.ixrevo.ID3Fixer;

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

/**
 * Song list for the edit preview. Tapping an item opens an edit dialog, manual edits are kept per
 * file path, and worker and dialog messages arrive on mHandler.
 */
public class PreviewList extends LinearLayout implements AdapterView.OnItemClickListener {

  private final String TAG = "ID3Fixer";
  private Context mContext = null;
  private boolean mActive = false;
  private Fragment mParentFragment = null;
  private Handler mParentHandler = null;
  private String mEncoding = null;
  private ArrayList<String> mSongs = null;
  private ListView mMainListView = null;
  private PreviewAdapter mAdapter = null;
  private View mEmptyView = null;
  private MyDialogFragment mProgressDialogFrag = null;
  private ArrayList<String> mFailedList = null;
  private HashMap<String, SparseArray<String>> mManualDataset = null;

  Handler mHandler = new Handler(new HandlerCallback());

  public PreviewList(Context context) {
    // Without encoding and songs no adapter is created, and the empty view is shown.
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
    if (encoding != null && songs != null) {
      mAdapter = new PreviewAdapter(mContext, mHandler, mEncoding, songs);
      mMainListView.setAdapter(mAdapter);
    }
    // A null or empty song list hides the list view in favour of the empty view.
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

    // This layout hides the charset spinner and apply button and shows the edit hint instead.
    findViewById(R.id.CharsetSpinner).setVisibility(View.GONE);
    findViewById(R.id.ApplyButton).setVisibility(View.GONE);
    v.findViewById(R.id.HintEdit).setVisibility(View.VISIBLE);

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (position >= 0 && position < mSongs.size()) {
      MyDialogFragment previewDialogFrag = null;
      String path = mSongs.get(position);
      // A file edited before reopens with its stored manual values.
      if (mManualDataset != null && mManualDataset.containsKey(path)) {
        previewDialogFrag =
            MyDialogFragment.newPreviewEditDialog(mHandler, mEncoding, position, path,
                mManualDataset.get(path));
      } else {
        previewDialogFrag =
            MyDialogFragment.newPreviewEditDialog(mHandler, mEncoding, position, path);
      }
      if (previewDialogFrag != null && mParentFragment != null) {
        previewDialogFrag.show(mParentFragment);
      } else {
        // Shown when no dialog was created or there is no parent fragment to host it.
        String error_msg = mContext.getString(R.string.error_fix_file).replace("$FILENAME", path);
        Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
      }
    }
  }

  public void onResume() {
    Log.v(TAG, "preview list enter onResume!!");
    mActive = true;
    // Messages that arrive while paused are dropped, so a leftover progress dialog is closed here
    // and the selection cleared.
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

  public void applyFix() {
    if (mProgressDialogFrag != null) {
      mProgressDialogFrag.dismissAllowingStateLoss();
      mProgressDialogFrag = null;
    }
    // The dialog's maximum is the number of selected songs.
    mProgressDialogFrag =
        MyDialogFragment.newProgressDialog(1,
            mContext.getString(R.string.progressing), mAdapter.getSelectedCount());
    if (mProgressDialogFrag != null && mParentFragment != null) {
      mProgressDialogFrag.show(mParentFragment);
    }
    // The failure list must exist before the worker starts, so failure messages are collected
    // rather than shown as toasts.
    mFailedList = new ArrayList<String>();
    mAdapter.applyFix(mManualDataset);
  }

  class HandlerCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
      Log.v(TAG, "Got handle what: " + msg.what);
      // Do not process the message while the list is paused.
      if (!mActive) {
        Log.v(TAG, "preview list paused, skip to process message.");
        return false;
      }
      // Message 100 ends a run: the progress dialog closes, the selection is cleared, and the
      // failed paths go to the parent as "error" in message 500.
      if (msg.what == 100) {
        if (mProgressDialogFrag != null) {
          mProgressDialogFrag.dismissAllowingStateLoss();
          mProgressDialogFrag = null;
        }
        mAdapter.checkAllItem(false);
        if (mParentHandler != null) {
          Message parentMsg = mParentHandler.obtainMessage();
          parentMsg.what = 500;
          Bundle b = new Bundle();
          b.putStringArray("error",
              mFailedList.toArray(new String[] {}));
          parentMsg.setData(b);
          mParentHandler.sendMessage(parentMsg);
        }
        // The run is over: a later failure is shown at once.
        mFailedList = null;
      } else if (msg.what == 99) {
        int progress = msg.getData().getInt("progress");
        if (mProgressDialogFrag != null) {
          mProgressDialogFrag.setProgress(progress);
        }
      } else if (msg.what == 50) {
        String file = msg.getData().getString("file");
        // Outside a fix run, a failure is reported at once as a toast.
        if (mFailedList == null) {
          String error_msg = mContext.getString(R.string.error_fix_file).replace("$FILENAME", file);
          Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
        } else {
          mFailedList.add(file);
        }
      } else if (msg.what == 40) {
        if (mManualDataset == null) {
          Log.d(TAG, "something wrong, manual dataset is null");
          // Recreated so that this edit is still stored.
          mManualDataset = new HashMap<String, SparseArray<String>>();
        }
        Bundle bundle = msg.getData();
        // Key 21 holds the file path, 20 the list position, 22-28 the tag fields.
        if (bundle.containsKey(String.valueOf(21))) {
          SparseArray<String> dataset = new SparseArray<String>();
          String filePath = bundle.getString(String.valueOf(21));
          if (filePath != null && filePath.length() > 0) {
            dataset.put(21, filePath);
            // getInt returns 0 when key 20 is absent, so such an edit targets position 0.
            dataset.put(20,
                String.valueOf(bundle.getInt(String.valueOf(20))));
            dataset.put(22,
                bundle.getString(String.valueOf(22)));
            dataset.put(23,
                bundle.getString(String.valueOf(23)));
            dataset.put(24,
                bundle.getString(String.valueOf(24)));
            dataset.put(28,
                bundle.getString(String.valueOf(28)));
            dataset.put(27,
                bundle.getString(String.valueOf(27)));
            dataset.put(26,
                bundle.getString(String.valueOf(26)));
            dataset.put(25,
                bundle.getString(String.valueOf(25)));
            // A later edit of the same path replaces the earlier one.
            mManualDataset.put(filePath, dataset);
            mAdapter.updateByManuallyDataset(dataset);
          } else {
            Log.d(TAG, "Could not get file path for the edit file");
          }
        }
      } else if (msg.what == 45) {
        if (mParentHandler != null) {
          // Message 45 is forwarded to the parent unchanged.
          mParentHandler.sendEmptyMessage(45);
        }
      }
      return true;
    }
  }
}
