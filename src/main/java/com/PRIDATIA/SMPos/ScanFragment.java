/*
 * Runs a camera barcode scanner screen. startScan checks for a camera and the camera permission,
 * then registers the screen; onResume prepares a shared ZXing reader and waits for the preview
 * surface before starting a decode thread. That thread opens the camera, works out orientation,
 * preview size and crop rectangles, starts the preview and requests one frame at a time. Each
 * frame is cropped, rotated and decoded; a hit stops the thread, beeps and closes the screen after
 * 500 ms. onStop then passes the text, or null on back, to AppContext.callback, while
 * ViewFinderView draws the mask and a pulsing scan line or the result points.
 */
package com.PRIDATIA.SMPos;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

final class ScanFragment extends Application.Screen {
	/**
	 * Message code for a preview frame; handleMessage acts on no other code.
	 */
	private static final int MSG_DECODE = 555;

	private final boolean enableTorch = false;
	private final boolean enableAutoFocus = true;
	private final boolean enableBeep = false;
	private final boolean enableInvert = false;
	private final boolean enableMultiScan = false;
	private final boolean enableRotation = false;

	/**
	 * Header text kept while the camera permission is being requested, so resumeScan can start the
	 * same scan again.
	 */
	private static String pendingText = null;
	/**
	 * surfaceReady keeps repeated surfaceCreated calls from starting a second decode thread;
	 * previewing gates frame handling and torch changes; resultPending gates the view finder
	 * drawing.
	 */
	private boolean surfaceReady = false;
	private boolean previewing = false;
	private boolean resultPending = false;
	private SurfaceView surfaceView;
	private ViewFinderView viewFinder;
	private Bitmap lastFrame = null;
	private Camera camera = null;
	/**
	 * The active handler: startDecodeThread creates one only while this is null, stopDecodeThread
	 * clears it, and handleMessage ignores frames for any handler that is no longer this one.
	 */
	private DecodeHandler decodeHandler = null;
	/**
	 * Static, so one configured reader is reused by every scan screen until resetDecoder clears
	 * it.
	 */
	private static MultiFormatReader sharedReader;
	/**
	 * Written by decodeFrame on the decode thread and read by onStop and onDraw on the main
	 * thread.
	 */
	private Result lastResult = null;
	private boolean paused = false;
	private CountDownTimer timeoutTimer = null;
	private String headerText = null;

	/**
	 * Back-facing when AppContext.cameraIndex equals CAMERA_FACING_BACK, front-facing otherwise;
	 * openCamera overwrites it with the facing of the camera it actually opens.
	 */
	private int cameraFacing =
			(AppContext.cameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK :
					Camera.CameraInfo.CAMERA_FACING_FRONT );
	/**
	 * All in degrees: cameraOrientation is the sensor mounting, displayRotation the screen
	 * rotation, and displayOrientation the rotation applied to both the preview display and the
	 * decoded frames.
	 */
	private int cameraOrientation, displayRotation, displayOrientation, imageRotation;
	private final Point surfaceSize = new Point();
	/**
	 * frameSize is the view finder in view pixels, frameRect centers it on the surface,
	 * scaledPreviewSize is the same frame in preview pixels, and previewFrameRect is the crop
	 * taken from each raw frame.
	 */
	private final Point frameSize = new Point();
	private final Point scaledPreviewSize = new Point();
	private final Rect frameRect = new Rect(), previewFrameRect = new Rect();
	private Point previewSize;
	/**
	 * Static, so the torch choice carries over to the next scan screen.
	 */
	private static boolean torchOn = false;

	/**
	 * Returns the first candidate, in the caller's order of preference, that values contains; null
	 * when values is null or none match.
	 */
	private static String findFirstSupported(final List<String> values, final String ...candidates) {
		if (values!=null)
			for (String candidate: candidates)
				if (values.contains(candidate))
					return candidate;
		return null;
	}

