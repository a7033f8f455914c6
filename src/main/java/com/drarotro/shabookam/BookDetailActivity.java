/*
 * Shows one book passed in as a serialized extra. The header holds the cover, loaded with Glide,
 * over a blurred copy of it, and a single-tab pager holds the info fragment. Floating buttons
 * share the book or read its description aloud. The options menu shows and toggles the favorite
 * and subscription state kept by the shared CacheManager, and offers posting an ad, adding to the
 * library, and searching by publisher or author. The activity observes the CacheManager from
 * onCreate until onDestroy, and the TextToSpeech engine is stopped on pause and shut down on
 * destroy.
 */
package com.drarotro.shabookam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarotro.shabookam.firebase.AuthorProfileManager;
import com.drarotro.shabookam.fragment.BookDetailInfoFragment;
import com.drarotro.shabookam.glide.GlideApp;
import com.drarotro.shabookam.model.Author;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.storage.CacheManager;
import com.drarotro.shabookam.utils.ActionCommon;
import com.drarotro.shabookam.utils.ColorCommon;
import com.drarotro.shabookam.utils.Constants;
import com.drarotro.shabookam.utils.InstabookUtility;
import com.drarotro.shabookam.utils.UIUtils;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * An activity representing a single Book detail screen.
 */
public class BookDetailActivity extends InstabookActivity implements View.OnClickListener, Observer {


	/**
	 * Intent extra key for the name of the launching activity; onClick passes the value to
	 * shareBook.
	 */
	public static final String PARENT_ACTIVITY_NAME = "parent activity name";



	/**
	 * Intent extra key under which the Book arrives as a Serializable; onCreate reads it into
	 * book.
	 */
	static public final String BOOK_REQUESTED = "requested book";

	private String parentActivityName;
	private Toolbar toolbar;
	private ImageView bookImage;
	private ImageView background_blurry;

	/**
	 * The book on screen; every menu action and click handler reads it, and toggleFavorite changes
	 * it.
	 */
	private Book book;


