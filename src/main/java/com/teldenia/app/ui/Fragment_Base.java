/*
 * Base fragment that redraws on every resume through the abstract `refreshDisplay`, and flushes
 * the shared image cache whenever it is paused.
 */
package com.teldenia.app.ui;

import android.support.v4.app.Fragment;

import com.teldenia.app.common.ImageLoadHelper;

public abstract class Fragment_Base extends Fragment {

	@Override
	public void onResume() {
		super.onResume();

		refreshDisplay();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		ImageLoadHelper.getInstance().getCache().flush();
	}

	abstract void refreshDisplay();
}
