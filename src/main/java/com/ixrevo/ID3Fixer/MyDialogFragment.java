/*
 * Static factories fill plain fields and set mType, and onCreateDialog picks the matching builder
 * by mType, mostly a Utils helper. Callers add the fragment with show(Fragment), which needs a
 * fragment attached to an activity. The progress type is then driven through setProgress, which
 * clamps values to 0..mMaxProgress.
 */
package com.ixrevo.ID3Fixer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;

/**
 * One DialogFragment for several dialog kinds, selected by mType. All settings live in plain
 * fields set by the factories, so an instance built any other way has type 0 and shows the
 * unknown-error message. The message and preview dialogs save theirs with the instance state, so
 * they come back when the activity is recreated.
 */
public class MyDialogFragment extends DialogFragment {
	private final static int TYPE_MESSAGE = 1;
	private final static int TYPE_PREVIEW = 2;
	private final static int TYPE_PREVIEW_EDIT = 3;
	private final static int TYPE_FIX_METHOD_SELECTOR = 4;
	private final static int TYPE_PROGRESS = 5;
	private final static String TAG = "ID3Fixer";
	/**
	 * 0 matches none of the TYPE_ constants, and that is how the fallback branch of onCreateDialog
	 * is reached.
	 */
	private int mType = 0;
	private int mTitleId = 0;
	private String mMessage = null;
	private Handler mParentHandler = null;
	private String mTargetCharset = null;
	/**
	 * It stays -1 for every type except preview-edit.
	 */
	private int mPos = -1;
	private String mPath = null;
	private int mManualType = -1;
	private String mManualData = null;
	/**
	 * Passed on to the preview-edit dialog only and kept in memory, not in the saved state.
	 */
	private SparseArray<String> mDataset = null;

	/**
	 * Used only by the progress type, as the ProgressDialog style and maximum.
	 */
	private int mProgressStyle = 0;
	private int mMaxProgress = 0;
	
	public static MyDialogFragment newMessageDialog(int titleId, String msg) {
		MyDialogFragment frag = new MyDialogFragment();
		frag.mTitleId = titleId;
		frag.mMessage = msg;
		frag.mType = TYPE_MESSAGE;
		return frag;
	}

	public static MyDialogFragment newPreviewDialog(String targetCharset,
			String path) {
		// Uses the same defaults as newPreviewEditDialog: MANUAL_SET_NONE and empty manual data.
		return newPreviewDialog(targetCharset, path,
				Utils.MANUAL_SET_NONE, "");
	}

	/**
	 * Sets no handler, so every setting of this type fits in a Bundle and survives recreation.
	 */
	public static MyDialogFragment newPreviewDialog(String targetCharset,
			String path, int manualType, String manualData) {
		MyDialogFragment frag = new MyDialogFragment();
		frag.mTargetCharset = targetCharset;
		frag.mPath = path;
		frag.mManualType = manualType;
		frag.mManualData = manualData;
		frag.mType = TYPE_PREVIEW;
		return frag;
	}

	/**
	 * Shorthand with no manual override and a null dataset.
	 */
	public static MyDialogFragment newPreviewEditDialog(Handler handler,
			String targetCharset, int pos, String path) {
		return newPreviewEditDialog(handler, targetCharset, pos, path,
				Utils.MANUAL_SET_NONE, "", null);
	}

	public static MyDialogFragment newPreviewEditDialog(Handler handler,
			String targetCharset, int pos, String path,
			SparseArray<String> dataset) {
		return newPreviewEditDialog(handler, targetCharset, pos, path,
				Utils.MANUAL_SET_NONE, "", dataset);
	}

	/**
	 * mPos and mDataset, like the handler, live only in memory.
	 */
	public static MyDialogFragment newPreviewEditDialog(Handler handler,
			String targetCharset, int pos, String path, int manualType,
			String manualData, SparseArray<String> dataset) {
		MyDialogFragment frag = new MyDialogFragment();
		frag.mParentHandler = handler;
		frag.mTargetCharset = targetCharset;
		frag.mPos = pos;
		frag.mPath = path;
		frag.mManualType = manualType;
		frag.mManualData = manualData;
		frag.mDataset = dataset;
		frag.mType = TYPE_PREVIEW_EDIT;
		return frag;
	}

