package com.zalnomex.pixemapp;

/**
 * Thrown by VideoStorageUtil when the permission on a picked storage location cannot be kept.
 */
public class VideoStoragePermissionException extends Exception {
}