	private TextToSpeech talk;
	private CacheManager cacheManager;
	/**
	 * Second menu item, kept so update() can retitle it later; it stays null until
	 * onCreateOptionsMenu runs, which update() checks.
	 */
	private MenuItem subscribeItem;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_book_detail);


		CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);

		// A transparent expanded title hides the book title while the header is expanded, so it
		// shows only once the toolbar collapses.
		collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(BookDetailActivity.this, android.R.color.transparent));

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The action bar title is blanked; the book title goes on the collapsing toolbar below
			// instead.
			actionBar.setTitle("");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}


		cacheManager = CacheManager.getInstance(BookDetailActivity.this);
		// Registering lets update() react to cache notifications; onDestroy removes the
		// registration.
		cacheManager.addObserver(this);

		Intent intent = getIntent();

		book = (Book) intent.getSerializableExtra(BOOK_REQUESTED);
		if (book  != null) {
			collapsingToolbar.setTitle(book.getTitle());
		}

		// image book, background
		FloatingActionButton fab = findViewById(R.id.book_share);
		bookImage = findViewById(R.id.book_image);
		background_blurry = findViewById(R.id.background_blurry);


		// The cover is loaded as a Bitmap into a custom target because the same bitmap also feeds
		// the blurred background in initImages; on a failed or cleared load both image views are
		// left as they were.
		GlideApp.with(BookDetailActivity.this)
				.asBitmap()
				.load(book.getImgLink())
				.into(new CustomTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						initImages(resource);

					}

					@Override
					public void onLoadCleared(Drawable placeholder) {
					}

					@Override
					public void onLoadFailed(Drawable errorDrawable) { }
				});

		ColorCommon.whiteColor(BookDetailActivity.this, fab);

		fab.setOnClickListener(BookDetailActivity.this);

		parentActivityName = intent.getStringExtra(PARENT_ACTIVITY_NAME);

		FloatingActionButton talkBtn = findViewById(R.id.book_talk);
		talkBtn.setOnClickListener(BookDetailActivity.this);

		// Pager adapter whose page count is the length of mFragmentNames, so adding a tab needs
		// both a name here and a case in getItem.
		FragmentPagerAdapter mFragmentAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			private static final int INFO_POSITION = 0;
			private final String[] mFragmentNames = new String[]{
					getString(R.string.info)
			};

			@Override
			public Fragment getItem(int position) {
				Fragment fragment = null;

				// Positions other than INFO_POSITION return null; with one name, getCount is 1, so
				// the pager only asks for position 0.
				switch (position) {
					case INFO_POSITION:
						fragment = new BookDetailInfoFragment();
						break;
					default:
						break;
				}
				return fragment;
			}

			@Override
			public int getCount() {
				return mFragmentNames.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return mFragmentNames[position];
			}

		};

		ViewPager mViewPager = findViewById(R.id.container);
		if (mViewPager != null) {
			mViewPager.setAdapter(mFragmentAdapter);

			TabLayout tabLayout = findViewById(R.id.tabs);
			tabLayout.setupWithViewPager(mViewPager);
			tabLayout.setTabMode(TabLayout.MODE_FIXED);
		}

		inizializeTextToSpeech();



	}

	private void inizializeTextToSpeech() {
		talk = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// The language is set only when init did not report ERROR, and the result of
				// setLanguage is not checked.
				if (status != TextToSpeech.ERROR) {
					talk.setLanguage(Locale.ITALY);
				}
			}
		});
	}

	/**
	 * Shows the cover and, on KitKat and newer, puts a blurred, rescaled copy in the background
	 * view.
	 */
	private void initImages(Bitmap resource) {
		// image book and background
		bookImage.setImageBitmap(resource);

		// blurry process on background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float density = metrics.density;
			// Width is the screen width in dp: 1080 px at density 3.0 gives a 360 px wide bitmap,
			// and with the fixed height of 195 px the source is stretched to 360 by 195 whatever
			// its own aspect ratio.
			int width = (int) (metrics.widthPixels / density);
			int height = 195;

			Bitmap background = Bitmap.createScaledBitmap(resource, width, height, true);

			// The scaled bitmap is handed to blurRenderScript with a radius argument of 20.
			Bitmap blurry = UIUtils.blurRenderScript(BookDetailActivity.this, background, 20);
			background_blurry.setImageBitmap(blurry);
		}
	}


	@Override
	public void onBackPressed() {
		// The share button is hidden before back navigation proceeds; the Up branch in
		// onOptionsItemSelected does the same.
		FloatingActionButton fab = BookDetailActivity.this.findViewById(R.id.book_share);
		if (fab != null) {
			fab.setVisibility(View.GONE);
		}

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_book_detail, menu);

		// Items are taken by position, so index 0 gets the favorite icon and index 1 becomes the
		// subscribe item; reordering the menu resource changes which items these are.
		MenuItem menuItem = menu.getItem(0);

		if (cacheManager == null) {
			cacheManager = CacheManager.getInstance(BookDetailActivity.this);
		}

		// A filled heart shows when the cache lists the book as favorite; otherwise the outline
		// icon is used, including when book is null.
		if (book != null && cacheManager.isFavoriteBook(book)) {
			menuItem.setIcon(R.drawable.ic_favorite_white_36dp);
		} else {
			menuItem.setIcon(R.drawable.ic_favorite_border_white_36dp);
		}


		subscribeItem = menu.getItem(1);
		// The title comes from the cache's subscription state for this book; update() repeats this
		// when followed books change.
		InstabookUtility.INSTANCE.updateSubscribeTitle(cacheManager, book, subscribeItem);

		ColorCommon.changeColor(BookDetailActivity.this, menuItem, false);
		ColorCommon.setOverflowButtonColor(BookDetailActivity.this, toolbar, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			FloatingActionButton fab = BookDetailActivity.this.findViewById(R.id.book_share);
			if (fab != null) {
				fab.setVisibility(View.GONE);
			}
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			Intent upIntent = NavUtils.getParentActivityIntent(BookDetailActivity.this);
			// When the parent is outside this task, a back stack is built to it; otherwise the
			// activity just finishes, with a transition on Lollipop and newer.
			if (upIntent != null && NavUtils.shouldUpRecreateTask(BookDetailActivity.this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(BookDetailActivity.this)
						// Add all of this activity's parents to the back stack
						.addNextIntentWithParentStack(upIntent)
						// Navigate up to the closest parent
						.startActivities();
			} else {
				// This activity is part of this app's task, so simply
				// close it to return to the previous activity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					finishAfterTransition();
				} else {
					finish();
				}
			}
			return true;
		} else if (id == R.id.action_favorite) {
			toggleFavorite(item);
			return true;
		} else if (id == R.id.menu_toggle_notifications) {
			// The subscribe title may also be redrawn by update() when the cache reports a
			// followed-books change.
			InstabookUtility.INSTANCE.toggleSubscription(cacheManager, book, item);
			return true;
		} else if (id == R.id.menu_post_ad) {
			ActionCommon.postAd(this, book, false);
			return true;
		} else if (id == R.id.menu_add_to_library) {
			InstabookUtility.INSTANCE.addBookToLibrary(this, book, session.getUid());
			return true;
		} else if (id == R.id.menu_search_publisher) {
			searchPublisher();
			return true;
		} else if (id == R.id.menu_search_author) {
			searchAuthor();
			return true;
		}


		return false;
	}

	protected void searchPublisher() {
		search(book.getPublisher());
	}

	protected void searchAuthor() {
		// Only the first listed author is searched.
		String authorName = book.getAuthors().get(0);

		// The callback always opens AuthorProfileActivity with "author_extra". With no profile, a
		// request is queued and a placeholder marked unavailable is shown. With an available
		// profile whose expire date is before now, a refresh request is queued but the old profile
		// is still shown.
		AuthorProfileManager.loadProfile(authorName, (Author author) -> {
			if (author == null) {
				AuthorProfileManager.addRequest(authorName);
				author = new Author();
				author.setFullName(authorName);
				author.setAvailable(false);
			}
			if (author.isAvailable()) {
				try {
					// If the expire date cannot be parsed, the exception is swallowed, no refresh
					// request is made, and the profile opens as loaded.
					Date dateProfile = Constants.FIREBASE_DATE_FORMATTER.parse(author.getExpireDate());

					if (dateProfile != null) {
						if (dateProfile.before(new Date())) {
							// request profile update
							AuthorProfileManager.addRequest(authorName);
						}
					}
				} catch (ParseException ignored) {
					//ignored
				}
			}

			Intent intent = new Intent(BookDetailActivity.this, AuthorProfileActivity.class);
			intent.putExtra("author_extra", author);
			startActivity(intent);
		});

	}

	private void search(String query) {
		// Publisher search passes the publisher as the query, with an empty string as the second
		// argument and the session's current API key.
		InstabookUtility.INSTANCE.search(this, "", query, toolbar, session.getCurrentApiKey());
	}

	/**
	 * The cache is toggled first, then the book's own flag; the icon follows the book's new flag,
	 * and updateBook runs last.
	 */
	private void toggleFavorite(MenuItem item) {
		cacheManager.toggleFavorite(book);

		// update fav icon
		book.toggleFavorite();

		// update view
		if (book.isFavorite())
			item.setIcon(R.drawable.ic_favorite_white_36dp);
		else
			item.setIcon(R.drawable.ic_favorite_border_white_36dp);

		ColorCommon.changeColor(BookDetailActivity.this, item, false);


		book.updateBook();
	}

	@Override
	public void onClick(View v) {
		// Share passes parentActivityName along; talk speaks the description only when it is
		// non-null and non-empty.
		int id = v.getId();
		if (id == R.id.book_share) {
			ActionCommon.shareBook(book, this, parentActivityName);

		} else if (id == R.id.book_talk) {
			if (book.getDescription() != null && !book.getDescription().isEmpty()) {
				// QUEUE_FLUSH drops anything still being spoken, so a repeated tap restarts the
				// reading instead of queuing a second copy.
				this.talk.speak(book.getDescription(), TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	@Override
	protected void onDestroy() {
        // Removing the observer stops the shared cache from calling update() on a destroyed
        // activity.
        if (cacheManager != null)
		    cacheManager.deleteObserver(this);
		if (talk != null) {
			talk.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only notifications from this activity's cache carrying an Integer equal to
		// FOLLOWED_BOOKS_ACTION do anything; all others are ignored.
		if (o.equals(cacheManager)) {
			if (arg instanceof Integer) {
				int code = (int) arg;
				// 4: subscriptions changed
				if (code == Constants.FOLLOWED_BOOKS_ACTION) {
					// update subscription
					if (subscribeItem != null) {
						InstabookUtility.INSTANCE.updateSubscribeTitle(cacheManager, book, subscribeItem);
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Speech stops whenever the activity leaves the foreground; onDestroy releases the engine.
		if (talk != null) {
			talk.stop();
		}
		super.onPause();
	}

}
