/*
 * Tests config hot reload through ConfigReloader as two context XML files wire it, one using
 * confMap and one using confListMap. ModDao plays the modification table with one time per
 * confType, and CountingConfig counts refresh() calls. Each context must refresh once at start,
 * once more after a newer modTime, and not again while the time stays the same. Setting both maps
 * on one reloader must fail.
 */
package com.cynerio.commons.config;

import static com.cynerio.commons.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.config.dao.ConfigModDao;
import com.cynerio.commons.config.model.ConfigModInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Config hot reload as a context XML wires it.
 */
class ConfigReloaderTest {

    /** The program's DAO: one modification time a confType. */
    public static class ModDao implements ConfigModDao {
        /**
         * The list is synchronized because the test thread calls touch() while the reloader reads
         * the list.
         */
        private final List<ConfigModInfo> infos = Collections.synchronizedList(new ArrayList<>());

        public void touch(String confType, long time) {
            ConfigModInfo info = new ConfigModInfo();
            info.setConfType(confType);
            info.setModTime(new Date(time));
            // Removing the old row first keeps at most one ConfigModInfo per confType, so a touch
            // replaces the time instead of adding a second row.
            infos.removeIf(old -> old.getConfType().equals(confType));
            infos.add(info);
        }

        @Override
        public List<ConfigModInfo> getConfigModInfoList() {
            // Returns a snapshot copy, so a reader iterates without seeing a later touch() change
            // the list under it.
            return new ArrayList<>(infos);
        }
    }

    /** A reloadable config that counts its refreshes. */
    public static class CountingConfig implements ConfigReloadable {
        public final AtomicInteger refreshes = new AtomicInteger();

        @Override
        public void refresh() {
            refreshes.incrementAndGet();
        }

        @Override
        public boolean isLoaded() {
            // Reports loaded only after the first refresh, which makes the reloader's first pass
            // refresh it (count 1).
            return refreshes.get() > 0;
        }
    }

    private void assertReloadOnce(String contextPath) throws Exception {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(contextPath)) {
            ModDao dao = ctx.getBean(ModDao.class);
            CountingConfig config = ctx.getBean("userConfig", CountingConfig.class);

            assertTrue(await(() -> config.refreshes.get() == 1, 3000), "not loaded yet: refreshed at start");
            dao.touch("user", System.currentTimeMillis());
            assertTrue(await(() -> config.refreshes.get() == 2, 4000), "newer modTime: refreshed");
            // After a further 2200 ms with no new touch, the count must still be 2.
            Thread.sleep(2200);
            assertEquals(2, config.refreshes.get(), "same modTime: no more refreshes");
        }
    }

    @Test
    void confMapReloadsWhenModTimeMovesForward() throws Exception {
        assertReloadOnce("context/config-reloader-map.xml");
    }

    @Test
    void confListMapReloadsEachMember() throws Exception {
        assertReloadOnce("context/config-reloader-list.xml");
    }

    @Test
    void confMapAndConfListMapExcludeEachOther() {
        ConfigReloader reloader = new ConfigReloader();
        // After confMap is set, setConfListMap must throw, even with an empty map.
        reloader.setConfMap(Collections.emptyMap());
        assertThrows(RuntimeException.class, () -> reloader.setConfListMap(Collections.emptyMap()));
    }
}
