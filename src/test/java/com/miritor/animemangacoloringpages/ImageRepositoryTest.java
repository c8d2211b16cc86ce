/*
 * Checks how ImageRepository reads its picture rows, feeding it text in place of the raw resources
 * through a wrapped context.
 */
package com.miritor.animemangacoloringpages;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageRepositoryTest {

    /** The app's context, with both picture databases read from the given text. */
    private static Context withDatabases(String rows) {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // Every raw resource id returns the same rows, with a fresh stream per call so each read
        // starts at the first byte.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(rows.getBytes());
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void aRepeatedNameKeepsItsFirstRow() {
        // Fields are separated by semicolons; ring_small appears again in the third row with a
        // different second field.
        ImageRepository pictures = new ImageRepository(withDatabases(
                "ring_small;ring_small;chime\nring_medium;ring_medium;none\nring_small;ring_large;none\n"));
        // The repeat is dropped: two pictures remain, and ring_small keeps index 0 and the first
        // row's third field, chime.
        assertEquals(2, pictures.getCount());
        assertEquals(0, pictures.indexOfVhd("ring_small"));
        assertEquals(1, pictures.indexOfVhd("ring_medium"));
        assertEquals("chime", pictures.getVhdDescription(pictures.indexOfVhd("ring_small")));
    }
}
