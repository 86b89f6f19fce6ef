package com.dalmevik.framework.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dalmevik.apps.homeprojects.R;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * An image loader to help asynchronously load images into views
 * <p>
 * This is a simple use:<pre>
 * <code>
 * ImageViewLoader imageLoader = new ImageViewLoader(context);
 * imageLoader.setView(someView);
 * imageLoader.execute("someImageLocation");
 * </code>
 * </pre>
 * <p>
 * Upon execution, if an image view is given, the loader first sets the view
 * with a placeholder, then upon loading the image, sets the given view.
 * If loading fails, a broken image is shown instead.
 */
public class ImageViewLoader extends AsyncTask<String, Void, Bitmap> {

	private ImageView view;
	private Context context;
	private Bitmap image;
	
	public ImageViewLoader(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		// The spinner is shown before the download starts and is what getImage returns until the
		// load finishes.
		image = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.spinner);
		if (view != null) {
			view.setImageBitmap(image);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected Bitmap doInBackground(String... params) {

		HttpClient client;
		HttpGet method;
		HttpResponse response;
		InputStream is;
		Bitmap image = null;

		try {

			client = new DefaultHttpClient();
			method = new HttpGet(params[0]);
			response = client.execute(method);
			is = response.getEntity().getContent();

			// Any failure, such as a bad URL or undecodable data, leaves image null, which
			// onPostExecute turns into the broken image.
			image = BitmapFactory.decodeStream(is);
			is.close();
			client.getConnectionManager().shutdown();

		} catch (Exception e) { }

		return image;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (result != null) {
			this.image = result;
			if (view != null) {
				view.setImageBitmap(result);
			}
		} else {
			image = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.ic_broken_image);
			if (view != null) {
				// The broken-image icon is centered and never enlarged to fill the view.
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				view.setImageBitmap(image);
			}
		}
	}

	/**
	 * @return the view
	 */
	public ImageView getView() {
		return view;
	}

	/**
	 * @param view the view to set
	 */
	public void setView(ImageView view) {
		this.view = view;
	}

	/**
	 * @return the image
	 */
	public Bitmap getImage() {
		return image;
	}

}
