/*
 * Draws a file's type icon with a star overlay that marks favorites. setup runs from every
 * constructor and adds both child ImageViews. setFileMetaData then picks the icon through FileUtil
 * and copies the favorite flag into the star. The view keeps a reference to the metadata object
 * and writes favorite changes back into it. setFavorited and getFavorited read mMeta, so
 * setFileMetaData must come before them.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.FileUtil;

public class FileIconView extends RelativeLayout {

    private static final String TAG = FileIconView.class.getSimpleName();

    private NewInfraFileMetaData mMeta;

    private ImageView mFileIcon;
    private ImageView mFavoritedIcon;

    public FileIconView(Context context) {
        super(context);
        setup();
    }

    public FileIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FileIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        mFileIcon = new ImageView(getContext());
        RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams (
                (int)getContext().getResources().getDimension(R.dimen.file_icon_width),
                (int)getContext().getResources().getDimension(R.dimen.file_icon_height)
        );
        // Sized from the file_icon dimensions and centered vertically; the generic icon shows
        // until metadata is set.
        iconParam.addRule(CENTER_VERTICAL);
        mFileIcon.setLayoutParams(iconParam);
        mFileIcon.setImageResource(R.drawable.ic_file_generic);
        mFileIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mFileIcon);

        mFavoritedIcon = new ImageView(getContext());
        LayoutParams favoritedParams = new LayoutParams (
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // Pinned to the parent's bottom-right corner. INVISIBLE keeps its space in the layout
        // while hidden, so toggling the star never shifts the icon.
        favoritedParams.addRule(ALIGN_PARENT_BOTTOM);
        favoritedParams.addRule(ALIGN_PARENT_RIGHT);
        mFavoritedIcon.setLayoutParams(favoritedParams);
        mFavoritedIcon.setImageResource(R.drawable.rate_star_med_on);
        mFavoritedIcon.setVisibility(View.INVISIBLE);
        addView(mFavoritedIcon);
    }

    public void setFileMetaData(NewInfraFileMetaData file) {
        mMeta = file;

        // Metadata is stored first because setFavorited below reads and writes it.
        FileUtil.setMetaFileIcon(getContext(), mFileIcon, mMeta);
        setFavorited(mMeta.mIsFavorite);
        invalidate();
    }

    public void setFavorited(boolean favorited) {
        // Writes into the shared metadata object, so other holders of it see the new flag.
        mMeta.mIsFavorite = favorited;
        if (favorited) {
            mFavoritedIcon.setVisibility(View.VISIBLE);
        } else {
            mFavoritedIcon.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    public boolean getFavorited() {
        return mMeta.mIsFavorite;
    }

    public ImageView getFileIconView() {
        return mFileIcon;
    }

    public ImageView getFavoritedIconView() {
        return mFavoritedIcon;
    }

    public void setFileIcon(Bitmap bitmap) {
        mFileIcon.setImageBitmap(bitmap);
    }
}
