/*
 * Shows toasts and AlertDialogs. Every method that takes an Activity posts its work with
 * runOnUiThread, so those can be called from background threads; the Activity-less toast methods
 * use the App context and run on the calling thread. Dialog variants differ in which buttons they
 * add, their labels, whether back or outside taps can dismiss them, and which callbacks run.
 * Button listeners run on the UI thread when pressed.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melbenix.mapcelmsgmapa.App;
import com.melbenix.mapcelmsgmapa.ChatsActivity;
import com.melbenix.mapcelmsgmapa.ConversationActivity;
import com.melbenix.mapcelmsgmapa.R;

public class MsgBox {

	/**
	 * Gravity centers the toast horizontally with no offset; unlike the Activity overloads it
	 * doesn't switch threads, so the caller must be on a thread with a Looper, normally the main
	 * thread.
	 */
	public static void showToastCenter(String Message) {
		Context context = App.getContext();
		Toast toast = Toast.makeText(context,Message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0) ;
		toast.show();
	}

	/**
	 * Same as showToastCenter with the default toast position.
	 */
	public static void showToast(String Message) {
		Context context = App.getContext();
		Toast toast = Toast.makeText(context,Message, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Posts to the given Activity's UI thread so it can be called from any thread; the toast uses
	 * the Activity as its context.
	 */
	public static void showToast(final Activity Act, final String Msg) {
		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Act, Msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Short-duration twin of showToast(Activity, String).
	 */
	public static void showToastShort(final Activity Act, final String Msg) {
	    Act.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
		        Toast.makeText(Act, Msg, Toast.LENGTH_SHORT).show();
	        }
	    });
	}

	/**
	 * Picks the chats screen first and the conversation screen second, each only while its static
	 * instance is set and FOCUSED is true; if neither qualifies the alert is dropped without
	 * notice.
	 */
	public static void AlrtResolveAct(String title, String body) {
		Activity mInstance = null;
		if ( ChatsActivity.mInstance != null && ChatsActivity.FOCUSED)
			mInstance = ChatsActivity.mInstance;
		else if ( ConversationActivity.mInstance != null && ConversationActivity.FOCUSED)
			mInstance = ConversationActivity.mInstance;

		if (mInstance != null) {
			final Activity Act = mInstance;
			Act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Act);
					builder.setMessage(body);
					builder.setTitle(title);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
		}
	}

	/**
	 * Not cancelable, so back and outside taps don't close it; the only way out is Ok, which runs
	 * callback, after which the dialog closes.
	 */
	public static void Alrt_ON_CLOSE(Activity Act, final String title, final String body, DialogInterface.OnClickListener callback) {

		final DialogInterface.OnClickListener callbackOK = callback;

		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Act);
				builder.setMessage(body);
				builder.setTitle(title);
				builder.setPositiveButton("Ok", callbackOK);
				builder.setCancelable(false);
				builder.show();
			}
		});
	}

	/**
	 * Ok only dismisses; the dialog stays cancelable.
	 */
	public static void Alrt(Activity Act, final String title, final String body) {
		final Activity Act2 = Act;

		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Act2);
				builder.setMessage(body);
				builder.setTitle(title);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * With btnCancel true a Cancelar button is added whose null listener just closes the dialog;
	 * callback runs only for Ok.
	 */
	public static void Alrt(Activity Act, final String title, final String body, final boolean btnCancel, DialogInterface.OnClickListener callback) {
		final Activity Act2 = Act;

		final DialogInterface.OnClickListener callbackOK = callback;
		final boolean btnBancelar = btnCancel;

		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(Act2);
				builder.setMessage(body);
				builder.setTitle(title);
				if (btnBancelar) {
					builder.setNegativeButton("Cancelar", null);
				}
				builder.setPositiveButton("Ok", callbackOK);
				builder.show();
			}
		});
	}

	/**
	 * Same as Alrt_ON_CLOSE but with a caller-chosen label for the single button.
	 */
	public static void Alrt(Activity Act, final String title, final String body, final String ButtonOkText, DialogInterface.OnClickListener callback) {
		final Activity Act2 = Act;

		final DialogInterface.OnClickListener callbackOK = callback;
		final String textButtonOk = ButtonOkText;

		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Act2);
				builder.setMessage(body);
				builder.setTitle(title);
				builder.setPositiveButton(textButtonOk, callbackOK);
				builder.setCancelable(false);
				builder.show();
			}
		});
	}

	/**
	 * Cancelar only dismisses; callback runs for the OK button alone, and back or outside taps
	 * close the dialog without calling it.
	 */
	public static void Alrt_OK_CANCEL(Activity Act, final String title, final String body, final String ButtonOkText, DialogInterface.OnClickListener callback) {
		final Activity Act2 = Act;

		final DialogInterface.OnClickListener callbackOK = callback;
		final String textButtonOk = ButtonOkText;

		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Act2);
				builder.setMessage(body);
				builder.setTitle(title);
				builder.setPositiveButton(textButtonOk, callbackOK);
				builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Same as the overload above with the OK label fixed to Ok.
	 */
	public static void Alrt_OK_CANCEL(Activity Act, final String title, final String body, DialogInterface.OnClickListener callback) {
		final Activity Act2 = Act;

		final DialogInterface.OnClickListener callbackOK = callback;

		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Act2);
				builder.setMessage(body);
				builder.setTitle(title);
				builder.setPositiveButton("Ok", callbackOK);
				builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Both buttons get caller listeners; since the dialog is cancelable, a back press closes it
	 * without calling either one.
	 */
	public static void Alrt_OK_CANCEL2(Activity Act, final String title, final String body, DialogInterface.OnClickListener callbackOK, final DialogInterface.OnClickListener callbackCANCEL) {
		final Activity Act2 = Act;

		final DialogInterface.OnClickListener callbackOK2 = callbackOK;
		final DialogInterface.OnClickListener callbackCANCEL2 = callbackCANCEL;

		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Act2);
				builder.setMessage(body);
				builder.setTitle(title);
				builder.setPositiveButton("Ok", callbackOK2);
				builder.setNegativeButton("Cancelar", callbackCANCEL2);
				builder.show();
			}
		});
	}
	/**
	 * Positive and neutral buttons carry caller labels and listeners; Cancelar in the negative
	 * slot only dismisses.
	 */
	public static void Alrt_TWO_BTN(final Activity Act, final String title, final String body
			, final String btn_ONE_TITLE, final DialogInterface.OnClickListener callback_ONE_BTN
			, final String btn_TWO_TITLE, final DialogInterface.OnClickListener callback_TWO_BTN) {
		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Act);
				builder.setMessage(body);
				builder.setTitle(title);
				builder.setPositiveButton(btn_ONE_TITLE, callback_ONE_BTN);
				builder.setNeutralButton(btn_TWO_TITLE, callback_TWO_BTN);
				builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * The prompts layout must contain an EditText with id txtPass. OnSuccess receives that
	 * EditText itself, not its text, so the listener reads the value; Cancelar calls OnFailed with
	 * null, and a back press calls neither.
	 */
	public static void Alrt_Password_OK_CANCEL(Activity Act, final String title, final String body, final String ButtonOkText, final MessageBoxListener listener) {
		final Activity Act2 = Act;

		Act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater li = LayoutInflater.from(Act2);
				final View promptsView = li.inflate(R.layout.prompts, null);
				final EditText input = (EditText) promptsView.findViewById(R.id.txtPass);
				AlertDialog.Builder builder = new AlertDialog.Builder(Act2);
				builder.setView(promptsView);

				builder.setMessage(body);
				builder.setTitle(title);
				builder.setPositiveButton(ButtonOkText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.OnSuccess(input);
					}
				});
				builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.OnFailed(null);
					}
				});

				builder.show();
			}
		});
	}

	/**
	 * Arguments are typed Object; the password dialog passes an EditText to OnSuccess and null to
	 * OnFailed.
	 */
	public interface MessageBoxListener {
		void OnSuccess(Object input);
		void OnFailed(Object input);
	}
}
