package com.lorlador.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.LogUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Photo grid with sticky month headers; the header counts come from the cursor and must add up to
 * its row count.
 */
public class GridViewAdapter extends LorladorBaseCursorAdapter implements
        StickyGridHeadersBaseAdapter {
    private DisplayImageOptions mDisplayImageOptions;

    private Cursor mPhotoCursor;

    private LinkedHashMap<String, Integer> mGridSections;

    public GridViewAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        setupDisplayImageOptions();
		// Map to store sections header and count
        mGridSections = new LinkedHashMap<String, Integer>();
    }

	/**
	 * Binds the photo metadata of the current cursor row to the view.
	 * The thumbnail is loaded and cached with Glide.
	 */
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		NewInfraFileMetaData photo = NewInfraFileMetaData.getMetaFromCursor(cursor);
		String thumbnailUrl = NewInfraLorladorApi.getInstance(context).getThumbnailUrl(photo,"medium");
		ImageView mThumbnail = (ImageView) view.findViewById(R.id.photo_thumbnail);
		ImageView mFavoriteIcon = (ImageView) view.findViewById(R.id.photo_favorite_star);

        Glide.with(context)
                .load(thumbnailUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_grid_photo_default)
                .into(mThumbnail);

		// Both branches set visibility because recycled views keep it; INVISIBLE keeps the star's
		// space in the layout.
		if (photo.mIsFavorite) {
			mFavoriteIcon.setVisibility(View.VISIBLE);
		} else {
			mFavoriteIcon.setVisibility(View.INVISIBLE);
		}
		// The row's metadata is kept on the view so it can be read back from it later.
		view.setTag(photo);
	}

	/**
	 * Swaps in the given cursor, rebuilding the grid sections
	 * when a different cursor is given.
	 * @param cursor
	 */
	public void changeCursorData(Cursor cursor) {
		// If the same cursor is returned, don't add the grid sections
		// i.e. don't process sections again
		if (mPhotoCursor != cursor) {
			LogUtil.d("Photos", " Grid sections added ");
			addGridSections(cursor);
			mPhotoCursor = cursor;
		}
		// changeCursor runs even when sections are kept.
		changeCursor(cursor);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_photo_item, parent,
				false);
	}

	private void setupDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.showImageOnFail(R.drawable.ic_grid_photo_default);
		builder.showImageOnLoading(R.drawable.ic_grid_photo_default);
		builder.showImageForEmptyUri(R.drawable.ic_grid_photo_default);
		builder.imageScaleType(ImageScaleType.EXACTLY);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		mDisplayImageOptions = builder.build();

	}

	@Override
	public int getCountForHeader(final int header) {
		// The header index follows the map's insertion order; the key array is rebuilt on every
		// call.
		return mGridSections.get(mGridSections.keySet().toArray()[header]);
	}

	@Override
	public int getNumHeaders() {
		return mGridSections.size();
	}

	/**
	 * Inflates or reuses the header view and sets the section title
	 * (the month, or a generic title for photos without a date stamp).
	 */
	@Override
	public View getHeaderView(final int header, final View view, final ViewGroup viewGroup) {
		HeaderViewHolder mHeaderViewHolder;
		if (view == null) {
			mHeaderViewHolder = new HeaderViewHolder();
			View view2 = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.photo_grid_section, viewGroup, false);
			mHeaderViewHolder.mHeaderText = (TextView) view2.findViewById(R.id.header);
			view2.setTag(mHeaderViewHolder);
			mHeaderViewHolder.mHeaderText.setText((String) mGridSections.keySet().toArray()[header]);
			return view2;
		} else {
			// Text is set in both branches because a reused header view may still show another
			// section.
			mHeaderViewHolder = (HeaderViewHolder) view.getTag();
			mHeaderViewHolder.mHeaderText.setText((String) mGridSections.keySet().toArray()[header]);
		}
		return view;
	}

	/**
	 * Groups the photos by month and counts the photos per section. Photos
	 * without a date stamp go into a generic section.
	 */
	private void addGridSections(final Cursor cursor) {
		// Counts are taken in cursor order, so each month's rows must be contiguous; otherwise one
		// key collects separate runs and the headers no longer match positions.
		Cursor mCursor = cursor;
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
		mGridSections.clear();
		// Counting starts at the cursor's current position; a fresh cursor at -1 is counted in
		// full.
		while (mCursor != null && mCursor.moveToNext()) {
			long mTimeStamp = mCursor.getLong(mCursor.getColumnIndex("original_date"));
			String mSectionText;
			if (mTimeStamp == 0) {
				mSectionText = mContext.getString(R.string.no_date_photo);
			} else {
				// The value is taken as milliseconds since the epoch and formatted in the device's
				// time zone and locale.
				mSectionText = mSimpleDateFormat.format(mTimeStamp);
			}
			Integer mHeaderCount = mGridSections.get(mSectionText);
			if (mHeaderCount == null) {
				mGridSections.put(mSectionText, 1);
			} else {
				mGridSections.put(mSectionText, mHeaderCount + 1);
			}
		}
	}

	/**
	 * View Holder to hold data about the grid header.
	 */
    private static class HeaderViewHolder {
		TextView mHeaderText;
	}

}
