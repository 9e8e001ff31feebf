package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's (obfuscated) alert dialog: a platform AlertDialog, built by
 * c.a with a message or view, OK / Cancel buttons (platform labels) and a cancel listener.
 */
public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** The builder: every setter returns it, b() makes the dialog. */
	public static class a {
		private final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean cancelable = true;

		public a(Context context) {
			this.context = context;
		}

		/** Keeps the dialog cancelable. */
		public a a() {
			cancelable = true;
			return this;
		}

		public a a(View view) {
			this.view = view;
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/** The negative (Cancel) button. */
		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		public c b() {
			c dialog = new c(context);
			if (message != null)
				dialog.setMessage(message);
			if (view != null)
				dialog.setView(view);
			if (positive != null)
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
			if (negative != null)
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
