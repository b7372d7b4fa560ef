/*
 * Lets the user wipe two cache folders, one for glasses data and one for other data, each chosen
 * by a checkbox; both folder paths come from the path preferences. onCreate reads both paths
 * before initDialog, because initDialog measures each folder with calculateSize and shows the
 * result through formatFileSize. Tapping a row flips its checkbox, using status counters that the
 * checkbox listeners keep in step. The clean row asks for confirmation, then deletes each chosen
 * folder, recreates it, measures it again, and calls releaseTextures or clearModels for the
 * matching data.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.HoloFaceLib;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.TabOfGlasses.model.GlassesModelManager;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.callback.ObjectCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;

public class PersonalSetDeleteCache extends BaseActivity implements View.OnClickListener {

	/** 返回 */
	private ImageView ivBack;
	/** 眼镜数据清除区域 */
	private RelativeLayout rlGlassesData;
	/** 其他数据 */
	private RelativeLayout rlOtherData;
	/** 清除按钮 */
	private RelativeLayout rlClean;
	/** 眼镜数据选中按钮 */
	private CheckBox cbGlasses;
	/** 其他数据按钮 */
	private CheckBox cbOther;
	/** 显示眼镜数据大小 */
	private TextView tvGlassesMemory;
	/** 显示其他数据大小 */
	private TextView tvOtherMemory;
	/**
	 * Mirrors cbGlasses: 0 while unchecked and 1 while checked. The checkbox listener flips it on
	 * every change, and onClick reads it to pick the next checked state.
	 */
	private int glassesSelectStatus = 0;
	/**
	 * Same mirror for cbOther, flipped by its own listener on every change.
	 */
	private int otherSelectStatus = 0;
	/**
	 * Read from the path preferences in onCreate and may be null. A null path makes calculateSize
	 * return 0, makes deleteDirectoy return false without deleting, and skips the mkdirs in
	 * clearCash.
	 */
	private String glassesPathName;
	private String disposMessagesPathName;
	private int clickIndex = 0;
	@Override
	protected void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 大小计算
	 * @param absolutePath 路径
	 * @return	返回大小
	 */
	private long calculateSize(String absolutePath)  {  
	        long size = 0;  
	        if(absolutePath == null ){  
	            return size;  
	        }
	        // listFiles returns null for a missing path or a plain file, so both count as 0 bytes.
	        // Subfolders are summed recursively. For example, a folder holding a 300-byte file and
	        // a subfolder with 724 bytes gives 1024.
	        File[] files = new File(absolutePath).listFiles();
	        if(files == null || files.length == 0){  
	            return size;  
	        }        
	        for(int i=0;i<files.length;i++){  
	            if(files[i].isDirectory()){  
	                size += this.calculateSize(files[i].getAbsolutePath());  
	            }else if(files[i].isFile()){  
	                size += files[i].length();  
	            }  
	        }  
	        return size;  
	    }
	
	/**
	 * 递归删除文件和目录下的文件
	 * @param filePath	要删除的文件夹或文件
	 * @return 	成功true，失败false
	 */
	private boolean deleteDirectoy(String filePath) {
		// Returns false only for a null or empty path. The results of the individual File.delete
		// calls are not checked or reported.
		boolean status = true;
		if (null!=filePath&&filePath.length()!= 0){
			File file = new File(filePath);
			if(file.isFile()) {
				file.delete();
			} else if(file.isDirectory()) {
				// Children are deleted depth-first by recursive calls before the folder itself is
				// deleted, because File.delete removes a directory only when it is empty.
				File [] dirList = file.listFiles();
				if (null!=dirList&&dirList.length != 0) {
					for(int i = 0; i < dirList.length; i++) {
						deleteDirectoy(dirList[i].getAbsolutePath());
					}
					if (!filePath.equals(glassesPathName)||!filePath.equals(disposMessagesPathName)) {
						file.delete();
					}					
				}else {
					if (!filePath.equals(glassesPathName)||!filePath.equals(disposMessagesPathName)) {
						file.delete();
					}
					return status;
				}
			}		
		} else {
			status = false;
		}
		return status;
	}
	/**
	 * 初始化控件
	 */
	private void initDialog() {
		ivBack = (ImageView) this.findViewById(R.id.iv_personal_setting_delete_cache_back);	//返回	
		rlGlassesData = (RelativeLayout) this.findViewById(R.id.rl_personal_setting_delete_cache_glasses_data);	//眼镜数据清除区域
		rlOtherData = (RelativeLayout) this.findViewById(R.id.rl_personal_setting_delete_cache_other_data); //其他数据区域
		rlClean = (RelativeLayout) this.findViewById(R.id.rl_personal_setting_delete_cache_clean); // 清除
		cbGlasses = (CheckBox) this.findViewById(R.id.cb_personal_setting_delete_cache_glasses_data); // 眼镜数据选中按钮
		cbOther = (CheckBox) this.findViewById(R.id.cb_personal_setting_delete_cache_other_data);	//其他数据按钮
		tvGlassesMemory = (TextView) this.findViewById(R.id.tv_personal_setting_delete_cache_glasses_memory); //眼镜数据大小
		tvOtherMemory = (TextView) this.findViewById(R.id.tv_personal_setting_delete_cache_other_memory); // 其他数据大小
		// 返回按钮
		ivBack.setOnClickListener(this);
		rlGlassesData.setOnClickListener(this);
		rlOtherData.setOnClickListener(this);
		rlClean.setOnClickListener(this);
		// setChecked fires this listener only when the state actually changes, so taps on the box
		// and the row clicks in onClick both keep glassesSelectStatus matched to the box.
		cbGlasses.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				glassesSelectStatus = (glassesSelectStatus == 1? 0:1);
			}
		});
		cbOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				otherSelectStatus = (otherSelectStatus == 0? 1:0);
			}
		});
		// Both folders are measured synchronously on the UI thread while the screen opens, so
		// large folders delay the first draw.
		String otherMemory = formatFileSize(calculateSize(disposMessagesPathName)); //显示其他数据资源大小		
		String glassesMemory = formatFileSize(calculateSize(glassesPathName));
		if (otherMemory != null) {
			tvOtherMemory.setText("（"+otherMemory+"）");
		}
		if (glassesMemory != null) {
			tvGlassesMemory.setText("（"+glassesMemory+"）");
		}		
	} 

	/**
	 * 清除缓存数据中处理清除眼镜数据和其他数据函数
	 */
	private void clearCash() {
		// The confirmation answer arrives later through the callback registered with
		// HoloUtils.setDialogListener. Only a true result deletes anything, and the checkboxes are
		// read again at that moment, not when the dialog opened.
		if (cbOther.isChecked() || cbGlasses.isChecked()) {
			HoloUtils.showConfirmDialog(this, "确定清除选中的缓存项？");
	        HoloUtils.setDialogListener(new ObjectCallback() {
	    		@Override
	    		public void onObject(Object result) {
	    			if ((Boolean) result) {
	    				if (cbGlasses.isChecked()) {
	    					deleteDirectoy(glassesPathName);
	    					// mkdirs recreates the folder if the deletion removed it. The size is
	    					// then measured again rather than assumed, and shows 0.00B once every
	    					// file is gone.
	    					File file = glassesPathName == null ? null : new File(glassesPathName);
	    					if (file != null && !file.exists()) {
	    						file.mkdirs();
	    					}
	    					long glassesSize = calculateSize(glassesPathName);
	    					tvGlassesMemory.setText("（"+formatFileSize(glassesSize)+"）");
	    					// Unchecking fires the checkbox listener, which resets
	    					// glassesSelectStatus to 0 for the next row tap.
	    					cbGlasses.setChecked(false);
	    					// Calls releaseTextures on the GlassesModelManager instance for this
	    					// activity once the glasses files have been deleted.
	    					GlassesModelManager.getInstance(PersonalSetDeleteCache.this).releaseTextures();
	    				}
	    				if (cbOther.isChecked()) {
	    					deleteDirectoy(disposMessagesPathName);
	    					File file = disposMessagesPathName == null ? null : new File(disposMessagesPathName);
	    					if (file != null && !file.exists()) {
	    						file.mkdirs();
	    					}
	    					long otherSize = calculateSize(disposMessagesPathName);
	    					tvOtherMemory.setText("（"+formatFileSize(otherSize)+"）");
	    					cbOther.setChecked(false);
	    					// Calls HoloFaceLib.clearModels once the other-data files have been
	    					// deleted.
	    					HoloFaceLib.clearModels();
	    				}
	    				Toast.makeText(PersonalSetDeleteCache.this, "清除缓存成功", Toast.LENGTH_SHORT).show();
					}
	    		}
	    	});
		} else {
			Toast.makeText(PersonalSetDeleteCache.this, "请选择要清除的数据", Toast.LENGTH_SHORT).show();
		}									
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_personal_setting_delete_cache_back: //点击返回按钮
		    	finish();
			break;
		case R.id.rl_personal_setting_delete_cache_glasses_data:	//眼镜数据清除区域
			// Status 1 (box checked) gives setChecked(false), and status 0 gives setChecked(true),
			// so each row tap toggles its box.
			cbGlasses.setChecked(glassesSelectStatus != 1);
			break;
		case R.id.rl_personal_setting_delete_cache_other_data: // 其他数据
			cbOther.setChecked(otherSelectStatus != 1);
			break;
		case R.id.rl_personal_setting_delete_cache_clean: //点击清除
			clearCash();
			break;
		}		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_set_delete_cache);
		// Both paths must be loaded before initDialog runs, because initDialog measures these
		// folders immediately.
		glassesPathName = getSharedPreferences(AppConstants.PATH_PREFS_NAME, Context.MODE_PRIVATE).getString(AppConstants.KEY_GLASSES_PATH, null);
		disposMessagesPathName = getSharedPreferences(AppConstants.PATH_PREFS_NAME, Context.MODE_PRIVATE).getString(AppConstants.KEY_OTHER_DATA_PATH, null);
		initDialog();
	}
	
	/**
	 * 将大小格式化为B、KB、MB、GB单位显示
	 * @param fileS	字节数
	 * @return 格式化后的大小
	 */
	private String formatFileSize(long fileS) {
		// The unit is chosen by thresholds of 1024, 1024² and 1024³ bytes, and the value is always
		// shown with two decimals. For example, 500 gives "500.00B", and 1536 gives 1536/1024 =
		// 1.5, shown as "1.50KB".
		DecimalFormat df = new DecimalFormat("#0.00");
	    String fileSizeString = "";
		  if(fileS < 1024L) {
		   fileSizeString = df.format((double) fileS) + "B";
		  } else if(fileS < 1048576L) {
		   fileSizeString = df.format((double) fileS/1024.0) + "KB";
		  } else if(fileS < 1073741824L) {
		   fileSizeString = df.format((double) fileS/1048576.0) + "MB";
		  }  else {
		   fileSizeString = df.format((double) fileS/1073741824.0) + "GB";
		  }
	    		return fileSizeString;
	    	}
}
