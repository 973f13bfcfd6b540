/*
 * Control runs from onCreate, which sends the camera request, to onActivityResult, which takes the
 * bitmap from the reply, passes it to decode and ends the activity. cancel handles every failure
 * path with a toast and RESULT_CANCELED.
 */
package de.brarofen.getraenkeliste;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Takes a photo with the system camera app and reads an EAN-13 or EAN-8 code from it. The code is
 * returned in the result extra "ean".
 */
public class ScannerActivity extends Activity {

    /**
     * Used only to pick the camera's reply out of onActivityResult.
     */
    private static final int CAMERA_REQUEST = 901;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the camera request is still open, so it is not started twice.
        if (savedInstanceState != null) return;
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
        } catch (ActivityNotFoundException exception) {
            cancel("Keine Kamera-App gefunden.");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests are left to the superclass alone.
        if (requestCode != CAMERA_REQUEST) return;
        // The camera app returns a small preview bitmap in the "data" extra.
        Bitmap photo = resultCode == RESULT_OK && data != null
            ? (Bitmap) data.getParcelableExtra("data") : null;
        // photo is null when the user backed out or no bitmap came back; both cases end in the
        // same no-code message.
        String code = photo == null ? null : decode(photo);
        if (code == null) {
            cancel("Kein EAN-Code erkannt.");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("ean", code));
        finish();
    }

    private static String decode(Bitmap photo) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        // ARGB pixels row by row, with a stride equal to the width, which is the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting the formats keeps the reader from reporting other barcode types; TRY_HARDER
        // trades speed for a more thorough search of the small picture.
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
            Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (Exception exception) {
            // Any decoder exception, including the one for no code found, becomes null so that the
            // caller takes the cancel path.
            return null;
        }
    }

    private void cancel(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // The toast comes first, then RESULT_CANCELED, so the caller gets no ean extra.
        setResult(RESULT_CANCELED);
        finish();
    }
}
