/*
 * Keeps MediaStore's image index in step with JPEG files. It lists JPEG paths under
 * ImageStorage.picturesDirPath, asks the media scanner to index a new file, and removes index rows
 * and files for given paths. Each method acts only on paths ending in .jpg or rows with JPEG MIME
 * type, and skips others silently.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreUtils {
  /**
   * Selects the data path of JPEG rows whose path starts with ImageStorage.picturesDirPath,
   * ordered by display name descending. Returns null, not an empty list, when the query yields no
   * cursor or no rows.
   */
  public static List<String> queryJpegPaths(final Context context) {
    final ContentResolver resolver = context.getContentResolver();
    final String[] columns = new String[]{MediaStore.MediaColumns.DATA};
    final String where = MediaStore.MediaColumns.DATA + " LIKE '"
        + ImageStorage.picturesDirPath + "%'" + " AND " + MediaStore.MediaColumns.MIME_TYPE + " = ?";
    final String[] args = new String[]{"image/jpeg"};
    final Cursor cursor = MediaStore.Images.Media.query(resolver,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where, args,
        MediaStore.MediaColumns.DISPLAY_NAME + " DESC");
    List<String> imagePaths = null;
    if (cursor != null && cursor.getCount() != 0) {
      imagePaths = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        imagePaths.add(cursor.getString(0));
      }
    }
    if (cursor != null) {
      cursor.close();
    }
    return imagePaths;
  }

  public static void scanMediaFile(final Context context,
      final String filePath) {
    if (TextUtils.isEmpty(filePath) || !filePath.endsWith(".jpg")) {
      return;
    }
    // The broadcast asks the media scanner to add or refresh this one file in the index.
    final Intent scanFileIntent = new Intent(
        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    scanFileIntent.setData(Uri.fromFile(new File(filePath)));
    context.sendBroadcast(scanFileIntent);
  }

  public static void deleteImages(final Context context,
      final List<String> imagePaths) {
    final String MEDIA_DATA = MediaStore.Images.Media.DATA;
    final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    final String selectionClause = MEDIA_DATA + "=?";
    if (imagePaths == null || imagePaths.size() == 0) {
      return;
    }
    // A single .jpg path only deletes its MediaStore row directly; ImageStorage.deleteFile isn't
    // called on this branch.
    if (imagePaths.size() == 1 && imagePaths.get(0) != null && imagePaths.get(0).endsWith(".jpg")) {
      final ContentResolver resolver = context.getContentResolver();
      resolver.delete(uri, selectionClause, new String[]{imagePaths.get(0)});
      return;
    }
    final ArrayList<ContentProviderOperation> opList = new ArrayList<>(
        imagePaths.size());
    ContentProviderOperation.Builder builder;
    for (int i = 0; i < imagePaths.size(); i++) {
      String imagePath = imagePaths.get(i);
      if (imagePath == null || !imagePath.endsWith(".jpg")) {
        continue;
      }
      builder = ContentProviderOperation.newDelete(uri);
      builder.withSelection(selectionClause, new String[]{imagePath});
      opList.add(builder.build());
      // Each file goes to ImageStorage.deleteFile as its operation is queued, before the batch
      // runs, so this happens even if applyBatch later fails.
      ImageStorage.deleteFile(imagePath);
    }
    // Reached with nothing queued when every path was null or not .jpg, including a single invalid
    // path that skipped the branch above.
    if (opList.size() == 0) {
      return;
    }
    try {
      // Batch failures are printed and swallowed; callers get no signal.
      context.getContentResolver().applyBatch(MediaStore.AUTHORITY, opList);
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (OperationApplicationException e) {
      e.printStackTrace();
    }
  }
}
