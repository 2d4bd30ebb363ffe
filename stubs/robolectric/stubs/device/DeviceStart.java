/*
 * Stands in for the state of the device that an app's process finds when it starts: external
 * storage mounted at one root (the same for every run in a JVM, emptied at each start), with DCIM,
 * Pictures and the other public directories under it as on a device; one volume with plenty of
 * free space (64 GiB, about 38 GiB of it available) for every StatFs; the cameras free for this app
 * (DeviceCamera); the media provider (DeviceMediaStore) serving the `media` authority; the
 * platform's permission groups for the camera, phone and storage, labelled as a device labels
 * them; and an accelerometer, whose readings a test sends through ShadowSensorManager as the device
 * is held. Robolectric starts every run with storage removed, empty StatFs figures, its own media
 * provider, no permission groups and no sensors, and resets them after each run, so this sets them
 * up again just before the application's onCreate, which Robolectric calls through
 * Instrumentation.callApplicationOnCreate in every run. A test can still change them afterwards
 * through Robolectric's shadows (ShadowEnvironment, ShadowStatFs) and DeviceCamera.
 * Extends Robolectric's ShadowInstrumentation, which keeps all its behaviour.
 */
package stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Instrumentation.class)
public class DeviceStart extends ShadowInstrumentation {

    private static final int BLOCKS = 16 * 1024 * 1024;        // 64 GiB of 4 KiB blocks
    private static final int FREE_BLOCKS = 10 * 1024 * 1024;   // 40 GiB
    private static final int AVAILABLE_BLOCKS = 10_000_000;    // what apps may use of it

    private static Path sStorage;

    @RealObject private Instrumentation instrumentation;

    @Implementation
    protected void callApplicationOnCreate(Application application) {
        Path storage = freshStorage();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", BLOCKS, FREE_BLOCKS, AVAILABLE_BLOCKS);
        DeviceCamera.setHeldByAnotherApp(false);

        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.name = DeviceMediaStore.class.getName();
        info.exported = true;
        DeviceMediaStore mediaStore = new DeviceMediaStore();
        mediaStore.attachInfo(application, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);

        ShadowPackageManager packages = Shadow.extract(application.getPackageManager());
        for (String label : new String[] {"Camera", "Phone", "Storage"}) {
            PermissionGroupInfo group = new PermissionGroupInfo();
            group.name = "android.permission-group." + label.toUpperCase(Locale.ROOT);
            group.packageName = "android";
            group.nonLocalizedLabel = label;
            packages.addPermissionGroupInfo(group);
        }

        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        ((ShadowSensorManager) Shadow.extract(sensors)).addSensor(
                ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        reflector(InstrumentationReflector.class, instrumentation).callApplicationOnCreate(application);
    }

    /**
     * The same root for every run in this JVM, as a device keeps its storage at one place; the
     * app may keep paths under it in statics. Each run finds it empty.
     */
    private static Path freshStorage() {
        try {
            if (sStorage == null) {
                sStorage = Files.createTempDirectory("external-storage");
            }
            try (Stream<Path> paths = Files.walk(sStorage)) {
                paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(sStorage))
                        .forEach(path -> path.toFile().delete());
            }
            return sStorage;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @ForType(Instrumentation.class)
    interface InstrumentationReflector {
        @Direct
        void callApplicationOnCreate(Application application);
    }
}
