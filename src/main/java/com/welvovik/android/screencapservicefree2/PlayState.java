/*
 * The four playback states MainActivity.changePlayState takes, for example Playing after start and
 * Stop after stop.
 */
package com.welvovik.android.screencapservicefree2;

enum PlayState {
	Playing, Playing_Popup, Stop_Popup, Stop
}
