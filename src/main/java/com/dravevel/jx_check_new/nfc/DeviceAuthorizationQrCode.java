/*
 * Turns a device id into a square QR bitmap with ZXing, and writes such a bitmap as a PNG into the
 * shared pictures area. It chooses the MediaStore path or the file path by API level. create and
 * save work independently of each other. Both report failure by throwing rather than through a
 * return value.
 */
package com.dravevel.jx_check_new.nfc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.dravevel.jx_check_new.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The device id as a QR code, and its save to the pictures folder under the app's name.
 */
final class DeviceAuthorizationQrCode {

  /**
   * This is the side in pixels of both the encoded matrix and the bitmap, so each matrix cell maps
   * to exactly one pixel.
   */
  private static final int SIZE = 512;

  private DeviceAuthorizationQrCode() {
  }

  /** Throws for an empty id, which has nothing to encode. */
  static Bitmap create(String deviceId) throws Exception {
    if (deviceId == null || deviceId.isEmpty()) {
      throw new IllegalArgumentException("no device id");
    }
    Map<EncodeHintType, Object> hints = new HashMap<>();
    // A margin of 1 keeps a one-module quiet zone instead of ZXing's wider default. UTF-8 makes
    // non-ASCII ids encode as UTF-8 bytes.
    hints.put(EncodeHintType.MARGIN, 1);
    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
    BitMatrix matrix = new QRCodeWriter().encode(deviceId, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
    // Pixels are stored row-major at y*SIZE+x; for example, x=3, y=2 lands at index 1027.
    int[] pixels = new int[SIZE * SIZE];
    for (int y = 0; y < SIZE; y++) {
      for (int x = 0; x < SIZE; x++) {
        pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
      }
    }
    // RGB_565 has no alpha and uses two bytes per pixel, which is enough for black and white;
    // 512×512 takes 524288 bytes.
    return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.RGB_565);
  }

  /**
   * From Q on through MediaStore into Pictures/&lt;app name&gt;; before Q as a file in the same public folder
   * (WRITE_EXTERNAL_STORAGE), then handed to the media scanner so the gallery shows it.
   */
  static void save(Context context, Bitmap bitmap) throws Exception {
    String folder = context.getString(R.string.app_name);
    // The millisecond timestamp keeps names distinct between saves, so an earlier image is not
    // overwritten unless two saves happen in the same millisecond.
    String name = "device_authorization_" + System.currentTimeMillis() + ".png";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
      values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);
      ContentResolver resolver = context.getContentResolver();
      // insert returns null when the provider refuses the row, and that case is turned into an
      // IOException.
      Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IOException("the media store refused the image");
      // try-with-resources closes the stream even when write throws. A null stream from
      // openOutputStream is reported by write as an IOException.
      try (OutputStream out = resolver.openOutputStream(uri)) {
        write(bitmap, out);
      }
      return;
    }
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
    // The folder is created only when absent; if it is still not a directory after mkdirs fails,
    // the save aborts.
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
    File file = new File(dir, name);
    try (OutputStream out = new FileOutputStream(file)) {
      write(bitmap, out);
    }
    // The scan is asynchronous with no callback, so save returns before the gallery has indexed
    // the file.
    MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/png"}, null);
  }

  private static void write(Bitmap bitmap, OutputStream out) throws IOException {
    // compress returns false when it cannot encode. The quality value has no effect on lossless
    // PNG.
    if (out == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
      throw new IOException("the image could not be written");
    }
  }
}
