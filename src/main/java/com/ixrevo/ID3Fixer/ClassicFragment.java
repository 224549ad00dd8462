/*
 * Hosts a panel of buttons and a container that holds one list view at a time, and switches
 * between them with a slide-in animation. The list views and the songs view talk back only through
 * mHandler. Their messages are handled by HandlerCallback, which opens a songs view or goes back
 * to mPreviousView. Messages that arrive while the fragment is paused are dropped. onKeyDown turns
 * Back into the same BACK_TO_LAST_VIEW message whenever a previous view is recorded.
 */
package com.ixrevo.ID3Fixer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Switches between the panel of main buttons and one list view shown in mContainer. mPreviousView
 * records where Back leads, and UNKNOWN_VIEW means Back is not handled here.
 */
public class ClassicFragment extends Fragment {

    private static final String TAG = "ID3Fixer";

    /**
     * View ids are stored in mPreviousView and passed to startView. They also travel in message
     * bundles under PREVIOUS_VIEW_KEY.
     */
    static final int UNKNOWN_VIEW = -1;
    static final int MAIN_VIEW = 0;
    static final int ARTIST_VIEW = 1;
    static final int ALBUM_VIEW = 2;
    static final int FOLDER_VIEW = 3;
    static final int SONGS_VIEW = 4;

    /**
     * Message codes start at 100, so they never equal a view id.
     */
    static final int BACK_TO_LAST_VIEW = 100;
    static final int START_SONGS_VIEW_BY_ARTIST = 101;
    static final int START_SONGS_VIEW_BY_ALBUM = 102;
    static final int START_SONGS_VIEW_BY_FOLDER = 103;

    static final String PREVIOUS_VIEW_KEY = "PreviousView";

    /**
     * True between onResume and onPause. The handler callback drops every message while it is
     * false.
     */
    private boolean mActive = false;
    private LinearLayout mButtonLayout = null;
    private LinearLayout mContainer = null;
    private Context mContext = null;
    private View mMainView = null;
    private int mPreviousView = UNKNOWN_VIEW;
    private View mCurrentActiveView = null;

