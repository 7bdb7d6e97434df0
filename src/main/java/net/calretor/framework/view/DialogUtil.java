/*
 * Builds and shows a toast or an AlertDialog in one static call and returns nothing, so callers
 * can't dismiss them later. A button given a null listener just closes its dialog, and the
 * resource-id overloads resolve their strings through the context.
 */
package net.calretor.framework.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.Toast;

/**
 * ダイアログ、トースト表示
 */
public class DialogUtil {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Gravity is applied with zero x and y offsets; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
	 */
	public static void showToast(Context context, String msg, int duration, int gravity) {
		Toast toast = Toast.makeText(context, msg, duration);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/**
	 * Gravity comes before msg here, the reverse of the four-argument form, which this calls with
	 * LENGTH_SHORT.
	 */
	public static void showToast(Context context, int gravity, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT, gravity);
	}

	/**
	 * Both ids are resolved with getString before delegating, and no icon is set.
	 */
	public static void showAlert(Context context, int title, int msg) {
		showAlert(context, context.getString(title), context.getString(msg), null);
	}

	public static void showAlert(Context context, String title, String msg, Drawable icon) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setIcon(icon)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Only the positive button runs code; the negative one only closes the dialog.
	 */
	public static void showConfirm(Context context, int title, int msg, int posText, int negText,
			OnClickListener onPos) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(posText, onPos).setNegativeButton(negText, null).show();
	}

	public static void showConfirm(Context context, int title, int msg, int posText, int negText,
			OnClickListener onPos, int neutralText, OnClickListener onNeutral) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(posText, onPos).setNegativeButton(negText, null)
				.setNeutralButton(neutralText, onNeutral).show();
	}

	/**
	 * The labels are the system OK and Cancel, and unlike the forms above, the negative button
	 * also gets a listener.
	 */
	public static void showConfirm(Context context, int title, int msg, OnClickListener onPos,
			OnClickListener onNeg, int neutralText, OnClickListener onNeutral) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, onPos).setNegativeButton(android.R.string.cancel, onNeg)
				.setNeutralButton(neutralText, onNeutral).show();
	}

	/**
	 * There is no title; the listener receives the index of the tapped entry in the array
	 * resource, and picking an entry closes the dialog.
	 */
	public static void showSelectDialog(Context context, int itemsArray, int cancelText, OnClickListener listener) {
		new AlertDialog.Builder(context).setItems(itemsArray, listener)
				.setNegativeButton(cancelText, null).show();
	}

	public static void showSelectDialog(Context context, int title, String[] items, int cancelText,
			OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setItems(items, listener)
				.setNegativeButton(cancelText, null).show();
	}

	public static void showSelectDialog(Context context, String title, int itemsArray, int cancelText,
			OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setItems(itemsArray, listener)
				.setNegativeButton(cancelText, null).show();
	}

	/**
	 * The given EditText is configured and becomes the dialog body, so onOk reads the typed text
	 * through the caller's own reference.
	 */
	public static void showEditDialog(Context context, EditText edit, int title, int hint, String text,
			int inputType, OnClickListener onOk) {
		edit.setHint(hint);
		edit.setText(text);
		edit.setInputType(inputType);
		new AlertDialog.Builder(context).setTitle(title).setView(edit)
				.setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * checked must be the same length as items; there is no cancel button, so only OK or Back
	 * closes the dialog.
	 */
	public static void showCheckListDialog(Context context, int title, String[] items, int okText,
			boolean[] checked, OnMultiChoiceClickListener onCheck, OnClickListener onOk) {
		new AlertDialog.Builder(context).setTitle(title).setMultiChoiceItems(items, checked, onCheck)
				.setPositiveButton(okText, onOk).show();
	}

	/**
	 * checkedIndex is parsed as a number, so "2" preselects the third entry, and a non-numeric or
	 * null string throws NumberFormatException before anything is shown.
	 */
	public static void showRadioListDialog(Context context, int title, int itemsArray, int okText,
			String checkedIndex, OnClickListener onItem, OnClickListener onOk) {
		new AlertDialog.Builder(context).setTitle(title)
				.setSingleChoiceItems(itemsArray, Integer.parseInt(checkedIndex), onItem)
				.setPositiveButton(okText, onOk).show();
	}
}
