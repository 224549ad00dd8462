/*
 * Shows the subfolders of one directory in a list, starting at external storage or at the folder
 * last used, and lets the user walk the tree and pick a folder to scan. browseTo sets
 * mCurrentDirectory, and fillData rebuilds mDirectoryEntries and a fresh adapter over it, so each
 * step replaces the whole list. Tapping a row navigates through onItemClick, while the row's
 * select button sends START_SONGS_VIEW_BY_FOLDER with the folder path to the parent handler.
 * Storage errors produce a toast and a BACK_TO_LAST_VIEW message instead of a list.
 */
package com.ixrevo.ID3Fixer;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderList extends LinearLayout implements AdapterView.OnItemClickListener {
	private final static String TAG = "ID3Fixer";
    private Context mContext = null;
    private Handler mParentHandler = null;
    private LayoutInflater mInflater = null;
    private ListView mainListView;
    private View emptyView;
    private ArrayAdapter<String> mListAdapter;
    /**
     * Holds names only, not paths, and backs the adapter; whenever the upper-level label is shown,
     * it sits at index 0.
     */
    private List<String> mDirectoryEntries = new ArrayList<String>();
    /**
     * Browsing stops here, not at external storage: the upper-level row is left out only when the
     * current folder is "/" or has no parent.
     */
    private File mRootDirectory = new File("/");
    private File mCurrentDirectory = null;

    /**
     * Static, so it outlives this view: it holds the folder whose subfolder was last sent to the
     * handler, and the next FolderList opens there instead of at external storage. It is null
     * until the first selection.
     */
    static public String sLastDirectoryPath = null;

    public FolderList(Context context, Handler handler) {
    	super(context);
    	mContext = context;
    	mParentHandler = handler;
        mInflater = LayoutInflater.from(mContext);
        View layout = mInflater.inflate(R.layout.artist_album_list, this);
        mainListView = (ListView)layout.findViewById(R.id.aa_list);
        emptyView = layout.findViewById(R.id.aa_empty);
        // When storage is not mounted or not readable, no directory is listed and no adapter is
        // set; the handler, if any, is asked to go back.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(mContext, mContext.getString(R.string.error_sdcard_notfound),
            		Toast.LENGTH_LONG).show();
    		if (mParentHandler != null) mParentHandler.sendEmptyMessage(ClassicFragment.BACK_TO_LAST_VIEW);
        }
        else {
        	mCurrentDirectory = Environment.getExternalStorageDirectory ();
        	if (!mCurrentDirectory.canRead() || !mCurrentDirectory.isDirectory()) {
    			Toast.makeText(mContext, mContext.getString(R.string.error_sdcard_notreadable),
    					Toast.LENGTH_LONG).show();
        		if (mParentHandler != null) mParentHandler.sendEmptyMessage(ClassicFragment.BACK_TO_LAST_VIEW);
        	}
        	else {
        		Log.d(TAG, "Current folder: "+mCurrentDirectory);
        		// The saved path replaces the storage root only after the root has passed the
        		// checks; if it no longer names a folder, browseTo logs and leaves the list
        		// unfilled.
        		if (sLastDirectoryPath != null) {
        			mCurrentDirectory = new File(sLastDirectoryPath);
        		}
        		browseTo(mCurrentDirectory);
        	}
        }
    }

    private void upOneLevel(){
		// At "/" getParent() is null, so this does nothing there.
		if(mCurrentDirectory.getParent() != null)
			browseTo(mCurrentDirectory.getParentFile());
    }

    /**
     * Only a real directory becomes current; otherwise mCurrentDirectory and the list keep their
     * old state.
     */
    private void browseTo(final File aDirectory){
		if (aDirectory.isDirectory()) {
			mCurrentDirectory = aDirectory;
			// listFiles() returns null on an I/O error or a missing permission, and fillData
			// treats that as an empty folder.
			fillData(aDirectory.listFiles());
		} else {
	    	Log.e(TAG, "Error, "+mCurrentDirectory+" is not a folder!");
		}
    }

    private void fillData(File[] files){
    	mDirectoryEntries.clear();
    	if (files != null) Log.d(TAG, "File count: "+files.length);
    	else Log.d(TAG, "empty file list?");
    	try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Log.d(TAG, "Sleep 10 error!");
			e.printStackTrace();
		}

    	Log.d(TAG, "Root folder: "+mRootDirectory.getAbsolutePath());
    	Log.d(TAG, "Current folder: "+mCurrentDirectory.getAbsolutePath());
		if (files != null) {
			for (File file: files) {
		        // Only visible subfolders are listed; plain files never appear.
		        if (file.isDirectory() && !file.isHidden()) {
		        	mDirectoryEntries.add(file.getName());
		        }
			}
		}
    	if (!mDirectoryEntries.isEmpty()) {
    		// Plain String.compareTo, so the order goes by character code and is case-sensitive:
    		// "Zoo" sorts before "album".
    		Collections.sort(mDirectoryEntries, new Comparator<String>() {
				@Override
				public int compare(String name0, String name1) {
					return (name0.compareTo(name1));
				}
    		});
    	}
    	// The label is added after sorting so it stays at index 0, which getView and onItemClick
    	// rely on to tell it from a real folder. Example: at "/mnt/sdcard" the list is label,
    	// "Music", "Podcasts"; at "/" there is no label.
    	if (!mRootDirectory.getAbsolutePath().equals(mCurrentDirectory.getAbsolutePath()) &&
        		mCurrentDirectory.getParent() != null) {
        	mDirectoryEntries.add(0, mContext.getString(R.string.upper_level));
        }
        // A new adapter is built per folder, so rows never mix entries from two folders.
        mListAdapter =
        	new ArrayAdapter<String>(mContext, android.R.layout.simple_expandable_list_item_1, mDirectoryEntries) {
        	@Override
            public View getView(int position, View convertView, ViewGroup parent) {
        		// Reuse existing row views
        		View row;
        		if (convertView == null) {
        			row = mInflater.inflate(R.layout.folder_item, null);
        		}
        		else {
        			row = convertView;
        		}
        		
        		// Set text to reused view
            	TextView tv = (TextView) row.findViewById(R.id.folder_text);
            	final String text = this.getItem(position);
            	tv.setText(text);
            	
            	// Find button and set position and onClickListener
            	Button select_button = (Button) row.findViewById(R.id.folder_select_button);
            	// Rows are reused, so visibility must be reset here; otherwise a row that once
            	// held the upper-level label would keep its button hidden.
            	select_button.setVisibility(View.VISIBLE);
            	final int pos = position;
            	if (pos == 0 && text.equals(mContext.getString(R.string.upper_level))) {
            		select_button.setVisibility(View.INVISIBLE);
            	}
            	else {
            		select_button.setOnClickListener(new OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				String dirName = getItem(pos);
            				// Example: in "/mnt/sdcard", the row "Music" sends
            				// "/mnt/sdcard/Music".
            				String filterMusicPath = mCurrentDirectory.getAbsolutePath() + "/" + dirName;
            				if (mParentHandler != null) {
            					Message msg = mParentHandler.obtainMessage();
            					msg.what = ClassicFragment.START_SONGS_VIEW_BY_FOLDER;
            					Bundle bundle = new Bundle();
            					bundle.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_BY_FOLDER);
            					bundle.putString(Utils.QUERY_EXTRA_DATA, filterMusicPath);
            					bundle.putInt(ClassicFragment.PREVIOUS_VIEW_KEY, ClassicFragment.FOLDER_VIEW);
            					msg.setData(bundle);
            					mParentHandler.sendMessage(msg);
            					
                    			// Saved only after the message is sent and only when there is a
                    			// handler, so a later FolderList reopens the parent of the chosen
                    			// folder.
                    			sLastDirectoryPath = mCurrentDirectory.getAbsolutePath();
                    			
            				}
            			}
            		});
            	}
            	
            	return row;
        	}
        };
        mainListView.setAdapter(mListAdapter);
        mainListView.setOnItemClickListener(this);
        if (mListAdapter.getCount() <= 0) {
        	mainListView.setVisibility(View.GONE);
        	emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Log.d(TAG, "Folder list got lick position: "+position);
    	String selectedDirString = mDirectoryEntries.get(position);
    	Log.d(TAG, "Folder list got lick position: "+position+", dir name: "+selectedDirString);
		// The label is recognised only at index 0, which matches where fillData puts it.
		if (position == 0 && selectedDirString.equals(mContext.getString(R.string.upper_level))) {
			upOneLevel();
		} else {
			// The path is built from the current folder and the row name; browseTo ignores it if
			// it is not a directory.
			File clickedDir = new File(mCurrentDirectory.getAbsolutePath()+"/"+selectedDirString);
			if (clickedDir != null) {
				browseTo(clickedDir);
			}
		}
    }

}
