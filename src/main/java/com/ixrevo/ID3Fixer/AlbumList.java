/*
 * Shows every album in the external media store as a list of album name and artist, and turns a
 * tap into a message for the parent handler. The constructor inflates the layout, queries the
 * store once and binds the cursor. onItemClick reads that same cursor again to find the tapped
 * album. A null cursor leads to a toast and a BACK_TO_LAST_VIEW request, and an empty cursor
 * replaces the list with the empty view.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class AlbumList extends LinearLayout implements AdapterView.OnItemClickListener{

    private static final String TAG = "ID3Fixer";

    private Context mContext = null;
    /**
     * May be null. Every send to it is guarded, so without a handler the list still shows, but
     * taps and read errors reach no one.
     */
    private Handler mParentHandler = null;

    private ListView mainListView;
    private View emptyView;
    private ContentResolver mResolver = null;
    private Cursor mCursor = null;
    private SimpleCursorAdapter mListAdapter = null;

    public AlbumList(Context context, Handler handler) {
        super(context);
        mContext = context;
        mParentHandler = handler;

        View rootView = LayoutInflater.from(context).inflate(R.layout.artist_album_list, this);
        mainListView = (ListView)rootView.findViewById(R.id.aa_list);
        emptyView = rootView.findViewById(R.id.aa_empty);

        mResolver = context.getContentResolver();
        // A null projection returns every column, including the _id column that a cursor adapter
        // needs.
        mCursor = mResolver.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                null /* projection */,
                null /* selection */,
                null /* selectArgs */,
                null /* sortOrder */);
        if(mCursor == null) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.error_sdcard_notreadable),
                    Toast.LENGTH_LONG).show();

            // The request is queued, so the fragment handles it after this view has been added.
            // Since the album button set mPreviousView to MAIN_VIEW, the button panel comes back.
            if(mParentHandler != null) {
                // Go back to previous view automatically.
                mParentHandler.sendEmptyMessage(ClassicFragment.BACK_TO_LAST_VIEW);
            }
        } else {
            // ALBUM fills the first text line and ARTIST the second line of the platform two-line
            // row.
            mListAdapter = new SimpleCursorAdapter(
                    context,
                    android.R.layout.simple_list_item_2,
                    mCursor,
                    new String[]{MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ARTIST},
                    new int[]{android.R.id.text1, android.R.id.text2});
            mainListView.setAdapter(mListAdapter);
            mainListView.setOnItemClickListener(this);

            if (mListAdapter.getCount() <= 0) {
                mainListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A list position equals a cursor row because the adapter is backed by this same cursor,
        // so tapping position 0 reads the first album row.
        mCursor.moveToPosition(position);
        int album_index = mCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
        String album = mCursor.getString(album_index);
        Log.d(TAG, "Position: " + position + ", album: " + album);

        if(mParentHandler != null) {
            Message msg = mParentHandler.obtainMessage();
            msg.what = ClassicFragment.START_SONGS_VIEW_BY_ALBUM;

            Bundle data = new Bundle();
            // The fragment takes the album from QUERY_EXTRA_DATA and makes PREVIOUS_VIEW_KEY its
            // Back target, so Back from the songs rebuilds this album list.
            data.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_BY_ALBUM);
            data.putString(Utils.QUERY_EXTRA_DATA, album);
            data.putInt(ClassicFragment.PREVIOUS_VIEW_KEY, ClassicFragment.ALBUM_VIEW);
            msg.setData(data);
            mParentHandler.sendMessage(msg);
        }
    }
}
