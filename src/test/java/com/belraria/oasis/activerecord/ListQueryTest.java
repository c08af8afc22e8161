/*
 * Checks the change notifications of a database and the list observers that turn them into JSON
 * answers. A LunaARService posts a registered DatabaseNotificationMessage to a MessageThread; the
 * tests take that message with takeMessage and hand its events to the observer's handleDBEvents
 * themselves, which returns JSON text to send, or null when nothing changed for that observer.
 * Observers here are set up with useQuery, then subscribe, then doChildQuery for the first page,
 * and only then fed events. Each test runs inside inDatabase, on a database file in the test's
 * temporary directory under a Scope that is left afterwards.
 */
package com.belraria.oasis.activerecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;

class ListQueryTest {
	@TempDir
	Path tempDir;

	/**
	 * pos is the ordering column of the list queries; body is the field one observer is told to
	 * ignore.
	 */
	public static class LqNote extends ActiveRecordBase {
		String title;
		String body;
		int pos;

		public LqNote() {}

		LqNote(String title, int pos) {
			this.title = title;
			this.pos = pos;
		}
	}

	/**
	 * A subclass with no fields of its own, used to see which class observers receive its events.
	 */
	public static class LqTask extends LqNote {
		public LqTask() {}
	}

	/**
	 * No record of this class exists before the first list query, so its table does not exist yet
	 * at that point.
	 */
	public static class LqEmpty extends ActiveRecordBase {
		String title;

		public LqEmpty() {}
	}

	/**
	 * Post and comment form a has-many and belongs-to pair; setting a comment's post produces the
	 * association events the association observers watch.
	 */
	public static class LqPost extends ActiveRecordBase {
		String title;
		HasMany<LqComment> comments = new HasMany<LqComment>(this, LqComment.class);

		public LqPost() {}
	}

	public static class LqComment extends ActiveRecordBase {
		String text;
		BelongsTo<LqPost> post = new BelongsTo<LqPost>(this, LqPost.class);

		public LqComment() {}
	}

	/**
	 * Lets a lambda body throw checked exceptions, which Runnable would not allow.
	 */
	interface Work {
		void run(Database db) throws Exception;
	}

	/**
	 * Each call opens t.db in the test's own temporary directory and leaves the Scope in finally,
	 * so a failed assertion does not leave the Scope entered.
	 */
	private void inDatabase(Work work) throws Exception {
		Database db = Database.getDatabase(tempDir.resolve("t.db").toString());
		Scope scope = Scope.use(db);
		try {
			work.run(db);
		} finally {
			scope.leave();
		}
	}

	/** What a service does with a posted message: its events. */
	private static List<Event> take(MessageThread thread) throws InterruptedException {
		// Waits up to 2000 ms; a missing message fails the test here rather than as a null pointer
		// later.
		SimpleMessage<?> msg = thread.takeMessage(2000);
		assertNotNull(msg, "no message posted");
		return ((DatabaseNotification) msg.getPayload()).takeEvents();
	}

	private static List<Event.Type> types(List<Event> events) {
		List<Event.Type> types = new ArrayList<Event.Type>();
		for (Event event : events)
			types.add(event.getType());
		return types;
	}

