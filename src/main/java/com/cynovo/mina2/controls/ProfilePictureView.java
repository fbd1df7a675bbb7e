package com.cynovo.mina2.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cynovo.mina2.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A user's photo: the Facebook picture of an id, or any picture URL, loaded off the UI thread.
 * The default picture shows for a null or empty id or URL, while loading, and when loading fails.
 * Each setter replaces what the other set; a load that ends after its id or URL was replaced (a
 * reused list row) is dropped.
 */
public class ProfilePictureView extends FrameLayout {

	private ImageView imagen;
	/**
	 * URL being shown or loaded; null while the default picture shows.
	 */
	private String urlActual;

	public ProfilePictureView(Context context) {
		this(context, null);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imagen = new ImageView(context);
		imagen.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imagen.setImageResource(R.drawable.profile_picture_default);
		addView(imagen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setProfileId(String idFacebook) {
		if (idFacebook == null || idFacebook.length() == 0) {
			setImageUrl(null);
		} else {
			setImageUrl("https://graph.facebook.com/" + idFacebook + "/picture?type=normal");
		}
	}

	/**
	 * Cropped fills the view; otherwise the whole picture fits inside it.
	 */
	public void setCropped(boolean cropped) {
		imagen.setScaleType(cropped ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
	}

	public void setImageUrl(final String url) {
		// The same URL again (a row refreshed with the same user) keeps what is shown or loading.
		if (url != null && url.length() > 0 && url.equals(urlActual)) {
			return;
		}
		imagen.setImageResource(R.drawable.profile_picture_default);
		if (url == null || url.length() == 0) {
			urlActual = null;
			return;
		}
		urlActual = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap foto = null;
				try {
					URLConnection conexion = new URL(url).openConnection();
					conexion.setConnectTimeout(15000);
					conexion.setReadTimeout(15000);
					InputStream in = conexion.getInputStream();
					try {
						foto = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// The default picture stays.
				}
				final Bitmap cargada = foto;
				if (cargada != null) {
					post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(urlActual)) {
								imagen.setImageBitmap(cargada);
							}
						}
					});
				}
			}
		}).start();
	}
}
