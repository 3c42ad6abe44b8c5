package kr.e777.MomoCallSales.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Utils {

	public static Bitmap getScaledBitmap(String path, int wishWidth,
			int wishHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calculateInSampleSize(options, wishWidth,
				wishHeight);

		options.inJustDecodeBounds = false;
		Bitmap image = BitmapFactory.decodeFile(path, options);
		// null when the file is missing, unreadable or not an image; the caller gets it as is.
		if (image != null)
			System.out.println("resized image : " + image.getWidth() + ", "
					+ image.getHeight());

		return image;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options,
			int wishWidth, int wishHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The integer ratio of the smaller side is used so that both decoded sides stay at or
		// above the request. For example, 4000x3000 into 1000x1000 gives ratios 4 and 3, so 3 is
		// used, giving about 1333x1000.
		if (height > wishHeight || width > wishWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = height / wishHeight;
			final int widthRatio = width / wishWidth;

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = (heightRatio < widthRatio) ? heightRatio
					: widthRatio;
		}

		return inSampleSize;
	}

	public static byte[] getBytes(Bitmap bitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);

		return stream.toByteArray();
	}

	public static Bitmap getImage(byte[] image) {

		return BitmapFactory.decodeByteArray(image, 0, image.length);

	}

	public static Bitmap rotate(final Bitmap bitmap, final int degrees) {
		// The input is returned unchanged for 0 degrees, a null bitmap, or OutOfMemoryError. The
		// input is never recycled.
		if ((0 != degrees) && null != bitmap) {
			Matrix m = new Matrix();
			m.setRotate(degrees);
			try {
				final Bitmap newRotateBitmap = Bitmap.createBitmap(bitmap, 0,
						0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				if (bitmap != newRotateBitmap) {
					return newRotateBitmap;
				} else {
					return bitmap;
				}
			} catch (final OutOfMemoryError ex) {
				// Got an OutOfMemoryError rotate failed; returned bitmap
				// uncorrected
				return bitmap;
			}
		} else {
			return bitmap;
		}
	}

	public static File SaveBitmapToFileCache(Context context, Bitmap bitmap,
			String strFilePath) {
		
		File dir = context.getExternalFilesDir("MomoCallSales");

		if (null != dir && (dir.exists() || dir.mkdirs())) {
		    
		    // For example, strFilePath "a.jpg" becomes <dir>/resizing_a.jpg. An existing file is
		    // overwritten.
		    File file = new File(dir+"/resizing_"+strFilePath);
		    
			OutputStream out = null;

			try {
				file.createNewFile();
				out = new FileOutputStream(file);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

				// The finally block closes the stream before the file reaches the caller.
				return file;
			}

			catch (Exception e) {
				e.printStackTrace();
			}

			finally {

				try {
					if (out != null) {
						out.close();
					}

				} catch (IOException e) {

					e.printStackTrace();
				}
			}

		}

		// null means the directory was unavailable or writing threw.
		return null;
	}
	
}
