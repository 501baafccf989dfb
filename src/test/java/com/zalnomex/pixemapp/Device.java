package com.zalnomex.pixemapp;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.system.StructStatVfs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone that Robolectric plays, for the start and the tests: a back camera with zoom and a recording profile, Bluetooth
 * on, a signed package and storage with a known free space. Robolectric's own device lacks these; the shadows
 * are named in robolectric.properties.
 */
public final class Device {
    /** Free bytes that the storage reports: 2^30, one GiB. */
    public static final long FREE_BYTES = 4096L * 262144L;

    private Device() {
    }

    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // The back camera's high-quality recording profile, which MediaRecorder starts from.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                17000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1})};
    }

    /** A phone camera reports zoom, video sizes, focus modes and its view angle. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (parameters.get("zoom-ratios") == null) {
                parameters.set("zoom-supported", "true");
                parameters.set("max-zoom", "4");
                parameters.set("zoom-ratios", "100,200,400,600,800");
                parameters.set("zoom", "0");
                parameters.set("video-size-values", "1920x1080,1280x720,854x480,640x480");
                parameters.set("preview-size-values", "1920x1080,1280x720,640x480");
                parameters.set("focus-mode-values", "auto,continuous-video");
                parameters.set("horizontal-view-angle", "60");
            }
            return parameters;
        }

        /** The camera stays mounted at its angle when the display turns (ShadowCamera would store the display's). */
        @Implementation
        @Override
        protected void setDisplayOrientation(int degrees) {
            Camera.CameraInfo mounted = new Camera.CameraInfo();
            Camera.getCameraInfo(0, mounted);
            super.setDisplayOrientation(degrees);
            ShadowCamera.addCameraInfo(0, mounted);
        }
    }

    /** Android opens a folder read-only, as the storage checks do; the JVM cannot, so /dev/null stands in. */
    @Implements(ParcelFileDescriptor.class)
    public static class PhoneFiles extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor open(File file, int mode) throws FileNotFoundException {
            return ShadowParcelFileDescriptor.open(file.isDirectory() ? new File("/dev/null") : file, mode);
        }
    }

    /** The file system statistics of the phone's storage: FREE_BYTES free. */
    @Implements(className = "libcore.io.Linux")
    public static class PhoneStorage extends ShadowLinux {
        @Implementation
        protected StructStatVfs fstatvfs(FileDescriptor fd) {
            return new StructStatVfs(4096, 4096, 524288, 262144, 262144, 1000, 500, 500, 0, 0, 255);
        }
    }
}
