package com.ixsaro.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A ListPreference whose dialog picks several of its entries. The chosen entry values are saved
 * as one String, joined by SEPARATOR.
 */
public class MultiItemListPreference extends ListPreference {
	public static final String SEPARATOR = ";";

	/**
	 * Checked state of each entry value, built when the dialog opens and read when it closes; null
	 * until the first dialog.
	 */
	private boolean[] checkedItems;

	public MultiItemListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Splits a saved value into its items. Null or empty text gives an empty list.
	 */
	public static List<String> getListFromValues(String values) {
		if (values == null || values.length() == 0) {
			return new ArrayList<String>();
		}
		// String.split drops trailing empty items, e.g. "a;b;" gives [a, b]; ";" has no special
		// meaning in a regex.
		return new ArrayList<String>(Arrays.asList(values.split(SEPARATOR)));
	}

	public static String getValuesFromList(Collection<String> items) {
		return TextUtils.join(SEPARATOR, items);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		List<String> chosen = getListFromValues(getValue());
		checkedItems = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			// Example: entry values a, b, c with the saved value "a;c" give [true, false, true].
			checkedItems[i] = chosen.contains(values[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Keeps the array current as boxes are ticked, for onDialogClosed to read.
				checkedItems[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling leaves the stored value untouched.
		if (!positiveResult || checkedItems == null) {
			return;
		}
		CharSequence[] values = getEntryValues();
		List<String> chosen = new ArrayList<String>();
		for (int i = 0; i < values.length; i++) {
			if (checkedItems[i]) {
				chosen.add(values[i].toString());
			}
		}
		// Saved in entry-value order, not tick order; nothing ticked saves "".
		String value = getValuesFromList(chosen);
		// A change listener that returns false vetoes the save.
		if (callChangeListener(value)) {
			setValue(value);
		}
	}
}
