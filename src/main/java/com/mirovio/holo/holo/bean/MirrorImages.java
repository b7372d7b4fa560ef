/*
 * Tracks three remote images for one mirror entry (the main image from setUrl plus a left and a
 * right image), caches them in a directory read from shared preferences, and tells a Handler once
 * all three are on disk. Each setter parses the path, checks whether its file is already cached
 * and, if it is not, resets the loaded state. ensureLoaded then either reports ready or calls
 * startDownloads, which issues one asynchronous OSS get per missing file. Each callback streams
 * its object to localDir and, if the other two flags are set, calls notifyLoadState(true).
 */
package com.mirovio.holo.holo.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MirrorImages {

	private String url = "";
	private String description;
	private String category;
	String leftFileName;
	private String leftImage = "";
	private String leftRectangle;
	String rightFileName;
	private String rightImage = "";
	private String rightRectangle;
	String fileName;
    private String displayName;
	private int index = 0;
	public Bitmap bitmap;

	private Handler handler;
	private OSS loader = null;

	private Context context;
	private boolean initialized = false;

	/**
	 * Set by the setters from the cache check and by the callbacks after a complete write;
	 * volatile so that a flag written in a callback is seen by ensureLoaded and the other
	 * callbacks.
	 */
	private volatile boolean leftDownloaded = false;
	private volatile boolean rightDownloaded = false;
	private volatile boolean urlDownloaded = false;

	private boolean loaded = false;

	/**
	 * Non-null while a request for that image is in flight; startDownloads skips a side whose task
	 * is set, and every callback path sets it back to null so that a later call can retry.
	 */
	private OSSAsyncTask<GetObjectResult> leftTask;
	private OSSAsyncTask<GetObjectResult> rightTask;
	private OSSAsyncTask<GetObjectResult> urlTask;

	private OSSCompletedCallback<GetObjectRequest, GetObjectResult> leftCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

		// A failed left download only clears the task; leftDownloaded stays false, so the next
		// ensureLoaded or startDownloads call requests the file again.
		@Override
		public void onFailure(GetObjectRequest request, ClientException clientException,
				ServiceException serviceException) {
			leftTask = null;
		}

		@Override
		public void onSuccess(GetObjectRequest request, GetObjectResult result) {
			OutputStream os = null;
			InputStream is = null;
			try {
				// The file name is part 2 of the parsed key, the same value setLeftImage checks
				// with hasFileInDir, so a completed write is found as cached next time.
				os = new FileOutputStream(new File(localDir+"/"+ OssPathParser.parse(leftImage)[2]));
				is = result.getObjectContent();
				byte[] buffer = new byte[2048];
				int len = -1;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.flush();
				os.close();
				is.close();
				// The flag is set only after both streams are closed, so an interrupted copy never
				// counts as downloaded.
				leftDownloaded = true;

				// Whichever of the three callbacks finishes last triggers the notification; if two
				// finish together both may call notifyLoadState(true), but that method is
				// synchronized and acts only on a change, so one message is sent.
				if(rightDownloaded && urlDownloaded)
					MirrorImages.this.notifyLoadState(true);

			}catch(Exception e){
				// On any error both streams are closed quietly and the partial file is deleted, so
				// the cache check in setLeftImage will not treat it as present.
				HoloUtils.closeQuietly(os);
				HoloUtils.closeQuietly(is);
				(new File(localDir+"/"+OssPathParser.parse(leftImage)[2])).delete();
				e.printStackTrace();
			}
			leftTask = null;
		}
	};

	private OSSCompletedCallback<GetObjectRequest, GetObjectResult> rightCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

		@Override
		public void onFailure(GetObjectRequest request, ClientException clientException,
				ServiceException serviceException) {
			rightTask = null;
		}

		@Override
		public void onSuccess(GetObjectRequest request, GetObjectResult result) {
			OutputStream os = null;
			InputStream is = null;
			try {
				os = new FileOutputStream(new File(localDir+"/"+ OssPathParser.parse(rightImage)[2]));
				is = result.getObjectContent();
				byte[] buffer = new byte[2048];
				int len = -1;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.flush();
				os.close();
				is.close();
				rightDownloaded = true;

				if(leftDownloaded && urlDownloaded)
					MirrorImages.this.notifyLoadState(true);

			}catch(Exception e){
				HoloUtils.closeQuietly(os);
				HoloUtils.closeQuietly(is);
				(new File(localDir+"/"+OssPathParser.parse(rightImage)[2])).delete();
				e.printStackTrace();
			}
			rightTask = null;
		}
	};

	/**
	 * Same flow as leftCallback for the main image, keyed on url and urlDownloaded; its failure
	 * handler also prints any client-side exception, while service errors are not reported.
	 */
	private OSSCompletedCallback<GetObjectRequest, GetObjectResult> urlCallback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

		@Override
		public void onFailure(GetObjectRequest request, ClientException clientException,
				ServiceException serviceException) {
			// 请求异常
			if (clientException != null) {
				// 本地异常如网络异常等
				clientException.printStackTrace();
			}
			urlTask = null;
		}

		@Override
		public void onSuccess(GetObjectRequest request, GetObjectResult result) {
			OutputStream os = null;
			InputStream is = null;
			try {
				os = new FileOutputStream(new File(localDir+"/"+ OssPathParser.parse(url)[2]));
				is = result.getObjectContent();
				byte[] buffer = new byte[2048];
				int len = -1;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.flush();
				os.close();
				is.close();
				urlDownloaded = true;

				if(leftDownloaded && rightDownloaded)
					MirrorImages.this.notifyLoadState(true);

			}catch(Exception e){
				HoloUtils.closeQuietly(os);
				HoloUtils.closeQuietly(is);
				(new File(localDir+"/"+OssPathParser.parse(url)[2])).delete();
				e.printStackTrace();
			}
			urlTask = null;
		}
	};

	/**
	 * Edge-triggered: it does nothing unless the value changes, and only the false-to-true change
	 * sends a message. Example: left and right are done, url finishes, loaded goes from false to
	 * true, and message 4369 is sent with name set to displayName; a second call with true does
	 * nothing until a setter resets it to false.
	 */
	private synchronized void notifyLoadState(boolean loaded){
		if(this.loaded != loaded) {

			this.loaded = loaded;

			// If no handler is set at that moment, loaded still becomes true, and a later
			// setHandler does not resend the message.
			if(this.loaded && this.getHandler() != null) {
				android.os.Message msg = new android.os.Message();
				msg.what = 4369;
				Bundle bundle = new Bundle();
				bundle.putString("name", this.getDisplayName());
				msg.setData(bundle);
				this.handler.sendMessage(msg);
			}
		}
	}

	private OSSCredentialProvider credentials =
			new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

	String localDir = null;

	/**
	 * Each instance builds its own OSSClient and reads the cache directory once, so the preference
	 * must be stored before construction.
	 */
	public MirrorImages(Context context){
		this.context = context;
		this.loader = new OSSClient(this.context, "http://oss-cn-beijing.aliyuncs.com/", credentials);
		SharedPreferences preferences = context.getSharedPreferences (AppConstants.PREFS_NAME, 0);
		localDir = preferences.getString(AppConstants.KEY_MIRROR_DIR, null);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setHandler(Handler value){
		if(value != null) {
			this.handler = value;
		}
	}

	/**
	 * Acts only when the value changes. displayName and fileName both take part 2 of the parsed
	 * path; if that file is already in localDir the flag is set and loaded is left alone,
	 * otherwise loaded is reset so the next completed download notifies again.
	 */
	public void setUrl(String urlStr){
		if(!this.url.equals(urlStr)) {
			this.url = urlStr;
			this.displayName = OssPathParser.parse(this.url)[2];
			this.fileName = OssPathParser.parse(this.url)[2];
			this.urlDownloaded = HoloUtils.hasFileInDir(this.localDir, this.fileName);
			if(!this.urlDownloaded)
				this.notifyLoadState(false);
		}
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean hasBitmap() {
		return this.bitmap != null;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public void setRightRectangle(String rightRectangle) {
		this.rightRectangle = rightRectangle;
	}

	public String getUrl() {
		return url;
	}

	public void setRightImage(String rightImage) {
		if(!this.rightImage.equals(rightImage)) {
			this.rightImage = rightImage;
			this.rightFileName = OssPathParser.parse(this.rightImage)[2];
			this.rightDownloaded = HoloUtils.hasFileInDir(this.localDir, this.rightFileName);
			if(!this.rightDownloaded)
				this.notifyLoadState(false);
		}
	}
	
	/**
	 * Takes the text after the last slash, or after the last backslash if there is no slash, and
	 * prefixes localDir. Example: "b/dir/l.png" gives localDir + "/l.png"; an empty value or one
	 * with no separator gives "".
	 */
	public String getLeftLocalPath() {
		if (this.leftImage.length() > 0) {
			int pos = this.leftImage.lastIndexOf("/");
			if (pos < 0)
				pos = this.leftImage.lastIndexOf("\\");

			if (pos >= 0) {
				return this.localDir+"/" + this.leftImage.substring(pos + 1);
			}
		}

		return "";
	}

	public void setLeftRectangle(String value) {
		this.leftRectangle = value;
	}

	public String getRightLocalPath() {
		if (this.rightImage.length() > 0) {
			int pos = this.rightImage.lastIndexOf("/");
			if (pos < 0)
				pos = this.rightImage.lastIndexOf("\\");

			if (pos >= 0) {
				return this.localDir+"/" + this.rightImage.substring(pos + 1);
			}
		}

		return "";
	}

	public void setLeftImage(String leftImage) {
		if(!this.leftImage.equals(leftImage)) {
			this.leftImage = leftImage;
			this.leftFileName = OssPathParser.parse(this.leftImage)[2];
			this.leftDownloaded = HoloUtils.hasFileInDir(this.localDir, this.leftFileName);
			if(!this.leftDownloaded)
				this.notifyLoadState(false);
		}
	}

	public Handler getHandler() {
		return handler;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns true when a bitmap exists or loaded is already set. If all three files are present
	 * but loaded is still false (as when every setter found a cached file), it sends the
	 * notification now and returns true. Otherwise it starts the missing downloads and returns
	 * false, and the caller waits for the handler message.
	 */
	public boolean ensureLoaded(){
		boolean load = true;

		if(this.bitmap == null){

			if(this.loaded) {
				load = this.loaded;
			}else if(this.leftDownloaded && this.rightDownloaded && urlDownloaded) {
				this.notifyLoadState(true);
				load = this.loaded;
			} else {
				this.startDownloads();
				load = false;
			}
		}

		return load;
	}

	/**
	 * Parts 0 and 1 of each parsed path are passed as the bucket name and object key. A side is
	 * skipped when it is already downloaded or its task is still in flight, so repeated calls do
	 * not issue duplicate requests.
	 */
	public void startDownloads(){

		if(!this.leftDownloaded && this.leftTask == null) {
			GetObjectRequest getRequest =
					new GetObjectRequest(OssPathParser.parse(this.leftImage)[0], OssPathParser.parse(this.leftImage)[1]);
			this.leftTask = this.loader.asyncGetObject(getRequest, leftCallback);
		}

		if(!this.rightDownloaded && this.rightTask == null){
			GetObjectRequest getRequest =
					new GetObjectRequest(OssPathParser.parse(this.rightImage)[0], OssPathParser.parse(this.rightImage)[1]);
			this.rightTask = this.loader.asyncGetObject(getRequest, rightCallback);
		}

		if(!this.urlDownloaded && this.urlTask == null){
			GetObjectRequest getRequest =
					new GetObjectRequest(OssPathParser.parse(this.url)[0], OssPathParser.parse(this.url)[1]);
			this.urlTask = this.loader.asyncGetObject(getRequest, urlCallback);
		}
	}

	@Override
	public String toString() {
		return "MirrorImages{" +
				"url='" + url + '\'' +
				", description='" + description + '\'' +
				", LeftImage='" + leftImage + '\'' +
				", LeftRectangle='" + leftRectangle + '\'' +
				", RightImage='" + rightImage + '\'' +
				", RightRectangle='" + rightRectangle + '\'' +
				", category='" + category + '\'' +
				'}';
	}
}
