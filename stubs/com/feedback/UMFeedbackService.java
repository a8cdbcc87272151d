// Stand-in for an outside user-feedback service: no replies ever come, and the feedback screen is
// a plain dialog that sends nothing.
package com.feedback;

import android.app.AlertDialog;
import android.content.Context;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		new AlertDialog.Builder(context).setTitle("意见反馈")
				.setMessage("反馈服务在此版本中不可用。").setPositiveButton("确定", null).show();
	}
}
