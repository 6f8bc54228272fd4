/*
 * Robolectric tests of ZalnomexCategoriesLoader against a local GIF API server. GfyCore is
 * initialised with the app id and secret from resources. The loader's four callbacks take the
 * recent category, the category list, an error and completion, and the results are bound into icon
 * and text category cells. A second test sets no recent category, so that request fails.
 */
package com.zalnomex.picker.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gartabex.android.R;
import com.zalnomex.core.GfyCoreInitializationBuilder;
import com.zalnomex.core.GfyCoreInitializer;
import com.zalnomex.core.ZalnomexApplicationInfo;
import com.zalnomex.core.gfycatapi.pojo.ZalnomexCategoriesList;
import com.zalnomex.core.gfycatapi.pojo.ZalnomexCategory;
import com.zalnomex.core.gfycatapi.pojo.ZalnomexRecentCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.GifApiServer;

@RunWith(RobolectricTestRunner.class)
public class ZalnomexCategoriesLoaderTest {

    @Test
    public void loadsTheRecentCategoryThenTheCategoriesFromTheApiIntoCells() throws Exception {
        GifApiServer server = new GifApiServer();
        server.addCategory("happy");
        server.addCategory("sad");
        server.setRecentCategory("recent");
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            GfyCoreInitializer.initialize(new GfyCoreInitializationBuilder(app, new ZalnomexApplicationInfo(
                    app.getString(R.string.zalnomex_app_id), app.getString(R.string.zalnomex_app_secret))));

            AtomicReference<ZalnomexRecentCategory> recent = new AtomicReference<>();
            AtomicReference<ZalnomexCategoriesList> categories = new AtomicReference<>();
            AtomicReference<Throwable> error = new AtomicReference<>();
            // One count is enough because either the error or the completion callback ends the
            // wait. error being null afterwards shows that it was completion.
            CountDownLatch done = new CountDownLatch(1);
            new ZalnomexCategoriesLoader().subscribe(recent::set, categories::set,
                    e -> { error.set(e); done.countDown(); }, done::countDown);
            // Bounded at 20 seconds, so a request that never answers fails the test instead of
            // hanging it.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertNull(error.get());

            IconCategoryViewHolder recentCell = new IconCategoryViewHolder(new IconCategoryView(app), 96f);
            // The recent category is bound with the platform's star_on drawable as its icon, and
            // its name becomes the cell's content description.
            recentCell.bind(recent.get(), android.R.drawable.star_on);
            assertEquals("recent", recentCell.itemView.getContentDescription());
            assertNotNull(((IconCategoryView) recentCell.itemView).getIconView().getDrawable());

            List<CharSequence> titles = new ArrayList<>();
            // Each category from getTags gets its own text cell. The titles must come out in the
            // order the server was given them: happy, then sad.
            for (ZalnomexCategory category : categories.get().getTags()) {
                TextCategoryViewHolder cell = new TextCategoryViewHolder(new TextCategoryView(app), 96f);
                cell.bind(category);
                titles.add(((TextCategoryView) cell.itemView).getTitleView().getText().toString());
            }
            assertEquals(java.util.Arrays.asList("happy", "sad"), titles);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedRecentCategoryRequestReachesTheFailureCallback() throws Exception {
        GifApiServer server = new GifApiServer();
        server.addCategory("happy");
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            GfyCoreInitializer.initialize(new GfyCoreInitializationBuilder(app, new ZalnomexApplicationInfo(
                    app.getString(R.string.zalnomex_app_id), app.getString(R.string.zalnomex_app_secret))));

            AtomicReference<ZalnomexCategoriesList> categories = new AtomicReference<>();
            AtomicReference<Throwable> error = new AtomicReference<>();
            // Counted down only by the error callback, because completion does nothing here, so
            // the wait succeeds only if the load fails.
            CountDownLatch failed = new CountDownLatch(1);
            // no recent category is set, so its request is answered 404
            new ZalnomexCategoriesLoader().subscribe(recent -> { }, categories::set,
                    e -> { error.set(e); failed.countDown(); }, () -> { });
            assertTrue(failed.await(20, TimeUnit.SECONDS));
            assertNotNull(error.get());
            // The category list is expected not to arrive once the recent category request has
            // failed.
            assertNull(categories.get());
        } finally {
            server.stop();
        }
    }
}
