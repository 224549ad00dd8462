/*
 * Shows a checkable list of audio files from the device media store and hands the checked ones,
 * with a chosen charset, to a background worker. The bundle's query type picks all songs or those
 * of one artist, album or folder. The constructor builds that query, the charset spinner, the list
 * and the buttons. Check state lives in mItemStatusMap, keyed by media _id. The Apply path runs
 * through a method selector dialog that posts back to mHandler, which calls applyFix; the worker
 * then reports progress, failures and completion through the same handler, and onResume and
 * onPause gate that handling through mActive.
 */
package com.ixrevo.ID3Fixer;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as its own list click listener: a row click toggles that row's check in wizard mode and
 * opens a preview dialog otherwise.
 */
public class SongsList extends LinearLayout implements
        AdapterView.OnItemClickListener {

    private final static String TAG = "ID3Fixer";

    private ListView mainListView ;
    private View emptyView;
    private ContentResolver mResolver;
    private Cursor mCursor;
    /**
     * Maps a song's _id (as a string) to its check state. A missing key counts as unchecked.
     * Created only when the list query returns a cursor; getSelectedCount recreates it if it is
     * null.
     */
    private HashMap<String, Boolean> mItemStatusMap;
    private Context mContext;
    private Fragment mParentFragment;
    private Bundle mBundle;
    /**
     * The WHERE clause and arguments of the list query. They are reused by setAllItem, the song
     * getters, getDefaultInputData and the worker, so every later query sees the same rows as the
     * list. Both stay null for types the switch does not match, which means no filter.
     */
    private String mCurSelection = null;
    private String[] mCurSelectionArgs = null;
    private SimpleCursorAdapter mListAdapter;
    /**
     * Non-null only from applyFix until the run's completion is handled, either by
     * MSG_PROGRESS_FINISHED or by onResume.
     */
    private MyDialogFragment mProgressDialogFrag = null;
    /**
     * Decides whether the typed text counts as a manual artist, a manual album or neither.
     */
    private int currentListType = Utils.QUERY_TYPE_ALLSONGS; // default
    /**
     * Set by the spinner listener from the chosen position. While it equals the choose_charset
     * string, preview, apply and row clicks show a hint instead of acting.
     */
    private String mChosenCharset;
    /**
     * True after construction and onResume, false after onPause. While it is false, mHandler drops
     * every message.
     */
    private boolean mActive = false;
    /**
     * Null outside a fix run. applyFix creates it, MSG_FIX_FAILED appends to it, and completion
     * reports it and resets it to null. A failure that arrives while it is null is shown as a
     * toast instead.
     */
    private ArrayList<String> mFailedList = null;
    /**
     * In wizard mode the spinner, the Apply button, the preview buttons and the manual-input row
     * are hidden, and row clicks toggle checks instead of opening previews.
     */
    private boolean mWizardMode = false;
    
    public SongsList(Context context, Fragment parentFragment, Handler parentHandler, Bundle bundle) {
        // Delegates with wizard mode off.
        this(context, parentFragment, parentHandler, bundle, false);
    }

    /**
     * Does all setup in order: spinner, query type, optional input row, query, then list and
     * buttons. parentHandler is used only when the query yields no cursor, and may be null.
     */
    public SongsList(Context context, Fragment parentFragment, Handler parentHandler, Bundle bundle, boolean wizardMode) {
        super(context);
        mWizardMode = wizardMode;
        mContext = context;
        mParentFragment = parentFragment;
        mBundle = bundle;
        mActive = true;
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.songs_list, this);
        mainListView = (ListView) layout.findViewById(R.id.SongsListView);
        emptyView = layout.findViewById(R.id.SongsEmptyView);

        final Spinner spinner = (Spinner) findViewById(R.id.CharsetSpinner);

        // The spinner shows these names. The stored preference is an index into this array, and
        // getCharsetValue turns that index into the value actually used.
        String[] charset_array = Utils.getCharsetList(mContext);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, charset_array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The listener is registered before the adapter and the restored selection are set, so the
        // initial selection reaches it and fills mChosenCharset.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                    long id) {
                Toast.makeText(mContext, adapterView.getSelectedItem().toString(), Toast.LENGTH_SHORT).show();
                
                // Only the position is persisted, not the value, so the stored index is mapped
                // again on each selection.
                mChosenCharset = Utils.getCharsetValue(mContext, position);
                Log.d(TAG, "Choosed charset value: " + mChosenCharset);
                // Save prefernce
                SharedPreferences settings = mContext.getSharedPreferences(Utils.PREF_MAIN, Context.MODE_PRIVATE);
                // commit writes synchronously. The next construction reads this index to restore
                // the spinner.
                settings.edit().putInt(Utils.PREF_CHARSET_KEY, position).commit();
                
                EditText editText = (EditText)findViewById(R.id.InputEdit);
                // Refreshes the prompt only while the edit is shown, so the prefilled artist or
                // album is re-read with the new charset.
                if (editText.getVisibility() == View.VISIBLE) {
                    // Update input edit information according to the selected charset
                    String data = getDefaultInputData();
                    editText.setText(data);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Toast.makeText(mContext, mContext.getString(R.string.choose_charset), Toast.LENGTH_SHORT).show();
            }
        });

        spinner.setAdapter(adapter);

        // Load preference
        SharedPreferences settings = mContext.getSharedPreferences(Utils.PREF_MAIN, Context.MODE_PRIVATE);
        int charset_position = settings.getInt(Utils.PREF_CHARSET_KEY, 0); // use first one if not exist
        // Keeps setSelection within the array. For example, a stored 7 with only 5 names resets to
        // 0, and the preference is overwritten.
        if (charset_position >= charset_array.length) {
            // some error occur, we reset name list and ask user to reselect
            charset_position = 0;
            settings.edit().putInt(Utils.PREF_CHARSET_KEY, 0).commit();
        }
        
        spinner.setSelection(charset_position);

        // getInt yields 0 when the key is absent. Any type the switch does not match, such as
        // QUERY_TYPE_ALLSONGS, keeps a null selection and so lists all external audio.
        int type = mBundle.getInt(Utils.QUERY_TYPE);

        String selection = null;
        String[] selectionArgs = null;
        boolean showInputCheckBox = false;
        String checkBoxText = "";
        
        Log.d(TAG, "Got query songs type: " + type);

        switch(type) {
            case Utils.QUERY_TYPE_BY_ARTIST:
                String artist_name = bundle.getString(Utils.QUERY_EXTRA_DATA);
                // A missing name becomes an empty string, so the bound argument is never null and
                // the query matches songs whose artist is empty.
                if (artist_name == null)
                    artist_name = "";

                Log.d(TAG, "Got query artist: " + artist_name);
                // Exact match through a placeholder, so the name is bound as an argument rather
                // than spliced into the clause.
                selection = MediaStore.Audio.Media.ARTIST + "=?";
                selectionArgs = new String[] { artist_name };
                showInputCheckBox = true;
                checkBoxText = mContext.getString(R.string.input_artist);
                break;
            case Utils.QUERY_TYPE_BY_ALBUM:
                String album_name = bundle.getString(Utils.QUERY_EXTRA_DATA);
                if (album_name == null)
                    album_name = "";

                Log.d(TAG, "Got query album: " + album_name);
                // Same exact-match scheme as the artist case, on the album column.
                selection = MediaStore.Audio.Media.ALBUM + "=?";
                selectionArgs = new String[] { album_name };
                showInputCheckBox = true;
                checkBoxText = mContext.getString(R.string.input_album);
                break;
            case Utils.QUERY_TYPE_BY_FOLDER:
                String folder_name = bundle.getString(Utils.QUERY_EXTRA_DATA);
                Log.d(TAG, "Got query folder: " + folder_name);
                // Prefix match on the file path. For example "/sdcard/Music" becomes
                // "/sdcard/Music/%", which matches the songs in it and its subfolders only.
                selection = MediaStore.Audio.Media.DATA + " like ?";
                selectionArgs = new String[] { folder_name+"/%" };
                break;
        }

        currentListType = type;
        
        // The manual-input row exists only for artist and album lists outside wizard mode. For
        // folder and all-songs lists the edit stays hidden, so no manual data is ever used there.
        if (showInputCheckBox && !mWizardMode) {
            LinearLayout layout_inputEdit = (LinearLayout) findViewById(R.id.AssignNameLayout);
            layout_inputEdit.setVisibility(View.VISIBLE);
            final CheckBox inputEdit = (CheckBox)findViewById(R.id.InputCheckBox);
            inputEdit.setText(checkBoxText);
            // Showing or hiding the edit is what switches manual data on or off. Preview, row
            // clicks and applyFix all check the edit's visibility, not the checkbox.
            inputEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EditText editText = (EditText)findViewById(R.id.InputEdit);
                    // The edit is prefilled from the first song each time it is shown, replacing
                    // any earlier typed text.
                    if (isChecked == true) {
                        editText.setVisibility(View.VISIBLE);
                        // Cnstruct the original data into editText
                        String data = getDefaultInputData();
                        editText.setText(data);
                    }
                    else {
                        editText.setVisibility(View.GONE);
                    }
                }
            });
            
            // input edit will hide first, we don't need to change list position

        }
        else { // adjust list position to fix the charset spinner list
            // Changes the LayoutParams object that the select-tools row already holds, placing
            // that row under the spinner because the manual-input row stays hidden.
            LinearLayout layout_selectTools = (LinearLayout) findViewById(R.id.SelectAllLayout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout_selectTools.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.CharsetSpinner);
            Log.d(TAG, "Manual set list below charset spinner.");
        }

        mResolver = mContext.getContentResolver();
        // A null projection returns all columns, which is needed because the binder and helpers
        // read _data, artist and album as well as the mapped ones. A null sort order keeps the
        // provider's default order, which every later requery repeats.
        mCursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);        

        // cursor is invaild, we need to show the message.
        if (mCursor == null) {

            Toast.makeText(mContext, mContext.getString(R.string.error_sdcard_notreadable), Toast.LENGTH_LONG).show();

            if (parentHandler != null) {
                parentHandler.sendEmptyMessage(ClassicFragment.BACK_TO_LAST_VIEW);
            }

        }
        else {
            // Stored only on success, so helpers that requery use the same filter as the list.
            mCurSelection = selection;
            mCurSelectionArgs = selectionArgs;
            mItemStatusMap = new HashMap<String, Boolean>();
            // Binds title, artist and album as text. The _id column is bound to the checkbox, and
            // the binder below takes that binding over.
            mListAdapter = new SimpleCursorAdapter(mContext, R.layout.song_item, mCursor, 
                    new String[] {"title", "artist", "album", "_id"}, 
                    new int[] {R.id.song_title, R.id.song_artist, R.id.song_album, R.id.song_checkbox});
    
            // Returns true only for the _id column, taking over its binding. Returning false for
            // the other columns lets SimpleCursorAdapter set their text as usual.
            mListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    int _id_index = cursor.getColumnIndex("_id");
    
                    if (_id_index == columnIndex) {
                        CheckBox cb = (CheckBox)view;
                        final String _id = cursor.getString(_id_index);
                        // The _id is stored on the view so the click listener can find its key
                        // later, when the cursor has moved to other rows.
                        cb.setTag(_id);
                        // State comes from the map, not the view, because recycled row views still
                        // carry the check of an earlier row.
                        if (mItemStatusMap.containsKey(_id) == true) {
                            boolean checked = mItemStatusMap.get(_id).booleanValue();
                            cb.setChecked(checked);
                        }
                        else {
                            // Clears a check left on a recycled view for songs never toggled.
                            cb.setChecked(false);
                        }
    
                        cb.setOnClickListener(new OnClickListener() {
    
                            @Override
                            public void onClick(View v) {
                                CheckBox cb = (CheckBox)v;
                                String _id = (String)cb.getTag();
                                // Runs after the checkbox has toggled itself, so isChecked is the
                                // new state.
                                mItemStatusMap.put(_id, cb.isChecked());
                            }
                        });
                  
                        // possible an hack, but we only get parent of the checkbox view
                        LinearLayout top_layout = (LinearLayout) view.getParent();
                        // The preview button sits in the same row container as the checkbox, so it
                        // is found through the checkbox's parent.
                        Button btn_preview = (Button)top_layout.findViewById(R.id.song_prview_button);
                       
                        int data_index = cursor.getColumnIndex("_data");
                        String data = cursor.getString(data_index);
                        // The file path is kept on the button tag because the cursor will sit
                        // elsewhere by the time it is clicked.
                        btn_preview.setTag(data);
                        
                        btn_preview.setOnClickListener(new OnClickListener() {
    
                            @Override
                            public void onClick(View v) {
                                // With no real charset chosen, a hint dialog is shown instead of a
                                // preview.
                                if (mContext.getString(R.string.choose_charset).equals(mChosenCharset)) {
                                    MyDialogFragment dialogFrag = MyDialogFragment.newMessageDialog(
                                            R.string.hint,
                                            mContext.getString(R.string.choose_charset_message));
                                    if (dialogFrag != null && mParentFragment != null) {
                                        dialogFrag.show(mParentFragment);
                                    }
                                }
                                else {
                                    String data = (String)v.getTag();
                                    int manual_type = Utils.MANUAL_SET_NONE;
                                    String manual_data = "";
                                    EditText editText = (EditText)findViewById(R.id.InputEdit);
                                    manual_data = editText.getText().toString();
                                    // The typed text is passed always, but it only counts as
                                    // manual artist or album while the edit is visible.
                                    // Otherwise the type stays MANUAL_SET_NONE.
                                    if (editText.getVisibility() == View.VISIBLE) {
                                        if (currentListType == Utils.QUERY_TYPE_BY_ARTIST)
                                            manual_type = Utils.MANUAL_SET_ARTIST;
                                        else if (currentListType == Utils.QUERY_TYPE_BY_ALBUM)
                                            manual_type = Utils.MANUAL_SET_ALBUM;                        
                                    }
    
                                    // The preview gets the charset, the file path, the manual type
                                    // and the typed text. The text is ignored when the type is
                                    // MANUAL_SET_NONE.
                                    MyDialogFragment previewDialogFrag = MyDialogFragment.newPreviewDialog(mChosenCharset, data, manual_type, manual_data);
                                    if (previewDialogFrag != null && mParentFragment != null) {
                                        previewDialogFrag.show(mParentFragment);
                                    }
                                    else {
                                        // Reached when the dialog could not be built or there is
                                        // no parent fragment. $FILENAME in the message is replaced
                                        // with the file path.
                                        String error_msg = mContext.getString(R.string.error_fix_file);
                                        error_msg = error_msg.replace("$FILENAME", data);
                                        Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        
                        if (mWizardMode == false) {
                            btn_preview.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Not show 'preview' button in wizard mode
                            btn_preview.setVisibility(View.INVISIBLE);
                        }
                        
                        return true;
                    }
    
                    return false;
                }
    
            });
            mainListView.setAdapter(mListAdapter);
            // Clicks are handled by onItemClick. Checks are tracked in mItemStatusMap, not in the
            // ListView's own choice state.
            mainListView.setOnItemClickListener(this);
            mainListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    
            // With no matching songs, the empty view takes the list's place.
            if (mListAdapter.getCount() <= 0) {
                mainListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
    
            final Button btn_apply = (Button) findViewById(R.id.ApplyButton);
            btn_apply.setOnClickListener( new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    if (mContext.getString(R.string.choose_charset).equals(mChosenCharset)) {
                        MyDialogFragment dialogFrag = MyDialogFragment.newMessageDialog(
                                R.string.hint,
                                mContext.getString(R.string.choose_charset_message));
                        if (dialogFrag != null && mParentFragment != null) {
                            dialogFrag.show(mParentFragment);
                        }
                    }
                    else {
                        // With zero checked songs, Apply does nothing and shows no message.
                        int total_count = getSelectedCount();
                        if (total_count > 0) {
                            // The selector is handed mHandler; MSG_SELECT_METHOD_FINISHED on that
                            // handler starts applyFix.
                            MyDialogFragment methodSelectorDialogFrag = MyDialogFragment.newFixMethodSelectorDialog(mHandler);
                            if (methodSelectorDialogFrag != null && mParentFragment != null)
                                methodSelectorDialogFrag.show(mParentFragment);
                            else
                                Toast.makeText(mContext, R.string.error_unknow, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
    
            final Button btn_select_all = (Button) findViewById(R.id.ToolsSelectAll);
            btn_select_all.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    // setAllItem writes true for every row of the current query, not just the
                    // visible rows.
                    setAllItem(true);
                }
            });
    
            final Button btn_unselect_all = (Button) findViewById(R.id.ToolsUnselectAll);
            btn_unselect_all.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    setAllItem(false);
                }
            });
    
            // Wizard mode removes the charset choice and the Apply button, leaving only the list
            // and the select tools.
            if (wizardMode) {
                spinner.setVisibility(GONE);
                btn_apply.setVisibility(GONE);
            }
            else {
                spinner.setVisibility(VISIBLE);
                btn_apply.setVisibility(VISIBLE);
            }
        }

    }

    /**
     * Messages are dropped while paused, so a completion sent during a pause is lost. A progress
     * dialog still recorded here is treated as a finished run: it is dismissed and every check is
     * cleared.
     */
    public void onResume() {
        Log.v(TAG, "Allsongs enter onResume!!");
        mActive = true;
        if (mProgressDialogFrag != null) {
            mProgressDialogFrag.dismissAllowingStateLoss();
            mProgressDialogFrag = null;
            setAllItem(false);
            mItemStatusMap.clear();
        }
    }

    /**
     * From here on, mHandler ignores progress, failure and completion messages until onResume.
     */
    public void onPause() {
        Log.v(TAG, "Allsongs enter onPause!!");
        mActive = false;
    }

    /**
     * Message codes: MSG_PROGRESS_FINISHED run finished, MSG_UPDATE_PROGRESS progress (Bundle
     * "progress"), MSG_FIX_FAILED one file failed (Bundle "file"), MSG_SELECT_METHOD_FINISHED start
     * fixing. Every message is ignored while mActive is false.
     */
    final Handler mHandler = new Handler() {
        // A Handler built without a Looper binds to the constructing thread's looper. So these
        // messages, even those sent from the worker thread, are handled on that thread, where
        // views may be touched.
        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "Got handle what: "+msg.what);
            if (mActive == false) {
                Log.v(TAG, "AllSongs paused, skip to process message.");
            }
            else {
                // Cleanup comes before the report: dismiss the progress dialog, then clear checks.
                if (msg.what == Utils.MSG_PROGRESS_FINISHED) { // worker completed
                    if (mProgressDialogFrag != null) {
                        mProgressDialogFrag.dismissAllowingStateLoss();
                        mProgressDialogFrag = null;
                    }

                    // clear the selected items
                    setAllItem(false);
                    mItemStatusMap.clear();

                    String toast_msg = mContext.getString(R.string.result_success);
                    MyDialogFragment dialogFrag = null;
                    // Builds the failure text: the result_error string with $NUM_FILE replaced by
                    // the count, then each non-empty path on its own line. For example, failures
                    // "a.mp3" and "b.mp3" give the text, a newline, "a.mp3", a newline, "b.mp3"
                    // and a final newline.
                    if (mFailedList != null && mFailedList.size() > 0) {
                        toast_msg = mContext.getString(R.string.result_error);
                        toast_msg = toast_msg.replace("$NUM_FILE", String.valueOf(mFailedList.size()));
                        toast_msg += "\n";

                        for (int i = 0; i < mFailedList.size(); i++) {
                            if (mFailedList.get(i) != null && mFailedList.get(i).length() > 0) {
                                toast_msg += mFailedList.get(i);
                                toast_msg += "\n";
                            }
                        }

                        // show error message
                        dialogFrag = MyDialogFragment.newMessageDialog(
                                R.string.hint,
                                toast_msg);

                    }
                    else {
                        // show success message
                        dialogFrag = MyDialogFragment.newMessageDialog(
                                R.string.hint,
                                toast_msg);
                    }

                    if (mActive == true) {
                        if (dialogFrag != null && mParentFragment != null) {
                            dialogFrag.show(mParentFragment);
                        }
                        else {
                            Log.d(TAG, "Failed to show the resule dialog");
                        }
                    }
                    else {
                        Log.d(TAG, "App is paused, skip to show the error dialog");
                        if (mFailedList != null && mFailedList.size() > 0) {
                            toast_msg = mContext.getString(R.string.result_error);
                            toast_msg = toast_msg.replace("$NUM_FILE", String.valueOf(mFailedList.size()));
                            toast_msg = toast_msg.replace(":", ""); // remove ':' characters
                        }
                        Toast.makeText(mContext, toast_msg, Toast.LENGTH_SHORT).show();

                    }

                    // finally, clear failed list
                    mFailedList = null;
                }
                else if (msg.what == Utils.MSG_UPDATE_PROGRESS) { // progress update
                    // getInt yields 0 when "progress" is missing. Updates are skipped when no
                    // progress dialog is recorded.
                    int progress = msg.getData().getInt("progress");
                    if (mProgressDialogFrag != null) {
                        mProgressDialogFrag.setProgress(progress);
                    } 
                }
                else if (msg.what == Utils.MSG_FIX_FAILED) { // failed to fix a file
                    String file = msg.getData().getString("file");
                    // A failure outside a run is reported at once as a toast, with $FILENAME
                    // replaced by the path.
                    if (mFailedList == null) {
                        String error_msg = mContext.getString(R.string.error_fix_file);
                        error_msg = error_msg.replace("$FILENAME", file);
                        Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        mFailedList.add(file);
                    }
                    
                }
                else if (msg.what == Utils.MSG_SELECT_METHOD_FINISHED) { // start fixing
                    // Sent by the method selector opened from Apply. Starts the worker for the
                    // current checks.
                    applyFix();
                }
            }
        }
    };

    /**
     * Starts a fix run. The failed list must exist before the worker starts, so that failures are
     * collected instead of toasted. The progress dialog's maximum is the checked count, for
     * example 3 checked songs give a maximum of 3. The worker is given the same resolver,
     * selection, check map and charset as the list.
     */
    private void applyFix() {
        int total_count = getSelectedCount();
        mFailedList = new ArrayList<String>();

        mProgressDialogFrag = MyDialogFragment.newProgressDialog(ProgressDialog.STYLE_HORIZONTAL, mContext.getString(R.string.progressing), total_count);
        // Without a parent fragment the run still starts, only without a visible progress dialog.
        if (mProgressDialogFrag != null && mParentFragment != null) {
            mProgressDialogFrag.show(mParentFragment);
        }

        BackgroundWorker worker = new BackgroundWorker(mContext, mHandler, mResolver, mCurSelection, mCurSelectionArgs, mItemStatusMap, mChosenCharset);
        EditText editText = (EditText)findViewById(R.id.InputEdit);
        // Manual data is sent only when the edit is visible: the artist for artist lists, the album
        // for album lists.
        if (editText.getVisibility() == View.VISIBLE) {
            String manual_data = editText.getText().toString();
            if (currentListType == Utils.QUERY_TYPE_BY_ARTIST)
                worker.setManualData(Utils.MANUAL_SET_ARTIST, manual_data);
            else if (currentListType == Utils.QUERY_TYPE_BY_ALBUM)
                worker.setManualData(Utils.MANUAL_SET_ALBUM, manual_data);                        
        }
        Thread thread = new Thread(worker);
        // The worker runs off the calling thread and reports back only through mHandler.
        thread.start();
    }

    /**
     * Sets every row of the current query to the given state. It uses a fresh cursor rather than
     * mCursor, so the adapter's cursor position is left alone. mCursor must be non-null as proof
     * that the list was built; otherwise, or if the requery fails, an error toast is shown.
     */
    public void setAllItem(boolean value) {
        Cursor cursor = null;
        String _id = null;
        if (mCursor != null && mResolver != null) {
            cursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, mCurSelection, mCurSelectionArgs, null);
            if (cursor != null) {
                int _id_index = cursor.getColumnIndex("_id");
                // The getCount test only stops an empty result, where moveToFirst fails. Otherwise
                // the loop ends through isLast. For example, with 3 rows it writes positions 0, 1
                // and 2, then breaks.
                for (cursor.moveToFirst(); cursor.getCount() > 0 ; cursor.moveToNext()) {
                    _id = cursor.getString(_id_index);
                    mItemStatusMap.put(_id, value);
                    if (cursor.isLast())
                        break;
                    if (cursor.isClosed()) {
                        Log.w(TAG, "Got some error while set all item, cursor closed, skip to move to next!");
                        break;
                    }
                }
                // close to release resource
                cursor.close();
                // Makes visible rows rebind, so their checkboxes reread the map.
                mListAdapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(mContext, mContext.getString(R.string.error_unknow), Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(mContext, mContext.getString(R.string.error_unknow), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        int _id_index;
        boolean checked = false;

        if (mWizardMode == true) {
            mCursor.moveToPosition(position);
            _id_index = mCursor.getColumnIndex("_id");
            String _id = mCursor.getString(_id_index);
            // A missing key counts as unchecked, so the first click on a row checks it.
            if (mItemStatusMap.containsKey(_id) == true)
                checked = mItemStatusMap.get(_id).booleanValue();
            mItemStatusMap.put(_id, !checked);

            mListAdapter.notifyDataSetChanged();
        }
        else {
            if (mContext.getString(R.string.choose_charset).equals(mChosenCharset)) {
                MyDialogFragment dialogFrag = MyDialogFragment.newMessageDialog(
                        R.string.hint,
                        mContext.getString(R.string.choose_charset_message));
                if (dialogFrag != null && mParentFragment != null) {
                    dialogFrag.show(mParentFragment);
                }                
            }
            else {
                // Outside wizard mode a row click opens the same preview as the row's preview
                // button, reading the path from mCursor at that position.
                mCursor.moveToPosition(position);
                int data_index = mCursor.getColumnIndex("_data");
                String data = mCursor.getString(data_index);

                int manual_type = Utils.MANUAL_SET_NONE;
                String manual_data = "";
                EditText editText = (EditText)findViewById(R.id.InputEdit);
                manual_data = editText.getText().toString();
                if (editText.getVisibility() == View.VISIBLE) {
                    if (currentListType == Utils.QUERY_TYPE_BY_ARTIST)
                        manual_type = Utils.MANUAL_SET_ARTIST;
                    else if (currentListType == Utils.QUERY_TYPE_BY_ALBUM)
                        manual_type = Utils.MANUAL_SET_ALBUM;                        
                }

                MyDialogFragment previewDialogFrag = MyDialogFragment.newPreviewDialog(mChosenCharset, data, manual_type, manual_data);
                if (previewDialogFrag != null && mParentFragment != null) {
                    previewDialogFrag.show(mParentFragment);
                }
                else {
                    String error_msg = mContext.getString(R.string.error_fix_file);
                    error_msg = error_msg.replace("$FILENAME", data);
                    Toast.makeText(mContext, error_msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Counts only entries whose value is true. Unchecked songs can remain as false entries and are
     * skipped. For example, {a:true, b:false, c:true} gives 2. A null map is recreated empty, so
     * the count is 0 and later puts still work.
     */
    public int getSelectedCount() {
        Iterator<Map.Entry<String, Boolean>> it;
        int total_count=0;

        // Get total song count
        if (mItemStatusMap != null) {
            it = mItemStatusMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Boolean> pairs = it.next();
                if (pairs.getValue().booleanValue() == true)
                    total_count++;
            }
        }
        else {
            Log.d(TAG, "some error occur, mItemStatusMap is null, create it again");
            mItemStatusMap = new HashMap<String, Boolean>();
        }

        return total_count;
    }

    /**
     * Returns the paths of checked songs in query order, stopping once max_count are found. It
     * returns null when there is no resolver or the query fails. The size check runs after an add,
     * so a max_count of 0 or less still returns at most one path.
     */
    public ArrayList<String> getFirstSelectedSongs(int max_count)
    {
        Cursor cursor = null;

        if (mResolver == null) {
            return null;
        }

        ArrayList<String> selected_songs = new ArrayList<String>();

        String _id = null;

        cursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, mCurSelection, mCurSelectionArgs, null);
        if (cursor != null) {
            int _id_index = cursor.getColumnIndex("_id");
            int data_index = cursor.getColumnIndex("_data");
            for (cursor.moveToFirst(); cursor.getCount() > 0 ; cursor.moveToNext()) {
                _id = cursor.getString(_id_index);
                String data = null;

                // Songs with no entry in the map were never checked and are skipped.
                if (mItemStatusMap.containsKey(_id) == true) {
                    boolean value = mItemStatusMap.get(_id);
                    if (value == true) {
                        data = cursor.getString(data_index);
                        selected_songs.add(data);
                        if (selected_songs.size() >= max_count) {
                            break;
                        }
                    }
                }
                // Stops at the last row so moveToNext never steps past the end. An empty result
                // ends at the loop test instead.
                if (cursor.isLast()) {
                    break;
                }
                else if (cursor.isClosed()) {
                    Log.w(TAG, "Got some error while query first 10 songs, cursor closed, skip to move to next!");
                    break;
                }
            }
            // close to release resource
            cursor.close();
        }
        else {
            Log.e(TAG, "Could not query list for getting the first 10 songs");
            selected_songs = null;
        }

        return selected_songs;
    }

    /**
     * Returns the file paths of all checked songs in query order. Returns null when there is no
     * resolver or the query gives no cursor, and an empty list when nothing is checked.
     */
    public ArrayList<String> getSelectedSongs() {
        Cursor cursor = null;

        if (mResolver == null) {
            return null;
        }

        ArrayList<String> selected_songs = new ArrayList<String>();

        String _id = null;

        cursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, mCurSelection, mCurSelectionArgs, null);
        if (cursor == null)
            return null;
        int _id_index = cursor.getColumnIndex("_id");
        int data_index = cursor.getColumnIndex("_data");
        // Same walk as in getFirstSelectedSongs, but with no limit on the count.
        for (cursor.moveToFirst(); cursor.getCount() > 0 ; cursor.moveToNext()) {
            _id = cursor.getString(_id_index);
            String data = null;

            if (mItemStatusMap.containsKey(_id) == true) {
                boolean value = mItemStatusMap.get(_id);
                if (value == true) {
                    data = cursor.getString(data_index);
                    selected_songs.add(data);
                }
            }
            if (cursor.isLast()) {
                break;
            }
            else if (cursor.isClosed()) {
                Log.w(TAG, "Got some error while query selected songs, cursor closed, skip to move to next!");
                break;
            }
        }

        // Closed here because this cursor belongs only to this call, unlike mCursor, which backs
        // the adapter.
        cursor.close();

        return selected_songs;
    }

    /*
     * Construct default input prompt from the first song of the list:
     * without a chosen charset the artist/album column is used,
     * otherwise the tag of the file is read with the chosen charset.
     */
    private String getDefaultInputData() {
        // Gives an empty prompt for an empty list and for list types without a manual field. It
        // reads the first row of a fresh query in the list's order, which is the first song shown.
        if (mCursor == null || mCursor.getCount() <= 0 || mResolver == null)
            return "";

        String default_data = "";

        if (currentListType != Utils.QUERY_TYPE_BY_ARTIST && currentListType != Utils.QUERY_TYPE_BY_ALBUM)
            return "";

        Cursor cursor = null;
        cursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, mCurSelection, mCurSelectionArgs, null);
        if (cursor == null)
            return default_data;

        cursor.moveToPosition(0);

        if (mContext.getString(R.string.choose_charset).equals(mChosenCharset)) {
            if (currentListType == Utils.QUERY_TYPE_BY_ARTIST) {
                int artist_index = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                // Taken straight from the media store column, without reading the file. The value
                // can be null if the column holds null.
                default_data = cursor.getString(artist_index);
            }
            else if (currentListType == Utils.QUERY_TYPE_BY_ALBUM) {
                int album_index = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                default_data = cursor.getString(album_index);
            }
        }
        else {
            int data_index = cursor.getColumnIndex("_data");
            String data = cursor.getString(data_index);

            if (currentListType == Utils.QUERY_TYPE_BY_ARTIST) {
                // The tag is read from the file at the path in _data, using the chosen charset
                // value.
                default_data = Utils.getArtist(mChosenCharset, data);
            }
            else if (currentListType == Utils.QUERY_TYPE_BY_ALBUM) {
                default_data = Utils.getAlbum(mChosenCharset, data);
            }

        }
        // The cursor is closed on every path that opened it. The earlier returns happen before the
        // query or when it gave no cursor.
        cursor.close();

        return default_data;
    }

}
