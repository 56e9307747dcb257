package com.dalvivex.newsfeed.list_view_clases;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Loads imageUrl through the ImageLoader once the view has a size, shows defaultImageResId while
 * loading and errorImageResId on failure, then resizes its height to the bitmap's aspect ratio.
 */
public class FeedImageView extends ImageView {
	/** The URL of the network image to load */
	private String imageUrl;

	/**
	 * Resource ID of the image to be used as a placeholder until the network
	 * image is loaded.
	 */
	private int defaultImageResId;

	/**
	 * Resource ID of the image to be used if the network response fails.
	 */
	private int errorImageResId;

	/** Local copy of the ImageLoader. */
	private ImageLoader imageLoader;

	/** Current ImageContainer. (either in-flight or finished) */
	private ImageLoader.ImageContainer imageContainer;

	/**
	 * Optional. When null, responses only update the image.
	 */
	private ResponseObserver observer;

	public static interface ResponseObserver {

		public void onError();

		public void onSuccess();

	}

	public void setResponseObserver(ResponseObserver observer) {
		this.observer = observer;
	}

	public FeedImageView(Context context) {
		this(context, null);
	}

	public FeedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FeedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the URL to show and the ImageLoader that fetches it. The load starts at once when the
	 * view already has a size, else on its next layout.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		this.imageUrl = url;
		this.imageLoader = imageLoader;
		loadImageIfNecessary(false);
	}

	public void setDefaultImageResId(int defaultImage) {
		defaultImageResId = defaultImage;
	}

	public void setErrorImageResId(int errorImage) {
		errorImageResId = errorImage;
	}

	/**
	 * Loads the image for the view if it isn't already loaded.
	 * 
	 * @param fromLayout
	 *            True if this was invoked from a layout pass, false otherwise.
	 */
	private void loadImageIfNecessary(final boolean fromLayout) {

		int width = getWidth();
		int height = getHeight();
		boolean wrapWidth = false, wrapHeight = false;

		if (getLayoutParams() != null
				&& getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
				&& getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			wrapWidth = true;
			wrapHeight = true;
		}

		boolean isFullyWrapContent = wrapWidth && wrapHeight;
		// With no size yet, the load is skipped unless both sides are wrap_content. A later
		// onLayout calls back in with a real size.
		if (width == 0 && height == 0 && !isFullyWrapContent) {
			return;
		}

		// if the URL to be loaded in this view is empty, cancel any old
		// requests and clear the currently loaded image.
		if (TextUtils.isEmpty(imageUrl)) {
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
			setDefaultImage();
			return;
		}

		// if there was an old request in this view, check if it needs to be
		// canceled.
		if (imageContainer != null && imageContainer.getRequestUrl() != null) {
			if (imageContainer.getRequestUrl().equals(imageUrl)) {
				// if the request is from the same URL, return.
				return;
			} else {
				// if there i a pre-existing request, cancel it
				// if it's fetching a different URL.
				imageContainer.cancelRequest();
				// Shows the placeholder so the previous URL's bitmap does not linger while the new
				// one loads.
				setDefaultImage();
			}
		}

		// the pre-existing content of this view didn't match the current URL.
		// Load the new image

		imageContainer = imageLoader.get(
				imageUrl,
				new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A value of 0 means no error image, so whatever is currently shown stays.
						if (errorImageResId != 0) {
							setImageResource(errorImageResId);
						}
						if (observer != null) {
							observer.onError();
						}
					}

					@Override
					public void onResponse(
							final ImageLoader.ImageContainer container,
							boolean isImmediate) {
						// if this was an immediate response that was delivered
						// inside of a layout pass, do not set the image
						// immediately as it will trigger a requestLayout inside
						// of a layout; post it instead.

						if (isImmediate && fromLayout) {
							// Re-enters with isImmediate false, so the deferred call takes the
							// normal path below on a later message loop pass.
							post(new Runnable() {
								@Override
								public void run() {
									onResponse(container, false);
								}
							});
							return;
						}

						// A null bitmap is the immediate callback for a cache miss. The
						// placeholder stays until the real response arrives.
						if (container.getBitmap() != null) {
							setImageBitmap(container.getBitmap());
							int adjWidth = container.getBitmap().getWidth();
							int adjHeight = container.getBitmap().getHeight();
							setHeightToAspect(adjWidth, adjHeight);
						} else if (defaultImageResId != 0) {
							setImageResource(defaultImageResId);
						}
						// onSuccess can fire twice for one request: once for the immediate miss
						// and once with the bitmap.
						if (observer != null) {
							observer.onSuccess();
						}
					}
				});

	}

	private void setDefaultImage() {
		if (defaultImageResId != 0) {
			setImageResource(defaultImageResId);
		} else {
			// With no placeholder set, the view is emptied.
			setImageBitmap(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after the superclass layout so getWidth and getHeight are final. Passing true makes
		// immediate responses be posted.
		loadImageIfNecessary(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (imageContainer != null) {
			// If the view was bound to an image request, cancel it and clear
			// out the image from the view.
			imageContainer.cancelRequest();
			setImageBitmap(null);

			// Also clear out the container so we can reload the image if the
			// view is hooked back up.
			imageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	/**
	 * Width stays at the view's current width and height follows the bitmap. For example, a 600 px
	 * wide view showing a 400x300 bitmap gets 600 * 300 / 400 = 450 px. A zero bitmap dimension
	 * leaves the layout params untouched and avoids division by zero.
	 */
	private void setHeightToAspect(int width, int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
		if (width != 0 && height != 0) {
			int viewWidth = this.getWidth();
			int calculatedHeight = (viewWidth * height) / width;
			params.width = viewWidth;
			params.height = calculatedHeight;
			this.setLayoutParams(params);
		}
	}
}
