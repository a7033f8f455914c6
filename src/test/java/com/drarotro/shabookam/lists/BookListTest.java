/*
 * Checks the list screen opened by a home card's "more" button. The list shows as many books as
 * the card, uses the card's title, filters by typed text and opens a tapped book with
 * BookListActivity as the parent name. The news list uses the small row layout for every row. The
 * chart list shows its first book in a big row and the rest small.
 */
package com.drarotro.shabookam.lists;

import static com.drarotro.shabookam.detail.DetailSteps.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.BookDetailActivity;
import com.drarotro.shabookam.BookListActivity;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A home card's "more": BookListActivity lists the card's books, filters them, opens them, in either layout. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {

    @Test
    public void moreNewsListsTheCardsBooksFiltersAndOpensOne() throws Exception {
        MainActivity home = AppHost.home();
        // The card's row count is read on the home screen before leaving it.
        int shown = rows(home, R.id.news_recycler_view);
        home.findViewById(R.id.action_more_news).performClick();
        BookListActivity list = AppHost.followTo(home, BookListActivity.class);
        // The list takes its title from the newsUrl string.
        assertEquals(home.getString(R.string.newsUrl), list.getSupportActionBar().getTitle().toString());
        assertEquals(shown, rows(list, R.id.recycler_view));
        // The plain layout: every row is a small one.
        assertNotNull(row(list, R.id.recycler_view, 0).findViewById(R.id.book_thumbs_layout));

        // Typing baudolino leaves a single row.
        filter(list, "baudolino");
        assertEquals(1, rows(list, R.id.recycler_view));
        row(list, R.id.recycler_view, 0).performClick();
        BookDetailActivity detail = AppHost.followTo(list, BookDetailActivity.class);
        assertEquals("Baudolino", ((Book) detail.getIntent().getSerializableExtra(BookDetailActivity.BOOK_REQUESTED)).getTitle());
        // The parent name extra holds the list's simple class name.
        assertEquals("BookListActivity", detail.getIntent().getStringExtra(BookDetailActivity.PARENT_ACTIVITY_NAME));
    }

    @Test
    public void moreChartShowsTheFirstBookInTheBigLayout() throws Exception {
        MainActivity home = AppHost.home();
        home.findViewById(R.id.action_more_chart).performClick();
        BookListActivity list = AppHost.followTo(home, BookListActivity.class);
        assertEquals(rows(home, R.id.chart_recycler_view), rows(list, R.id.recycler_view));
        View first = row(list, R.id.recycler_view, 0);
        // The big row has no book_thumbs_layout; row 1 goes back to the small layout.
        assertNull(first.findViewById(R.id.book_thumbs_layout));
        assertEquals("Il visconte dimezzato", ((TextView) first.findViewById(R.id.book_title)).getText().toString());
        assertNotNull(row(list, R.id.recycler_view, 1).findViewById(R.id.book_thumbs_layout));
    }
}
