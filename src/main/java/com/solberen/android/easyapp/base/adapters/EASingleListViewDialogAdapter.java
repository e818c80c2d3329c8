package com.solberen.android.easyapp.base.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberen.android.easyapp.EAConstants;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EABaseAdapter;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.RoundedImageView;
import com.solberen.android.easyapp.base.models.EAObject;

import java.util.ArrayList;

/**
 * Dialog list adapter that picks one of four row layouts from the detail and thumbnail flags and
 * reuses row views through a tagged holder.
 */
public class EASingleListViewDialogAdapter extends ArrayAdapter<EAObject> implements EABaseAdapter {
	private Context mContext;
	private ArrayList<EASingleListViewAdapter.ListHolder> mHolders;
	private EASingleSectionListViewDialogFragment mListView;
	private int mNumberOfTextLines = 0;
	private boolean mShowDetail = false;
	private boolean mShowThumbnail = false;
	private int mTextColor = 0;
	private Typeface mTextFont = null;
	private int mViewToInflate = 0;
	public View v;

	public EASingleListViewDialogAdapter(Context context, EASingleSectionListViewDialogFragment listView, boolean showDetail, boolean showThumbnail, int textColor, Typeface font, int numberOfLines) {
		super(context, R.layout.list_row, R.id.text);
		mContext = context;
		mHolders = new ArrayList<EASingleListViewAdapter.ListHolder> ();
		mShowDetail = showDetail;
		mShowThumbnail = showThumbnail;
		mTextColor = textColor;
		mTextFont = font;
		mNumberOfTextLines = numberOfLines;
		mListView = listView;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		v = convertView;
		Log.v(EAConstants.EA_LOG_TAG, "EAListFragment: GetView called for " + pos);

		EAObject dataObject = this.getItem(pos);

		// An item's hide flags apply to its own row only; the rows after it follow the settings.
		boolean showDetail = mShowDetail;
		boolean showThumbnail = mShowThumbnail;
		if(dataObject != null && dataObject.getHideDetailText()) {
			showDetail = false;
		}
		
		if(dataObject != null && dataObject.getHideThumbnail()) {
			showThumbnail = false;
		}

		if (!mShowDetail && !mShowThumbnail) {
			mViewToInflate = R.layout.list_row_noimage_nodetail;
		} else if (mShowDetail && !mShowThumbnail) {
			mViewToInflate = R.layout.list_row_noimage_detail;
		} else if (!mShowDetail && mShowThumbnail) {
			mViewToInflate = R.layout.list_row_image_nodetail;
		} else {
			mViewToInflate = R.layout.list_row;
		}

		// If view isn't set, set it to the getView layout
		EASingleListViewAdapter.ListHolder holder;
		// Every row is inflated from the settings, so a recycled view's holder has the detail and
		// image views that any item may show.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new EASingleListViewAdapter.ListHolder();

			v = inflater.inflate(mViewToInflate, null);
			holder.mCellLayout = v;

			if (mShowDetail) {
				holder.mDetailView = (TextView) v.findViewById(R.id.detail_text);
			}

			if (mShowThumbnail) {
				holder.mImageView = (ImageView) v.findViewById(R.id.icon);
			}

			holder.mTextView = (TextView) v.findViewById(R.id.text);
			holder.mArrowView = (TextView) v.findViewById(R.id.row_arrow);

			// Set how many lines of text for the title can be displayed before we start truncating
			if (mNumberOfTextLines > 1) {
				holder.mTextView.setMaxLines(mNumberOfTextLines);
			}
			holder.mTextView.setTextColor(mTextColor);
			holder.mArrowView.setTextColor(mTextColor);
			
			holder.mTextView.setTypeface(mTextFont);
			if(mShowDetail){
				holder.mDetailView.setTypeface(mTextFont);
				holder.mDetailView.setTextColor(mTextColor);
			}
			
			v.setTag(holder);

			// Every newly inflated holder is kept here until clear replaces the list.
			mHolders.add(holder);
		} else {
			holder = (EASingleListViewAdapter.ListHolder) v.getTag();
		}

		// The holder is already built by now, so a null item only leaves the row's previous text
		// in place.
		if (dataObject != null && mListView != null) {
			holder.mTextView.setText(mListView.getRowText(dataObject));

			if (holder.mDetailView != null) {
				String detailText = mListView.getRowDetailText(dataObject);
				// A hidden or empty detail hides the view; a row with detail shows it again, as
				// a recycled row may have hidden it.
				if (!showDetail || detailText == null || detailText.length() == 0) {
					holder.mDetailView.setVisibility(View.GONE);
				} else {
					holder.mDetailView.setVisibility(View.VISIBLE);
					holder.mDetailView.setText(detailText);
				}
			}

			if (holder.mImageView != null && showThumbnail) {
					holder.mImageView.setVisibility(View.VISIBLE);
					RoundedImageView.RowPosition rowPos = RoundedImageView.RowPosition.MIDDLE;
					// Padding is left, top, right, bottom; top and bottom get 2 only on the list's
					// outer rows. For example, with 3 items row 0 is TOP, row 2 is BOTTOM and row
					// 1 stays MIDDLE.
					holder.mImageView.setPadding(2, 0, 1, 0);
					if (pos == 0 && getCount() == 1) {
						rowPos = RoundedImageView.RowPosition.ONLY;
						holder.mImageView.setPadding(2, 2, 1, 2);
					} else if (pos == 0) {
						rowPos = RoundedImageView.RowPosition.TOP;
						holder.mImageView.setPadding(2, 2, 1, 0);
					} else if (pos == (getCount() - 1)) {
						rowPos = RoundedImageView.RowPosition.BOTTOM;
						holder.mImageView.setPadding(2, 0, 1, 2);
					}
					mListView.getRowImage(dataObject, holder.mImageView, rowPos);
			} else {
				if (holder.mImageView != null) {
					holder.mImageView.setVisibility(View.GONE);
				}
			}
		}

		return v;
	}

	static class ListHolder {
		TextView mDetailView;
		TextView mTextView;
		TextView mArrowView;
		ImageView mImageView;
		View mCellLayout;
		Boolean mNeedsToCheckDisplayValues= false;
	}
	
	/**
	 * Drops the row views kept for the old items; the display settings given to the constructor
	 * stay for the rows of the items added later.
	 */
	private void setNeedsToCheckSettings() {
		v = null;
		mHolders = new ArrayList<EASingleListViewAdapter.ListHolder>();
		mViewToInflate = 0;		
	}

	/**
	 * Emptying the items also drops the kept row views through setNeedsToCheckSettings.
	 */
	@Override
	public void clear() {
		super.clear();
		setNeedsToCheckSettings();
	}	
}