	/**
	 * Example: a 1080x1920 portrait surface gives a desired 1920x1080 and a ratio of 1.778.
	 * 1280x720 has the same ratio and is kept; 640x480 (ratio 1.333) is off by 0.44 and skipped.
	 * An exact 1920x1080 returns at once, otherwise the largest passing size wins, then the
	 * camera's current preview size; an exception is thrown only when none of these exists.
	 */
	private static Point findBestPreviewSize(final Camera.Parameters params, final Point screenSize) throws Exception {
		// Try to find the largest preview size close to the screen's aspect ratio
		final List <Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (sizes==null) {
			final Camera.Size defaultSize = params.getPreviewSize();
			if (defaultSize!=null)
				return new Point(defaultSize.width, defaultSize.height);
			throw new Exception(AppContext.getResourceString(R.string.e_unexpected) + " no preview size!");
		}
		// Both the screen and each candidate are turned so the longer side is the width, which
		// lets the ratio comparison ignore orientation.
		final boolean isPortrait = screenSize.x < screenSize.y;
		final int desiredWidth = isPortrait ? screenSize.y : screenSize.x;
		final int desiredHeight = isPortrait ? screenSize.x : screenSize.y;
		final double desiredRatio = ((double)desiredWidth)/((double)desiredHeight);
		final int minPixels = 150 * 1024; // don't go below 150K pixels (e.g. 432x360)
		int maxPixels = 0;
		Camera.Size result = null;
		for (Camera.Size size: sizes) {
			final int width = size.width;
			final int height = size.height;
			final int pixels = width * height;
			if (pixels >= minPixels) {
				final boolean portrait = width < height;
				final int w = portrait ? height : width;
				final int h = portrait ? width : height;
				// A size is skipped when its aspect ratio differs from the screen's by more than
				// 0.25.
				if (Math.abs((((double)w) / ((double)h)) - desiredRatio)>0.25)
					continue;
				// The returned point keeps the camera's own width and height order, not the
				// normalized one.
				if (w == desiredWidth && h == desiredHeight)
					return new Point(width, height);
				if (pixels > maxPixels) {
					result = size;
					maxPixels = pixels;
				}
			}
		}
		if (result!=null)
			return new Point(result.width, result.height);
		final Camera.Size defaultSize = params.getPreviewSize();
		if (defaultSize!=null)
			return new Point(defaultSize.width, defaultSize.height);
		throw new Exception(AppContext.getResourceString(R.string.e_unexpected) + " no preview size!");
	}

	final static void resetDecoder() {
		// Hints are read only in initDecoder, so the next onResume builds a new reader from the
		// current AppContext.useFormatFilter.
		sharedReader = null;
	}

	final static void resumeScan() {
		// If the permission is still missing, startScan only stores the text in pendingText again.
		startScan(pendingText);
	}

