/*
 * Makes an Android Bitmap serializable with Java serialization by writing it as PNG bytes and
 * decoding those bytes back on read.
 */
package com.drarotro.shabookam.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerialBitmap implements Serializable {
    public Bitmap bitmap;

    public SerialBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream); // compression is ignored with png
        byte[] byteArray = stream.toByteArray();
        // The raw bytes go out with no length prefix, which is why readObject reads until the
        // stream ends.
        out.write(byteArray, 0, byteArray.length);
    }

    private void readObject(ObjectInputStream in) throws IOException {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Reads one byte at a time until -1. If decodeByteArray cannot decode the data it returns
        // null, which leaves bitmap null.
        int next = in.read();

        while (next != -1) {
            byteStream.write(next);
            next = in.read();
        }

        byte[] bitmapBytes = byteStream.toByteArray();
        bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);

    }

}
