/*
 * Robolectric test of the gallery: a JPEG is written where the app keeps photos and scanned into a
 * media store served by CursorKeepingStore. PicturesActivity is opened from the intent the gallery
 * button starts, then the photo is shared by a tap and deleted by a long press. Because every
 * cursor the provider hands out is kept, the test can finally check that none was left open.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.velnotro.camera.clonecamera.splitcamera.host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicturesActivityTest {

    @Before
    public void setUp() {
        AppHost.prepare();
        // Registering under authority "media" sends the app's MediaStore queries to
        // CursorKeepingStore for this test.
        Robolectric.setupContentProvider(CursorKeepingStore.class, "media");
    }

    /**
     * The media store stand-in, keeping each cursor that a query hands out.
     */
    public static class CursorKeepingStore extends MediaStoreStandIn {
        /**
         * Static so the test can reach the cursors of the provider instance Robolectric creates;
         * filled in query order.
         */
        static final List<Cursor> CURSORS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // MediaStoreStandIn.delete also calls query, which dispatches here, so the cursors
            // opened for deletes are recorded and checked too.
            CURSORS.add(cursor);
            return cursor;
        }
    }

    @Test
    public void showsASavedPhotoSharesItOnTapDeletesItOnLongPressAndClosesEachQuery() throws Exception {
        MainActivity main = AppHost.start().get();
        String path = ImageStorage.newPhotoFilePath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(AppHost.jpeg(0.5f));
        }
        MediaStoreUtils.scanMediaFile(main, path);
        AppHost.click(main, R.id.gallery);

        Intent gallery = shadowOf(main).getNextStartedActivity();
        PicturesActivity pictures = Robolectric.buildActivity(PicturesActivity.class, gallery).setup().get();
        GridView grid = pictures.findViewById(R.id.pictures_grid);
        // Lets any work posted to the main looper finish before the grid is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(path, grid.getAdapter().getItem(0));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent chooser = shadowOf(pictures).getNextStartedActivity();
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The space in the folder name appears encoded as %20 in the content URI.
        assertEquals("content://com.utils.cameraclone.fileprovider/external/Pictures/Clone%20Camera/"
                + new File(path).getName(), stream.toString());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, pictures.findViewById(R.id.pictures_empty).getVisibility());
        assertFalse(new File(path).exists());
        // Checked non-empty first, so the loop below cannot pass by checking nothing.
        assertFalse(CursorKeepingStore.CURSORS.isEmpty());
        for (Cursor cursor : CursorKeepingStore.CURSORS) {
            assertTrue(cursor.isClosed());
        }
    }
}
