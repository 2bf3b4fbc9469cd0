package app.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ReadMarkStore's asynchronous read marks, each call awaited through its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadMarkStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void setRead(int articleId, boolean isRead) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Waits for the callback, for at most ten seconds, so the next call sees the change.
        ReadMarkStore.setRead(context, articleId, isRead, (id, read) -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private List<?> readIds() throws InterruptedException {
        // Synchronized because the callback may fill it on another thread.
        List<Object> ids = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        ReadMarkStore.loadReadIds(context, loaded -> { ids.addAll(loaded); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return ids;
    }

    @Test
    public void marksAnArticleReadThenUnreadInPlace() throws Exception {
        // Articles an earlier test's reader read stay read before these.
        List<Object> read = new ArrayList<>(readIds());
        setRead(42, true);
        setRead(7, true);
        // New ids are expected at the end, in the order they were marked.
        read.addAll(List.of(42, 7));
        assertEquals(read, readIds());
        assertTrue(ReadMarkStore.containsId(readIds(), 42));

        setRead(42, false);
        // Removes the value 42, not the element at index 42.
        read.remove(Integer.valueOf(42));
        assertEquals(read, readIds());
    }
}