	/**
	 * Posts a null result to the main thread after 10 ms and then clears the callback, so it fires
	 * at most once; exceptions from the callback are swallowed so the clearing still happens.
	 */
	static final void notifyCancelled() {
		try {
			if (AppContext.callback!=null)
				MainController.postDelayedToMain(new Runnable() {
					public void run() {
						try {
							AppContext.callback.onResult(null);
						} catch (Exception ignore) {
						}
						AppContext.callback = null;
					}
				}, 10/*ms*/);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Returns false only when the device has no camera, after reporting a cancel; it returns true
	 * both when the screen is registered and when it is waiting for the permission.
	 */
	final static boolean startScan(final String text) {
		if (Camera.getNumberOfCameras() <= 0 )
		{
			notifyCancelled();
			return false;
		}
		if (AppContext.requestPermission( Manifest.permission.CAMERA, 2)) {
			new ScanFragment(text).register();
			return true;
		} else {
			pendingText = text;
			return true;
		}
	}

	ScanFragment(final String headerText) {
		this.headerText = headerText;
	}

	@Override
	public final View createView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState) {
		try {
			// An inflater accepts a factory only once, so the factory is set on a clone and the
			// caller's inflater stays untouched.
			final LayoutInflater inflaterEx = layoutInflater.cloneInContext(layoutInflater.getContext());
			inflaterEx.setFactory(new CustomViewFactory());
			return inflaterEx.inflate(R.layout.qrdecoder, container, false);
		} catch (Exception e) {
			Dialogs.showErrorFromException(e);
		}
		// Reached only after inflation failed and the error dialog was shown.
		return null;
	}

	@Override
	void onBack() {
		// Marks the exit as a user cancel, so onStop reports null when no code was read.
		paused = true;
		super.onBack();
	}

	/**
	 * Left empty; the camera is released through surfaceDestroyed and the decode thread's exit
	 * instead.
	 */
	@Override
	void onPause() {
	}

	@Override
	void onResume() {
		try {
			// Clears any earlier result so onStop cannot report an old code again.
			lastResult = null;
			initDecoder();
			// The camera needs the holder for its preview, so the decode thread starts only once
			// the surface exists.
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
				}

				public void surfaceCreated(final SurfaceHolder holder) {
					try {
						if (!surfaceReady) {
							surfaceReady = true;
							startDecodeThread();
						}
					} catch (Exception e) {
						AppContext.logError(e);
					}
				}

				public void surfaceDestroyed(final SurfaceHolder holder) {
					// previewing is cleared before the looper quits, so frames still in flight are
					// dropped by handleMessage.
					surfaceReady = false;
					previewing = false;
					stopDecodeThread();
				}
			});
		} catch (final Exception e) {
			Dialogs.showErrorFromException(e);
			// Returns without a timeout timer when setup failed.
			return;
		}
		// close the scanner automatically after a timeout
		try {
			// Cancels any earlier timer so repeated resumes do not stack timers.
			if (timeoutTimer!=null) {
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
			// The interval equals the total, so onFinish closes the screen after 100 s. Closing
			// this way leaves paused false, so onStop reports nothing unless a code was read.
			timeoutTimer = new CountDownTimer(100000, 100000) {
				public void onTick(final long millisUntilFinished) {
				}
				public void onFinish() {
					try {
						unregister();
					} catch (Exception ignore) {
					}
				}
			};
			timeoutTimer.start();
		} catch (final Exception ignore) {
		}
	}

	@Override
	void onStop() {
		try {
			if (timeoutTimer!=null) {
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
		} catch (Exception ignore) {
		}
		try {
			surfaceReady = false;
			previewing = false;
			// The callback is called only after a back press or a decoded text; closing through
			// the timeout or the go button without a result leaves it set. It is cleared after the
			// call so it fires once.
			if (AppContext.callback!=null && (paused || (lastResult!=null && lastResult.getText()!=null))) {
				MainController.postDelayedToMain(new Runnable() {
					public void run() {
						try {
							if (lastResult!=null && lastResult.getText()!=null)
								AppContext.callback.onResult(lastResult.getText());
							else
								AppContext.callback.onResult(null);
						} catch (Exception ignore) {
						}
						AppContext.callback = null;
					}
				}, 10/*ms*/);
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Built only once. With useFormatFilter on, the reader is limited to seven linear formats plus
	 * QR; with null hints MultiFormatReader uses its default readers.
	 */
	private final void initDecoder() {
		if (sharedReader!=null)
			return;
		final MultiFormatReader reader = new MultiFormatReader();
		Map<DecodeHintType,Object> hints;
		if (AppContext.useFormatFilter) {
			hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
			final Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
			decodeFormats.add(BarcodeFormat.CODABAR);
			decodeFormats.add(BarcodeFormat.CODE_39);
			decodeFormats.add(BarcodeFormat.CODE_128);
			decodeFormats.add(BarcodeFormat.UPC_A);
			decodeFormats.add(BarcodeFormat.UPC_E);
			decodeFormats.add(BarcodeFormat.EAN_8);
			decodeFormats.add(BarcodeFormat.EAN_13);
			decodeFormats.add(BarcodeFormat.QR_CODE);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		} else
			hints = null;
		reader.setHints(hints);
		sharedReader = reader;
	}

	/**
	 * Java's % keeps the sign, so -90 becomes 270 and 450 becomes 90.
	 */
	private final int normalizeDegrees(final int degrees) {
		final int nDegrees = degrees % 360;
		return nDegrees < 0 ? nDegrees + 360 : nDegrees;
	}

	/**
	 * The data is NV21, whose first width*height bytes are the luminance plane. An ALPHA_8 bitmap
	 * holds one byte per pixel, so only that plane is copied in, and the chroma bytes after it are
	 * never read.
	 */
	private final void decodeFrame(byte[] data, int width, int height) {
		System.currentTimeMillis();
		final ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		final Bitmap bm1 = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		bm1.copyPixelsFromBuffer(byteBuffer);
		final Matrix matrix1 = new Matrix();
		final int displayOrientation = this.displayOrientation;
		if (displayOrientation!=0)
			matrix1.postRotate(displayOrientation);
		final Rect frameRect = previewFrameRect;
		final int left = frameRect.left;
		final int top = frameRect.top;
		// createBitmap crops to previewFrameRect first and then applies the rotation. A 486x864
		// crop rotated by 90 becomes 864x486, which is why width and height are read back from the
		// result.
		final Bitmap bm2 = Bitmap.createBitmap(bm1, left, top, frameRect.right-left, frameRect.bottom-top, matrix1, false);
		width = bm2.getWidth();
		height = bm2.getHeight();
		((Buffer) byteBuffer).position(0);
		// The rotated crop is written back over the start of data, and the luminance source below
		// reads it as a tightly packed grey image of the new size.
		bm2.copyPixelsToBuffer(byteBuffer);
		bm1.recycle();
		bm2.recycle();

		final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			final BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
			// decodeWithState throws when no code is found; the exception is ignored, lastResult
			// stays null and handleMessage requests another frame. reset in finally clears the
			// reader's state between frames.
			final Result result = sharedReader.decodeWithState(binaryBitmap);
			lastResult = result;
			invalidateViewFinder();
		} catch (Exception ignore) {
		} finally {
			sharedReader.reset();
		}
	}

	/**
	 * The view belongs to the main thread, so the redraw is posted there from the decode thread.
	 */
	private final void invalidateViewFinder() {
		MainController.postToMain(new Runnable() {
			public void run() {
				try {
					viewFinder.invalidate();
				} catch (Exception ignore) {
				}
			}
		});
	}

	/**
	 * With autoFocus and neither flag set, continuous picture is preferred, then continuous video,
	 * then auto; either flag allows only auto. If nothing was picked and avoidEDoF is false, macro
	 * and then EDoF are tried. The mode is set only when it differs from the current one.
	 */
	private static final void applyFocusMode(final Camera.Parameters parameters, final boolean autoFocus, final boolean disableContinuous, final boolean avoidEDoF) {
		final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		String newFocusMode = null;
		if (autoFocus)
			newFocusMode = avoidEDoF || disableContinuous ? findFirstSupported(supportedFocusModes, Camera.Parameters.FOCUS_MODE_AUTO) : findFirstSupported(supportedFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO);
		if (!avoidEDoF && newFocusMode==null)
			newFocusMode = findFirstSupported(supportedFocusModes, Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_EDOF);
		if (newFocusMode!=null && !newFocusMode.equals(parameters.getFocusMode()))
			parameters.setFocusMode(newFocusMode);
	}

	/**
	 * Torch on asks for torch, else flash-on; off asks for off. The setting is applied only when
	 * the camera lists it, so a camera with no flash list keeps its parameters.
	 */
	private final void applyFlashMode(final Camera.Parameters parameters, final boolean checkOnly) {
		final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		String newSetting;
		if (torchOn) {
			newSetting = findFirstSupported(supportedFlashModes, Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_ON);
		} else {
			newSetting = Camera.Parameters.FLASH_MODE_OFF;
		}
		if (newSetting==null || supportedFlashModes==null || !supportedFlashModes.contains(newSetting))
			return;
		parameters.setFlashMode(newSetting);
	}

	/**
	 * safeMode is the retry path: focus is limited to auto and no recording hint is set.
	 */
	private final void configureCamera(final boolean safeMode) {
		final Camera.Parameters parameters = camera.getParameters();
		applyFlashMode(parameters, safeMode);
		applyFocusMode(parameters, enableAutoFocus, false, safeMode);
		if (!safeMode)
			parameters.setRecordingHint(true);
		parameters.setPreviewFormat(ImageFormat.NV21);
		parameters.setPreviewSize(previewSize.x, previewSize.y);
		camera.setParameters(parameters);
		// The preview size read back from the camera replaces previewSize when it differs, so the
		// crop math and the frame size in MSG_DECODE follow what the camera reports.
		final Camera.Size newPreviewSize = camera.getParameters().getPreviewSize();
		if (newPreviewSize!=null && !previewSize.equals(newPreviewSize.width, newPreviewSize.height)) {
			previewSize.x = newPreviewSize.width;
			previewSize.y = newPreviewSize.height;
		}
	}

	/**
	 * Runs on the decode thread's looper. Camera.open is called on that thread, so the preview
	 * callbacks, and with them the decoding, run there instead of on the main thread.
	 */
	private final class DecodeHandler extends Handler
	{
		/**
		 * Clears previewing first so later frames are dropped; with no camera open only the flag
		 * changes.
		 */
		private final void releaseCamera() {
			previewing = false;
			if (camera!=null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}

		/**
		 * Takes the first camera facing cameraFacing. anyCamera holds the last back-facing index
		 * seen before the loop stops, or 0 if there is none.
		 */
		private final void openCamera() throws Exception {
			releaseCamera();

			final int cameraCount = Camera.getNumberOfCameras();
			if (cameraCount<=0)
				return;
			int requestedCamera = -1;
			int anyCamera = 0;
			for (int i = 0; i < cameraCount; i++) {
				final CameraInfo cameraInfo = new CameraInfo();
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK)
					anyCamera = i;
				if (cameraInfo.facing == cameraFacing) {
					requestedCamera = i;
					break;
				}
			}
			// fall back to the last back-facing camera if the requested facing was not found
			if (requestedCamera < 0)
				requestedCamera = anyCamera;
			CameraInfo cameraInfo = new CameraInfo();
			Camera.getCameraInfo(requestedCamera, cameraInfo);
			// Uses the facing of the camera really opened, so the orientation math below matches
			// it.
			cameraFacing = cameraInfo.facing;
			cameraOrientation = cameraInfo.orientation;

			camera = Camera.open(requestedCamera);

			final Camera.Parameters parameters = camera.getParameters();
			final int screenRotation = Application.Screen.getActivity().getWindowManager().getDefaultDisplay().getRotation();

			switch (screenRotation) {
				case Surface.ROTATION_0:
					displayRotation = 0;
					break;
				case Surface.ROTATION_90:
					displayRotation = 90;
					break;
				case Surface.ROTATION_180:
					displayRotation = 180;
					break;
				case Surface.ROTATION_270:
					displayRotation = 270;
					break;
				default:
					// the rotation may be given in degrees instead of a Surface constant
					if ((screenRotation % 90) == 0)
						displayRotation = normalizeDegrees(screenRotation);
					else
						displayRotation = 0;
			}

			// A front camera is mirrored, so its angle is inverted: 270 becomes 90.
			if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT)
				cameraOrientation = (360 - cameraOrientation) % 360;

			// Example: a back sensor at 90 with the screen at rotation 0 gives 90; with the screen
			// at 90 it gives 0.
			displayOrientation = (cameraOrientation + 360 - displayRotation) % 360;
			imageRotation = (cameraFacing == CameraInfo.CAMERA_FACING_FRONT ? (360 - displayOrientation) % 360 : displayOrientation);
			surfaceSize.x = surfaceView.getWidth();
			surfaceSize.y = surfaceView.getHeight();
			previewSize = findBestPreviewSize(parameters, surfaceSize);

			// keep the original parameters to restore them if configuring fails
			final String flattened = parameters.flatten();
			try {
				// setParameters may throw a RuntimeException. The saved parameters are then
				// restored and safe mode is tried; if that fails too, the camera keeps whatever it
				// has.
				configureCamera(false);
			} catch (final RuntimeException ignore) {
				// Reset:
				final Camera.Parameters parameters2 = camera.getParameters();
				parameters2.unflatten(flattened);
				try {
					camera.setParameters(parameters2);
					configureCamera(true);
				} catch (final RuntimeException ignore2) {
				}
			}

			// In portrait the frame is 80% of the width at 16:9, so 1080 wide gives 864x486. In
			// landscape a width over 800 drops to 700, giving 700x393, and the height is capped at
			// 80% of the surface height.
			if (surfaceSize.x < surfaceSize.y) {
				frameSize.x = surfaceSize.x * 4 / 5;
				frameSize.y = frameSize.x * 9 / 16;
			} else {
				frameSize.x = surfaceSize.x * 4 / 5;
				if (frameSize.x > 800)
					frameSize.x = 700;
				frameSize.y = frameSize.x * 9 / 16;
				if (frameSize.y > surfaceSize.y * 4 / 5)
					frameSize.y = surfaceSize.y * 4 / 5;
			}

			centerFrame(surfaceSize, frameSize, frameRect);
			// At 90 or 270 degrees the preview's x axis runs along the surface's y axis, so the
			// frame height maps to the preview width. Surface 1080x1920, frame 864x486 and preview
			// 1920x1080 give 486x864, centered at left 717 and top 108.
			if (displayOrientation%180!=0) {
				scaledPreviewSize.x = frameSize.y * previewSize.x / surfaceSize.y;
				scaledPreviewSize.y = frameSize.x * previewSize.y / surfaceSize.x;
			} else {
				scaledPreviewSize.x = frameSize.x * previewSize.x / surfaceSize.x;
				scaledPreviewSize.y = frameSize.y * previewSize.y / surfaceSize.y;
			}
			centerFrame(previewSize, scaledPreviewSize, previewFrameRect);
			camera.setDisplayOrientation(displayOrientation);

			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.startPreview();
			previewing = true;
			// Lets the view finder start drawing the scan line.
			resultPending = true;
			// One-shot callbacks ask for the next frame only after the last one is handled, so
			// frames never pile up.
			camera.setOneShotPreviewCallback(previewCallback);
			invalidateViewFinder();
			// ok we're ready to decode frames
		}

		DecodeHandler(final Looper looper) {
			super(looper);
		}

		/**
		 * Clamps child to host, which changes child in place, then centers it with equal margins:
		 * a host of 1080 and a child of 864 give left 108 and right 972.
		 */
		private final void centerFrame(final Point host, final Point child, final Rect targetRect) {
			if (child.x > host.x)
				child.x = host.x;
			if (child.y > host.y)
				child.y = host.y;
			targetRect.left = (host.x - child.x) / 2;
			targetRect.right = host.x - targetRect.left;
			targetRect.top = (host.y - child.y) / 2;
			targetRect.bottom = host.y - targetRect.top;
		}

		private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(final byte[] data, final Camera camera) {
				final Handler decodeHandler = DecodeHandler.this;
				// dispatchMessage runs handleMessage at once on the callback's thread instead of
				// queueing. arg1 and arg2 carry the preview size at the moment of the frame.
				decodeHandler.dispatchMessage(decodeHandler.obtainMessage(MSG_DECODE, previewSize.x, previewSize.y, data));
			}
		};

		@Override
		public void handleMessage(final Message message) {
			try {
				// Frames are ignored once this handler is no longer the active one or the preview
				// has stopped.
				if (message!=null && decodeHandler==this && previewing)
					switch (message.what) {
						case MSG_DECODE:
							decodeFrame((byte[])message.obj, message.arg1, message.arg2);
							if (lastResult!=null) {
								// frame decoded, stop the decode thread
								Looper.myLooper().quit();
								MainController.playSound(0.05f, R.raw.beep);
								// close the scanner after a short delay
								MainController.postDelayedToMain(new Runnable() {
									public void run() {
										resultPending = false;
										previewing = false;
										try {
											viewFinder.invalidate();
										} catch (Exception ignore) {
										}
										MainController.postToMain(new Runnable() {
											public void run() {
												try {
													unregister();
												} catch (Exception ignore) {
												}
											}
										});
									}
								}, 500/*ms*/);
							} else {
								// otherwise schedule next frame
								camera.setOneShotPreviewCallback(previewCallback);
							}
							break;
					}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Each call starts a new looper thread. The synchronized check makes a thread return when a
	 * handler already exists. Looper.loop blocks until stopDecodeThread or a decoded result quits
	 * it, and the camera is then released if this handler is still active or was cleared, or if
	 * the screen was left by back.
	 */
	private final void startDecodeThread() {
		Thread decodeThread = new Thread(new Runnable() {
			public void run() {
				@SuppressWarnings("HandlerLeak") DecodeHandler handler = null;
				try {
					Looper.prepare();
					synchronized (ScanFragment.this) {
						if (decodeHandler!=null)
							return;
						handler = (decodeHandler = new DecodeHandler(Looper.myLooper()));
					}
					decodeHandler.openCamera();
					Looper.loop();
				} catch (Exception e) {
					Dialogs.showErrorFromException(e);
				}
				try {
					// release the camera, unless another handler has become the active one
					// e.g. avoid race condition where old thread is done after new
					// thread is started again
					if (decodeHandler==handler || decodeHandler==null || paused)
						handler.releaseCamera();
				} catch (Exception e) {
				}
			}
		});
		decodeThread.start();
	}

	/**
	 * The handler is detached before its looper quits, so the decodeHandler check in handleMessage
	 * already rejects frames that are still arriving.
	 */
	private final void stopDecodeThread() {
		previewing = false;
		resultPending = false;
		try {
			final Handler decodeHandler = this.decodeHandler;
			this.decodeHandler = null;
			if (decodeHandler!=null)
				decodeHandler.getLooper().quit();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Replaces the layout element whose tag equals the sMyLinearLayout string with a
	 * ViewFinderView; returning null lets the inflater create every other element itself.
	 */
	private final class CustomViewFactory implements LayoutInflater.Factory {
		private final String frameClassName;

		CustomViewFactory() {
			frameClassName = Application.Screen.getActivityResources().getString(R.string.sMyLinearLayout);
		}

		@Override
		public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
			if (name.equals(frameClassName))
				return new ViewFinderView(context, attrs);
			return null;
		}
	}

	@Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState) {
		try {
			super.onViewCreated(view, savedInstanceState);
			surfaceView = (SurfaceView)view.findViewById(R.id.surfaceview);
			viewFinder = (ViewFinderView)view.findViewById(R.id.viewFinder);

			// Closes the screen without setting paused, so no result is reported unless a code was
			// read.
			view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					unregister();
				}
			});
			view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					try {
						new ProtocolDialog(ProtocolDialog.Screen.MAIN, ((TextView)getScreenView().findViewById(R.id.header_txt)).getText());
					} catch (final Exception e) {
						Dialogs.showErrorFromException(e);
					}
				}
			});
			view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// torchOn is static, so the toggle also holds for the next scan.
						torchOn = !torchOn;
						updateTorch();
					} catch (Exception e) {
						Dialogs.showErrorFromException(e);
					}
				}
			});
			if (headerText!=null)
				((TextView)view.findViewById(R.id.header_txt_go)).setText(headerText);
		} catch (Exception e) {
			Dialogs.showErrorFromException(e);
		}
	}


	/**
	 * Takes effect only while previewing; otherwise the next configureCamera applies torchOn
	 * through applyFlashMode.
	 */
	private void updateTorch() {
		if (camera!=null && surfaceReady && previewing) {
			final Camera.Parameters parameters = camera.getParameters();
			applyFlashMode(parameters, false);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Draws on the main thread from rectangles that openCamera computes on the decode thread.
	 */
	private final class ViewFinderView extends View {
		int scanLineIndex = 0;
		/**
		 * Eight alpha steps redrawn every 100 ms, so one pulse of the scan line takes 800 ms.
		 */
		private final int[] pulseAlphas = {0, 64, 128, 192, 255, 192, 128, 64};
		private final Matrix matrix = new Matrix();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * A lighter mask while scanning and a darker one once a result exists.
		 */
		private final int maskColor = 0x60000000, resultColor = 0xB0000000;

		private ViewFinderView(final Context context, final AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Maps a ResultPoint from the coordinates of the decoded crop to view pixels by scale and
		 * offset.
		 */
		private void drawResultSegment(final Canvas canvas, final Paint paint, final ResultPoint from, final ResultPoint to, final float scaleX, final int offsX, final float scaleY, final int offsY) {
			canvas.drawLine(from.getX() * scaleX + offsX, from.getY() * scaleY + offsY, to.getX() * scaleX + offsX, to.getY() * scaleY + offsY, paint);
		}

		@Override
		protected void onDraw(final Canvas canvas) {
			try {
				final int width = getWidth();
				final int height = getHeight();
				final Bitmap preview = lastFrame;
				lastFrame = null;
				if (preview != null) {
					// Draw the last captured frame over a black background
					paint.setColor(0xFF000000);
					canvas.drawRect(0, 0, preview.getWidth(), preview.getHeight(), paint);
					paint.setColor(0xFFFFFFFF);
					canvas.drawBitmap(preview, 0, 0, paint);
				}
				// Nothing beyond a captured frame is drawn before openCamera sets resultPending or
				// after a success clears it.
				if (!resultPending)
					return;
				final Result result = lastResult;
				int color;
				if (result!=null) {
					final ResultPoint[] points = result.getResultPoints();
					if (points==null || points.length==0)
						return;
					final int offsX = frameRect.left, offsY = frameRect.top;
					final float scaleX = (float)frameSize.x, scaleY = (float)frameSize.y;
					// Result points are in the rotated crop, whose width is scaledPreviewSize.y at
					// 90 or 270 degrees. With a frame of 864x486 and a crop of 486x864 rotated to
					// 864x486, both scales are 1.
					final float graphX = (displayOrientation % 180 == 0 ? scaleX / (float)scaledPreviewSize.x : scaleX / (float)scaledPreviewSize.y);
					final float grapnY = (displayOrientation % 180 == 0 ? scaleY / (float)scaledPreviewSize.y : scaleY / (float)scaledPreviewSize.x);
					color = 0xC099CC00;
					paint.setColor(color);
					// Two points are drawn as one line, and four points from UPC-A or EAN-13 as
					// two lines; any other set is drawn as separate dots.
					if (points.length==2) {
						paint.setStrokeWidth(4);
						drawResultSegment(canvas, paint, points[0], points[1], graphX, offsX, grapnY, offsY);
					} else if (points.length==4 && (result.getBarcodeFormat()==BarcodeFormat.UPC_A || result.getBarcodeFormat()==BarcodeFormat.EAN_13)) {
						paint.setStrokeWidth(4);
						drawResultSegment(canvas, paint, points[0], points[1], graphX, offsX, grapnY, offsY);
						drawResultSegment(canvas, paint, points[2], points[3], graphX, offsX, grapnY, offsY);
					} else {
						paint.setStrokeWidth(10);
						for (ResultPoint point: points)
							if (point!=null)
								canvas.drawPoint(point.getX() * graphX + offsX, point.getY() * grapnY + offsY, paint);
					}
				} else {
					color = 0xFFFF0000;
					paint.setColor(color);
					int alphaIndex = scanLineIndex;
					paint.setAlpha(pulseAlphas[alphaIndex]);
					scanLineIndex = (alphaIndex + 1) % pulseAlphas.length;
					int middle = (frameRect.bottom - frameRect.top)/2 + frameRect.top;
					canvas.drawRect(frameRect.left + 2, middle - 1, frameRect.right - 1, middle + 2, paint);
				}
				// Four strips cover everything outside frameRect; the side strips stop at bottom +
				// 1, where the bottom strip starts, so they do not overlap.
				color = (lastResult!=null ? resultColor : maskColor);
				paint.setColor(color);
				canvas.drawRect(0, 0, width, frameRect.top, paint);
				canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, paint);
				canvas.drawRect(frameRect.right + 1, frameRect.top, width, frameRect.bottom + 1, paint);
				canvas.drawRect(0, frameRect.bottom + 1, width, height, paint);
				// Redraws the frame area every 100 ms to step the scan line pulse.
				postInvalidateDelayed(100/*ms*/, frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
			} catch (Exception ignore) {
			}
		}
	}
}
