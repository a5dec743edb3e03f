/*
 * Tells the user in a message dialog that no device was found, returns the screen to searching,
 * and sets the play state to Stop.
 */
package com.welvovik.android.screencapservicefree2;

final class ShowNotFoundRunnable implements Runnable {
	private final MainActivity activity;

	ShowNotFoundRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		MainActivity.createMessageDialog(activity, "Not found!").show();
		activity.showSearching();
		MainActivity.changePlayState(activity, PlayState.Stop, true);
	}
}
