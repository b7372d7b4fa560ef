/*
 * Shows a bottom-anchored, full-width sheet of report categories for one target id. Tapping a
 * category builds a parameter map (the current user's mobile as AppId, a category code as Type,
 * the target id as ID) and hands it to a background task. The task POSTs the map, decodes the
 * reply, then on the main thread shows a success or failure toast and cancels the dialog. The
 * cancel entry closes the sheet without sending anything.
 */
package com.mirovio.holo.holo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ResponseDecoder;

import java.util.HashMap;
import java.util.Map;

/**
 * 举报对话框
 */
public class ReportDialog extends Dialog implements View.OnClickListener {

	private Context hostContext;
	/**
	 * Id of the item being reported, sent unchanged as the "ID" parameter.
	 */
	private String targetId = null;

	/**
	 * The layout is built here, so all category views exist and have listeners before the dialog
	 * is shown.
	 */
	public ReportDialog(Context context, int theme, String targetId) {
		super(context, theme);
		this.hostContext = context;
		this.targetId=targetId;
		this.setUpDialog();
	}

	/**
	 * Uses the ActionSheetDialogStyle theme by default.
	 */
	public ReportDialog(Context context, String targetId) {
		this(context, R.style.ActionSheetDialogStyle,targetId);
	}

	private void setUpDialog() {
		setContentView(R.layout.dialog_report);

		// Bottom gravity, zero decor padding and MATCH_PARENT width let the sheet span the screen
		// edge to edge; height wraps the category list.
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.BOTTOM);
		window.getDecorView().setPadding(0, 0, 0, 0);
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		// All six entries share this dialog as their listener; onClick tells them apart by view
		// id.
		TextView tv_sex = (TextView) this.findViewById(R.id.tv_seqing_report_dialog);
		tv_sex.setOnClickListener(this);
		TextView tv_ruma = (TextView) this.findViewById(R.id.tv_ruma_report_dialog);
		tv_ruma.setOnClickListener(this);
		TextView tv_guanggao = (TextView) this.findViewById(R.id.tv_guanggao_report_dialog);
		tv_guanggao.setOnClickListener(this);
		TextView tv_qizha = (TextView) this.findViewById(R.id.tv_qizha_report_dialog);
		tv_qizha.setOnClickListener(this);
		TextView tv_other = (TextView) this.findViewById(R.id.tv_other_report_dialog);
		tv_other.setOnClickListener(this);
		TextView tv_cancel = (TextView) this.findViewById(R.id.tv_cancel_report_dialog);
		tv_cancel.setOnClickListener(this);
	}
	

	/**
	 * Uses cancel rather than dismiss, so any cancel listener set on the dialog also runs.
	 */
	public void dismissDialog() {
		this.cancel();

	}
	
	/**
	 * The map passed to execute arrives as paras[0]. The response field is written in the
	 * background step and read in onPostExecute, which AsyncTask runs afterwards on the main
	 * thread.
	 */
	private class SubmitReportTask extends AsyncTask<Map, Void, Void> {

		private final Context context;
		private final String completeReportUrl;
		String response = null;

		public SubmitReportTask(Context context) {
			this.context = context;
			// Endpoint is BASE_URL followed by "general/?complaint".
			completeReportUrl=AppConstants.BASE_URL + "general/?"
							+ "complaint";

		}

		/**
		 * Only the first map is sent. If reading or decoding throws, response stays null, which
		 * onReportResult treats as failure.
		 */
		protected Void sendReport(Map... paras) {

			ApiClient.ApiResponse response = ApiClient.request(this.context, completeReportUrl, "POST", paras[0]);
			try {
				this.response = ResponseDecoder.decode(ApiClient.readResponseBody(response));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onReportResult(Void result) {
			super.onPostExecute(result);
			// Null (decode failed) or an empty decoded string means failure. Any other non-empty
			// content counts as success; its contents are not inspected.
			if ((response == null) || (response.isEmpty())) {
				Toast.makeText(this.context, "举报失败", Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(this.context, "举报成功，我们会尽快处理", Toast.LENGTH_SHORT).show();
			}
			// The dialog closes after both outcomes.
			dismissDialog();
		}


		@Override
		protected Void doInBackground(Map... paras) {
			return sendReport(paras);
		}

		@Override
		protected void onPostExecute(Void result) {
			onReportResult(result);
		}
	}

	@Override
	public void onClick(View v) {
		// Categories map to codes "1" to "5" in layout order; an id that matches no case keeps the
		// starting value "1".
		String type="1";
		switch (v.getId()) {
		case R.id.tv_seqing_report_dialog:
		       type="1";
			break;
		case R.id.tv_ruma_report_dialog:
		       type="2";
			break;
		case R.id.tv_guanggao_report_dialog:
		       type="3";
			break;
		case R.id.tv_qizha_report_dialog:
		       type="4";
			break;
		case R.id.tv_other_report_dialog:
		       type="5";
			break;
		// Returns before the map is built, so no request is made.
		case R.id.tv_cancel_report_dialog:
			cancel();
			return;
		default:
			break;
		}
		Map<String, String> params = new HashMap<String, String>();
		// Reads the mobile from WaoApplication.currentUser, so a current user must be set before a
		// category is tapped.
		params.put("AppId", WaoApplication.currentUser.getMobile());
		params.put("Type", type);
		params.put("ID", targetId);
		// The task gets the host context, not the dialog, for the request and the toasts.
		new SubmitReportTask(this.hostContext).execute(params);
		}
	 

}
