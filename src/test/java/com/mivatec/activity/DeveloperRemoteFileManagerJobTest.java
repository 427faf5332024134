package com.mivatec.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.mivatec.R;
import com.mivatec.fragments.developer.DeveloperFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.drive.ShadowGoogleAuthUtil;
import app.drive.SignedInDrive;
import driveserver.DriveServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleAuthUtil.class)
public class DeveloperRemoteFileManagerJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private DriveServer drive;

    @Before
    public void start() throws Exception {
        drive = SignedInDrive.start(context);
    }

    @After
    public void stop() throws Exception {
        SignedInDrive.stop(drive);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Developer mode's export opens the Drive file list: it shows the backup files and their folder's stats, a touched file is downloaded. */
    @Test
    public void driveFilesAreListedAndATouchedOneDownloaded() throws Exception {
        drive.put("sp.DNphone.workout.1.manifest", new byte[]{1, 2, 3});
        drive.put("sp.DNphone.workout.197001.2.vol", new byte[2045]);
        drive.put("notes.txt", new byte[]{9});

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DeveloperFragment()).commitNow();
        host.findViewById(R.id.developer_button_export).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();

        DeveloperRemoteFileManagerActivity manager = Robolectric.buildActivity(DeveloperRemoteFileManagerActivity.class, opened).setup().get();
        ListView list = manager.findViewById(R.id.list_view);
        idleUntil(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2", ((TextView) manager.findViewById(R.id.file_count)).getText().toString());
        assertEquals(String.format("%.2f KB", 2048 / 1024.0), ((TextView) manager.findViewById(R.id.database_size)).getText().toString());

        list.getAdapter().getView(1, null, list).performClick();
        File downloaded = new File(context.getFilesDir(), "developer/sp.DNphone.workout.197001.2.vol");
        idleUntil(() -> downloaded.length() == 2045);
        assertArrayEquals(new byte[2045], Files.readAllBytes(downloaded.toPath()));
    }
}
