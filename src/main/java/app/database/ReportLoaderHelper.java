package app.database;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Loads contact photos into list rows off the main thread. A row that was rebound meanwhile, or a
 * reset in between, drops the late result.
 */
public class ReportLoaderHelper {
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int generation = 0;

	public ReportLoaderHelper(Context context) {
		this.context = context;
	}

	/**
	 * Shows the photo of thumbnailUri, or else of the contact contactId, in the ImageView badge;
	 * the badge stays empty when neither gives one.
	 */
	public void loadThumbnail(View badge, final String contactId, final String thumbnailUri) {
		final ImageView imageView = (ImageView) badge;
		final String key = thumbnailUri != null ? thumbnailUri : contactId;
		final int loadGeneration = generation;
		imageView.setTag(key);
		imageView.setImageDrawable(null);
		if (key == null || key.isEmpty())
			return;
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap photo = readPhoto(contactId, thumbnailUri);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (photo != null && loadGeneration == generation && key.equals(imageView.getTag()))
							imageView.setImageBitmap(photo);
					}
				});
			}
		});
	}

	private Bitmap readPhoto(String contactId, String thumbnailUri) {
		InputStream in = null;
		try {
			if (thumbnailUri != null)
				in = context.getContentResolver().openInputStream(Uri.parse(thumbnailUri));
			else
				in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)));
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Shows the image at uri in view, and the placeholder until it has loaded (or when it cannot).
	 */
	public void loadThumbnail(String uri, ImageView view, int placeholder) {
		loadThumbnail(view, null, uri);
		view.setImageResource(placeholder);
	}

	/**
	 * Forgets the load pending for view, so that a late image does not land on a reused row.
	 */
	public void resetThumbnail(String uri, ImageView view) {
		view.setTag(null);
	}

	/**
	 * Drops the loads still under way, so their photos are not shown.
	 */
	public void reset() {
		generation++;
	}
}
