/*
 * Fetches one OSS object named by remoteKey into the directory stored under KEY_GLASSES_CONFIG and
 * builds a Photo from the cached file. loadPhoto either decodes the cached file or, when the file
 * is missing and no download is running, goes through checkOrDownload to downloadFile, which
 * issues an asynchronous get. The callback writes the file, sends message 2 to the handler and
 * clears downloading. The Photo is only built by a loadPhoto call that finds the file, so after
 * message 2 loadPhoto must be called again to obtain it.
 */
package com.mirovio.holo.holo.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.OssPathParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class PhotoDownloader2 {

	private Photo photo;
	private Handler handler;
	private Context context;

	/**
	 * Set by loadPhoto before a download starts and cleared in both callback paths, so repeated
	 * loadPhoto calls while a request is running do not start another.
	 */
	private boolean downloading = false;
	private OSS ossClient = null;

	private String remoteKey;
	private String localPath;
    private List<GlassResourceManager> itemList;

	/**
	 * Builds a new OSSClient on every call, replacing the previous one; parts 0 and 1 of the
	 * parsed key are passed as the bucket name and object key.
	 */
	private void downloadFile(){

		OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(
				"YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

		GetObjectRequest getRequest =
				new GetObjectRequest(OssPathParser.parse(remoteKey)[0], OssPathParser.parse(remoteKey)[1]);
		ossClient = new OSSClient(context, "http://oss-cn-beijing.aliyuncs.com/", credentialProvider);

		ossClient.asyncGetObject(getRequest, callback);
	}

	private OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback = new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

		// Either exception can be present, and each shows its own toast; clearing downloading lets
		// the next loadPhoto call retry.
		@Override
		public void onFailure(GetObjectRequest request, ClientException clientException,
				ServiceException serviceException) {
			// 请求异常
			if (clientException != null) {
				// 本地异常如网络异常等
				clientException.printStackTrace();
				HoloUtils.showToast(context, "网络异常，稍后重试");
			}
			if (serviceException != null) {
				// 服务异常
				HoloUtils.showToast(context, "服务器繁忙，稍后重试");
			}
			downloading = false;
		}

		@Override
		public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            String partialPath = null;
            try {
				SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
				String rootPath = preferences.getString(AppConstants.KEY_GLASSES_CONFIG, null);

                // The file goes to the preference directory plus part 2 of the key, the same name
                // that loadPhoto and checkOrDownload look for.
                partialPath = rootPath+"/"+ OssPathParser.parse(remoteKey)[2];
                OutputStream os = new FileOutputStream(new File(partialPath));
                InputStream is = result.getObjectContent();
                // The nested finally closes the output first and still closes the input even if
                // that first close throws.
                try {
                    byte[] buffer = new byte[2048];
                    int len = -1;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    try {
                        os.close();
                    } finally {
                        is.close();
                    }
                }
                // Message 2 is sent only after a complete write; an exception skips it, so no
                // message goes out for a failed download.
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }catch(Exception e){
                e.printStackTrace();
                // remove the incomplete file so a later loadPhoto fetches it again
                if (partialPath != null) {
                    HoloUtils.deleteRecursively(partialPath);
                }
            }
			downloading = false;
		}
	};

	public String getLocalPath() {
		return localPath;
	}

	/**
	 * Stores context and handler because the callback reads them later. If the file is already in
	 * the preference directory, it sends message 2 at once without any request.
	 */
	public void checkOrDownload(Context context, Handler handler){
		this.context = context;
		this.handler = handler;

		SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		String rootPath = preferences.getString(AppConstants.KEY_GLASSES_CONFIG, null);
		if(!HoloUtils.hasFileInDir(rootPath, OssPathParser.parse(remoteKey)[2])) {
			downloadFile();
		}else{
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void loadPhoto(String rootPath, Context context, Handler handler){

		this.context = context;
		this.handler = handler;

		// A null or empty root path or key returns without any message, so the caller gets no
		// signal at all.
		if(rootPath == null || rootPath.isEmpty() || remoteKey == null || remoteKey.isEmpty())
			return;

		if (!HoloUtils.hasFileInDir(rootPath, OssPathParser.parse(remoteKey)[2])) {
			if(!this.downloading) {
				this.downloading = true;
				this.checkOrDownload(this.context, this.handler);
			}
		} else {
			// A new Photo is built on each cached hit, replacing any Photo given through setPhoto.
			photo = new Photo();
			photo.setDisplayName(OssPathParser.parse(remoteKey)[2]);
			photo.setPath(rootPath);
			photo.setBitmap(HoloUtils.loadBitmapFromDir(photo.getPath(), photo.getDisplayName()));

			// the cached file could not be decoded: remove it and fetch it again
			if(photo.getBitmap() == null){
				HoloUtils.deleteRecursively(photo.getPath()+"/"+photo.getDisplayName());
				// After the delete the file is gone, so the recursive call takes the download
				// branch.
				loadPhoto(rootPath, context, handler);
			}
		}
	}

    public void setItemList(List<GlassResourceManager> itemList){
        this.itemList = itemList;
    }

    public List<GlassResourceManager> getItemList(){
        return this.itemList;
    }

	public void setRemoteKey(String remoteKey){
		this.remoteKey = remoteKey;
	}

	public Photo getPhoto(){
		return this.photo;
	}
}
