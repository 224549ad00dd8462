/*
 * Lists every artist in the external media store as one-line rows and, on a tap, asks the parent
 * handler to open the songs of that artist. It follows the same steps as the album list. One
 * cursor is queried in the constructor, bound to the adapter and read again on a tap. A null
 * cursor gives a toast and a back request, and an empty result shows the empty view instead.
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

public class ArtistList extends LinearLayout implements AdapterView.OnItemClickListener{

    private static final String TAG = "ID3Fixer";

    private Context mContext = null;
    /**
     * Null is allowed, and each send is guarded by a null check.
     */
    private Handler mParentHandler = null;

    private ListView mainListView;
    private View emptyView;
    private ContentResolver mResolver = null;
    private Cursor mCursor = null;
    private SimpleCursorAdapter mListAdapter = null;

    public ArtistList(Context context, Handler handler) {
        super(context);
        mContext = context;
        mParentHandler = handler;

        View rootView = LayoutInflater.from(context).inflate(R.layout.artist_album_list, this);
        mainListView = (ListView)rootView.findViewById(R.id.aa_list);
        emptyView = rootView.findViewById(R.id.aa_empty);

        mResolver = context.getContentResolver();
        // With no projection all columns come back, so the adapter finds _id and the artist column
        // it displays.
        mCursor = mResolver.query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                null /* projection */,
                null /* selection */,
                null /* selectArgs */,
                null /* sortOrder */);
        if(mCursor == null) {
            Toast.makeText(
                    mContext,
                    mContext.getString(R.string.error_sdcard_notreadable),
                    Toast.LENGTH_LONG).show();

            // The back request is handled only after this constructor returns and the view has
            // been placed in the fragment's container.
            if(mParentHandler != null) {
                // Go back to previous view automatically.
                mParentHandler.sendEmptyMessage(ClassicFragment.BACK_TO_LAST_VIEW);
            }
        } else {
            // Only the artist column is bound, to the single text line of the platform row.
            mListAdapter = new SimpleCursorAdapter(
                    context,
                    android.R.layout.simple_list_item_1,
                    mCursor,
                    new String[]{MediaStore.Audio.AlbumColumns.ARTIST},
                    new int[]{android.R.id.text1});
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
        // The row is picked by list position, which matches the cursor because the adapter shows
        // this cursor in order.
        mCursor.moveToPosition(position);
        int artist_index = mCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);
        String artist = mCursor.getString(artist_index);
        Log.d(TAG, "Position: " + position + ", artist: " + artist);

        if(mParentHandler != null) {
            Message msg = mParentHandler.obtainMessage();
            msg.what = ClassicFragment.START_SONGS_VIEW_BY_ARTIST;

            Bundle data = new Bundle();
            // START_SONGS_VIEW_BY_ARTIST makes the fragment run a songs query by artist.
            // ARTIST_VIEW as the previous view makes Back from the songs list return here.
            data.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_BY_ARTIST);
            data.putString(Utils.QUERY_EXTRA_DATA, artist);
            data.putInt(ClassicFragment.PREVIOUS_VIEW_KEY, ClassicFragment.ARTIST_VIEW);
            msg.setData(data);
            mParentHandler.sendMessage(msg);
        }
    }
}
