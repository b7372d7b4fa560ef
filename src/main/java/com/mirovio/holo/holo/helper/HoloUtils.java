/*
 * Static helpers for an Android app that resize, compress, watermark, load and save bitmaps, copy
 * resources, unzip archives, persist a user profile and typed preference values, and query the
 * screen, permissions, package version and network address. Several methods feed one another:
 * decodeSampledBitmap can finish through compressBitmapToKb, and unzipWithFallback tries
 * unzipStream and then unzipArchiveFile, both of which place every entry through resolveEntryFile.
 * saveUser and loadUser form a pair over one preferences file, so their keys and their
 * string-encoded numbers must stay in step. The one piece of shared state is the static
 * dialogListener, which must be set before a button in showConfirmDialog is clicked.
 */
package com.mirovio.holo.holo.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.callback.ObjectCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.opencv.core.Size;

public class HoloUtils {

  /**
   * Shared by every dialog from showConfirmDialog and read only when a button is clicked, so the
   * listener set most recently answers for all open dialogs; it stays null until setDialogListener
   * runs.
   */
  public static ObjectCallback dialogListener = null;

  public static int dpToPx(Context context, float dp)
  {
    // Adding 0.5 before the int cast rounds to the nearest pixel: density 2.0 and 10.3 dp give
    // 20.6 + 0.5 = 21.1, so 21.
    return (int)(context.getResources().getDisplayMetrics().density * dp + 0.5f);
  }

  public static Bitmap compressBitmapUnder400Kb(Bitmap image) {
    int quality = 100;
    if (image == null){
      return null;
    }

    ByteArrayOutputStream baos= new ByteArrayOutputStream();
    image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

    // Integer division means a size counts as over 400 only from 401 KB up: 410,000 bytes / 1024 =
    // 400, so the loop stops. The first pass repeats quality 100, then each pass drops 10 until
    // the pass at 0, after which quality goes to -10 and the loop ends whatever the size.
    while (baos.toByteArray().length / 1024 > 400 && quality >= 0) {
      baos.reset(); //重置baos即清空baos
      image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中
      quality -= 10;
    }
    ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
    // The result is a fresh decode of the JPEG bytes, not the input bitmap, so any transparency of
    // the input is lost.
    return BitmapFactory.decodeStream(isBm, null, null);
  }

