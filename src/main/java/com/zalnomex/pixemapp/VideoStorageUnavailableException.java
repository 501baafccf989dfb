package com.zalnomex.pixemapp;

/**
 * Thrown by VideoStorageUtil when no storage location (SAF tree or media store) can be used.
 */
public class VideoStorageUnavailableException extends Exception {
}
