/*
 * Stand-in for the Samsung multi-window drop listener (com.samsung.spensdk.multiwindow_applistener
 * .SMultiWindowDropListener). The Samsung SDK is not served by any registry; this plain stand-in is
 * a drag listener that hands a drop to onDrop. It is only built where multi-window is supported,
 * which the SMultiWindowManager stand-in never reports.
 */
package com.samsung.spensdk.multiwindow_applistener;

import android.view.DragEvent;
import android.view.View;

public abstract class SMultiWindowDropListener implements View.OnDragListener {

	public abstract void onDrop(DragEvent event);

	@Override
	public boolean onDrag(View view, DragEvent event) {
		if (event.getAction() == DragEvent.ACTION_DROP) {
			onDrop(event);
		}
		return true;
	}
}
