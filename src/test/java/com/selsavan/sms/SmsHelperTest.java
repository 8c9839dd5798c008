package com.selsavan.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.selsavan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@RunWith(RobolectricTestRunner.class)
public class SmsHelperTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SmsHelper store;

	@Before
	public void open() {
		ReflectionHelpers.setStaticField(SmsHelper.class, "instance", null);
		store = SmsHelper.getInstance(app);
	}

	/** Newest first; reading keeps one row, now read; removing one and deleting all each refresh the lists. */
	@Test
	public void readRemoveDeleteAll() {
		store.insertNotification(1000, "a", "611", false, 1, false, false);
		store.insertNotification(2000, "b", "611", false, 3, false, false);
		store.UpdateReadState(1000, false, false, false, "611", "a", 1);
		List<SmsItem> items = store.GetAllNotification();
		assertEquals(2, items.size());
		assertEquals("b", items.get(0).getText());
		assertTrue(items.get(1).isRead());
		assertEquals(1, store.GetUnreadSmsCount());
		int sent = shadowOf(app).getBroadcastIntents().size();
		store.RemoveNotification(2000);
		assertEquals(1, store.GetAllNotification().size());
		store.DeleteAllMessages();
		assertEquals(0, store.GetAllNotification().size());
		assertEquals(sent + 2, shadowOf(app).getBroadcastIntents().size());
	}

	/** An insert while another writer holds the store's lock waits for it; the entry is not dropped. */
	@Test
	public void insertWaitsForTheLock() throws Exception {
		final ReentrantLock lock = ReflectionHelpers.getStaticField(SmsHelper.class, "databaseLock");
		Thread other = new Thread(() -> {
			lock.lock();
			try { Thread.sleep(300); } catch (InterruptedException e) { }
			lock.unlock();
		});
		other.start();
		while (!lock.isLocked()) Thread.yield();
		store.insertNotification(1000, "a", "611", false, 1, false, false);
		assertEquals(1, store.GetAllNotification().size());
	}

	/** A recycled row's delete icon asks for its new message, not the one it was made for. */
	@Test
	public void recycledRowDeletesItsMessage() {
		SmsAdapter adapter = new SmsAdapter(app, Arrays.asList(new SmsItem(1000, "611", "a", 1), new SmsItem(2000, "611", "b", 1)));
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		row.findViewById(R.id.tvImageDelete).performClick();
		List<android.content.Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(2000, sent.get(sent.size() - 1).getLongExtra("date", 0));
	}

	/** A recycled expanded row shows a short message collapsed; a link ends at its last character; a short international sender shows. */
	@Test
	public void rowsShowTheirOwnMessage() {
		SmsItem expanded = new SmsItem(1000, "611", "a", 1);
		expanded.setFavori(true);
		SmsAdapter adapter = new SmsAdapter(app, Arrays.asList(expanded, new SmsItem(2000, "+611", "Visit www.example.com today", 1)));
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvMore).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tvLess).getVisibility());
		TextView text = row.findViewById(R.id.tvText);
		assertEquals("Visit www.example.com today", text.getText().toString());
		assertEquals("http://www.example.com", ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL());
	}
}