	public static MyDialogFragment newFixMethodSelectorDialog(Handler handler) {
		MyDialogFragment frag = new MyDialogFragment();
		frag.mParentHandler = handler;
		frag.mType = TYPE_FIX_METHOD_SELECTOR;
		return frag;
	}

	public static MyDialogFragment newProgressDialog(int style,
			String message, int max) {
		MyDialogFragment frag = new MyDialogFragment();
		frag.mMessage = message;
		frag.mMaxProgress = max;
		frag.mProgressStyle = style;
		frag.mType = TYPE_PROGRESS;
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only what onSaveInstanceState wrote. For unsaved types the keys are absent, so
		// getInt gives 0, and mType 0 leads to the unknown-error message.
		if (savedInstanceState != null) {
			mType = savedInstanceState.getInt("type");
			mTitleId = savedInstanceState.getInt("titleId");
			mMessage = savedInstanceState.getString("message");
			mTargetCharset = savedInstanceState.getString("charset");
			mPath = savedInstanceState.getString("path");
			mManualType = savedInstanceState.getInt("manualType");
			mManualData = savedInstanceState.getString("manualData");
		}
	}

	/**
	 * The other dialogs report to a handler that does not outlive the activity, so they are not
	 * saved and come back as the unknown-error message.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mType == TYPE_MESSAGE || mType == TYPE_PREVIEW) {
			outState.putInt("type", mType);
			outState.putInt("titleId", mTitleId);
			outState.putString("message", mMessage);
			outState.putString("charset", mTargetCharset);
			outState.putString("path", mPath);
			outState.putInt("manualType", mManualType);
			outState.putString("manualData", mManualData);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;
		if (mType == TYPE_PREVIEW) {
			dialog = Utils.createPreviewDialog(getActivity(),
					mTargetCharset, mPath, mManualType, mManualData);
		} else if (mType == TYPE_PREVIEW_EDIT) {
			dialog = Utils.createPreviewEditDialog(getActivity(),
					mParentHandler, mTargetCharset, mPos, mPath, mManualType, 
					mManualData, mDataset);
		} else if (mType == TYPE_FIX_METHOD_SELECTOR) {
			dialog = Utils.createFixMethodSelectorDialog(getActivity(),
					mParentHandler);
		} else if (mType == TYPE_MESSAGE) {
			dialog = Utils.createMessageDialog(getActivity(), mTitleId,
					mMessage);
		} else if (mType == TYPE_PROGRESS) {
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(mProgressStyle);
			progressDialog.setMessage(mMessage);
			// Starts at 0, and setProgress moves it later.
			progressDialog.setProgress(0);
			progressDialog.setCancelable(false);
			progressDialog.setMax(mMaxProgress);
			dialog = progressDialog;
			// The fragment is made non-cancelable as well as the dialog, because DialogFragment
			// applies its own cancelable flag to the dialog.
			this.setCancelable(false);
		} else {
			Log.e(TAG,"Unknown type of dialog, show the unknown error");
			dialog = Utils.createMessageDialog(getActivity(), R.string.hint,
					getActivity().getString(R.string.error_unknow));
		}
		return dialog;
	}

	void show(Fragment parentFragment) {
		// Does nothing when the fragment is detached or has no fragment manager, so the caller
		// gets neither an error nor a dialog.
		if (parentFragment == null || parentFragment.getActivity() == null
				|| parentFragment.getActivity().getSupportFragmentManager() == null)
			return;
		FragmentTransaction ft = parentFragment.getActivity()
				.getSupportFragmentManager().beginTransaction();
		// Added with no container and no tag, so findFragmentByTag cannot find it later.
		ft.add(this, null);
		// Allows a commit after the activity has saved its state; the dialog may then be lost on
		// recreation instead of causing an exception.
		ft.commitAllowingStateLoss();
	}

	void setProgress(int value) {
		if (mType == TYPE_PROGRESS) {
			// getDialog() is null before the dialog is created and after it is dismissed; the
			// update is then dropped.
			ProgressDialog progressDialog = (ProgressDialog) this.getDialog();
			if (progressDialog != null) {
				// Example: with a max of 100, 150 is shown as 100 and -5 as 0.
				if (value > mMaxProgress) value = mMaxProgress;
				else if (value < 0) value = 0;
				progressDialog.setProgress(value);
			}
		} else {
			Log.d(TAG, "Only allow to set progress for progress dialog");
		}
	}
}
