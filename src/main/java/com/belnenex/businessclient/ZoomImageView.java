/*
 * An ImageView drawn through a matrix: baseMatrix, which nothing here changes, is combined with
 * supportMatrix, which holds all zoom and pan, into displayMatrix, which is set on the view.
 * Setting a bitmap or resizing the view computes fitScale, zooms to it around the centre, then
 * centerImage centres the image or pulls a gapped edge back to the border. The back key returns to
 * scale 1 when the image is zoomed in. Setting a different bitmap recycles the previous one.
 */
package com.belnenex.businessclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
	private Matrix baseMatrix = new Matrix();
	/**
	 * 控制缩放的matrix,所有的方法修改缩放必须基于此matrix
	 */
	private Matrix supportMatrix = new Matrix();

	/**
	 * 上面两个matrix的累计效果
	 */
	private final Matrix displayMatrix = new Matrix();

	private float fitScale;
	private Bitmap bitmap;
	private int imageWidth;
	private int imageHeight;
	private int viewWidth; // 控件宽度
	private int viewHeight; // 控件高度
	
	public ZoomImageView(Context paramContext) {
		super(paramContext);
		initScaleType();
	}

	int anchorX = -1;
	int anchorY = -1;
	float maxScale = 3.0f;
	float minScale = 1.0f;
	
	//获取矩阵中的宽度缩放比例
	private float getScaleFromMatrix(Matrix paramMatrix) {
		// Index 0 is the x scale; supportMatrix only receives uniform scales and translations, so
		// this is its zoom factor.
		return getMatrixValue(paramMatrix, 0);
	}

	//获取矩阵中的值
	private final float[] matrixValues = new float[9];
	/**
	 * As a side effect this resets minScale to half the fit-to-width scale on every call,
	 * replacing the initial 1.0; for example, a 1080-wide view and a 2160-wide image give 0.25.
	 */
	private float getMatrixValue(Matrix paramMatrix, int index) {
		paramMatrix.getValues(matrixValues);
		if (imageWidth > 0) {
			minScale = viewWidth / 2f / imageWidth;
		}
		return matrixValues[index];
	}

	private void updateFitScale() {
		// The smaller ratio makes the whole image fit: a 1080x1920 view and a 2160x1080 image give
		// min(0.5, 1.78) = 0.5.
		fitScale = Math.min((float) viewWidth / imageWidth,(float) viewHeight / imageHeight);
	}

	private void zoomToCenter(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Define the item's scale type.
	 */
	private void initScaleType() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	private Matrix getImageViewMatrix() {
		this.displayMatrix.set(this.baseMatrix);
		this.displayMatrix.postConcat(this.supportMatrix);
		return this.displayMatrix;
	}

	public void translateBy(float dx, float dy) {
		this.supportMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	void zoomTo(float scale, float focalX, float focalY) {
		if (scale > maxScale) {
			scale = maxScale;
		} else if (scale < minScale) {
			scale = minScale;
		}
		// postScale multiplies the current scale, so a target of 3 at a current scale of 2 needs a
		// factor of 1.5.
		float scaleValue = scale / getScale();
		this.supportMatrix.postScale(scaleValue, scaleValue, focalX, focalY);
		setImageMatrix(getImageViewMatrix());
		centerImage(true, true);
	}

	/**
	 * Needs a bitmap; the rotated copy goes through setImageBitmap, which recycles the current
	 * bitmap and refits the view.
	 */
	public void rotateImage(int degrees) {
		Matrix matrix = new Matrix();

		matrix.postRotate(degrees);
		Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		setImageBitmap(rotateBitmap);
	}

	void centerImage(boolean horizontal, boolean vertical) {
		if (bitmap == null) {
			return;
		}
		float translateX = 0;
		float translateY = 0;
		// 获取到缩放后的位图的Matrix
		Matrix matrix = getImageViewMatrix();
		//创建一个RectF，用于映射Matrix，本身就表示一个矩形,Rect的构造函数中有四个数据依次是左、上、右、下的位置值
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		//通过matrix映射到rect，新的距形就自动赋值给了rect
		matrix.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		// 垂直方向的中心对其
		if (vertical) {
			//图片小于控件高度时，对其到中心,否则空白部分自动填补
			//这里的getHeight()就是获取到的View的高度
			int h = getHeight();
			if (height < h) {
				// A smaller image is centred: height 800 in a 1000 view with top 50 gives
				// (1000-800)/2 - 50 = 50.
				translateY = (h - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				translateY = -rect.top;
			} else if (rect.bottom < h) {
				translateY = h - rect.bottom;
			}
		}

		// 水平方向的中心对齐
		if (horizontal) {
			int w = getWidth();
			if (width < w) {
				translateX = (w - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				translateX = -rect.left;
			} else if (rect.right < w) {
				translateX = w - rect.right;
			}
		}
		translateBy(translateX, translateY);
		setImageMatrix(getImageViewMatrix());
	}

	public int getImageHeight() {
		return this.imageHeight;
	}

	public int getImageWidth() {
		return this.imageWidth;
	}

	float getScale() {
		return getScaleFromMatrix(this.supportMatrix);
	}

	/**
	 * Returns the fraction of the image that is off the left and top edges: left -270 with width
	 * 1080 gives 0.25. Needs a bitmap.
	 */
	public float[] getW() {
		float[] ret = new float[2];
		Matrix matrix = getImageViewMatrix();

		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);

		ret[0] = -rect.left / rect.width();
		ret[1] = -rect.top / rect.height();

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// Tracking is needed so that onKeyUp sees isTracking and can take the back press.
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.isTracking())
				&& (!event.isCanceled())) {
			float scale = getScale();
			// The back key is only consumed while zoomed in; otherwise the default handling runs.
			if (scale > 1) {
				zoomToCenter(1.0f);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		
		updateFitScale();
		zoomTo(fitScale, w/2f, h/2f);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The old bitmap is recycled, so callers must not draw it again once they have replaced
		// it.
		if (this.bitmap != null && this.bitmap != bitmap && !this.bitmap.isRecycled()) {
			this.bitmap.recycle();
		}
		super.setImageBitmap(bitmap);
		this.bitmap = bitmap;
		if (bitmap != null) {
			this.imageHeight = bitmap.getHeight();
			this.imageWidth = bitmap.getWidth();
			
			updateFitScale();
			// Uses the size from the last onSizeChanged, which is 0 before layout.
			zoomTo(fitScale, viewWidth/2f, viewHeight/2f);
			centerImage(true, true);
		}
	}
}
