/*
 * Captures an activity's window from its drawing cache and saves it as a PNG in a
 * GameStudio/Account folder on external storage. It then broadcasts a media scan so the gallery
 * lists the file. One lazily created instance is shared. getScreen returns the bitmap after a
 * successful save and null otherwise.
 */
package com.brarilio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * @Description 截屏的工具类
 */
public class ScreenCaptureUtil {
    private static ScreenCaptureUtil instance;

    private ScreenCaptureUtil() {
    }

    public static ScreenCaptureUtil getInstance() {
        if (instance == null) {
            instance = new ScreenCaptureUtil();
        }
        return instance;
    }

    public Bitmap getScreen(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        // Copying the cache keeps the returned bitmap valid after destroyDrawingCache runs below.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getDrawingCache());
        if (bitmap != null) {
            try {
                //保存图片的文件夹
                String folderUrl = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "GameStudio" + File.separator + "Account";
                File folder = new File(folderUrl);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // Files are named by the millisecond clock, so captures only overwrite each other
                // if taken in the same millisecond.
                String fileName = System.currentTimeMillis() + ".png";

                File file = new File(folder, fileName);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    // PNG is lossless, so compress ignores the quality value of 80.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                    bos.flush();
                } finally {
                    // Closing in finally releases the file even when compress or flush throws.
                    bos.close();
                }

                //扫描文件，让媒体库知道图片，这样就可以在相册中找到新加的图片
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                intent.setData(contentUri);
                activity.sendBroadcast(intent);

                decorView.destroyDrawingCache();
                return bitmap;
            } catch (Exception e) {
                // Any failure in creating the folder, writing the file or broadcasting discards
                // the captured bitmap and returns null.
                return null;
            }
        }
        return null;
    }
}
