/*
 * Builds the rows of a single-section list fragment. getView picks a row layout from the
 * adapter-wide detail and thumbnail flags, inflates it only when no recycled view is given, and
 * keeps the row's subviews in a ListHolder set as the view's tag. It then asks the fragment for
 * each row's text, detail text and image. The constructor's style settings are applied once per
 * inflated row, and clear empties the items and resets every setting.
 */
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
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.managers.RoundedImageView;
import com.solberen.android.easyapp.base.models.EAObject;

import java.util.ArrayList;

/**
 * List adapter that picks one of four row layouts from the detail and thumbnail flags and
 * reuses row views through a tagged holder.
 */
public class EASingleListViewAdapter extends ArrayAdapter<EAObject> implements EABaseAdapter {
	private Context mContext;
	private ArrayList<ListHolder> mHolders;
	private EASingleSectionListViewFragment mListView;
	private int mNumberOfTextLines = 0;
	private boolean mShowDetail = false;
	private boolean mShowThumbnail = false;
	private int mTextColor = 0;
	private Typeface mTextFont = null;
	private int mViewToInflate = 0;
	/**
	 * Holds the view of the latest getView call and is overwritten on each call.
	 */
	public View v;

	public EASingleListViewAdapter(Context context, EASingleSectionListViewFragment listView, boolean showDetail, boolean showThumbnail, int textColor, Typeface font, int numberOfLines) {
		super(context, R.layout.list_row, R.id.text);
		mContext = context;
		mHolders = new ArrayList<ListHolder> ();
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

		// The layout follows the adapter-wide flags, not the item's hide flags, which only change
		// visibility further down; for example, detail on and thumbnail on give list_row.
		if (!mShowDetail && !mShowThumbnail) {
			mViewToInflate = R.layout.list_row_noimage_nodetail;
		} else if (mShowDetail && !mShowThumbnail) {
			mViewToInflate = R.layout.list_row_noimage_detail;
		} else if (!mShowDetail && mShowThumbnail) {
			mViewToInflate = R.layout.list_row_image_nodetail;
		} else {
			mViewToInflate = R.layout.list_row;
		}

		ListHolder holder;
		// A recycled view keeps the layout it was first inflated with, so mViewToInflate only
		// takes effect here.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ListHolder();

			v = inflater.inflate(mViewToInflate, null);
			holder.mCellLayout = v;

			// mDetailView and mImageView stay null when their flag is off, and the null checks
			// further down rely on that.
			if (mShowDetail) {
				holder.mDetailView = (TextView) v.findViewById(R.id.detail_text);
			}

			if (mShowThumbnail) {
				holder.mImageView = (ImageView) v.findViewById(R.id.icon);
			}

			holder.mTextView = (TextView) v.findViewById(R.id.text);
			holder.mArrowView = (TextView) v.findViewById(R.id.row_arrow);

			// A count of 0 or 1 leaves the layout's own line limit in place.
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

			// Each inflated holder is kept in mHolders until clear replaces the list.
			mHolders.add(holder);
		} else {
			holder = (ListHolder) v.getTag();
		}

		// Without an item or a fragment, a recycled row keeps the content it showed before.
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
					// Rows at the ends of the list get end positions and edge padding. With
					// getCount() 3, position 0 is TOP, 1 is MIDDLE and 2 is BOTTOM; a single row
					// is ONLY, with top and bottom padding.
					RoundedImageView.RowPosition rowPos = RoundedImageView.RowPosition.MIDDLE;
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
					// The fragment fills the image view, shaped according to rowPos.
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
	 * Resets every setting to zero, false or null, so rows inflated afterwards use
	 * list_row_noimage_nodetail, text color 0 and a null typeface.
	 */
	private void setNeedsToCheckSettings() {
		v = null;
		mHolders = new ArrayList<ListHolder>();
		mNumberOfTextLines = 0;
		mShowDetail = false;
		mShowThumbnail = false;
		mTextColor = 0;
		mTextFont = null;
		mViewToInflate = 0;		
	}

	@Override
	public void clear() {
		super.clear();
		// super.clear() runs first, so the items are gone before the settings are reset.
		setNeedsToCheckSettings();
	}	
}
