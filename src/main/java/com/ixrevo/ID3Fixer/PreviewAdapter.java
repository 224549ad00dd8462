/*
 * Shows a list of song file paths as rows with title, artist, album and a checkbox, and starts a
 * background tag fix for the checked rows. getView fills the tag values lazily. It uses ID3Parser
 * and falls back to values taken from the file name, then caches the results per list position in
 * sparse arrays. updateByManuallyDataset overwrites that cache with user edits and checks the row.
 * A sparse boolean map holds the check state. The row checkboxes, checkAllItem, getSelectedCount
 * and applyFix all share it, and applyFix hands the checked paths to a BackgroundWorker that
 * reports through the given handler.
 */
package com.ixrevo.ID3Fixer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PreviewAdapter extends BaseAdapter {

  private final String TAG = "ID3Fixer";
  private Context mContext = null;
  private Handler mHandler = null;
  /**
   * List positions index this list and are the keys of all four sparse maps below; the list is
   * held by reference, as passed in.
   */
  private ArrayList<String> mSongPathList = null;
  private LayoutInflater mInflater = null;
  private String mEncoding = null;
  /**
   * Per-position caches filled on first display; a position missing from any of the three makes
   * getView parse the file again.
   */
  private SparseArray<String> mTitleMap = null;
  private SparseArray<String> mArtistMap = null;
  private SparseArray<String> mAlbumMap = null;
  /**
   * Positions with no entry read as false, so rows start unchecked.
   */
  private SparseBooleanArray mCheckStatusMap = null;

  /**
   * songs must not be null here, since its size presizes the maps; the handler is used for redraw
   * posts and is passed on to the worker.
   */
  public PreviewAdapter(Context context, Handler handler, String encoding,
      ArrayList<String> songs) {
    mContext = context;
    mHandler = handler;
    mEncoding = encoding;
    mSongPathList = songs;
    mInflater = LayoutInflater.from(mContext);
    mTitleMap = new SparseArray<String>(mSongPathList.size());
    mArtistMap = new SparseArray<String>(mSongPathList.size());
    mAlbumMap = new SparseArray<String>(mSongPathList.size());
    mCheckStatusMap = new SparseBooleanArray(mSongPathList.size());
    Log.d(TAG, "preview sone count: " + mSongPathList.size());
  }

  // Dataset keys: TAG_POSITION, TAG_TITLE, TAG_ARTIST, TAG_ALBUM.
  public void updateByManuallyDataset(SparseArray<String> dataset) {
    // A missing TAG_POSITION yields "-1" and skips the update; a non-numeric value throws
    // NumberFormatException.
    int position = Integer.valueOf(dataset.get(Utils.TAG_POSITION, "-1"));
    if (position >= 0) {
      Log.d(TAG, "manual set data for position: " + position);
      // The manual value is stored for any row of the list, whether or not it was shown yet.
      if (position < getCount()) {
        mTitleMap.put(position, dataset.get(Utils.TAG_TITLE, ""));
      }
      if (position < getCount()) {
        mArtistMap.put(position, dataset.get(Utils.TAG_ARTIST, ""));
      }
      if (position < getCount()) {
        mAlbumMap.put(position, dataset.get(Utils.TAG_ALBUM, ""));
      }
      // The edited row is checked so a later applyFix includes it.
      mCheckStatusMap.put(position, true);
      Runnable notifyUpdate = new Runnable() {
        @Override
        public void run() {
          PreviewAdapter.this.notifyDataSetChanged();
        }
      };
      // notifyDataSetChanged runs on the handler's thread rather than the caller's, so the list
      // redraws there with the new values.
      mHandler.post(notifyUpdate);
    }
  }

  @Override
  public int getCount() {
    return mSongPathList != null ? mSongPathList.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return mSongPathList != null && position < mSongPathList.size() ? mSongPathList
        .get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View displayView = null;
    ViewTag viewTag = null;
    if (convertView == null) {
      // Inflating Layout
      displayView = mInflater.inflate(R.layout.song_item, null);
      // Hide the preview button.
      displayView.findViewById(R.id.song_prview_button).setVisibility(View.INVISIBLE);

      // Getting each View
      viewTag =
          new ViewTag((TextView) displayView.findViewById(R.id.song_title),
              (TextView) displayView.findViewById(R.id.song_artist),
              (TextView) displayView.findViewById(R.id.song_album),
              (CheckBox) displayView.findViewById(R.id.song_checkbox));
      // The tag lets recycled rows skip the findViewById lookups.
      displayView.setTag(viewTag);
    } else {
      displayView = convertView;
      viewTag = (ViewTag) displayView.getTag();
    }

    // Set the view data
    if (viewTag != null && position < mSongPathList.size()) {
      // After this block all three caches hold a value, so each position is parsed at most once; a
      // manual edit that filled all three also prevents parsing.
      if (mTitleMap.get(position) == null || mArtistMap.get(position) == null
          || mAlbumMap.get(position) == null) {
        String path = mSongPathList.get(position);
        ID3Parser parser = new ID3Parser(path, mEncoding);
        // Each field falls back on its own, e.g. a file with only an ID3 title keeps it and takes
        // artist and album from the file name.
        if (parser.title.length() > 0) {
          mTitleMap.put(position, parser.title);
        } else {
          mTitleMap.put(position, Utils.getTitleByFileName(path));
        }
        if (parser.artist.length() > 0) {
          mArtistMap.put(position, parser.artist);
        } else {
          mArtistMap.put(position, Utils.getArtistByFileName(path));
        }
        if (parser.album.length() > 0) {
          mAlbumMap.put(position, parser.album);
        } else {
          mAlbumMap.put(position, Utils.getAlbumByFileName(path));
        }
      }
      viewTag.title.setText(mTitleMap.get(position));
      viewTag.artist.setText(mArtistMap.get(position));
      viewTag.album.setText(mAlbumMap.get(position));
      viewTag.cbx.setChecked(mCheckStatusMap.get(position));
      // A new listener is set on every bind so the checkbox writes to the position it now shows,
      // not the one it was first inflated for.
      viewTag.cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (buttonView.isShown()) {
            mCheckStatusMap.put(position, isChecked);
          }
        }
      });
    }
    return displayView;
  }

  /**
   * Writes an entry for every position and redraws at once on the calling thread, so afterwards
   * getSelectedCount is the list size or zero.
   */
  public void checkAllItem(boolean checked) {
    if (mSongPathList != null) {
      for (int i = 0; i < mSongPathList.size(); i++) {
        mCheckStatusMap.put(i, checked);
      }
      notifyDataSetChanged();
    }
  }

  /**
   * Counts true values rather than the map size, because unchecked rows can still hold a false
   * entry, e.g. after checkAllItem(false).
   */
  public int getSelectedCount() {
    int count = 0;
    for (int i = 0; i < mCheckStatusMap.size(); i++) {
      int key = mCheckStatusMap.keyAt(i);
      if (mCheckStatusMap.get(key)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Collects checked paths in ascending position order (SparseBooleanArray keeps keys sorted) and
   * runs the worker on a new thread so tag writing doesn't block the caller; nothing starts when
   * no row is checked.
   */
  public void applyFix(HashMap<String, SparseArray<String>> manualDataset) {
    int total_count = getSelectedCount();
    if (total_count > 0) {
      ArrayList<String> selectedPath = new ArrayList<String>();
      for (int i = 0; i < mCheckStatusMap.size(); i++) {
        int key = mCheckStatusMap.keyAt(i);
        if (mCheckStatusMap.get(key)) {
          selectedPath.add(mSongPathList.get(key));
        }
      }
      Log.d(TAG, "count to fix: " + selectedPath.size());
      BackgroundWorker worker =
          new BackgroundWorker(mContext, mHandler, mContext.getContentResolver(), selectedPath,
              mEncoding);
      if (manualDataset != null) {
        worker.setManualData(manualDataset);
      }
      Thread thread = new Thread(worker);
      thread.start();
    }
  }

  /**
   * A row's child views, kept as the row's view tag.
   */
  class ViewTag {
    TextView title;
    TextView artist;
    TextView album;
    CheckBox cbx;

    public ViewTag(TextView title, TextView artist, TextView album, CheckBox cbx) {
      this.title = title;
      this.artist = artist;
      this.album = album;
      this.cbx = cbx;
    }
  }
}
