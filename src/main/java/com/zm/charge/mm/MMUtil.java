/*
 * Shows a long toast; the caller must be on a thread with a looper, as Toast requires.
 */
package com.zm.charge.mm;

import android.content.Context;
import android.widget.Toast;

public class MMUtil {

	public static void ShowToast(Context ctx, String tip) {
		Toast.makeText(ctx, tip, Toast.LENGTH_LONG).show();
	}
}
