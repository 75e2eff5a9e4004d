package com.lorlador.android.activities;

import android.view.MenuItem;

/**
 * This is a base LorladorParentActivty class for sub activities. The up
 * behavior for each will be uniform so this class defines it.
 */
public abstract class BaseLorladorUpFinishActivity extends NavMenuActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// Up simply finishes this activity, returning to whatever lies below it, rather than
		// opening a fixed parent.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
