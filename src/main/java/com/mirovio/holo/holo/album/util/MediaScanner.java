/*
 * Groups the device's JPEG and PNG images from MediaStore into folders keyed by parent directory
 * path. One extra entry under 所有图片 receives every photo. Rows arrive newest-modified first, so
 * each folder list and the aggregate list keep that order. Returns null when the query finds no
 * images, and a map holding only the empty aggregate entry when the query itself returns null.
 */
package com.mirovio.holo.holo.album.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.mirovio.holo.holo.bean.Photo;
import com.mirovio.holo.holo.bean.PhotoFloder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaScanner {
    public static Map<String, PhotoFloder> scanFolders(Activity activity) {

        Map<String, PhotoFloder> albumMap = new HashMap<>();
        PhotoFloder allFolder = new PhotoFloder();
        allFolder.setName("所有图片");
        allFolder.setDirPath("所有图片");
        allFolder.setPhotoList(new ArrayList<Photo>());
        albumMap.put("所有图片", allFolder);

        ContentResolver contentResolver = activity.getContentResolver();
        // Path, display name, title, width and height are read for each row; the path also
        // determines the folder.
        String[] searchData = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        // Two placeholders bound to selectionArgs restrict results to the two MIME types.
        String selection = MediaStore.Images.Media.MIME_TYPE + " in(?, ?)";
        String[] selectionArgs = new String[]{"image/jpeg", "image/png"};
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, searchData, selection, selectionArgs, sortOrder);
        // 查询可能返回 null
        if (cursor != null) {
            // An empty result gives null rather than an empty map, so callers must handle both
            // null and the map.
            if (cursor.getCount() == 0) {
                cursor.close();
                albumMap.clear();
                albumMap = null;
            } else {
                cursor.moveToFirst();
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String desc = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                    int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));

                    File parentFile = new File(path).getParentFile();
                    // Images without a parent directory are skipped entirely, including from the
                    // aggregate folder.
                    if (parentFile != null) {
                        String absolutePath = parentFile.getAbsolutePath();

                        // Absolute paths start with a separator, so no directory key can collide
                        // with the 所有图片 key.
                        if (albumMap.containsKey(absolutePath)) {
                            Photo photo = new Photo();
                            photo.setPath(path);
                            photo.setDisplayName(title);
                            photo.setTitle(desc);
                            photo.setWidth(width);
                            photo.setHeight(height);

                            // The same Photo object goes into both its folder list and the
                            // aggregate list.
                            albumMap.get(absolutePath).getPhotoList().add(photo);

                            albumMap.get("所有图片").getPhotoList().add(photo);
                        } else {
                            PhotoFloder album = new PhotoFloder();
                            List<Photo> photos = new ArrayList<Photo>();
                            Photo photo = new Photo();
                            photo.setPath(path);
                            photo.setDisplayName(title);
                            photo.setTitle(desc);
                            photo.setWidth(width);
                            photo.setHeight(height);
                            photos.add(photo);

                            album.setPhotoList(photos);
                            album.setDirPath(absolutePath);
                            // The folder name is the last path segment; for example,
                            // /sdcard/DCIM/Camera gives Camera.
                            album.setName(absolutePath.substring(absolutePath.lastIndexOf(File.separator) + 1, absolutePath.length()));
                            albumMap.put(absolutePath, album);

                            albumMap.get("所有图片").getPhotoList().add(photo);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }

        return albumMap;
    }
}
