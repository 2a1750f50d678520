/*
 * Pause and resume callbacks fired by a notification tap, given its timestamp tag.
 */
package com.pribeno.cabinetguru.download;

interface NotificationOperation {

	void pause(String timestamp);

	void play(String timestamp);
}
