/*
 * Android Cordova plugin that passes JavaScript calls to the PictureSelector library for picking
 * gallery images, taking photos and picking videos, and that also recompresses an image file and
 * clears the picker's cache. execute stores the latest callback and argument object in fields and
 * then dispatches on the action name. Every later step reads those fields: the permission result,
 * the selector callbacks and the result builders. A newer call therefore replaces the target of
 * any pending one. Selector results are turned into JSON on a new thread by getImageResult or
 * getVideoResult, which return plain paths or detail objects depending on returnType.
 */
package com.galrino;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.R;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.manager.PictureCacheManager;
import com.luck.picture.lib.tools.BitmapUtils;
import com.luck.picture.lib.tools.SdkVersionUtils;
import com.jalbebex.tools.FileHelper;
import com.jalbebex.tools.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker extends CordovaPlugin {
	public static String TAG = "ImagePicker";
	private static final String ACTION_GET_PICTURES_EVENT = "getPictures";
	private static final String ACTION_OPEN_CAMERA_EVENT = "openCamera";
	private static final String ACTION_OPEN_VIDEO_EVENT = "openVideo";
	private static final String ACTION_DELETE_CACHE_EVENT = "deleteCache";
	private static final String ACTION_COMPRESS_IMAGE = "compressImage";
	/**
	 * This request code is matched in onRequestPermissionResult so that getPictures can resume
	 * after the storage permission prompt.
	 */
	private static final int REQUEST_CODE_WRITE_PERMISSION = 105;

	/**
	 * Every execute call overwrites this field. All success and error replies go to whichever
	 * context was stored last, including replies from background threads and selector callbacks.
	 */
	private CallbackContext callbackContext;

	/**
	 * This is the first argument of the latest call. onRequestPermissionResult and the result
	 * builders read it again for returnType and enableBase64, so it must be set before they run.
	 */
	private JSONObject params;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		// Every action, deleteCache included, needs a JSON object as its first argument; otherwise
		// getJSONObject throws JSONException out of execute.
		params = args.getJSONObject(0);
		if (ACTION_GET_PICTURES_EVENT.equals(action)) {
			// On API 23 and later without write-storage permission, the gallery is not opened
			// here; onRequestPermissionResult opens it once the user answers.
			if (Build.VERSION.SDK_INT >= 23 && !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				cordova.requestPermission(this, REQUEST_CODE_WRITE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			} else {
				getPictures(params);
			}
		} else if (ACTION_OPEN_CAMERA_EVENT.equals(action)) {
			openCamera(params);
		} else if (ACTION_OPEN_VIDEO_EVENT.equals(action)) {
			openVideo(params);
		} else if (ACTION_DELETE_CACHE_EVENT.equals(action)) {
			deleteCache();
		} else if (ACTION_COMPRESS_IMAGE.equals(action)) {
			compressImage();
		}
		// Returns true for every action, including unknown names, so Cordova never reports an
		// invalid action and unknown actions get no reply.
		return true;
	}

	/**
	 * filePath and maxSize are required keys; if one is missing, the JSONException message goes to
	 * the error callback. The decode, optional scale, ImageUtil compression and file write run on
	 * Cordova's thread pool, and the reply is the written path.
	 */
	private void compressImage() {
		try {
			String filePath = params.getString("filePath");
			String targetFilePath = params.optString("targetFilePath");
			int maxSize = params.getInt("maxSize");
			// optInt yields 0 when a key is absent, and a 0 in either dimension disables scaling
			// below.
			int targetWidth = params.optInt("targetWidth");
			int targetHeight = params.optInt("targetHeight");
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					File file = filePath.startsWith("file://") ? new File(Uri.parse(filePath).getPath()) : new File(filePath);
					String path = file.getAbsolutePath();
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					if (bitmap == null) {
						callbackContext.error("Unable to decode image: " + path);
						return;
					}
					// The bitmap is stretched to exactly targetWidth by targetHeight, without
					// keeping the aspect ratio and without filtering.
					if (targetWidth != 0 && targetHeight != 0) {
						bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
					}
					byte[] bitmapData = ImageUtil.getCompressImageData(bitmap, maxSize);
					String targetPath = targetFilePath;
					if (TextUtils.isEmpty(targetFilePath)) {
						// With no target given, output goes to the plugin temp directory under the
						// current time in milliseconds plus ".jpg".
						targetPath = FileHelper.getTempDirectoryPath(cordova.getContext()) + File.separator + System.currentTimeMillis() + ".jpg";
					}
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(targetPath);
						fos.write(bitmapData);
						fos.close();
						// The bitmap is recycled only after its bytes were written; if an
						// IOException occurs, it is left for the garbage collector.
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
						callbackContext.success(targetPath);
					} catch (IOException e) {
						e.printStackTrace();
						callbackContext.error(e.getMessage());
					} finally {
						try {
							if (fos != null) fos.close();
						} catch (IOException ignored) {
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Clears the plugin temp directory, where camera captures and rotated copies are written, then
	 * the library's own cache directories, and replies with an empty success.
	 */
	private void deleteCache() {
		PictureCacheManager.deleteCacheDirFile(FileHelper.getTempDirectoryPath(cordova.getContext()));
		PictureCacheManager.deleteAllCacheDirRefreshFile(cordova.getContext());
		callbackContext.success();
	}

	/**
	 * Opens the camera through PictureSelector with optional crop, editor or compression, and
	 * hands the captured media to getImageResult.
	 */
	private void openCamera(final JSONObject params) {
		boolean isCrop = params.optBoolean("isCrop", false);
		int quality = params.optInt("quality", 100);
		int cropW = params.optInt("cropW", 0);
		int cropH = params.optInt("cropH", 0);
		boolean showCropCircle = params.optBoolean("showCropCircle", false);
		boolean showCropFrame = params.optBoolean("showCropFrame", true);
		boolean showCropGrid = params.optBoolean("showCropGrid", true);
		boolean compress = params.optBoolean("compress", false);
		boolean freeStyleCropEnabled = params.optBoolean("freeStyleCropEnabled", true);
		boolean rotateEnabled = params.optBoolean("rotateEnabled", true);
		boolean scaleEnabled = params.optBoolean("scaleEnabled", true);
		boolean isWeChatStyle = params.optBoolean("isWeChatStyle", true);
		boolean showSelectedIndex = params.optBoolean("showSelectedIndex", true);
		boolean compressFocusAlpha = params.optBoolean("compressFocusAlpha", false);
		boolean hideBottomControls = params.optBoolean("hideBottomControls", false);
		boolean correctOrientation = params.optBoolean("correctOrientation", false);
		boolean isUseCustomCamera = params.optBoolean("isUseCustomCamera", false);
		boolean isEditorImage = false;
		int maximumImagesCount = params.optInt("maximumImagesCount", 9);
		//仅当开启自定义相机并且开启裁剪才会有效果
		if (isUseCustomCamera && isCrop) {
			// With the custom camera, a crop request becomes the built-in editor instead: isCrop
			// true plus isUseCustomCamera true gives isEditorImage true and isCrop false.
			isEditorImage = true;
			isCrop = false;
		}
		int cropWRatio = params.optInt("cropWRatio", 0);
		int cropHRatio = params.optInt("cropHRatio", 0);
		int minimumCompressSize = params.optInt("minimumCompressSize", 100);
		// The capture is named by the current millisecond and written to the plugin temp
		// directory, which deleteCache clears. correctOrientation drives both camera rotation and
		// auto-rotating, and theme 0 is passed when showSelectedIndex is false.
		PictureSelector.create(cordova.getActivity())
				.openCamera(PictureMimeType.ofImage())
				.imageEngine(GlideEngine.createGlideEngine())
				.isUseCustomCamera(isUseCustomCamera)
				.isEditorImage(isEditorImage)
				.maxSelectNum(maximumImagesCount)
				.isEnableCrop(isCrop)
				.isCompress(compress)
				.glideOverride(160, 160)
				.cropImageWideHigh(cropW, cropH)
				.setButtonFeatures(257)
				.cameraFileName(System.currentTimeMillis() + ".jpg")
				.isCameraRotateImage(correctOrientation)
				.isAutoRotating(correctOrientation)
				.withAspectRatio(cropWRatio, cropHRatio)
				.hideBottomControls(hideBottomControls)
				.freeStyleCropEnabled(freeStyleCropEnabled)
				.circleDimmedLayer(showCropCircle)
				.showCropFrame(showCropFrame)
				.showCropGrid(showCropGrid)
				.isOpenClickSound(false)
				.cutOutQuality(quality)
				.minimumCompressSize(minimumCompressSize)
				.synOrAsy(true)
				.rotateEnabled(rotateEnabled)
				.scaleEnabled(scaleEnabled)
				.isWeChatStyle(isWeChatStyle)
				.setOutputCameraPath(FileHelper.getTempDirectoryPath(cordova.getContext()))
				.theme(showSelectedIndex ? R.style.picture_WeChat_style : 0)
				.compressFocusAlpha(compressFocusAlpha)
				.forResult(new OnResultCallbackListener<LocalMedia>() {
					// getImageResult may rotate files or read them whole for Base64, so it runs on
					// a new thread rather than on the thread that delivers the selector callback.
					@Override
					public void onResult(List<LocalMedia> result) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								JSONArray resultList = getImageResult(result);
								callbackContext.success(resultList);
							}
						}).start();
					}

					@Override
					public void onCancel() {
						// Cancelling the camera is reported as an error, not as an empty success.
						callbackContext.error("No Camera");
					}
				});
	}

	/**
	 * Shows the image picker activity to the user.
	 *
	 * @param params A JSONObject of the plugin parameters passed in from the client.
	 */
	private void getPictures(final JSONObject params) {
		int maximumImagesCount = params.optInt("maximumImagesCount", 9);
		boolean isCamera = params.optBoolean("isCamera", true);
		boolean isCrop = params.optBoolean("isCrop", false);
		int quality = params.optInt("quality", 100);
		boolean isGif = params.optBoolean("isGif", false);
		int cropWRatio = params.optInt("cropWRatio", 0);
		int cropHRatio = params.optInt("cropHRatio", 0);
		boolean showCropCircle = params.optBoolean("showCropCircle", false);
		boolean showCropFrame = params.optBoolean("showCropFrame", true);
		boolean showCropGrid = params.optBoolean("showCropGrid", true);
		boolean compress = params.optBoolean("compress", false);
		boolean freeStyleCropEnabled = params.optBoolean("freeStyleCropEnabled", true);
		boolean rotateEnabled = params.optBoolean("rotateEnabled", true);
		boolean scaleEnabled = params.optBoolean("scaleEnabled", true);
		boolean isWeChatStyle = params.optBoolean("isWeChatStyle", true);
		boolean showSelectedIndex = params.optBoolean("showSelectedIndex", true);
		boolean compressFocusAlpha = params.optBoolean("compressFocusAlpha", false);
		boolean correctOrientation = params.optBoolean("correctOrientation", false);
		boolean hideBottomControls = params.optBoolean("hideBottomControls", false);
		boolean allowPickingOriginalPhoto = params.optBoolean("allowPickingOriginalPhoto", false);
		int cropW = params.optInt("cropW", 0);
		int cropH = params.optInt("cropH", 0);
		int minimumCompressSize = params.optInt("minimumCompressSize", 100);
		// A limit of 1 gives selection mode 1 and any other limit gives mode 2; the default of 9
		// gives mode 2.
		int selectionMode = maximumImagesCount == 1 ? 1 : 2;
		boolean isAndroidQ = SdkVersionUtils.checkedAndroid_Q();
		// On Android Q and later the image format is passed as a MIME type, and on earlier
		// versions as a file extension. quality feeds both compressQuality and cutOutQuality.
		PictureSelector.create(cordova.getActivity())
				.openGallery(PictureMimeType.ofImage())
				.imageEngine(GlideEngine.createGlideEngine())
				.maxSelectNum(maximumImagesCount)
				.minSelectNum(0)
				.imageSpanCount(4)
				.selectionMode(selectionMode)
				.isPreviewImage(true)
				.isPreviewVideo(false)
				.isEnablePreviewAudio(false)
				.isCompress(compress)
				.compressQuality(quality)
				.cropImageWideHigh(cropW, cropH)
				.isAutoRotating(correctOrientation)
				.isCamera(isCamera)
				.imageFormat(isAndroidQ ? "image/png" : ".png")
				.isZoomAnim(true)
				.sizeMultiplier(0.5f)
				.isEnableCrop(isCrop)
				.glideOverride(160, 160)
				.withAspectRatio(cropWRatio, cropHRatio)
				.hideBottomControls(hideBottomControls)
				.isGif(isGif)
				.freeStyleCropEnabled(freeStyleCropEnabled)
				.circleDimmedLayer(showCropCircle)
				.showCropFrame(showCropFrame)
				.showCropGrid(showCropGrid)
				.isOpenClickSound(false)
				.cutOutQuality(quality)
				.synOrAsy(true)
				.isOriginalImageControl(allowPickingOriginalPhoto)
				.minimumCompressSize(minimumCompressSize)
				.rotateEnabled(rotateEnabled)
				.scaleEnabled(scaleEnabled)
				.isWeChatStyle(isWeChatStyle)
				.theme(showSelectedIndex ? R.style.picture_WeChat_style : 0)
				.compressFocusAlpha(compressFocusAlpha)
				.forResult(new OnResultCallbackListener<LocalMedia>() {
					@Override
					public void onResult(List<LocalMedia> result) {
						// This uses the same off-callback-thread conversion as openCamera, because
						// building the result can touch the disk.
						new Thread(new Runnable() {
							@Override
							public void run() {
								JSONArray resultList = getImageResult(result);
								callbackContext.success(resultList);
							}
						}).start();
					}

					@Override
					public void onCancel() {
						callbackContext.error("No images selected");
					}
				});
	}

	/**
	 * Opens the gallery for videos only, with recording offered when allowTakeVideo is true.
	 * MaxSecond, MinSecond and recordVideoSecond are 0 when absent.
	 */
	private void openVideo(final JSONObject params) {
		int quality = params.optInt("quality", 100);
		int videoMaxSecond = params.optInt("MaxSecond");
		int videoMinSecond = params.optInt("MinSecond");
		int recordVideoSecond = params.optInt("recordVideoSecond");
		int maximumImagesCount = params.optInt("maximumImagesCount", 9);
		boolean allowTakeVideo = params.optBoolean("allowTakeVideo", true);
		PictureSelector.create(cordova.getActivity())
				.openGallery(PictureMimeType.ofVideo())
				.imageEngine(GlideEngine.createGlideEngine())
				.isOpenClickSound(false)
				.isCamera(allowTakeVideo)
				.maxSelectNum(maximumImagesCount)
				.minSelectNum(1)
				.imageSpanCount(4)
				.selectionMode(1)
				.isPreviewVideo(true)
				.videoQuality(quality)
				.videoMaxSecond(videoMaxSecond)//显示多少秒以内的视频
				.videoMinSecond(videoMinSecond)//显示至少多少秒的视频
				.recordVideoSecond(recordVideoSecond)//视频最大录制时长
				.forResult(new OnResultCallbackListener<LocalMedia>() {
					@Override
					public void onResult(List<LocalMedia> result) {
						// getVideoResult may extract and write a cover frame for each video, so it
						// runs off the callback thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								JSONArray resultList = getVideoResult(result);
								callbackContext.success(resultList);
							}
						}).start();
					}

					@Override
					public void onCancel() {
						callbackContext.error("No videos selected");
					}
				});
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions,
	                                      int[] grantResults) throws JSONException {
		// Only this plugin's request code is handled. params still holds the arguments of the
		// getPictures call that caused the prompt, unless another execute call arrived in between.
		if (requestCode == REQUEST_CODE_WRITE_PERMISSION) {
			//用户同意使用write
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getPictures(params);
			} else { //用户不同意，自行处理即可
				callbackContext.error("授权失败，请重新授权！");
			}
		}
	}

	private JSONArray getVideoResult(List<LocalMedia> result) {
		JSONArray video_list = new JSONArray();
		if (params != null) {
			try {
				for (LocalMedia media : result) {
					if (TextUtils.isEmpty(media.getPath())) {
						continue;
					}
					JSONObject videoData = new JSONObject();
					Boolean isAndroidQ = SdkVersionUtils.checkedAndroid_Q();
					Boolean isAndroidR = SdkVersionUtils.checkedAndroid_R();
					String resultPath = media.getPath();
					if (isAndroidQ) {
						// 但如果是AndroidQ版本，优先使用内部处理好地址 -> getAndroidQToPath
						resultPath = media.getAndroidQToPath();
					}
					// This runs after the Q branch, so when both checks pass the real path
					// replaces the Q path.
					if (isAndroidR) {
						// 但如果是AndroidR版本，优先使用内部处理好地址 -> getRealPath()
						resultPath = media.getRealPath();
					}

					int returnType = params.optInt("returnType", 0);
					if (returnType == 0) {
						video_list.put("file://" + resultPath);
					} else {
						videoData.put("uri", "file://" + resultPath);
						videoData.put("coverUri", "file://" + getVideoCover(resultPath));
						videoData.put("fileName", new File(resultPath).getName());
						videoData.put("size", new File(resultPath).length());
						// Duration arrives in milliseconds and is stored as fractional seconds, so
						// 12500 becomes 12.5.
						double s = media.getDuration();
						videoData.put("duration", s / 1000);
						videoData.put("width", media.getWidth());
						videoData.put("height", media.getHeight());
						videoData.put("type", "video");
						videoData.put("mime", media.getMimeType());
						video_list.put(videoData);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return video_list;
	}


	/**
	 * 生成缩略图 本地
	 */
	private String getVideoCover(String videoPath) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoPath);
			Bitmap frameAtTime = retriever.getFrameAtTime();
			String thumbName = "thumb-" + UUID.randomUUID().toString();
			String path = cordova.getContext().getExternalCacheDir().getAbsolutePath() + "/" + thumbName + ".jpg";
			FileOutputStream fos;
			fos = new FileOutputStream(new File(path));
			frameAtTime.compress(Bitmap.CompressFormat.JPEG, 30, fos);
			fos.close();
			retriever.release();
			return path;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates a JSONArray of the selected images.
	 *
	 * @param result The list of selected images.
	 * @return A JSONArray of the file paths, or of image objects when returnType is not 0
	 */
	private JSONArray getImageResult(List<LocalMedia> result) {
		JSONArray resultList = new JSONArray();
		if (params != null) {
			try {
				for (LocalMedia media : result) {
					String path_temp = media.getPath();
					boolean isRotation = false;
					//是否压缩或裁剪了
					if (media.isCompressed() || media.isCut()) {
						path_temp = media.getCompressPath();
					} else {
						//还没压缩
						isRotation = true;
					}
					// Traced: a cropped item ends with getCutPath and no rotation, a
					// compressed-only item keeps getCompressPath with no rotation, and an
					// untouched item keeps getPath and is sent to rotation.
					if (media.isCut()) {
						//已经裁剪好了的图片
						path_temp = media.getCutPath();
						isRotation = false;
					}
					int returnType = params.optInt("returnType", 0);
					path_temp = !path_temp.startsWith("content") && !path_temp.startsWith("file://") ? "file://" + path_temp : path_temp;
					Uri tempUri = Uri.parse(path_temp);
					// 如果isRotation为true的话，rotateToPath 会将方向转正后，重写一份图片
					String media_path = FileHelper.getRealPath(tempUri, cordova);
					// If rotateImage reports failure, the unrotated real path is kept.
					if (isRotation) {
						String rotateToPath = FileHelper.getTempDirectoryPath(cordova.getContext()) + File.separator + System.currentTimeMillis() + ".jpg";
						boolean rotated = ImageUtil.rotateImage(cordova.getContext(), media_path, rotateToPath, 100);
						if (rotated) {
							media_path = rotateToPath;
						}
					}
					// inJustDecodeBounds fills only outWidth and outHeight without allocating
					// pixels; if the file cannot be decoded, both stay -1.
					BitmapFactory.Options BitOpt = new BitmapFactory.Options();
					BitOpt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(media_path, BitOpt);
					if (returnType == 0) {
						resultList.put(media_path);
					} else {
						//传回对象
						JSONObject image = new JSONObject();
						image.put("width", BitOpt.outWidth);
						image.put("height", BitOpt.outHeight);
						image.put("type", "image");
						image.put("uri", media_path);
						// original_uri always points at the picker's source file, with the same
						// prefixing as above, even when uri names a cropped, compressed or rotated
						// copy.
						image.put("original_uri", !media.getPath().startsWith("content") && !media.getPath().startsWith("file://") ? "file://" + media.getPath() : media.getPath());
						image.put("size", (int) new File(media_path).length());
						// When enabled, the whole file is read into memory and embedded as a data
						// URI.
						if (params.optBoolean("enableBase64", false)) {
							image.put("base64", getBase64StringFromFile(media_path));
						}
						resultList.put(image);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultList;
	}

	/**
	 * Reads the file into memory in 8 KiB chunks and returns a data URI. A name ending in "png",
	 * in any letter case, is labelled image/png and every other name image/jpeg. NO_WRAP keeps the
	 * Base64 text on one line. Returns null if the file cannot be opened.
	 */
	private String getBase64StringFromFile(String absoluteFilePath) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(absoluteFilePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		byte[] buffer = new byte[8192];
		int bytesRead;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		byte[] bytes = output.toByteArray();
		if (absoluteFilePath.toLowerCase().endsWith("png")) {
			return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
		}
		return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
	}


}
