/*
 * Runs a three-step wizard: the user picks songs by album, artist, folder or all songs, then picks
 * a charset for reading their ID3 tags while a preview shows one file's tags, then fixes the songs
 * from a preview list. mCurrentStep and mCurrentSubStep hold the position. nextButtonClicked,
 * previousButtonClick and the Back key move between positions through gotoStep and gotoView, which
 * swap the single child of mContainer and animate it in. mHandler is handed to the lists and
 * dialogs, and its messages open songs lists and report fix results, but only while the fragment
 * is resumed. Step 2 is rebuilt from the selected songs each time it is entered, and step 3 is
 * built from those songs and the chosen charset.
 */
package com.ixrevo.ID3Fixer;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class WizardFragment extends Fragment
{
	private static final String TAG = "ID3Fixer";

	/**
	 * HandlerCallback reads an "error" string array from this message's data, and an empty array
	 * is reported as success.
	 */
	public static final int MSG_FIX_COMPLETED = 500;

	/**
	 * gotoStep resets the sub-step to SUB_STEP_DEFAULT, so SUB_STEP_1_1 (a group list is shown)
	 * and SUB_STEP_1_2 (a songs list is shown) occur only with STEP_1.
	 */
	private final int STEP_UNKNOWN = 0, STEP_1 = 1, STEP_2 = 2, STEP_3 = 3;

	private final int SUB_STEP_DEFAULT = 0, SUB_STEP_1_1 = 11, SUB_STEP_1_2 = 12;

	private Context mContext = null;

	private Fragment mFragment = null;

	/**
	 * True between onResume and onPause; messages that arrive while it is false are dropped, not
	 * deferred.
	 */
	private boolean mActive = false;

	private View mMainView = null;
	private TextView mStepLabel = null;
	private Button mPreviousButton = null;
	private Button mNextButton = null;
	private LinearLayout mContainer = null;

	/**
	 * The view now in mContainer; mPreviousView is the view it replaced, which animatedSwitchView
	 * hides.
	 */
	private View mCurrentStepView = null;
	private View mPreviousView = null;
	/**
	 * The list the songs are picked from; gotoStep(STEP_1) sets it to null, and both step builders
	 * do nothing without it.
	 */
	private SongsList mCurrentSongsView = null;
	private View mStep1View = null;
	private View mStep2View = null;
	private View mStep3View = null;

	private Spinner mCharsetSpinner = null;
	/**
	 * An empty string means no charset is chosen, and changePreviewEncoding then disables Next.
	 */
	private String mChosenCharset = null;
	/**
	 * The first of up to five selected files, the file whose tags step 2 previews.
	 */
	private String mPreviewFilePath = null;

	private TextView mPreviewTitle, mPreviewArtist, mPreviewAlbum;

	/**
	 * Holds mStep1View itself when "all songs" was chosen, which makes Back from the songs list
	 * return to the first screen.
	 */
	private View mStep1_1View = null;

	private int mCurrentStep = STEP_UNKNOWN, mCurrentSubStep = SUB_STEP_DEFAULT;

	Handler mHandler = new Handler(new HandlerCallback());

	class HandlerCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			Log.v(TAG, "Got handle what: " + msg.what);
			if (!mActive)
				Log.d(TAG, "skip to handle message due to fragment paused");
			else if (msg.what == Utils.MSG_SELECT_METHOD_FINISHED)
			{
				// Only createStep3View assigns mStep3View, always with a PreviewList; it is null
				// until step 3 has been built once.
				PreviewList preview = (PreviewList) mStep3View;
				if (preview != null)
					preview.applyFix();
				else
					Toast.makeText(mContext, R.string.error_unknow, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The START_SONGS_VIEW_BY_* messages open a songs list. See createSongsView.
				if (msg.what == ClassicFragment.START_SONGS_VIEW_BY_ARTIST && mCurrentSubStep == SUB_STEP_1_1)
				{
					// The value is put back into the query bundle unchanged by createSongsView.
					String extraData = msg.getData().getString(Utils.QUERY_EXTRA_DATA);
					mCurrentSongsView = createSongsView(ClassicFragment.START_SONGS_VIEW_BY_ARTIST, extraData);
				}
				else if (msg.what == ClassicFragment.START_SONGS_VIEW_BY_ALBUM && mCurrentSubStep == SUB_STEP_1_1)
				{
					String extraData = msg.getData().getString(Utils.QUERY_EXTRA_DATA);
					Log.v(TAG, "Got extra data album: " + extraData);
					mCurrentSongsView = createSongsView(ClassicFragment.START_SONGS_VIEW_BY_ALBUM, extraData);
				}
				else if (msg.what == ClassicFragment.START_SONGS_VIEW_BY_FOLDER && mCurrentSubStep == SUB_STEP_1_1)
				{
					String extraData = msg.getData().getString(Utils.QUERY_EXTRA_DATA);
					mCurrentSongsView = createSongsView(ClassicFragment.START_SONGS_VIEW_BY_FOLDER, extraData);
				}
				else if (msg.what == MSG_FIX_COMPLETED)
				{
					// length counts every entry, so null or empty entries are counted in $NUM_FILE
					// but not listed: {"a.mp3", ""} reports 2 files and lists one.
					String[] error_list = msg.getData().getStringArray("error");
					MyDialogFragment dialogFrag = null;
					if (error_list.length > 0)
					{
						String desc = mContext.getString(R.string.result_error);
						desc = desc.replace("$NUM_FILE", String.valueOf(error_list.length));

						desc += "\n";
						for (int i = 0; i < error_list.length; i++)
						{
							if (error_list[i] != null && error_list[i].length() > 0)
							{
								desc += error_list[i] + "\n";
							}
						}

						dialogFrag = MyDialogFragment.newMessageDialog(R.string.hint, desc);
					}
					else
					{
						dialogFrag = MyDialogFragment.newMessageDialog(R.string.hint,
								mContext.getString(R.string.result_success));
					}

					if (dialogFrag != null && mFragment != null)
						dialogFrag.show(mFragment);

					// After any fix result the wizard restarts at the radio choices and drops the
					// songs list.
					gotoStep(STEP_1);
				}

				// A songs list is made and shown only while the user is still on the sub-list, so a
				// second tap does not replace the list that is shown.
				if (mCurrentStep == STEP_1 && mCurrentSubStep == SUB_STEP_1_1
						&& mCurrentSongsView != null)
				{
					// gotoView leaves the sub-step alone, so it is advanced here after the swap.
					gotoView(mCurrentSongsView);
					mCurrentSubStep = SUB_STEP_1_2;
				}
			}
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The hosting activity, cached for resources, toasts and preferences.
		mContext = getActivity();
		mFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// When the view is built again, the views made before are reused; a view may have only one
		// parent, so it is detached from its old one first.
		if (mMainView != null)
		{
			if (mMainView.getParent() != null)
				((ViewGroup) mMainView.getParent()).removeView(mMainView);
			gotoStep(STEP_1);
			return mMainView;
		}

		mMainView = inflater.inflate(R.layout.wizard_layout, container, false);

		mStepLabel = (TextView) mMainView.findViewById(R.id.step_label);
		mPreviousButton = (Button) mMainView.findViewById(R.id.previous_button);
		mNextButton = (Button) mMainView.findViewById(R.id.next_button);
		mContainer = (LinearLayout) mMainView.findViewById(R.id.step_content);

		// Step views are inflated without a parent and attached to mContainer only when shown.
		mStep1View = inflater.inflate(R.layout.step1_layout, null, false);
		mStep2View = inflater.inflate(R.layout.step2_layout, null, false);

		// The fixed labels read like "Title: ", and the matching value fields are filled by
		// changePreviewEncoding.
		TextView previewTitle = (TextView) mStep2View.findViewById(R.id.preview_title);
		previewTitle.setText(mContext.getString(R.string.song_title) + ": ");
		TextView previewArtist = (TextView) mStep2View.findViewById(R.id.preview_artist);
		previewArtist.setText(mContext.getString(R.string.song_artist) + ": ");
		TextView previewAlbum = (TextView) mStep2View.findViewById(R.id.preview_album);
		previewAlbum.setText(mContext.getString(R.string.song_album) + ": ");

		mPreviewTitle = (TextView) mStep2View.findViewById(R.id.preview_title_value);
		mPreviewArtist = (TextView) mStep2View.findViewById(R.id.preview_artist_value);
		mPreviewAlbum = (TextView) mStep2View.findViewById(R.id.preview_album_value);

		mPreviousButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				previousButtonClick();
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				nextButtonClicked();
			}
		});

		// Made once and re-added to step 2's radio group each time createStep2View rebuilds that
		// group.
		mCharsetSpinner = new Spinner(mContext);
		String[] charset_ary = Utils.getCharsetList(mContext);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, charset_ary);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCharsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Selections count only while the spinner is enabled, which is while "others" is
				// checked.
				if (mCharsetSpinner.isEnabled())
				{
					// Position 0 means no choice: it is not saved and clears the charset; other
					// positions are saved and restored when step 2 is next built.
					if (position > 0)
					{
						SharedPreferences settings = mContext.getSharedPreferences(Utils.PREF_MAIN,
								Context.MODE_PRIVATE);
						settings.edit().putInt(Utils.PREF_CHARSET_KEY, position).commit();

						mChosenCharset = Utils.getCharsetValue(mContext, position);
						Log.d(TAG, "Choosed charset value: " + mChosenCharset);
					}
					else
					{
						mChosenCharset = "";
					}
					changePreviewEncoding(mChosenCharset);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				Toast.makeText(mContext, mContext.getString(R.string.choose_charset),
						Toast.LENGTH_SHORT).show();
			}

		});
		mCharsetSpinner.setAdapter(adapter);

		gotoStep(STEP_1);
		return mMainView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mActive = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mActive = true;
	}

	/**
	 * Back is consumed and acts like Previous everywhere except the first screen, where false
	 * leaves Back to the caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && !(mCurrentStep == STEP_1 && mCurrentSubStep == SUB_STEP_DEFAULT))
		{
			previousButtonClick();
			return true;
		}
		return false;
	}

	private void previousButtonClick()
	{
		Log.d(TAG, "previous clicked, current step: " + mCurrentStep + ", currentSubStep: "
				+ mCurrentSubStep);

		// step1-1: artist/album/folder lists
		// step1-2: songs list
		// step2: encoding selection
		// step3: preview list
		if (mCurrentStep == STEP_1)
		{
			// From a group list, Back returns to the radio choices.
			if (mCurrentSubStep == SUB_STEP_1_1)
				gotoStep(STEP_1);
			else if (mCurrentSubStep == SUB_STEP_1_2)
			{
				// mStep1_1View equals mStep1View only after "all songs", where no group list
				// exists to go back to.
				if (mStep1_1View == mStep1View)
					gotoStep(STEP_1);
				else
				{
					// gotoView does not touch the label or the sub-step, so both are set here.
					gotoView(mStep1_1View);
					mCurrentSubStep = SUB_STEP_1_1;
					mStepLabel.setText(R.string.wizard_step1);
				}
			}
		}
		else if (mCurrentStep == STEP_2)
		{
			// Returns to the same songs list, so its selection survives; if there is no list, Back
			// does nothing.
			if (mCurrentSongsView != null)
			{
				gotoView(mCurrentSongsView);
				mCurrentStep = STEP_1;
				mCurrentSubStep = SUB_STEP_1_2;
				mStepLabel.setText(R.string.wizard_step1);
			}
		}
		else if (mCurrentStep == STEP_3)
		{
			// Re-entering step 2 runs createStep2View again, which detects encodings anew and
			// checks the first candidate again.
			gotoStep(STEP_2);
		}
	}

	private void nextButtonClicked()
	{
		Log.d(TAG, "next clicked, current step: " + mCurrentStep + ", currentSubStep: "
				+ mCurrentSubStep);

		// step1-1: artist/album/folder lists
		// step1-2: songs list
		// step2: encoding selection
		// step3: preview list
		if (mCurrentStep == STEP_1)
		{
			// A new group list is built on every pass, so it starts fresh each time.
			if (mCurrentSubStep == SUB_STEP_DEFAULT)
			{
				RadioButton album_rb = (RadioButton) mStep1View.findViewById(R.id.wizard_by_album);
				RadioButton artist_rb = (RadioButton) mStep1View.findViewById(R.id.wizard_by_artist);
				RadioButton folder_rb = (RadioButton) mStep1View.findViewById(R.id.wizard_by_folder);
				RadioButton all_rb = (RadioButton) mStep1View.findViewById(R.id.wizard_by_allsongs);

				if (album_rb.isChecked())
				{
					mStep1_1View = new AlbumList(mContext, mHandler);
				}
				else if (artist_rb.isChecked())
				{
					mStep1_1View = new ArtistList(mContext, mHandler);
				}
				else if (folder_rb.isChecked())
				{
					mStep1_1View = new FolderList(mContext, mHandler);
				}
				else if (all_rb.isChecked())
				{
					// "All songs" skips the group list and goes straight to a songs list.
					Bundle bundle = new Bundle();
					bundle.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_ALLSONGS);
					mCurrentSongsView = new SongsList(mContext, this, mHandler, bundle, true);
					gotoView(mCurrentSongsView);
					mCurrentSubStep = SUB_STEP_1_2;
					mStep1_1View = mStep1View; // to handle return key
					return;
				}
				else
				{
					Log.d(TAG, "not select any item");
					Toast.makeText(mContext, R.string.error_select_item, Toast.LENGTH_SHORT).show();
					return;
				}

				gotoView(mStep1_1View);
				mCurrentSubStep = SUB_STEP_1_1;
			}
			else if (mCurrentSubStep == SUB_STEP_1_1)
				Toast.makeText(mContext, R.string.error_select_item, Toast.LENGTH_SHORT).show();
			else if (mCurrentSubStep == SUB_STEP_1_2)
			{
				// At least one song must be selected before charset detection can run.
				if (mCurrentSongsView != null && mCurrentSongsView.getSelectedCount() > 0)
					gotoStep(STEP_2);
				else
					Toast.makeText(mContext, R.string.error_select_item, Toast.LENGTH_SHORT).show();
			}
		}
		else if (mCurrentStep == STEP_2)
			gotoStep(STEP_3);
		else if (mCurrentStep == STEP_3)
		{
			PreviewList previewView = (PreviewList) mStep3View;
			if (previewView != null)
			{
				int count = previewView.getSelectedCount();
				if (count > 0)
				{
					// The method dialog gets mHandler; its MSG_SELECT_METHOD_FINISHED makes the
					// handler call applyFix on the preview list.
					MyDialogFragment methodSelectorDialogFrag = MyDialogFragment
							.newFixMethodSelectorDialog(mHandler);
					if (methodSelectorDialogFrag != null)
						methodSelectorDialogFrag.show(this);
					else
						Toast.makeText(mContext, R.string.error_unknow, Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(mContext, R.string.error_select_item, Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(mContext, R.string.error_select_item, Toast.LENGTH_SHORT).show();
		}
	}

	private void gotoStep(int step)
	{
		// Saved before the swap so animatedSwitchView can hide the outgoing view.
		mPreviousView = mCurrentStepView;

		// Both buttons are enabled first; step 1 then disables Previous, and the step 2 preview
		// may disable Next.
		mPreviousButton.setEnabled(true);
		mNextButton.setEnabled(true);

		if (step == STEP_1)
		{
			mStepLabel.setText(R.string.wizard_step1);
			mContainer.removeAllViews();
			mContainer.addView(mStep1View);
			mCurrentStepView = mStep1View;
			// Clearing the songs list here means a return to step 1 discards the selection.
			mCurrentSongsView = null;
			mPreviousButton.setEnabled(false);
		}
		else if (step == STEP_2)
		{
			// If step 2 cannot be built, the current view and step stay unchanged.
			if (!createStep2View())
			{
				Toast.makeText(mContext, R.string.error_unknow, Toast.LENGTH_SHORT).show();
				return;
			}
			mStepLabel.setText(R.string.wizard_step2);
			mContainer.removeAllViews();
			mContainer.addView(mStep2View);
			mCurrentStepView = mStep2View;
		}
		else if (step == STEP_3)
		{
			// Step 3 is rebuilt on every entry, so it reflects the current selection and charset.
			createStep3View();
			mStepLabel.setText(R.string.wizard_step3);
			mContainer.removeAllViews();
			mContainer.addView(mStep3View);
			mCurrentStepView = mStep3View;
		}
		else
		{
			Log.d(TAG, "go to unknown step? step: " + step);
			return;
		}

		// Reached only for the three known steps, so an unknown step leaves the state untouched.
		mCurrentStep = step;
		mCurrentSubStep = SUB_STEP_DEFAULT;

		animatedSwitchView(mCurrentStepView, mPreviousView);
	}

	/**
	 * Swaps the shown view without changing the step, sub-step or label; callers set those
	 * themselves.
	 */
	private void gotoView(View view)
	{
		mPreviousView = mCurrentStepView;
		mContainer.removeAllViews();
		mContainer.addView(view);
		mCurrentStepView = view;

		mPreviousButton.setEnabled(true);
		mNextButton.setEnabled(true);

		animatedSwitchView(mCurrentStepView, mPreviousView);
	}

	/**
	 * Maps a message type to a query type; any other type falls back to all songs.
	 */
	private SongsList createSongsView(int listType, String extra)
	{
		Bundle bundle = new Bundle();
		bundle.putString(Utils.QUERY_EXTRA_DATA, extra);
		if (listType == ClassicFragment.START_SONGS_VIEW_BY_ARTIST)
			bundle.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_BY_ARTIST);
		else if (listType == ClassicFragment.START_SONGS_VIEW_BY_ALBUM)
			bundle.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_BY_ALBUM);
		else if (listType == ClassicFragment.START_SONGS_VIEW_BY_FOLDER)
			bundle.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_BY_FOLDER);
		else
			bundle.putInt(Utils.QUERY_TYPE, Utils.QUERY_TYPE_ALLSONGS);

		return new SongsList(mContext, this, mHandler, bundle, true);
	}

	/**
	 * Gathers encoding candidates from up to five selected songs and shows up to four distinct
	 * supported charsets as radio buttons, followed by "others" and the charset spinner. It
	 * returns false, leaving the view unchanged, when there is no songs list or no selection
	 * array.
	 */
	private boolean createStep2View()
	{
		if (mCurrentSongsView == null)
		{
			Log.d(TAG, "something wrong, song view is null");
			return false;
		}

		// Orders by the number before the first "_", highest first, then by the whole entry, so
		// "80_GBK" and "80_Big5" are both kept. A prefix that is not an integer makes parseInt
		// throw.
		final TreeSet<String> possibleEncodingMap = new TreeSet<String>(new Comparator<String>()
		{
			// descendant order
			public int compare(String o1, String o2)
			{
				// The split limit of 2 keeps later underscores in the name part: "70_a_b" gives
				// "70" and "a_b".
				String[] ary1 = o1.split("_", 2), ary2 = o2.split("_", 2);
				// With equal scores the full strings decide, so the set drops only exact
				// duplicates; "90_X" and "80_X" are both kept and deduplicated by chList below.
				int ret = o1.compareTo(o2);

				if (Integer.parseInt(ary1[0]) > Integer.parseInt(ary2[0]))
					ret = -1;
				else if (Integer.parseInt(ary1[0]) < Integer.parseInt(ary2[0]))
					ret = 1;

				return ret;
			}
		});
		mPreviewFilePath = null;

		ArrayList<String> firstSelectedFiles = mCurrentSongsView.getFirstSelectedSongs(5);
		if (firstSelectedFiles == null)
		{
			Log.d(TAG, "something wrong, could not get first selected songs");
			return false;
		}

		for (int i = 0; i < firstSelectedFiles.size(); i++)
		{
			ID3Parser id3 = new ID3Parser(firstSelectedFiles.get(i), "UTF-16");
			String[] ary = id3.DetectPossibleEncodings();

			if (ary != null)
			{
				for (int j = 0; j < ary.length; j++)
					possibleEncodingMap.add(ary[j]);
			}

			// The preview file is the first selected file, whether or not detection found anything
			// for it.
			if (mPreviewFilePath == null)
				mPreviewFilePath = firstSelectedFiles.get(i);
		}

		RadioGroup rg = (RadioGroup) mStep2View.findViewById(R.id.charset_container);
		// Clearing the group also detaches mCharsetSpinner from the previous build, so it can be
		// added again at the end.
		rg.removeAllViews();

		Iterator<String> iter = possibleEncodingMap.iterator();
		int count = 0;
		final RadioButton rb_others;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		HashMap<String, Integer> chList = new HashMap<String, Integer>();

		while (iter.hasNext())
		{
			RadioButton rb = new RadioButton(mContext);
			// Each entry must have the form "<number>_<charset>", or ary[1] throws.
			String[] ary = iter.next().split("_", 2);
			final String charsetName = ary[1];

			// Entries come in descending score order, so a charset seen twice keeps its
			// higher-scored entry.
			if (chList.containsKey(charsetName))
			{
				Log.d(TAG, "encoding : " + charsetName + " has already exist");
				continue;
			}

			try
			{
				// Charset.forName throws for illegal or unsupported names, and such candidates are
				// skipped without using up a button slot.
				CharsetDecoder decoder = Charset.forName(charsetName).newDecoder();
				if (decoder == null)
				{
					Log.d(TAG, "unsupported encoding: " + charsetName);
					continue;
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "unsupported encoding: " + charsetName);
				continue;
			}

			Log.d(TAG, "count: " + count + ", possible encoding: " + charsetName);
			chList.put(charsetName, 1);
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						mChosenCharset = charsetName;
						changePreviewEncoding(mChosenCharset);
					}
				}
			});
			rb.setText(Utils.getCharsetName(mContext, charsetName));
			rg.addView(rb, lp);
			count++;
			// The first supported candidate is checked and previewed; the break after the fourth
			// caps the candidates, so six supported candidates give four buttons.
			if (count == 1)
			{
				rb.setChecked(true);
				mChosenCharset = charsetName;
				changePreviewEncoding(mChosenCharset);
			}
			if (count > 3)
				break;
		}

		rb_others = new RadioButton(mContext);
		rb_others.setText(R.string.others);

		rg.addView(rb_others, lp);

		rb_others.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					// Checking "others" takes the spinner's current position as the charset;
					// unchecking it disables the spinner so later selections are ignored.
					mCharsetSpinner.setEnabled(true);
					int curPosition = mCharsetSpinner.getSelectedItemPosition();
					Log.d(TAG, "current position: " + curPosition);
					if (curPosition > 0)
					{
						mChosenCharset = Utils.getCharsetValue(mContext, curPosition);
					}
					else
					{
						mChosenCharset = "";
						Toast.makeText(mContext, mContext.getString(R.string.choose_charset),
								Toast.LENGTH_SHORT).show();
					}
					changePreviewEncoding(mChosenCharset);
				}
				else
				{
					mCharsetSpinner.setEnabled(false);
				}
			}
		});
		SharedPreferences settings = mContext.getSharedPreferences(Utils.PREF_MAIN,
				Context.MODE_PRIVATE);
		// A stored position past the end of the list is reset and saved as 0: stored 12 with 10
		// entries becomes 0.
		int charset_position = settings.getInt(Utils.PREF_CHARSET_KEY, 0);
		if (charset_position >= mCharsetSpinner.getCount())
		{
			charset_position = 0;
			settings.edit().putInt(Utils.PREF_CHARSET_KEY, 0).commit();
		}
		mCharsetSpinner.setEnabled(false);
		mCharsetSpinner.setSelection(charset_position);
		rg.addView(mCharsetSpinner, lp);

		// With no supported candidate, "others" is checked, which enables the spinner and previews
		// its position.
		if (chList == null || chList.size() <= 0)
			rb_others.setChecked(true);

		return true;
	}

	private void createStep3View()
	{
		if (mCurrentSongsView == null)
		{
			Log.d(TAG, "something wrong, song view is null");
			return;
		}

		ArrayList<String> selectedFiles = mCurrentSongsView.getSelectedSongs();
		// Unlike the step 2 preview, which uses at most five files, the preview list gets every
		// selected song.
		mStep3View = new PreviewList(mContext, this, mHandler, mChosenCharset,
				selectedFiles);
	}

	/**
	 * A non-empty encoding re-parses the preview file and fills each field, falling back to a name
	 * derived from the file path when the tag field is empty, then enables Next. A null or empty
	 * encoding clears the fields and disables Next. A null path only logs and changes nothing.
	 */
	private void changePreviewEncoding(String encoding)
	{
		Log.d(TAG, "preview with encoding: " + encoding + ", preview path: " + mPreviewFilePath);
		if (mPreviewFilePath == null)
		{
			Log.e(TAG, "Failed to preview, file path is null");
		}
		else if (encoding != null && encoding.length() > 0)
		{
			ID3Parser id3 = new ID3Parser(mPreviewFilePath, encoding);

			if (id3.title.length() > 0)
				mPreviewTitle.setText(id3.title);
			else
				mPreviewTitle.setText(Utils.getTitleByFileName(mPreviewFilePath));

			if (id3.artist.length() > 0)
				mPreviewArtist.setText(id3.artist);
			else
				mPreviewArtist.setText(Utils.getArtistByFileName(mPreviewFilePath));

			if (id3.album.length() > 0)
				mPreviewAlbum.setText(id3.album);
			else
				mPreviewAlbum.setText(Utils.getAlbumByFileName(mPreviewFilePath));

			mNextButton.setEnabled(true);
		}
		else
		{
			mPreviewTitle.setText("");
			mPreviewArtist.setText("");
			mPreviewAlbum.setText("");

			mNextButton.setEnabled(false);
		}
	}

	private void animatedSwitchView(View v1, View v2)
	{
		// The outgoing view is hidden and the incoming one made visible, because reused step views
		// may still be GONE from an earlier switch.
		Animation anim = AnimationUtils.loadAnimation(mContext, R.animator.slide_in_right);
		if (v2 != null)
			v2.setVisibility(View.GONE);

		// Next reads "apply" only on the step 3 preview list.
		if (v1 == mStep3View)
			mNextButton.setText(R.string.apply);
		else
			mNextButton.setText(R.string.next);

		v1.setVisibility(View.VISIBLE);
		v1.startAnimation(anim);
	}
}
