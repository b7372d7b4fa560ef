/*
 * Collects free-text feedback and posts it to the suggestion endpoint. Tapping send first rejects
 * empty text. Otherwise an AsyncTask POSTs the Content and AppID fields on a background thread,
 * then, back on the UI thread, decodes the reply and reads its Code field. Code "1" thanks the
 * user and closes the screen with the same slide animation as the back button. Any other code, or
 * a null reply, shows an error toast instead.
 */
package com.mirovio.holo.holo.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;

import java.util.HashMap;
import java.util.Map;

public class PersonalSuggestion extends BaseActivity implements View.OnClickListener {

	/** 返回按钮 */
	private ImageView ivBack;
	/** 确定按钮 */
	private TextView tvSend;
	/** 输入文本区域 */
	private EditText edSuggestion;

	/**
	 * 初始化文本区域
	 */
	private void initDialog() {
		ivBack = (ImageView) this.findViewById(R.id.iv_personal_suggestion_back);
		tvSend = (TextView) this.findViewById(R.id.tv_personal_suggestion_send);
		edSuggestion = (EditText) this.findViewById(R.id.et_personal_suggestion);		
		ivBack.setOnClickListener(this);
		tvSend.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_personal_suggestion_back:
			finish();
			// overridePendingTransition must come right after finish to replace the default exit
			// animation.
			overridePendingTransition(R.anim.anim_from_left_in, R.anim.anim_from_right_out);
			break;
		case R.id.tv_personal_suggestion_send:
			// Declared final so the anonymous task can read it. submitSuggestion uses this
			// variable, not the array passed to execute.
			final String content = this.edSuggestion.getText().toString();
			if (!content.isEmpty()&&content.length()!=0) {
				// The task is a raw AsyncTask: doInBackground and onPostExecute only forward to
				// the two helpers below, casting between Object and String.
				new AsyncTask() {
					/**
					 * 提交意见反馈请求数据，获取返回的反馈结果
					 * @param params 请求参数
					 * @return 返回数据
					 */
					protected String submitSuggestion(String... params) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("Content", content);
						// AppID is filled with the String returned by
						// HoloUtils.prepareHoloCacheDir for this activity.
						map.put("AppID", HoloUtils.prepareHoloCacheDir(PersonalSuggestion.this));
						return ApiClient.readResponseBody(ApiClient.request(PersonalSuggestion.this, AppConstants.BASE_URL + AppConstants.URL_SUGGESTION, "POST", map));
					}
					/**
					 * 处理发送的反馈结果
					 * 
					 * @param result 返回的数据
					 */
					protected void handleResult(String result) {
						if (result != null) {
							try {
								// The body passes through ResponseDecoder before the JSON is read.
								// Any exception here is only logged, so the user sees no toast and
								// the screen stays open.
								String jsonContent = ResponseDecoder.decode(result);
								String codeString = HoloJsonParser.getJsonString(jsonContent, "Code");
								if("1".equals(codeString)) {
									Toast.makeText(PersonalSuggestion.this, "发送成功，感谢您的反馈", Toast.LENGTH_SHORT).show();
									PersonalSuggestion.this.finish();
									PersonalSuggestion.this.overridePendingTransition(R.anim.anim_from_left_in, R.anim.anim_from_right_out);
								} else {
									Toast.makeText(PersonalSuggestion.this, "服务器故障，稍后重试", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A null body is reported to the user as a network failure.
							Toast.makeText(PersonalSuggestion.this, "发送失败，请检查网络", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected Object doInBackground(Object[] params) {	
						return submitSuggestion((String[]) params);
					}

					@Override
					protected void onPostExecute(Object result) {
						handleResult((String)result);
					}
				}.execute(new String[]{content});
			} else {
				Toast.makeText(this, "哎呦，未输入意见", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_suggestion);
		initDialog();
		
	}
}
