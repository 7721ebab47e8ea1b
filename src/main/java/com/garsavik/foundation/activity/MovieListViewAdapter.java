/*
 * Supplies the thumbnail rows for the player's episode list, one per item in the category's
 * episodeItems. getView reuses row views through a MovieItem holder stored as the view tag. It
 * marks the selected row by showing its play icon and loads the thumbnail asynchronously with
 * Universal Image Loader. setIndexSelect moves the selection and redraws, while setData swaps the
 * category without redrawing.
 */
package com.garsavik.foundation.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garsavik.blhvideo.R;
import com.garsavik.foundation.model.CRCategoryObject;
import com.garsavik.foundation.model.CREpisodeObject;

public class MovieListViewAdapter extends BaseAdapter {
	private Context context;
	private CRCategoryObject mData;
	protected LayoutInflater inflater;
	/**
	 * Position whose row shows the play icon; it starts at the player's start index.
	 */
	private int indexSelect = 0;

	MovieListViewAdapter(Context c, CRCategoryObject data, int index) {
		context = c;
		mData = data;
		inflater = LayoutInflater.from(c);
		indexSelect = index;
	}
	
	public void setIndexSelect(int aIndex) {
		indexSelect = aIndex;
		notifyDataSetChanged();
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must trigger a redraw itself.
	 */
	public void setData(CRCategoryObject data) {
		mData = data;
	}
	
	@Override
	public int getCount() {
		return mData.episodeItems.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MovieItem item;
        // A new row gets a fresh holder; a recycled row reuses the holder stored in its tag.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.movie_list_item, null);
            item = new MovieItem();
            item.imageView = convertView.findViewById(R.id.imageView);
            item.playIconView = convertView.findViewById(R.id.playIcon);
        }else{
            item = (MovieItem) convertView.getTag();
        }

        convertView.setTag(item);

        // Every row is set explicitly, so a recycled row does not keep a stale play icon.
        item.setSelected(position == indexSelect);

        CREpisodeObject epObject = mData.episodeItems.get(position);
        epObject.updateCacheState();
        CREpisodeObject.State state = epObject.getState();

        if (state == CREpisodeObject.State.NoCache) {
        }

        // The listThumb colour stands in while loading, for an empty URL and on failure. The
        // memory cache is off and the disk cache on, images are not scaled, RGB_565 uses two bytes
        // per pixel, and loading waits 100 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder().
                showStubImage(R.color.listThumb).
                showImageForEmptyUri(R.color.listThumb).
                showImageOnFail(R.color.listThumb).
                cacheInMemory(false).
                cacheOnDisk(true).
                imageScaleType(ImageScaleType.NONE).
                bitmapConfig(Bitmap.Config.RGB_565).
                delayBeforeLoading(100).
                build();
        ImageLoader imageLoader = ImageLoader.getInstance();

        imageLoader.displayImage(epObject.episodeThumbURL, item.imageView, options);

        return convertView;
    }

    /**
     * Holder for one row's views, kept in the row's tag so they are not looked up again on reuse.
     */
    public class MovieItem{
        public RoundedImageView imageView;
        public ImageView playIconView;
        public void setSelected(boolean bSelected) {
            if (bSelected) playIconView.setVisibility(View.VISIBLE);
            else playIconView.setVisibility(View.INVISIBLE);
        }
    }

}
