/*
 * Boots the library, then writes authors and books to a database file in a fresh temporary folder,
 * reads them back with SQL finds, updates one and destroys another, and prints each result. Boot
 * finishes before any record is built. Each record gets the database before its first save,
 * because save takes its session from the record's database. The observer is subscribed before
 * Mansfield Park is inserted, and the message that follows is read from the service's thread.
 */
package example;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordBoot;
import com.belraria.oasis.activerecord.ActiveRecordCollection;
import com.belraria.oasis.activerecord.BelongsTo;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.DatabaseNotificationMessage;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.HasMany;
import com.belraria.oasis.activerecord.ListObserver;
import com.belraria.oasis.activerecord.LunaARService;

/**
 * A host program using the library: boots it, stores authors and their books in a fresh database,
 * finds, updates and destroys them, and follows a list query through a service's message thread.
 */
public class NotesExample {

	/**
	 * Nested and static, since newInstance refuses a non-static inner class; it needs the
	 * constructor without arguments to rebuild rows. The name field becomes a column, while the
	 * association field is not stored under its own name.
	 */
	public static class Author extends ActiveRecordBase {
		String name;
		HasMany<Book> books = new HasMany<Book>(this, Book.class);

		public Author() {
		}
	}

	public static class Book extends ActiveRecordBase {
		String title;
		int year;
		BelongsTo<Author> author = new BelongsTo<Author>(this, Author.class);

		public Book() {
		}
	}

	public static void main(String[] args) throws Exception {
		new ActiveRecordBoot();
		ActiveRecordBoot.finishedBoot();

		File folder = Files.createTempDirectory("notes-example").toFile();
		String path = new File(folder, "notes.db").getPath();
		System.out.println("database: " + path);
		Database database = Database.getDatabase(path);
		ActiveRecordCollection<Book> books = ActiveRecordCollection.getCollection(database, Book.class);

		// The author is saved before the loop, so it is no longer new when its books are pushed
		// onto it.
		Author austen = new Author();
		austen.name = "Jane Austen";
		austen.setDatabase(database);
		austen.save();
		String[][] titles = { { "Persuasion", "1817" }, { "Emma", "1815" }, { "Sense and Sensibility", "1811" } };
		for (String[] t : titles) {
			Book book = new Book();
			book.title = t[0];
			book.year = Integer.parseInt(t[1]);
			book.setDatabase(database);
			book.save();
			austen.books.push(book);
		}
		System.out.println("saved: " + austen.name + " with " + austen.books.getCount() + " books");

		// Only 1815 and 1811 pass the filter, and ordering by year gives [Sense and Sensibility,
		// Emma], so index 1 below is Emma.
		List<Book> found = ActiveRecord.find(books.sqlAll().where("year < ?", 1816).orderBy("year"));
		print("books before 1816 by year", found);

		Book emma = found.get(1);
		emma.title = "Emma: A Novel";
		// Emma was loaded and has a nonzero id, so this save updates its row instead of inserting
		// one.
		emma.save();
		print("after renaming Emma", ActiveRecord.find(books.sqlAll().orderBy("title")));

		// found.get(0) is Sense and Sensibility, the 1811 book.
		found.get(0).destroy();
		print("after destroying " + found.get(0).title, ActiveRecord.find(books.sqlAll().orderBy("title")));

		MessageThread thread = new MessageThread();
		LunaARService service = new LunaARService(thread);
		DatabaseNotificationMessage msg = new DatabaseNotificationMessage();
		ListObserver observer = new ListObserver(1, msg);
		JSONObject params = new JSONObject().put("subscriberId", 1).put("returnStrings", true);
		observer.useQuery(books.sqlAll().orderBy("title"), params, service, null);
		observer.subscribe(service);
		System.out.println("subscribed: " + observer.doChildQuery());

		Book mansfield = new Book();
		mansfield.title = "Mansfield Park";
		mansfield.year = 1814;
		mansfield.setDatabase(database);
		mansfield.save();

		// Waits up to 5000 for the next message on the thread the service was built with. Its
		// payload is cast to DatabaseNotification, and handleDBEvents then turns its events into
		// the observer's changes.
		SimpleMessage<?> posted = thread.takeMessage(5000);
		List<Event> events = ((DatabaseNotification) posted.getPayload()).takeEvents();
		System.out.println("posted to the service's thread: " + events.size() + " event(s)");
		System.out.println("changes: " + observer.handleDBEvents(events));
		observer.unsubscribe(service);
	}

	/**
	 * One line per book, year before title, in the list's order.
	 */
	private static void print(String heading, List<Book> books) {
		System.out.println(heading + ":");
		for (Book book : books) {
			System.out.println("  " + book.year + " " + book.title);
		}
	}
}
