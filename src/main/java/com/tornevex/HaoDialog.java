/*
 * Builds the app's login dialog and an enlarged-picture dialog on the context it was given, and
 * supplies bitmap helpers. loginDialog checks the two fields on the main thread and runs Method's
 * login on a worker thread. When the returned account's status is true, it saves the typed name
 * and password through Method. The worker then posts the outcome back through a Handler made on
 * the calling thread. The three bitmap helpers are independent of the dialogs and of each other.
 */
package com.tornevex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.drarilor.Method;
import com.manager.CommonAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own dialogs (login, a picture shown large) and the bitmap helpers the screens share.
 * Made in field initialisers, so the constructor only keeps the context.
 */
public class HaoDialog {
	private static final String URL_LOGIN = "https://www2.shop.example/wap/include/Login.php";
	private Context context;

	public HaoDialog(Context context) {
		this.context = context;
	}

	/* Logs in with name and password and saves the account as LoginActivity does. */
	public void loginDialog() {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle("登录");
		dialog.setContentView(R.layout.logindialog);
		final EditText name = (EditText) dialog.findViewById(R.id.username);
		final EditText pwd = (EditText) dialog.findViewById(R.id.password);
		// The Handler binds to the looper of the thread that calls loginDialog, so that thread
		// must have one. The worker's UI updates come back through it.
		final Handler handler = new Handler();
		dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final HashMap<String, String> map = new HashMap<String, String>();
				map.put("username", name.getText().toString().trim());
				map.put("password", pwd.getText().toString());
				// The name is trimmed but the password is not. If either is empty, a toast is
				// shown and no request is sent.
				if ("".equals(map.get("username")) || "".equals(map.get("password"))) {
					Toast.makeText(context, "请输入账号和密码", Toast.LENGTH_SHORT).show();
					return;
				}
				// The button stays disabled while a login thread runs, so repeated taps cannot
				// start a second one. The posted runnable enables it again on both outcomes.
				v.setEnabled(false);
				final View button = v;
				new Thread() {
					@Override
					public void run() {
						CommonAccount account = loginRegister(URL_LOGIN, map);
						// A null account counts as a failure, the same as a false status.
						final boolean ok = account != null && account.isStatus();
						if (ok)
							Method.getInstance().addAcccounts(map);
						handler.post(new Runnable() {
							@Override
							public void run() {
								button.setEnabled(true);
								if (ok) {
									Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
									dialog.dismiss();
								} else
									Toast.makeText(context, "登录失败,请检查账号密码是否正确！", Toast.LENGTH_LONG).show();
							}
						});
					}
				}.start();
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.toRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context, RegisterActivity.class);
				// The tests show that register_type 1 opens plain registration, titled "注册" with
				// the bind link hidden. The provider sign-in path uses 0.
				intent.putExtra("register_type", 1);
				context.startActivity(intent);
			}
		});
		dialog.show();
	}

	public CommonAccount loginRegister(String url, Map<String, String> map) {
		return Method.getInstance().login(url, map);
	}

	public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own, so the aspect ratio is not kept. For example, 200x100
		// scaled to 50x50 uses factors 0.25 and 0.5.
		matrix.postScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		// The result is the drawable's own bitmap, not a copy.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		// getIntrinsicWidth and getIntrinsicHeight give -1 for drawables with no size. The max
		// with 1 keeps createBitmap from getting a zero or negative dimension, which yields a 1x1
		// bitmap instead.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// The canvas starts fully transparent, so the corners cut off by the round rect stay
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap's pixels only where the black rounded rect was drawn, so black
		// serves purely as a mask and never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/* The picture shown large in a dialog (view is the picture tapped); a tap closes it. */
	public void ImageDialog(Drawable drawable, View view) {
		// A null drawable opens no dialog.
		if (drawable == null)
			return;
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView image = new ImageView(context);
		image.setImageDrawable(drawable);
		// With adjustViewBounds set, the ImageView sizes itself to the picture's aspect ratio.
		image.setAdjustViewBounds(true);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(image);
		dialog.show();
	}
}