	/**
	 * getInt reads both JSON numbers and numeric strings, so the same helper serves string mode
	 * and number mode.
	 */
	private static List<Integer> positions(JSONArray list) {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < list.length(); i++)
			positions.add(list.getJSONObject(i).getInt("pos"));
		return positions;
	}

	/**
	 * Saves at once, outside any transaction unless the caller has opened one.
	 */
	private static LqNote note(String title, int pos) throws ActiveRecordException {
		LqNote note = new LqNote(title, pos);
		note.save();
		return note;
	}

	@Test
	void eventsReachClassObserversOncePerCommitAndNoneOnRollback() throws Exception {
		inDatabase(db -> {
			// Both records are saved before any observer is registered, so their creations are not
			// seen.
			note("first", 0);
			LqTask task = new LqTask();
			task.save();
			MessageThread thread = new MessageThread();
			LunaARService service = new LunaARService(thread);
			DatabaseNotificationMessage msg = new DatabaseNotificationMessage();
			DatabaseNotificationMessage taskMsg = new DatabaseNotificationMessage();
			// Observers are keyed by class, service and message: the LqNote observer posts msg and
			// the LqTask observer posts taskMsg.
			ActiveRecord.addClassObserver(LqNote.class, service, msg);
			ActiveRecord.addClassObserver(LqTask.class, service, taskMsg);

			// The transaction runs on an explicitly taken session, released in finally.
			Session s = db.getSession();
			try {
				LqNote kept = new LqNote("kept", 1);
				DatabaseTransaction t = DatabaseTransaction.beginTransaction(s);
				try {
					LqNote gone = new LqNote("gone", 2);
					kept.save();
					gone.save();
					kept.title = "changed";
					kept.update("title");
					gone.destroy();
					// A zero wait returns at once; null shows the events are held until commit.
					assertNull(thread.takeMessage(0), "nothing before the commit");
					DatabaseTransaction.commit(t);
				} finally {
					DatabaseTransaction.end(t);
				}
				SimpleMessage<?> posted = thread.takeMessage(2000);
				assertSame(msg, posted, "the registered message is posted");
				List<Event> events = ((DatabaseNotification) posted.getPayload()).takeEvents();
				// All four writes arrive in one message in write order: kept created, gone
				// created, kept changed, gone deleted. The change at index 2 carries kept's id and
				// lists the updated field.
				assertEquals(Arrays.asList(Event.Type.CREATED, Event.Type.CREATED, Event.Type.CHANGED, Event.Type.DELETED), types(events));
				assertEquals(kept.getId(), events.get(2).id);
				assertTrue(Arrays.asList(events.get(2).fields).contains("title"));
				// Nothing follows within 50 ms, and nothing was posted for taskMsg because only
				// LqNote records were written.
				assertNull(thread.takeMessage(50), "one message per commit; LqTask's observer saw nothing");

				// This transaction ends without a commit, so its save is rolled back.
				t = DatabaseTransaction.beginTransaction(s);
				try {
					new LqNote("rolled back", 3).save();
				} finally {
					DatabaseTransaction.end(t);
				}
				assertNull(thread.takeMessage(100), "a rollback delivers nothing");
			} finally {
				Session.release(s);
			}

			// a subclass event reaches the observers of the class and of its superclass, once per message
			ActiveRecord.addClassObserver(LqTask.class, service, msg);
			task.title = "sub";
			task.save();
			// The two messages may arrive in either order, so only their membership is checked.
			List<SimpleMessage<?>> got = Arrays.asList(thread.takeMessage(2000), thread.takeMessage(2000));
			assertTrue(got.contains(msg) && got.contains(taskMsg));
			assertNull(thread.takeMessage(50));
			List<Event> subEvents = msg.getPayload().takeEvents();
			// msg is registered on both LqNote and LqTask, yet holds the task's change as a single
			// event.
			assertEquals(1, subEvents.size());
			assertEquals(LqTask.class, subEvents.get(0).getObjectClass());

			// taskMsg stays registered on LqTask, which an LqNote record does not reach, so the
			// next save posts nothing.
			ActiveRecord.removeClassObserver(LqNote.class, service, msg);
			note("after removal", 4);
			assertNull(thread.takeMessage(100));
		});
	}

	@Test
	void oneShotListQueryHonoursOffsetLimitAndReturnStrings() throws Exception {
		inDatabase(db -> {
			for (int i = 1; i <= 3; i++)
				note("n" + i, i);

			// Sorted by pos over rows 1, 2 and 3, offset 1 skips pos 1 and limit 1 keeps one row,
			// giving [2]. count is the total of 3 matching rows, not the page size, and offset and
			// limit are echoed back; returnStrings false keeps pos a JSON number.
			JSONObject rows = new JSONObject(ListObserver.listQueryHelper(new JSONObject("{\"returnStrings\":false, \"offset\":1, \"limit\":1}"),
					new ListObserverBuilder(Sql.all(LqNote.class).orderBy("pos")), Sql.all(LqNote.class)));
			assertEquals(Arrays.asList(2), positions(rows.getJSONArray("list")));
			assertTrue(rows.getJSONArray("list").getJSONObject(0).get("pos") instanceof Number);
			assertEquals(3, rows.getInt("count"));
			assertEquals(1, rows.getInt("offset"));
			assertEquals(1, rows.getInt("limit"));

			// Without returnStrings the values come back as strings, as "3" shows; a limit of 5
			// past the end yields only the remaining rows 2 and 3.
			JSONObject strings = new JSONObject(ListObserver.listQueryHelper(new JSONObject("{\"offset\":1, \"limit\":5}"),
					new ListObserverBuilder(Sql.all(LqNote.class).orderBy("pos")), Sql.all(LqNote.class)));
			assertEquals(Arrays.asList(2, 3), positions(strings.getJSONArray("list")));
			assertEquals("3", strings.getJSONArray("list").getJSONObject(1).get("pos"));
			assertEquals(3, strings.getInt("count"));
		});
	}

	@Test
	void listQueryOnAClassWithoutTableAnswersAnEmptyList() throws Exception {
		inDatabase(db -> {
			// Both modes answer an empty list and a zero count for the class whose table does not
			// exist.
			for (boolean returnStrings : new boolean[] { true, false }) {
				JSONObject json = new JSONObject(ListObserver.listQueryHelper(new JSONObject().put("returnStrings", returnStrings),
						new ListObserverBuilder(Sql.all(LqEmpty.class)), Sql.all(LqEmpty.class)));
				assertEquals(0, json.getJSONArray("list").length());
				assertEquals(0, json.getInt("count"));
			}

			// a subscription made before the table exists sees the class and table created with the first record
			MessageThread thread = new MessageThread();
			LunaARService service = new LunaARService(thread);
			// The first constructor argument comes back as subscriberId in the observer's answers.
			ListObserver observer = new ListObserver(3, new DatabaseNotificationMessage());
			observer.useQuery(Sql.all(LqEmpty.class), new JSONObject(), service, null);
			observer.subscribe(service);
			// The first page is empty because no table exists yet.
			assertEquals(0, new JSONObject(observer.doChildQuery()).getJSONArray("list").length());
			LqEmpty first = new LqEmpty();
			first.title = "first";
			first.save();
			List<Event> events = take(thread);
			// containsAll leaves the order of the schema and record events open.
			assertTrue(types(events).containsAll(Arrays.asList(Event.Type.CLASS_CREATED, Event.Type.TABLE_CREATED, Event.Type.CREATED)));
			// Feeding those events returns the full list, now holding the new record.
			JSONArray list = new JSONObject(observer.handleDBEvents(events)).getJSONArray("list");
			assertEquals("first", list.getJSONObject(0).getString("title"));
		});
	}

	@Test
	void listObserverSubscriptionSendsDeltasAsTheServiceTakesMessages() throws Exception {
		inDatabase(db -> {
			// Notes at pos 2, 3 and 4; with limit 4 below, the first page has room for one more
			// row.
			LqNote two = note("two", 2);
			note("three", 3);
			note("four", 4);
			MessageThread thread = new MessageThread();
			LunaARService service = new LunaARService(thread);
			ListObserver observer = new ListObserver(7, new DatabaseNotificationMessage());
			// A bit mask choosing which deltas may be sent instead of the whole list: rows added
			// at the top, rows added at the bottom, and changed rows.
			observer.optimizations = ListObserver.ADD_TOP | ListObserver.ADD_BOTTOM | ListObserver.CHANGE_LIST;
			// An update that touches only body is not sent.
			observer.setIgnoreFields(Arrays.asList("body"));
			observer.useQuery(Sql.all(LqNote.class).orderBy("pos"), new JSONObject("{\"returnStrings\":false, \"limit\":4}"), service, null);
			observer.subscribe(service);
			JSONObject first = new JSONObject(observer.doChildQuery());
			assertEquals(Arrays.asList(2, 3, 4), positions(first.getJSONArray("list")));
			assertEquals(7, first.getInt("subscriberId"));

			LqNote one = note("one", 1);
			// pos 1 sorts before 2, so the page becomes [1, 2, 3, 4] and only the new row is sent
			// as addTop; count is the total of rows, now 4.
			JSONObject addTop = new JSONObject(observer.handleDBEvents(take(thread)));
			assertEquals(Arrays.asList(1), positions(addTop.getJSONArray("addTop")));
			assertEquals(4, addTop.getInt("count"));

			// the page is unchanged: nothing is sent
			note("five", 5);
			// With the page already [1, 2, 3, 4] at limit 4, pos 5 falls below it.
			assertNull(observer.handleDBEvents(take(thread)));

			// Deleting pos 1 shifts the page to [2, 3, 4, 5], so pos 5 comes in as addBottom;
			// count is back to 4 rows.
			one.destroy();
			JSONObject addBottom = new JSONObject(observer.handleDBEvents(take(thread)));
			assertEquals(Arrays.asList(5), positions(addBottom.getJSONArray("addBottom")));
			assertEquals(4, addBottom.getInt("count"));

			two.body = "ignored";
			two.update("body");
			// body is in the ignore list, so this update sends nothing.
			assertNull(observer.handleDBEvents(take(thread)));

			two.title = "TWO";
			two.update("title");
			JSONObject changed = new JSONObject(observer.handleDBEvents(take(thread)));
			// The edited record goes out in changeList with its new title.
			assertEquals("TWO", changed.getJSONArray("changeList").getJSONObject(0).getString("title"));

			// After unsubscribe the service posts no message for a new note.
			observer.unsubscribe(service);
			note("six", 6);
			assertNull(thread.takeMessage(100));

			// in string mode, the default, the same deltas are found
			ListObserver strings = new ListObserver(8, new DatabaseNotificationMessage());
			strings.optimizations = ListObserver.ADD_TOP;
			strings.useQuery(Sql.all(LqNote.class).orderBy("pos"), new JSONObject("{\"limit\":4}"), service, null);
			strings.subscribe(service);
			strings.doChildQuery();
			// The page holds pos 2, 3, 4 and 5 of five rows; pos 0 lands on its top and is sent as
			// addTop.
			LqNote zero = note("zero", 0);
			assertEquals(Arrays.asList(0), positions(new JSONObject(strings.handleDBEvents(take(thread))).getJSONArray("addTop")));
			strings.unsubscribe(service);

			// unpaged, no shift is tried, but an edited record still sends the list
			ListObserver unpaged = new ListObserver(10, new DatabaseNotificationMessage());
			unpaged.optimizations = ListObserver.ADD_TOP;
			unpaged.useQuery(Sql.all(LqNote.class).orderBy("pos"), new JSONObject(), service, null);
			unpaged.subscribe(service);
			unpaged.doChildQuery();
			zero.title = "ZERO";
			zero.update("title");
			// zero sorts first by pos, so the list's first entry shows its new title.
			JSONArray edited = new JSONObject(unpaged.handleDBEvents(take(thread))).getJSONArray("list");
			assertEquals("ZERO", edited.getJSONObject(0).getString("title"));
			unpaged.unsubscribe(service);

			// a list without a query keeps none when the checked parameters stay the same
			ListObserver none = new ListObserver(9, new DatabaseNotificationMessage());
			none.useQuery(null, new JSONObject(), service, null);
			none.useQuery(null, new JSONObject(), service, null);
			assertNull(none.builder);
		});
	}

	@Test
	void associationObserverNewGetsOnlyItsParentsAssociations() throws Exception {
		inDatabase(db -> {
			LqPost post = new LqPost();
			post.save();
			LqPost other = new LqPost();
			other.save();
			LqComment comment = new LqComment();
			comment.save();
			MessageThread thread = new MessageThread();
			LunaARService service = new LunaARService(thread);
			// Both take the parent post's id as a string; subscriberIds 9 and 10 tell their
			// answers apart.
			AssociationObserverNew observer = new AssociationObserverNew(String.valueOf(post.getId()), 9, new DatabaseNotificationMessage());
			AssociationSubscriberNew subscriber = new AssociationSubscriberNew(String.valueOf(post.getId()), 10, new DatabaseNotificationMessage(), 0);
			observer.useQuery(Sql.all(LqComment.class), new JSONObject(), service, null);
			subscriber.useQuery(Sql.all(LqComment.class), new JSONObject(), service, null);
			observer.subscribe(service);
			subscriber.subscribe(service);
			// The query is all comments, not the post's comments, so the one comment already saved
			// is listed.
			assertEquals(1, new JSONObject(observer.doChildQuery()).getJSONArray("list").length());

			// record writes are no custom events: nothing is posted
			LqComment second = new LqComment();
			second.save();
			assertNull(thread.takeMessage(100));

			// Linking the comment posts one message per registered observer, in no fixed order, so
			// each message is matched by identity with the observer's notificationMsg.
			comment.post.set(post);
			for (int i = 0; i < 2; i++) {
				SimpleMessage<?> msg = thread.takeMessage(2000);
				List<Event> events = ((DatabaseNotification) msg.getPayload()).takeEvents();
				assertEquals(Arrays.asList(Event.Type.ASSOCIATED), types(events));
				// The observer resends its whole list, now 2 comments; the subscriber answers with
				// its subscriberId 10.
				if (msg == observer.notificationMsg)
					assertEquals(2, new JSONObject(observer.handleDBEvents(events)).getJSONArray("list").length());
				else
					assertEquals(10, new JSONObject(subscriber.handleDBEvents(events)).getLong("subscriberId"));
			}

			// Linking to the other post still posts events, but both handlers return null because
			// the parent differs; a second message is taken as well, so the queue is empty for the
			// check after unsubscribing.
			second.post.set(other);
			List<Event> events = take(thread);
			assertNull(observer.handleDBEvents(events));
			assertNull(subscriber.handleDBEvents(events));
			assertNotNull(thread.takeMessage(2000));

			observer.unsubscribe(service);
			subscriber.unsubscribe(service);
			second.post.set(post);
			assertNull(thread.takeMessage(100));
			// After both unsubscribe, relinking posts nothing and the observer reports no child
			// observers.
			assertFalse(observer.hasChildObservers);

			// a joined post edited out of the condition drops out of the change list
			post.title = "x";
			post.save();
			ListObserver joined = new ListObserver(12, new DatabaseNotificationMessage());
			joined.optimizations = ListObserver.CHANGE_LIST;
			// The join pairs post titles with comment texts, filtered on the post title being x;
			// only CHANGE_LIST is allowed as a delta.
			joined.useQuery(Sql.join(Sql.all(LqPost.class).slices("title"), Sql.all(LqComment.class).slices("text")).where("J1.title = ?", "x"),
					new JSONObject(), service, null);
			joined.subscribe(service);
			joined.doChildQuery();
			post.title = "y";
			post.update("title");
			assertNull(joined.handleDBEvents(take(thread)));
			joined.unsubscribe(service);
		});
	}

	@Test
	void listObserverNewAndOlderAssociationObserverTakeOnlyTheirEvents() throws Exception {
		inDatabase(db -> {
			MessageThread thread = new MessageThread();
			LunaARService service = new LunaARService(thread);
			// ListObserverNew gets the schema events of a new table, not the record written: nothing to send
			ListObserverNew notes = new ListObserverNew(5, new DatabaseNotificationMessage());
			notes.useQuery(Sql.all(LqNote.class), new JSONObject(), service, null);
			notes.subscribe(service);
			assertEquals(0, new JSONObject(notes.doChildQuery()).getInt("count"));
			note("first", 1);
			List<Event> events = take(thread);
			// The note table is new in this test's database, and the message holds exactly these
			// two schema events in this order, with no record event among them.
			assertEquals(Arrays.asList(Event.Type.TABLE_CREATED, Event.Type.CLASS_CREATED), types(events));
			assertNull(notes.handleDBEvents(events));
			notes.unsubscribe(service);

			LqPost post = new LqPost();
			post.save();
			LqPost other = new LqPost();
			other.save();
			LqComment older = new LqComment();
			older.save();
			LqComment newer = new LqComment();
			newer.text = "newer";
			newer.save();
			// older is linked before any association observer exists, so it belongs to the first
			// page rather than to a delta.
			older.post.set(post);

			// linking a newer comment to the parent: an addTop delta, its count followed without a recount
			AssociationObserverNew byNew = new AssociationObserverNew(String.valueOf(post.getId()), 9, new DatabaseNotificationMessage());
			byNew.optimizations = ListObserverNew.ADD_TOP;
			// Ordered by id DESC, the later-saved comment sorts first, so linking newer adds it at
			// the top; limit 4 leaves room.
			byNew.useQuery(post.comments.sqlAll().orderBy("id DESC"), new JSONObject("{\"returnStrings\":false, \"limit\":4}"), service, null);
			byNew.subscribe(service);
			// Only older is linked to the post at this point.
			assertEquals(1, new JSONObject(byNew.doChildQuery()).getInt("count"));
			newer.post.set(post);
			JSONObject addTop = new JSONObject(byNew.handleDBEvents(take(thread)));
			assertEquals("newer", addTop.getJSONArray("addTop").getJSONObject(0).getString("text"));
			assertEquals(2, addTop.getInt("count"));
			byNew.unsubscribe(service);

			// the older AssociationObserver swallows creations and deletions, and follows unlinks of its parent
			AssociationObserver byOld = new AssociationObserver(String.valueOf(post.getId()), 11, new DatabaseNotificationMessage());
			// No limit here, so answers are whole lists.
			byOld.useQuery(post.comments.sqlAll().orderBy("id DESC"), new JSONObject("{\"returnStrings\":false}"), service, null);
			byOld.subscribe(service);
			assertEquals(2, new JSONObject(byOld.doChildQuery()).getInt("count"));
			new LqComment().save();
			// A new comment linked to nothing returns null.
			assertNull(byOld.handleDBEvents(take(thread)));
			newer.post.set(other);
			events = take(thread);
			// Moving newer to the other post yields the unlink before the link, in one message.
			assertEquals(Arrays.asList(Event.Type.UNASSOCIATED, Event.Type.ASSOCIATED), types(events));
			JSONObject unlinked = new JSONObject(byOld.handleDBEvents(events));
			// With newer gone from the parent only older is left, so list and count are both 1.
			assertEquals(1, unlinked.getJSONArray("list").length());
			assertEquals(1, unlinked.getInt("count"));
			older.destroy();
			// Destroying older returns null even though it was linked to the parent.
			assertNull(byOld.handleDBEvents(take(thread)));
			byOld.unsubscribe(service);

			// in string mode, the default, a newer comment is an addTop delta too
			newer.post.set(post);
			AssociationObserverNew strings = new AssociationObserverNew(String.valueOf(post.getId()), 12, new DatabaseNotificationMessage());
			strings.optimizations = ListObserverNew.ADD_TOP;
			strings.useQuery(post.comments.sqlAll().orderBy("id DESC"), new JSONObject("{\"limit\":4}"), service, null);
			strings.subscribe(service);
			strings.doChildQuery();
			LqComment newest = new LqComment();
			newest.text = "newest";
			// As seen in the earlier test, a plain save posts nothing to an association observer,
			// so the events taken next are those of the link.
			newest.save();
			newest.post.set(post);
			events = take(thread);
			assertEquals("newest", new JSONObject(strings.handleDBEvents(events)).getJSONArray("addTop").getJSONObject(0).getString("text"));
			// the same events again find the list unchanged: nothing is sent
			assertNull(strings.handleDBEvents(events));
			strings.unsubscribe(service);
		});
	}
}