  public static Bitmap compressBitmapToKb(Bitmap bitmap, int kb)
  {
    int quality = 100;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The first encoding is at 95, but the loop then starts again at 100 and steps down by 5, so
    // up to 21 more passes (100 … 0) can run before giving up.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
    while (baos.toByteArray().length / 1024 > kb && quality >= 0)
    { 
      baos.reset(); 
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos); 
      quality -= 5; 
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    Bitmap retBitmap = BitmapFactory.decodeStream(bais, null, null);
    try {
      baos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return retBitmap;
  }

  /**
   * Returns a bitmap scaled down by an integer sample factor so it fits roughly within reqWidth x
   * reqHeight, and when kb is not 0 also re-encodes it to about kb kilobytes through
   * compressBitmapToKb.
   */
  public static Bitmap decodeSampledBitmap( Bitmap image, int reqWidth, int reqHeight, int kb )
  {
    Bitmap result = null; 

    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
    image.compress(Bitmap.CompressFormat.JPEG, 100, baos);  

    BitmapFactory.Options options  = new BitmapFactory.Options();
    // With inJustDecodeBounds the first decode only fills outWidth and outHeight, so the image
    // size can be read without building pixels.
    options.inJustDecodeBounds = true; 

    Bitmap boundsBitmap = BitmapFactory.decodeByteArray( baos.toByteArray(), 0,  
        baos.toByteArray().length, options );  

    int inWidth  = options.outWidth;
    int inHeight = options.outHeight;
    // The factor is the ceiling of each ratio, and the larger one wins: 4000 x 3000 against 1000 x
    // 1000 gives 4 and 3, so inSampleSize is 4. When both are 1 or less, the default sample size
    // leaves the image at full size.
    int sampleInWidth  = (int) Math.ceil( (float)inWidth / reqWidth );  
    int sampleInHeight = (int) Math.ceil( (float)inHeight / reqHeight );  

    if( sampleInWidth > 1 || sampleInHeight > 1 ) {  
      if( sampleInWidth > sampleInHeight ) {
        options.inSampleSize = sampleInWidth; 
      }
      else {
        options.inSampleSize = sampleInHeight; 
      }
    } 

    options.inJustDecodeBounds = false;  
    result = BitmapFactory.decodeByteArray( baos.toByteArray(), 0,
        baos.toByteArray().length, options );  

    if (boundsBitmap != null && !boundsBitmap.isRecycled()) {
      boundsBitmap.recycle();
      System.gc();
    }

    // A kb of 0 means no size limit and returns the sampled decode as it is.
    if (kb != 0) {
      Bitmap compressedBm = HoloUtils.compressBitmapToKb(result, kb);

      return compressedBm;
    }
    else {
      return result;
    }
  }

  /**
   * Draws second as a mark in the bottom-right corner of a copy of first; the copy keeps first's
   * size and config, and neither input is changed.
   */
  public static Bitmap addWatermark(Bitmap first, Bitmap second) {  
    int width = first.getWidth();  
    int height = first.getHeight();  
    Bitmap newbmp = Bitmap.createBitmap(width, height, first.getConfig());  
    Canvas cv = new Canvas(newbmp);  
    // draw src into  
    cv.drawBitmap(first, new Matrix(), null);// 在 0，0坐标开始画入src  
    // The smaller of the two scales keeps the mark within 20% of both the width and the height
    // while keeping its aspect ratio. For a 1000 x 800 base and a 200 x 100 mark, the scales are
    // 1.0 and 1.6, so 1.0 is used.
    float scale = width * 0.2f / second.getWidth();
    float scale2 = height * 0.2f / second.getHeight();
    if (!(scale < scale2)) {
      scale = scale2;
    }
    int newWidth = (int)(second.getWidth() * scale);
    int newHeight = (int)(scale * second.getHeight());
    // The inset is 5% of the shorter side of first; in the example above it is 40, which places
    // the 200 x 100 mark at x 760, y 660.
    double minPadding = Math.min(first.getWidth(), first.getHeight()) * 0.05;
    int newX = (int) (first.getWidth() - newWidth - minPadding);
    int newY = (int) (first.getHeight() - newHeight - minPadding);

    cv.drawBitmap(second, new Rect(0, 0, second.getWidth(), second.getHeight()), new Rect(newX, newY, newX + newWidth, newY + newHeight), null);  
    return newbmp;  

  }  

  /**
   * Handles only two drawable kinds and returns null for any other: a BitmapDrawable gives back
   * its own bitmap, while a nine-patch is rendered at its intrinsic size.
   */
  public static Bitmap drawableToBitmap( Drawable drawable ) {
    Bitmap  result = null;
    Bitmap.Config  cfg; 
    int     opacity;

    if ( drawable instanceof BitmapDrawable ) {
      result = ((BitmapDrawable) drawable).getBitmap();
    }
    else if ( drawable instanceof NinePatchDrawable ) {
      opacity = drawable.getOpacity();
      // A nine-patch that is not fully opaque needs ARGB_8888 to keep alpha; an opaque one fits in
      // the smaller RGB_565.
      if ( opacity != PixelFormat.OPAQUE ) 
        cfg = Bitmap.Config.ARGB_8888;
      else 
        cfg = Bitmap.Config.RGB_565;
      result = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), cfg );
      Canvas canvas = new Canvas( result );
      drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight()); 
      drawable.draw( canvas );
    } 

    return result;
  }

  /**
   * Fetches an image over the URL, hands it to ResponseDecoder and ImageLoader, and returns a copy
   * re-encoded under 400 KB. It returns null when the URL is malformed or reading fails.
   */
  public static Bitmap loadBitmapFromUrl( String url ) {
    Bitmap bitmap = null;

    try {
      URL imageUrl = new URL( url );
      InputStream is = imageUrl.openStream();
      Drawable d;
      try {
        d = Drawable.createFromStream(is,"src");
      } finally {
        // The stream is closed before any conversion, because the drawable has already read
        // everything it needs.
        is.close();
      }
      ResponseDecoder.handleBitmap(drawableToBitmap(d), null);
      // The saved file takes its name from the element at index 2 of the array OssPathParser.parse
      // returns for this URL.
      ImageLoader.saveBitmap(drawableToBitmap(d), OssPathParser.parse(url)[2]);
      bitmap = HoloUtils.compressBitmapUnder400Kb(drawableToBitmap(d));
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * The raw bytes behind a URL, or null when they cannot be read.
   */
  public static byte[] download( String url ) {
    // Only failures to open or close the stream reach this catch, because readStreamToBytes prints
    // and swallows its own read errors and returns whatever it read up to that point.
    try {
      InputStream is = new URL( url ).openStream();
      try {
        return readStreamToBytes( is );
      } finally {
        is.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Scans only the direct children of rootDir for an exact, case-sensitive name match and decodes
   * the first hit. It returns null for an empty name, a missing or empty directory, no match or a
   * failed decode.
   */
  public static Bitmap loadBitmapFromDir( String rootDir, String bitmapName ) {
    if ((bitmapName==null) || (bitmapName.length() == 0)) {
      return null;
    }

    Bitmap result = null;
    File root = new File(rootDir);
    if (root.exists() ) {
      File files[] = root.listFiles();
      if (files != null && files.length != 0) {
        for(int i=0;i < files.length; i++ ) {
          if (bitmapName.equals (files[i].getName())) {
            result = BitmapFactory.decodeFile(files[i].getAbsolutePath());
            break;
          }
        }
      }
    }
    return result; 
  }

  public static String getLocalIpAddress() {
    try  {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();  
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();  
          // Gives back the first address, in interface enumeration order, that is neither loopback
          // nor link-local; it may be IPv4 or IPv6.
          if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
            return inetAddress.getHostAddress();
          }
        }  
      }  
    }
    catch (SocketException ex){
      ex.printStackTrace();  
    }  
    return null;  
  }

  /**
   * Returns null unless READ_PHONE_STATE is already granted; only then is the telephony device id
   * read.
   */
  public static String getDeviceId(Activity paramContext) {
    String deviceId = null;
    boolean has = HoloUtils.hasPermission(paramContext, "android.permission.READ_PHONE_STATE");
    if (has) {
      HoloUtils.requestPermission(paramContext, "android.permission.READ_PHONE_STATE");
      TelephonyManager localTelephonyManager = (TelephonyManager)paramContext.getSystemService("phone");
      deviceId = localTelephonyManager.getDeviceId();
    }
    return deviceId;
  }


  /**
   * Returns the path of a "Holo" folder under the external cache dir, which is created when absent
   * and emptied when present.
   */
  public static String prepareHoloCacheDir(Context context) {
    String dirPath = context.getExternalCacheDir().getAbsolutePath();
    dirPath += "/Holo";

    File root = new File( dirPath );
    if (root.exists() == false ) {
      root.mkdir();
    }
    else {
      File[] children = root.listFiles();
      if (children != null && children.length > 0 ) {
        for(int i=0;i<children.length;i++) {  
          // Only direct children are deleted; a child folder that still holds files is left in
          // place, since File.delete fails on a non-empty directory.
          children[i].delete();  
        }
        //刷新文件夹  
        Object[] fs = root.listFiles();
        // The second listing only prints the remaining count to stdout and does not affect the
        // result.
        System.out.print(fs.length);
      }
    }

    return dirPath;
  }

  /**
   * Copies a raw resource to <app dir named dir>/subDir/fileName and returns the folder path, not
   * the file path. An IOException is printed; it leaves path null if it happens before the folder
   * is resolved, or the folder path if it happens during the copy.
   */
  public static String copyRawResource(Context context, int resourceId, String dir, String subDir, String fileName ) {
    String path = null;
    try {
      byte[] buffer = new byte[4096];
      InputStream in = context.getResources().openRawResource( resourceId );
      try {
      File f = new File( context.getDir(dir, Context.MODE_PRIVATE).getAbsolutePath() + "/" + subDir );
      if (f.exists() == false ) {
        f.mkdirs();
        path = f.getAbsolutePath();
      }
      else {
        path = f.getAbsolutePath();
      }

      // copy 
      File mainFile = new File( path, fileName );

      FileOutputStream fos = new FileOutputStream( mainFile );
      try {
      int readcount = 0;
      while ( (readcount=in.read( buffer )) != -1) { 
        fos.write( buffer, 0, readcount );
      }
      } finally {
        fos.close();
      }
      } finally {
        in.close();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return path;
  }

  /**
   * Writes the bitmap as JPEG at quality 95 into DCIM/Camera and asks the media scanner to index
   * it. It returns the written path, or null if anything throws.
   */
  public static String saveBitmapToGallery(Bitmap bitmap, Context context) {
    String root = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)?Environment.getExternalStorageDirectory().getAbsolutePath():"/mnt/sdcard";
    root += "/Holo";
    String cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    cameraDir += "/Camera";
    File file = new File(cameraDir);
    if (!file.exists()) {
      file.mkdir();
    }
    String imagePath = null;

    try {
      // The temp file is created only to get a unique name; the name is reused for the gallery
      // file.
      File f = File.createTempFile("holo-image-", "");
      String fileName = f.getName();

      File myCaptureFile = new File( file + "/" + fileName + ".png" );  
      FileOutputStream fos = new FileOutputStream( myCaptureFile );

      // A null bitmap still leaves an empty file behind, which is then scanned and returned.
      if( null != bitmap )
      {
        bitmap.compress( Bitmap.CompressFormat.JPEG, 95, fos );
      }
      fos.close();
      Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
      Uri uri = Uri.fromFile(myCaptureFile);  
      intent.setData(uri);  
      context.sendBroadcast(intent);
      imagePath = myCaptureFile.getAbsolutePath();

    } catch (Exception e2) {
      e2.printStackTrace();
    }

    return imagePath;
  }


  /**
   * Extracts a zip with Commons Compress and returns the name of the last entry read, or an empty
   * string when the archive has no entries. Both streams are closed in the nested finally blocks
   * even when an entry fails.
   */
  private static String unzipArchiveFile(File srcZip, File destDir) throws IOException, ArchiveException {
    String rootEntryName = "";
    FileInputStream in = new FileInputStream( srcZip );
    try {
    ArchiveInputStream ais = new ArchiveStreamFactory().createArchiveInputStream("zip", in);
    try {
    if( !destDir.exists() ) {
      destDir.mkdirs();
    }

    for( ZipArchiveEntry entry = null; (entry = (ZipArchiveEntry)ais.getNextEntry()) != null; ) {
      byte[] buffer = new byte[8192];
      int readcount = 0;
      rootEntryName = entry.getName(); 
      // Every entry name passes through resolveEntryFile first, so a name that resolves outside
      // destDir aborts the extraction with an IOException.
      File target = resolveEntryFile(destDir, rootEntryName);
      if (entry.isDirectory()) {
        target.mkdirs();
        continue;
      }
      // Parent folders are created first because zips may list a file before, or without, its
      // folder entry.
      target.getParentFile().mkdirs();
      FileOutputStream fos = new FileOutputStream( target ); 
      BufferedOutputStream bos = new BufferedOutputStream( fos );

      try {
        while (-1 != (readcount = ais.read(buffer))) {
          bos.write(buffer, 0, readcount);
        }
        bos.flush();
      } finally {
        // The file descriptor is synced before close so the data reaches storage even if a write
        // failed partway.
        fos.getFD().sync();
        bos.close();
      }
    }
    return rootEntryName;
    } finally {
      ais.close();
    }
    } finally {
      in.close();
    }
  }

  /**
   * Compares canonical paths, so ".." and symlinks are resolved first. With destDir /data/d,
   * "../e" becomes /data/e and is rejected. The separator appended to the prefix stops a sibling
   * like /data/dx from passing as inside /data/d.
   */
  private static File resolveEntryFile(File destDir, String entryName) throws IOException {
    File target = new File(destDir, entryName);
    String destPath = destDir.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
      throw new IOException("Entry is outside of the target dir: " + entryName);
    }
    return target;
  }

  /**
   * subDir is appended to the root path with no separator added, so it must start with "/", as
   * getModelDir's "/Model" does. mkdir creates one level only, so a nested subDir needs its
   * parents to exist already.
   */
  public static String getOrCreateSubDir( String subDir, Context context )
  {
    String dirPath = context.getDir(AppConstants.ROOT_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath();
    File rootDir = new File( dirPath );
    if (rootDir.exists() == false) {
      rootDir.mkdir();
    }

    String subPath = dirPath + subDir;
    File subdir = new File( subPath );
    if( subdir.exists() == false ) {
      subdir.mkdir();
    }

    return subPath;
  }

  /**
   * A null user writes nothing. The four counters are stored as strings, so loadUser must parse
   * them back with Integer.valueOf. commit writes synchronously.
   */
  public static void saveUser(Context context, User user) {
    SharedPreferences sp_user = context.getSharedPreferences(AppConstants.SP_USER, context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp_user.edit();
    if (user != null) {
      editor.putString(AppConstants.KEY_USER_ID, user.getId());
      editor.putInt(AppConstants.KEY_USER_GENDER, user.getGender());
      editor.putString(AppConstants.KEY_USER_OPEN_PWD, user.getOpenPWD());
      editor.putInt(AppConstants.KEY_USER_ACCOUNT_TYPE, user.getAccountType());
      editor.putString(AppConstants.KEY_USER_UNIQUE, user.getUnique());
      editor.putString(AppConstants.KEY_USER_NICK_NAME, user.getNickName());
      editor.putString(AppConstants.KEY_USER_MOBILE, user.getMobile());
      editor.putString(AppConstants.KEY_USER_POSITION, user.getPosition());
      editor.putString(AppConstants.KEY_USER_AVATOR, user.getAvator());
      editor.putString(AppConstants.KEY_USER_DESCRIPTION, user.getDescription());
      editor.putString(AppConstants.KEY_USER_SCORE, ""+user.getScore());
      editor.putString(AppConstants.KEY_USER_GOLD_NUMBER, ""+user.getGoldNumber());
      editor.putString(AppConstants.KEY_USER_SILVER_NUMBER, ""+user.getSilverNumber());
      editor.putString(AppConstants.KEY_USER_BRONZE_NUMBER, ""+user.getBronzeNumber());
      editor.commit();
    }
  }

  public static void startActivityWithFlags(Context context, Class<?> activityClass, boolean shouldAddFlag) {
    Intent intent = new Intent();
    if (shouldAddFlag) {
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    intent.setClass(context, activityClass);
    context.startActivity(intent);
  }

  public static void showConfirmDialog(Context context, String text) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(text);
    // The positive button reports true and the negative reports false to whatever dialogListener
    // holds at click time, so setDialogListener must run before the user clicks.
    builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialogListener.onObject( true );
      }
    });
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialogListener.onObject( false );
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Does nothing unless path, bitmap and context are all present. Otherwise it empties the camera
   * folder stored under KEY_CAMERA_DIR in the SP_HOLO preferences and writes the bitmap there as a
   * PNG named path.
   */
  public static void saveBitmapPngToDir(Context context, String path, Bitmap bitmap) {
    if(path != null && path.length() != 0 && bitmap != null) {
      if(context != null) {
        SharedPreferences sp_holo = context.getSharedPreferences(AppConstants.SP_HOLO, Context.MODE_PRIVATE);
        String cameraDir = sp_holo.getString(AppConstants.KEY_CAMERA_DIR, null);
        File file = new File(cameraDir);
        File[] children = file.listFiles();
        // Every direct child of the folder is deleted before the new file is written, so the
        // folder ends up holding only this image plus any sub-folder that could not be deleted.
        if(children.length > 0) {
          for(int i = 0; i < children.length; ++i) {
            children[i].delete();
          }
        }

        File f = new File(file, path);
        try {
          FileOutputStream fos = new FileOutputStream(f);
          if(null != bitmap) {
            // PNG is lossless, so the quality argument of 80 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
          }

          fos.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }

      }
    }
  }

  /**
   * type picks which of the four value arguments is stored, and the other three are ignored. An
   * unrecognised type commits an edit with no changes.
   */
  public static void putPreferenceValue(Context context, String type,
      String spFile, String key, String spValueStr, boolean spValueBool, int spValueInt, long spValueLong) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(spFile, context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (AppConstants.TYPE_BOOLEAN.equals(type)) {
      editor.putBoolean(key, spValueBool);
    }
    else if (AppConstants.TYPE_STRING.equals(type)) {
      editor.putString(key, spValueStr);
    }
    else if (AppConstants.TYPE_INT.equals(type)) {
      editor.putInt(key, spValueInt);
    }
    else if (AppConstants.TYPE_LONG.equals(type)) {
      editor.putLong(key, spValueLong);
    }
    editor.commit();
  }

  public static void reportUmengEvent( Context context, String event, HashMap<String,String> hashValues ) {
    // A null map sends the event without attributes rather than passing null to MobclickAgent.
    if (hashValues != null) {
      MobclickAgent.onEvent( context, event, hashValues );
    }
    else {
      MobclickAgent.onEvent( context, event );
    }
  }

  /**
   * Overwrites filePath with a JPEG at quality 99; a null bitmap leaves an empty file, and errors
   * are only printed.
   */
  public static void saveBitmapToFile(Bitmap bitmap, String filePath) {
    File file = new File( filePath );
    try {
      FileOutputStream fos = new FileOutputStream( file );
      if( null != bitmap )
      {
        bitmap.compress( Bitmap.CompressFormat.JPEG, 99, fos );
      }
      fos.flush();
      fos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void setDialogListener(ObjectCallback listener)
  {
    dialogListener = listener;
  }

  /**
   * Extracts a zip with java.util.zip into folderPath, creating it if needed. It does nothing when
   * the source file does not exist.
   */
  public static void unzipStream( String str, String folderPath, boolean deleteZipFile ) 
      throws IOException { 
    int size = 0;
    if(!new File(folderPath).exists())
      new File(folderPath).mkdirs();
    if ( new File(str).exists() )
    {
      ZipInputStream in = new ZipInputStream(new FileInputStream(str)); 
      try
      {
        while (true) 
        { 
          ZipEntry entry = in.getNextEntry(); 
          if(entry==null)
            break;
          String name = entry.getName(); 
          if (!entry.isDirectory()) { 
            // Like the Commons Compress path, each name is checked by resolveEntryFile before
            // anything is written.
            File filename = resolveEntryFile(new File(folderPath), name);
            FileOutputStream out = new FileOutputStream(filename); 
            try {
            byte[] data = new byte[1024]; 
            while((size = in.read(data))>0) 
            { 
              out.write(data, 0, size);
              out.flush();
            }
            } finally {
            out.close(); 
            }
          } else { 
            // Directory entry names end with "/", so the last character is dropped before the
            // folder is created: "img/" becomes "img".
            String tempstr = name.substring(0, name.length() - 1); 
            resolveEntryFile(new File(folderPath), tempstr).mkdirs(); 
          } 
          in.closeEntry(); 
        }
        in.close(); 
      } catch (ZipException e) 
      {
        in.close();
        // A ZipException whose message is "Size mismatch" or contains "invalid entry compressed
        // size" ends extraction quietly and keeps the entries already written. Any other
        // ZipException is rethrown, which is what makes unzipWithFallback retry.
        if ( "Size mismatch".equals(e.getMessage()) || (e.getMessage() != null && e.getMessage().indexOf("invalid entry compressed size")!= -1))
        {

        }else {
          throw e;
        }
      } finally {
        in.close();
      }
    }
  }

  public static boolean hasPermission(Activity activity, String function ) {
    // 检查该权限是否已经获取
    int i = ContextCompat.checkSelfPermission(activity, function);
    // 权限是否已经 授权 GRANTED---授权 DINIED---拒绝

    if (i != PackageManager.PERMISSION_GRANTED) {
      return false;
    }

    return true;
  }

  /**
   * Reads until end of stream and returns the bytes, but does not close is; closing stays with the
   * caller. On an IOException it returns the bytes read so far instead of throwing.
   */
  public static byte[] readStreamToBytes( final InputStream is ) {
    ByteArrayOutputStream outstream = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int  count = 0;
    try {
      while (-1 != (count = is.read(buffer))) {
        outstream.write(buffer, 0, count);
      }
      outstream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return outstream.toByteArray( );
  }


  public static Bitmap rotateBitmap(Bitmap srcImage, int degrees) {
    Matrix matrix = new Matrix(); 

    matrix.postRotate( degrees ); 
    int width =  srcImage.getWidth();
    int height = srcImage.getHeight();
    // The output has the rotated bounds, so 90 or 270 degrees swaps width and height; the true
    // flag asks for filtered sampling.
    return Bitmap.createBitmap( srcImage, 0, 0, width, height, matrix, true ); 
  }

  /**
   * context must be an Activity because of the cast. getRealSize counts the whole display,
   * including the system bars.
   */
  public static Point getRealScreenSize(Context context) {
    WindowManager window = ((Activity)context).getWindowManager();
    Point realSizePoint = new Point();
    Display d = window.getDefaultDisplay();
    d.getRealSize( realSizePoint );
    return realSizePoint;
  }


  /**
   * Reads the hidden SystemProperties.get through reflection. It returns null below API 19, when
   * the property is unset, or when reflection throws, since every Throwable is swallowed.
   */
  private static String getNavBarSystemProperty() {
    String qemu = null;
    if (Build.VERSION.SDK_INT >= 19) {
      try {
        Class<?> sc = Class.forName("android.os.SystemProperties");
        Method getSystemProperty = sc.getDeclaredMethod("get", String.class);
        getSystemProperty.setAccessible(true);
        qemu = (String) getSystemProperty.invoke(null, new Object[]{"qemu.hw.mainkeys"});
      } catch (Throwable e) {}
    } 
    return qemu;
  }

  /**
   * readLine drops line terminators, so lines are joined with nothing between them: "a\nb" comes
   * back as "ab". A missing or unreadable file gives back whatever was read, usually "", and a
   * null path gives null. Bytes are decoded with the platform default charset.
   */
  public static String readFileToString( String filePath ) {
    if (filePath == null) {
      return null;
    }
    File file = new File(filePath);
    StringBuffer bs = new StringBuffer();

    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(file))));
      String temp = null;
      while ((temp = reader.readLine() )!= null ) {
        bs.append(temp);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }finally{
      if(reader!=null){
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return bs.toString();
  }

  public static void requestPermission(Activity activity,
      String paramString) {

    // The request is made only when the permission is missing and the system advises no rationale.
    // Request code 1 is what the activity's onRequestPermissionsResult will receive.
    int permission = ContextCompat.checkSelfPermission(activity, paramString);
    if (permission != PackageManager.PERMISSION_GRANTED) {

      if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, paramString)){
        ActivityCompat.requestPermissions(activity, new String[]{paramString}, 1);
      }
    }

  }

  /**
   * Overwrites the file with content encoded in the platform default charset and returns true only
   * when the write and close succeed. Null content returns false and leaves the file untouched.
   */
  public static boolean writeStringToFile(String filePath, String content) {
    boolean result = false;

    File file = new File(filePath);
    if (content != null ) 
    {
      try 
      {
        if (!file.exists()) 
        {
          file.createNewFile();
        }

        FileOutputStream fos = new FileOutputStream(file);

        fos.write(content.getBytes());  

        fos.close();
        result = true;
      } 
      catch (FileNotFoundException e) 
      {
        e.printStackTrace();
      } 
      catch (IOException e) 
      {
        e.printStackTrace();
      }
    }

    return result;
  }

  public static int getScreenWidth(Context context){
    // context must be an Activity because of the cast.
    WindowManager manager = ((Activity)context).getWindowManager();
    DisplayMetrics outMetrics = new DisplayMetrics();
    manager.getDefaultDisplay().getMetrics(outMetrics);
    return outMetrics.widthPixels;
  }

  /** Closes a stream that may be null; a failing close is only printed. */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /** Shows a short toast from any thread: download callbacks run on the storage client's threads. */
  public static void showToast(final Context context, final String text) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Deletes a file, or a folder depth-first, because a folder can only be removed once it is
   * empty. It returns false only for a null or empty path; a missing path or a failed delete still
   * returns true.
   */
  public static boolean deleteRecursively(String fileFullPath ) {
    boolean result = true;
    if (fileFullPath == null || fileFullPath.length() == 0) {
      return false;
    }
    File file = new File( fileFullPath );
    if (file.isFile() ) {
      file.delete();
    }
    else if (file.isDirectory() ) {
      File[] children = file.listFiles();
      if (children ==null || children.length == 0) {
        file.delete();
        return true;
      }
      else {
        for ( int i = 0; i < children.length; i ++ ) {
          deleteRecursively( children[i].getAbsolutePath() );
        }
        file.delete();
      }
    }

    return result;
  }

  /**
   * Returns true only when this call created the file; an existing file gives false. The parent
   * folder is not created, so a missing path makes createNewFile throw and the result is false.
   */
  public static boolean createFileIfAbsent(String path, String fileName) {
    File fileObj = new File( path + "/" + fileName );
    boolean pathExists = new File(path).exists();
    // Only prints whether the folder exists; the value is not used for the result.
    System.out.print(pathExists);
    boolean isCreated = false;
    if (fileObj.exists() == false ) {
      try {
        // 目录下创建文件
        fileObj.createNewFile();
        isCreated = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return isCreated;
  }

  /**
   * The pixel counts come from the application context's display metrics and are stored in the
   * double fields of an OpenCV Size.
   */
  public static Size getScreenMetrics(Context context)
  {
    Size size = new Size();

    // 获取手机分辨率信息，并存入size中
    DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
    size.width = metrics.widthPixels;
    size.height = metrics.heightPixels;

    return size;
  }


  /**
   * One trailing "/" or "\" is stripped before joining. A regular file counts when it exists, and
   * a directory counts when it has at least one child. A missing path makes listFiles return null,
   * and the resulting exception is caught, so the answer is false.
   */
  public static boolean hasFileInDir(String dirPath, String fileName) {
    if ( dirPath == null || fileName == null || dirPath.length() == 0 || fileName.length() == 0) {
      return false;
    }

    boolean result = false;
    if (dirPath.endsWith("/") || dirPath.endsWith("\\")) {
      dirPath = dirPath.substring(0, dirPath.length()-1);
    }

    try {
      File file = new File(dirPath + "/" + fileName);

      if (file.isFile() ) {
        result = file.exists();
      }
      else {
        File[] children = file.listFiles();
        if (children.length > 0 ) {
          result = true;
        }
      }
    }
    catch (Exception e ) {
    }
    return result;
  }

  public static int getStatusBarHeight(Context activity) {
    Resources resources = activity.getResources();
    // Looks the height up by name in the framework resources and returns 0 when that dimension is
    // not defined.
    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
    int height = 0;
    if( resourceId > 0 )
      height = resources.getDimensionPixelSize(resourceId);
    return height;
  }

  /**
   * Any exception from unzipStream triggers a second full extraction with Commons Compress into
   * the same folder, overwriting files the first pass wrote. Exceptions from the fallback
   * propagate to the caller.
   */
  public static void unzipWithFallback( String srcFilePath, String destDirPath ) throws IOException, ArchiveException {
    try {
      HoloUtils.unzipStream( srcFilePath, destDirPath, false );
    }
    catch (Exception e ) {
      HoloUtils.unzipArchiveFile(new File(srcFilePath), new File(destDirPath) );
    }
  }

  public static boolean hasNavigationBar(Context context){  
    boolean hasNavigationBar = false;

    Resources rs = context.getResources();
    int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");  
    // A property value of "1" forces the answer to false and "0" forces it to true, overriding the
    // framework flag; any other value keeps the flag. Without the flag, the answer is true when
    // the device has no permanent menu key.
    if (id != 0){  
      hasNavigationBar = rs.getBoolean(id);
      String navBarOverride = getNavBarSystemProperty();
      if ("1".equals(navBarOverride))
        hasNavigationBar = false;
      else if ("0".equals(navBarOverride))
        hasNavigationBar = true;
    }else{
      hasNavigationBar = !ViewConfiguration.get(context).hasPermanentMenuKey();
    }
    return hasNavigationBar;
  }


  /**
   * Each missing key falls back to null, 0 or "0", so a fresh install gives a User with null
   * strings and zero counts. A stored counter that is not numeric makes Integer.valueOf throw
   * NumberFormatException.
   */
  public static User loadUser(Context context) {
    User result = new User();
    SharedPreferences sp_user = context.getSharedPreferences(AppConstants.SP_USER, context.MODE_PRIVATE);
    result.setId(sp_user.getString(AppConstants.KEY_USER_ID, null));
    result.setUnique(sp_user.getString(AppConstants.KEY_USER_UNIQUE, null));
    result.setAccountType(sp_user.getInt(AppConstants.KEY_USER_ACCOUNT_TYPE, 0));
    result.setGender(sp_user.getInt(AppConstants.KEY_USER_GENDER, 0));
    result.setOpenPWD(sp_user.getString(AppConstants.KEY_USER_OPEN_PWD, null));
    result.setDescription(sp_user.getString(AppConstants.KEY_USER_DESCRIPTION, null));
    result.setAvator(sp_user.getString(AppConstants.KEY_USER_AVATOR, null));
    result.setNickName(sp_user.getString(AppConstants.KEY_USER_NICK_NAME, null));
    result.setMobile(sp_user.getString(AppConstants.KEY_USER_MOBILE, null));
    result.setPosition(sp_user.getString(AppConstants.KEY_USER_POSITION, null));
    result.setScore(Integer.valueOf(sp_user.getString(AppConstants.KEY_USER_SCORE, "0")));
    result.setGoldNumber(Integer.valueOf(sp_user.getString(AppConstants.KEY_USER_GOLD_NUMBER, "0")));
    result.setSilverNumber(Integer.valueOf(sp_user.getString(AppConstants.KEY_USER_SILVER_NUMBER, "0")));
    result.setBronzeNumber(Integer.valueOf(sp_user.getString(AppConstants.KEY_USER_BRONZE_NUMBER, "0")));
    return result;
  }

  /**
   * Returns "" when the version name is missing, empty, or cannot be read; failures are logged and
   * not thrown.
   */
  public static String getVersionName(Context context) {
    String versionName="";  
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionName = packageInfo.versionName;
      if ( (versionName==null) || (versionName.length() <= 0)) {
        versionName = "";
      }
    } catch (Exception e) {
      Logger.error("VersionInfo", "Exception", e);
    }  
    return versionName;  
  }

  public static int getVersionCode(Context context)//获取版本号  
  {  
    // -1 is the result when the package cannot be found.
    int verCode = -1;
    try {
      verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }  
    return verCode;  
  }

  public static String getModelDir(Context context) {
    return getOrCreateSubDir("/Model", context);
  }

  public static void scanCameraDir(Context context) {
    // setData replaces the content URI given to the constructor, so the broadcast actually targets
    // the DCIM/Camera folder.
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    String cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
    File f = new File(cameraDir);
    intent.setData(Uri.fromFile(f));
    context.sendBroadcast(intent);
  }
}
