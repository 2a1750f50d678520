/*
 * The states of a download, stored by name in its record.
 */
package com.pribeno.cabinetguru.repository.model;

public enum DownloadState {
	WAITING, STARTED, STOPPED, FINISHED, ERROR
}
