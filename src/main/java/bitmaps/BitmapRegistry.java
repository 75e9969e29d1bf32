package bitmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives each image that is drawn a positive id and keeps a copy of it under that id, so that the
 * caller can get the image behind the id of a record. An image with the same pixels as one that is
 * already kept gets that image's id again.
 */
public class BitmapRegistry {
    /**
     * The id of a registered image; 0 when there was nothing to register.
     */
    public static class BitmapRef {
        public final int id;

        BitmapRef(int id) {
            this.id = id;
        }
    }

    private final List<Bitmap> images = new ArrayList<>();

    /**
     * A null or recycled bitmap gets id 0 and is not kept.
     */
    public BitmapRef register(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return new BitmapRef(0);
        }
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).sameAs(bitmap)) {
                return new BitmapRef(i + 1);
            }
        }
        images.add(bitmap.copy(bitmap.getConfig(), false));
        return new BitmapRef(images.size());
    }

    /**
     * Registers the src part of the bitmap; a null src registers the whole of it.
     */
    public BitmapRef registerRect(Bitmap bitmap, Rect src) {
        if (src == null || bitmap == null || bitmap.isRecycled()) {
            return register(bitmap);
        }
        return register(Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height()));
    }

    /**
     * Registers the picture drawn into a bitmap of its size. A picture with no width or height
     * gets id 0.
     */
    public BitmapRef registerPicture(Picture picture) {
        if (picture.getWidth() <= 0 || picture.getHeight() <= 0) {
            return new BitmapRef(0);
        }
        Bitmap image = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(image).drawPicture(picture);
        return register(image);
    }

    /**
     * The image kept under id, which a BitmapRef gave.
     */
    public Bitmap getBitmap(int id) {
        return images.get(id - 1);
    }
}