    /**
     * Built with a callback, so the messages from the list views are handled in HandlerCallback on
     * the thread that created the fragment.
     */
    Handler mHandler = new Handler(new HandlerCallback());

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated tree is kept and reused when the view is created again. It is first
        // detached from its old parent, because a view with a parent cannot be added to another
        // parent.
        if (mMainView != null) {
            if (mMainView.getParent() != null)
                ((ViewGroup)mMainView.getParent()).removeView(mMainView);
        } else {
            mMainView = inflater.inflate(R.layout.classic_layout, container, false);
            mButtonLayout = (LinearLayout)mMainView.findViewById(R.id.button_layout);
            mContainer = (LinearLayout)mMainView.findViewById(R.id.container);
            // Only the button panel is visible at the start, and the container appears when a list
            // is opened.
            mContainer.setVisibility(View.GONE);

            final Button by_artist = (Button) mMainView.findViewById(R.id.by_artist);
            by_artist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPreviousView = MAIN_VIEW;
                    startView(ARTIST_VIEW);
                }
            });

            final Button by_album = (Button) mMainView.findViewById(R.id.by_album);
            by_album.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPreviousView = MAIN_VIEW;
                    startView(ALBUM_VIEW);
                }
            });

            final Button by_folderlist = (Button) mMainView.findViewById(R.id.by_folderlist);
            by_folderlist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPreviousView = MAIN_VIEW;
                    // clear last path
                    FolderList.sLastDirectoryPath = null;
                    startView(FOLDER_VIEW);
                }
            });

            final Button by_allsongs = (Button) mMainView.findViewById(R.id.by_allsongs);
            by_allsongs.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPreviousView = MAIN_VIEW;
                    startView(SONGS_VIEW);
                }
            });
        }
        return mMainView;
    }

    @Override
    public void onPause() {
        mActive = false;
        // Only a SongsList gets the pause and resume calls passed on. The other list views have no
        // such hooks.
        if (mCurrentActiveView instanceof SongsList) {
            SongsList songsView = (SongsList)mCurrentActiveView;
            songsView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        mActive = true;
        if (mCurrentActiveView instanceof SongsList) {
            SongsList songsView = (SongsList)mCurrentActiveView;
            songsView.onResume();
        }
        super.onResume();
    }

    public void setPreviousView(int previousView) {
        mPreviousView = previousView;
    }

    /**
     * Opening MAIN_VIEW resets mPreviousView to UNKNOWN_VIEW, so the next Back press is left to the
     * activity.
     */
    private void startView(int viewType){
        // Going to the main view clears the container, shows the buttons and records no previous
        // view, so the next Back press is not handled here.
        if(viewType == MAIN_VIEW){
            mContainer.removeAllViews();
            mCurrentActiveView = null;
            animatedSwitchView(mButtonLayout, mContainer);
            mPreviousView = UNKNOWN_VIEW;
        } else {
            View requireView = null;
            // For each list type, Back leads to MAIN_VIEW. For example, BACK_TO_LAST_VIEW with
            // mPreviousView at ALBUM_VIEW rebuilds a fresh album list with a new query, and the
            // next Back returns to the buttons.
            if(viewType == ARTIST_VIEW){
                requireView = new ArtistList(mContext, mHandler);
                mPreviousView = MAIN_VIEW;
            } else if (viewType == ALBUM_VIEW){
                requireView = new AlbumList(mContext, mHandler);
                mPreviousView = MAIN_VIEW;
            } else if (viewType == FOLDER_VIEW){
                requireView = new FolderList(mContext, mHandler);
                mPreviousView = MAIN_VIEW;
            } else if (viewType == SONGS_VIEW){
                Bundle data = new Bundle();
                data.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_ALLSONGS);
                requireView = new SongsList(mContext, this, mHandler, data);
                mPreviousView = MAIN_VIEW;
            }

            if(requireView != null){
                mContainer.removeAllViews();
                mContainer.addView(requireView);
                mCurrentActiveView = requireView;
                animatedSwitchView(mContainer, mButtonLayout);
            } else {
                mContainer.removeAllViews();
                mCurrentActiveView = null;
                animatedSwitchView(mButtonLayout, mContainer);
            }
        }
    }

    // Capture "Back" key pressed
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is claimed only while a previous view is recorded. The switch itself happens later
        // in the handler, and the handler skips it if the fragment is paused.
        if (mPreviousView != UNKNOWN_VIEW) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mHandler.sendEmptyMessage(BACK_TO_LAST_VIEW);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * The caller has already set mPreviousView. Any type other than the three START codes gives an
     * all-songs query.
     */
    private void startSongsView(int type, String extraData){
        Bundle data = new Bundle();
        data.putString(Utils.QUERY_EXTRA_DATA, extraData);
        if(type == START_SONGS_VIEW_BY_ARTIST){
            data.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_BY_ARTIST);
        } else if (type == START_SONGS_VIEW_BY_ALBUM){
            data.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_BY_ALBUM);
        } else if (type == START_SONGS_VIEW_BY_FOLDER){
            data.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_BY_FOLDER);
        } else {
            data.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_ALLSONGS);
        }

        // Each call builds a new SongsList with its own query, and it replaces whatever the
        // container held.
        View requireView = new SongsList(mContext, this, mHandler,data);
        mContainer.removeAllViews();
        mContainer.addView(requireView);
        mCurrentActiveView = requireView;
        animatedSwitchView(mContainer, mButtonLayout);
    }

    /**
     * Hides the old layout at once and slides the new one in with the platform slide_in_left
     * animation. A null old layout only skips the hiding step.
     */
    private void animatedSwitchView(LinearLayout newLayout, LinearLayout oldLayout){
        Animation slider = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
        if(oldLayout != null)oldLayout.setVisibility(View.GONE);
        newLayout.setVisibility(View.VISIBLE);
        newLayout.startAnimation(slider);
    }

    class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Log.v(TAG, "Got handle what: " + msg.what);
            // Messages are dropped while paused and are not queued for later, so a back request
            // sent during a pause is lost.
            if (!mActive) {
                Log.d(TAG, "Skip the message due to fragment paused");
            } else if(msg.what == BACK_TO_LAST_VIEW){
                Log.v(TAG, "Go to previous page: " + mPreviousView);
                startView(mPreviousView);
            } else if (msg.what == START_SONGS_VIEW_BY_ARTIST){
                // The sender's PREVIOUS_VIEW_KEY becomes the Back target. A bundle without that
                // key gives 0, which is MAIN_VIEW.
                mPreviousView = msg.getData().getInt(PREVIOUS_VIEW_KEY);
                String artist = msg.getData().getString(Utils.QUERY_EXTRA_DATA);
                startSongsView(START_SONGS_VIEW_BY_ARTIST, artist);
            } else if (msg.what == START_SONGS_VIEW_BY_ALBUM){
                mPreviousView = msg.getData().getInt(PREVIOUS_VIEW_KEY);
                String album = msg.getData().getString(Utils.QUERY_EXTRA_DATA);
                Log.v(TAG, "Got extra data album: " + album);
                startSongsView(START_SONGS_VIEW_BY_ALBUM, album);
            } else if (msg.what == START_SONGS_VIEW_BY_FOLDER){
                mPreviousView = msg.getData().getInt(PREVIOUS_VIEW_KEY);
                String folder= msg.getData().getString(Utils.QUERY_EXTRA_DATA);
                startSongsView(START_SONGS_VIEW_BY_FOLDER, folder);
            }

            // Returns true for every message, including dropped and unknown ones, so the Handler's
            // own handleMessage is never called.
            return true;
        }
    }
}
