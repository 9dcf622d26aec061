/*
 * Shows the photos that MediaStoreUtils.queryJpegPaths finds as a grid of thumbnails, each decoded
 * from its file when its cell is shown. A tap passes the photo's path to
 * DeviceCameraUtils.shareImage. A long press deletes the photo through MediaStoreUtils and then
 * queries the store again, so photoPaths and the grid always come from the latest query.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

/**
 * Gallery of the saved photos. A tap shares a photo, a long press deletes it.
 */
public class PicturesActivity extends Activity {

    private List<String> photoPaths;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Null paths count as an empty grid, so the adapter can be attached before the first
            // query.
            return photoPaths == null ? 0 : photoPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return photoPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is; only its size, scaling and bitmap are set again.
            ImageView thumbnail = convertView == null ? new ImageView(parent.getContext()) : (ImageView) convertView;
            int size = (int) MainActivity.dpToPx(parent.getContext(), 96);
            thumbnail.setLayoutParams(new AbsListView.LayoutParams(size, size));
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding at a quarter of each side, a sixteenth of the pixels, keeps the 96 dp
            // thumbnails cheap.
            options.inSampleSize = 4;
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(photoPaths.get(position), options));
            return thumbnail;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures);
        GridView grid = (GridView) findViewById(R.id.pictures_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceCameraUtils.shareImage(PicturesActivity.this, photoPaths.get(position));
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MediaStoreUtils.deleteImages(PicturesActivity.this, Collections.singletonList(photoPaths.get(position)));
                loadPhotos();
                // Returning true consumes the long press, so the item click doesn't also share the
                // deleted photo.
                return true;
            }
        });
        loadPhotos();
    }

    private void loadPhotos() {
        // queryJpegPaths gives null when there are none.
        photoPaths = MediaStoreUtils.queryJpegPaths(this);
        // The empty message follows the null result, and notifyDataSetChanged then redraws the
        // grid from the new list.
        findViewById(R.id.pictures_empty).setVisibility(photoPaths == null ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }
}
