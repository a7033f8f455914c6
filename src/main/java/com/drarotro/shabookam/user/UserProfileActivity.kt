/*
 * Shows the signed-in user's profile: a collapsing header with name, email and picture, and six
 * horizontal cards for the user's ads, favorites, library, recent searches, followed books and
 * followed authors. The ads and library cards use LiveListRecyclerAdapter over database queries
 * and hide themselves whenever their adapter reports zero items. The other four cards are built
 * over lists read from CacheManager. Of these, favorites, followed books and followed authors are
 * refilled when the manager notifies this activity as an Observer. Scroll listeners fade the
 * header and toolbar titles and scale the speed-dial button in and out. The picture can be
 * replaced by picking an image, which is uploaded to storage and whose download URL is saved on
 * the user, or cleared by a long press; the observer registration made in onCreate is removed in
 * onDestroy.
 */
package com.drarotro.shabookam.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.drarotro.shabookam.AdvancedSearchActivity
import com.drarotro.shabookam.AuthorListActivity
import com.drarotro.shabookam.AuthorProfileActivity
import com.drarotro.shabookam.BookListActivity
import com.drarotro.shabookam.InstabookActivity
import com.drarotro.shabookam.MainActivity
import com.drarotro.shabookam.R
import com.drarotro.shabookam.firebase.FirebaseCommon
import com.drarotro.shabookam.firebase.UserManager
import com.drarotro.shabookam.glide.GlideApp
import com.drarotro.shabookam.model.Author
import com.drarotro.shabookam.model.Book
import com.drarotro.shabookam.model.LibraryItem
import com.drarotro.shabookam.model.QueryResult
import com.drarotro.shabookam.model.SellingAd
import com.drarotro.shabookam.storage.CacheManager
import com.drarotro.shabookam.ui.adapter.LiveListRecyclerAdapter
import com.drarotro.shabookam.ui.adapter.StaticListRecyclerAdapter
import com.drarotro.shabookam.ui.viewholder.AuthorViewHolder
import com.drarotro.shabookam.ui.viewholder.BookCardViewHolder
import com.drarotro.shabookam.ui.viewholder.LibraryItemViewHolder
import com.drarotro.shabookam.ui.viewholder.QueryViewHolder
import com.drarotro.shabookam.ui.viewholder.SellingAdViewHolder
import com.drarotro.shabookam.utils.ActionCommon
import com.drarotro.shabookam.utils.Constants
import com.drarotro.shabookam.utils.StringUtils
import com.drarotro.shabookam.utils.UIUtils
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.storage.UploadTask

import java.io.ByteArrayInputStream
import java.io.Serializable
import java.util.Observable
import java.util.Observer

import kotlin.math.abs

import uk.co.markormesher.android_fab.SpeedDialMenuAdapter
import uk.co.markormesher.android_fab.SpeedDialMenuItem

/**
 * Serves as the single click and long-click listener for the fab, the counter layouts, the "more"
 * actions and the user picture, and dispatches on view id. Also receives integer change codes from
 * CacheManager through update().
 */
class UserProfileActivity : InstabookActivity(), Observer, View.OnClickListener, View.OnLongClickListener {
    /**
     * Gets a click listener only when a user is signed in, and is hidden otherwise. A click opens
     * the image picker. onBackPressed sets it to GONE before the activity leaves.
     */
    private var fab: FloatingActionButton? = null
    private var userPicture: ImageView? = null
    /**
     * The speed-dial button, a different class from the Material fab above. The scroll listener
     * scales it in and out through hideFab and showFab.
     */
    private var newItemFab: uk.co.markormesher.android_fab.FloatingActionButton? = null
    private var cacheManager: CacheManager? = null
    /**
     * These lists are passed to the static adapters at construction. update() clears and refills
     * the same list objects rather than assigning new ones, then notifies the matching adapter.
     */
    private var favoriteBooks: ArrayList<Book>? = null
    private var followedBooks: ArrayList<Book>? = null
    private var followedAuthors: ArrayList<Author>? = null
    /**
     * Read once in initRecentSearchesCard. update() has no branch for queries, so this list is not
     * refreshed while the activity lives.
     */
    private var recentQueries: ArrayList<QueryResult>? = null

    /**
     * Kept as fields because update(), followedBooksDetail and followedAuthorsDetail reach them
     * after onCreate.
     */
    private var favoritesAdapter: StaticListRecyclerAdapter<Book, BookCardViewHolder>? = null
    private var followedBooksAdapter: StaticListRecyclerAdapter<Book, BookCardViewHolder>? = null
    private var followedAuthorsAdapter: StaticListRecyclerAdapter<Author, AuthorViewHolder>? = null
    /**
     * Counter labels that show the formatted size of the followed lists. They are set at init and
     * again in update().
     */
    private var followedBooksText: TextView? = null
    private var followedAuthorsText: TextView? = null

    /**
     * Tracks whether the speed-dial button is currently scaled down, so hideFab and showFab only
     * animate when the state actually changes. It starts false because the button starts at full
     * size.
     */
    private var isHidden: Boolean = false

    private var mTitleContainer: LinearLayout? = null
    private var mTitle: TextView? = null
    /**
     * Starts false to match the zero-duration fade-out applied to mTitle in onCreate.
     */
    private var mIsTheTitleVisible = false
    /**
     * Starts true because the header title container is shown before any scroll happens.
     */
    private var mIsTheTitleContainerVisible = true
    private var favoritesRecyclerView: RecyclerView? = null
    private var followedBooksRecyclerView: RecyclerView? = null
    private var followedAuthorsRecyclerView: RecyclerView? = null
    private var recentSearchesRecyclerView: RecyclerView? = null

    /**
     * The order of steps matters here. cacheManager must be assigned before the init*Card calls,
     * because four of those calls read its lists. The listeners on the fab and picture are
     * attached only after findViewById has filled those fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 21+ shared elements are drawn in the window's view hierarchy instead of an
        // overlay during scene transitions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setSharedElementsUseOverlay(false)
        }
        setContentView(R.layout.activity_user_profile)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = ""
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        // This observer is removed again in onDestroy. The cache manager holds a reference to this
        // activity until then.
        cacheManager = CacheManager.getInstance(this)
        cacheManager!!.addObserver(this)

        mTitleContainer = findViewById(R.id.main_linearlayout_title)
        mTitle = findViewById(R.id.main_textview_title)
        fab = findViewById(R.id.fab)
        userPicture = findViewById(R.id.user_picture)
        // A long press opens the confirm dialog in onLongClick, which clears the photo.
        userPicture!!.setOnLongClickListener(this)
        followedAuthorsText = findViewById(R.id.followed_authors)
        followedBooksText = findViewById(R.id.followed_books)

        // Tapping either counter area calls the same detail methods as the matching "more" actions
        // in onClick.
        findViewById<View>(R.id.followed_authors_layout).setOnClickListener(this)
        findViewById<View>(R.id.followed_books_layout).setOnClickListener(this)

        // With no signed-in user the name, email and picture are left as the layout defines them,
        // and the fab is hidden with no listener attached.
        val user = session.currentUser
        if (user != null) {
            // The display name fills both the collapsed toolbar title and the expanded header.
            if (user.displayName != null) {
                val userDisplayName = findViewById<TextView>(R.id.user_display_name)
                mTitle!!.text = user.displayName
                userDisplayName.text = user.displayName
            }

            val userEmailName = findViewById<TextView>(R.id.user_email)
            userEmailName.text = user.email
            // The picture is loaded only when photoUrl is non-null. Otherwise the ImageView keeps
            // whatever the layout sets.
            if (user.photoUrl != null) {
                val photoUrl = user.photoUrl
                loadImage(photoUrl, userPicture)
            }
            fab!!.setOnClickListener(this)

        } else {
            fab!!.hide()
        }


        val appBarLayout = findViewById<AppBarLayout>(R.id.main_appbar)
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // The fraction collapsed is |offset| / totalScrollRange. For example, with a range
                // of 300 and an offset of -150 the fraction is 0.5, so the toolbar title fades in
                // (>= 0.5) and the header titles fade out (>= 0.4). At -126 the fraction is 0.42,
                // so only the header fades.
                val maxScroll = appBarLayout.totalScrollRange
                val percentage = abs(verticalOffset).toFloat() / maxScroll.toFloat()
                handleAlphaOnTitle(percentage)
                handleToolbarTitleVisibility(percentage)
            }
        })

        val back = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)
        toolbar.navigationIcon = back
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        // Duration 0 with fillAfter hides the toolbar title at once, without changing its
        // visibility property. This matches mIsTheTitleVisible = false.
        startAlphaAnimation(mTitle!!, 0, View.INVISIBLE)

        newItemFab = findViewById(R.id.new_item_fab)
        // resIds and stringIds are parallel arrays indexed by menu position. getCount uses
        // resIds.size, so both arrays must keep the same length and order.
        newItemFab!!.speedDialMenuAdapter = object : SpeedDialMenuAdapter() {
            private val resIds =
                intArrayOf(R.drawable.baseline_ads_white_48, R.drawable.ic_library_add_white_36dp)


            private val stringIds = intArrayOf(
                R.string.post_ad, R.string.add_to_library
            )

            // These constants must match the index of each entry in resIds and stringIds. Position
            // 0 is the ad icon and label, and position 1 is the library ones.
            private val AD = 0
            private val LIBRARY = 1

            override fun getCount(): Int {
                return resIds.size
            }

            override fun getMenuItem(
                context: Context,
                position: Int
            ): SpeedDialMenuItem {
                val speedDialMenuItem = SpeedDialMenuItem(context)
                speedDialMenuItem.setIcon(resIds[position])
                speedDialMenuItem.setLabel(stringIds[position])
                return speedDialMenuItem
            }

            // Any other position does nothing here. The return value is left to the library's
            // default handling.
            override fun onMenuItemClick(position: Int): Boolean {

                if (position == AD) {
                    ActionCommon.postAd(this@UserProfileActivity, null)
                } else if (position == LIBRARY) {
                    // The library entry opens AdvancedSearchActivity rather than a library screen.
                    openAdvancedSearchActivity()
                }

                return super.onMenuItemClick(position)
            }
        }

        // Reset so that the first downward scroll always triggers a hide animation.
        isHidden = false
        val nestedScrollView = findViewById<NestedScrollView>(R.id.nested_scroll_view)
        nestedScrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // A positive difference means content moved up (the user scrolled down), so the
                // button hides. A negative difference shows it, and zero changes nothing. Repeated
                // calls in the same direction are absorbed by isHidden.
                val scrollDiff = scrollY - oldScrollY

                if (scrollDiff > 0) {
                    hideFab(newItemFab)
                } else if (scrollDiff < 0) {
                    showFab(newItemFab)
                }
            }
        })
        // Each card sets up its own views, adapter and "more" listener independently. The live
        // cards start listening right away.
        initMyAdsCard()
        initFavoritesCard()
        initMyLibraryCard()
        initRecentSearchesCard()
        initFollowedBooksCard()
        initFollowedAuthorsCard()
    }

    /**
     * Scales from 1 to 0 about a pivot at 93% of the view's width and height, so the button
     * shrinks toward its lower-right area. fillAfter keeps it drawn at scale 0 after the 200 ms
     * animation ends.
     */
    private fun hideFab(view: View?) {
        if (!isHidden) {
            isHidden = true

            val animations = ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.93f,
                Animation.RELATIVE_TO_SELF, 0.93f)
            animations.duration = SCALE_ANIMATIONS_DURATION.toLong()
            animations.fillAfter = true
            view!!.startAnimation(animations)
        }
    }

    /**
     * The mirror of hideFab: it grows from 0 to 1 about the same pivot and holds full size
     * afterwards.
     */
    private fun showFab(view: View?) {
        if (isHidden) {
            isHidden = false

            val animations = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.93f,
                Animation.RELATIVE_TO_SELF, 0.93f)
            animations.duration = SCALE_ANIMATIONS_DURATION.toLong()
            animations.fillAfter = true
            view!!.startAnimation(animations)
        }
    }

    private fun openAdvancedSearchActivity() {
        val searchIntent = Intent(this, AdvancedSearchActivity::class.java)
        startActivity(searchIntent)

    }

    /**
     * The ads card hides itself once its live adapter reports zero items through onChanged. The
     * "more" action opens MyActiveAdsActivity from onClick.
     */
    private fun initMyAdsCard() {
        val mActiveAdsRecyclerView = findViewById<RecyclerView>(R.id.my_ads_recycler_view)
        mActiveAdsRecyclerView.setHasFixedSize(true)
        // The third argument enables reverseLayout. Together with stackFromEnd, the date-ordered
        // query results are laid out from the opposite end to the library card's order.
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true)

        mLayoutManager.stackFromEnd = true
        mActiveAdsRecyclerView.layoutManager = mLayoutManager

        // Reads sell/user-selling-ad/<uid>, ordered by each child's "date" field.
        val sellingRef = FirebaseCommon.mDatabase
            .child("sell")
            .child("user-selling-ad")
            .child(session.uid)
            .orderByChild("date")

        val adapter = LiveListRecyclerAdapter(this, SellingAd::class.java, SellingAdViewHolder::class.java,
            R.layout.item_selling_ad_square, sellingRef)

        // The clicked view's tag must hold the SellingAd for this row. The `as` casts throw a
        // ClassCastException otherwise.
        adapter.setItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val ad = view.tag as SellingAd
                val intent = Intent(this@UserProfileActivity, SellingAdDetailActivity::class.java)
                intent.putExtra("SELLING_AD_EXTRA", ad as Serializable)
                // Always true here, because this card lists only the signed-in user's ads.
                intent.putExtra("IS_MY_AD_EXTRA", true)
                val transitionName = getString(R.string.transition_book_cover)
                // The shared element is the book_image view inside the clicked row, paired with
                // the book-cover transition name.
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this@UserProfileActivity, view.findViewById(R.id.book_image), transitionName)
                ActivityCompat.startActivity(this@UserProfileActivity, intent, options.toBundle())
            }
        })
        // RecyclerView calls AdapterDataObserver.onChanged only for notifyDataSetChanged. The
        // card's visibility therefore follows the adapter's full-refresh notifications.
        adapter.registerAdapterDataObserver((object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (adapter.itemCount == 0) {
                    val myAdsLayout = findViewById<View>(R.id.my_ads_card)
                    myAdsLayout.visibility = View.GONE
                } else {
                    val myAdsLayout = findViewById<View>(R.id.my_ads_card)
                    myAdsLayout.visibility = View.VISIBLE
                }
                super.onChanged()
            }
        }))

        // The adapter starts listening to the query before it is attached to the RecyclerView.
        adapter.startListening()
        mActiveAdsRecyclerView.adapter = adapter

        val actionMoreMyAds = findViewById<View>(R.id.action_more_my_ads)
        actionMoreMyAds.setOnClickListener(this)
    }

    /**
     * The recent-searches card reads the cached queries once, hides itself when empty, and
     * relaunches MainActivity with the chosen query.
     */
    private fun initRecentSearchesCard() {
        recentSearchesRecyclerView = findViewById(R.id.recent_searches_recycler_view)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recentSearchesRecyclerView!!.layoutManager = layoutManager

        recentQueries = cacheManager!!.queries
        // Visibility is decided from the list before the adapter is built, so an empty list leaves
        // the card GONE.
        toggleRecentSearchesCardVisibility()

        val recentSearchesAdapter = StaticListRecyclerAdapter(this, QueryViewHolder::class.java,
            R.layout.item_query_square, recentQueries)

        recentSearchesAdapter.setItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The tag must carry the QueryResult bound to the row.
                val queryResult = view.tag as QueryResult
                val intent = Intent(this@UserProfileActivity, MainActivity::class.java)
                // A null baseAuthor or baseQuery is sent as an empty string, so both extras are
                // always present on the intent.
                intent.putExtra("AUTHOR_EXTRA", if (queryResult.baseAuthor == null) "" else queryResult.baseAuthor as String)
                intent.putExtra("QUOTE_EXTRA", if (queryResult.baseQuery == null) "" else queryResult.baseQuery as String)
                startActivity(intent)
                // After MainActivity is started, the profile is closed, so it is not left on the
                // back stack behind it.
                finish()
            }
        })
        recentSearchesRecyclerView!!.adapter = recentSearchesAdapter

        val actionMoreRecentSearches = findViewById<View>(R.id.action_more_recent_searches)
        actionMoreRecentSearches.setOnClickListener(this)
    }

    /**
     * Each toggle* method reads its backing list. GONE removes the card from layout, and VISIBLE
     * restores it. These methods run at init and after update() refills a list.
     */
    private fun toggleRecentSearchesCardVisibility() {
        if (recentQueries!!.isEmpty()) {
            findViewById<View>(R.id.recent_searches_card).visibility = View.GONE
        } else {
            findViewById<View>(R.id.recent_searches_card).visibility = View.VISIBLE
        }
    }

    private fun toggleFavoritesCardVisibility() {
        if (favoriteBooks!!.isEmpty()) {
            findViewById<View>(R.id.favorites_card).visibility = View.GONE
        } else {
            findViewById<View>(R.id.favorites_card).visibility = View.VISIBLE
        }
    }

    /**
     * Unlike the author card, no item click listener is set on this adapter here. Tapping "more"
     * opens FavoritesActivity from onClick.
     */
    private fun initFavoritesCard() {
        favoritesRecyclerView = findViewById(R.id.favorites_recycler_view)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        favoritesRecyclerView!!.layoutManager = layoutManager

        favoriteBooks = cacheManager!!.favoriteBooks
        toggleFavoritesCardVisibility()

        favoritesAdapter = StaticListRecyclerAdapter(this, BookCardViewHolder::class.java,
            R.layout.item_book_card, favoriteBooks)
        favoritesRecyclerView!!.adapter = favoritesAdapter

        val actionMoreFavorites = findViewById<View>(R.id.action_more_favorites)
        actionMoreFavorites.setOnClickListener(this)
    }

    /**
     * The followed-books card also fills the counter label from the same list, and its "more"
     * action reuses followedBooksDetail.
     */
    private fun initFollowedBooksCard() {
        followedBooksRecyclerView = findViewById(R.id.followed_books_recycler_view)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        followedBooksRecyclerView!!.layoutManager = layoutManager

        followedBooks = cacheManager!!.followedBooks
        // The size is widened to Long for StringUtils.formatCount. The same formatting is repeated
        // in update().
        followedBooksText!!.text = StringUtils.formatCount(followedBooks!!.size.toLong())
        toggleFollowedBooksVisibility()

        followedBooksAdapter = StaticListRecyclerAdapter(this, BookCardViewHolder::class.java,
            R.layout.item_book_card, followedBooks)
        followedBooksRecyclerView!!.adapter = followedBooksAdapter

        val actionMoreFollowedBooks = findViewById<View>(R.id.action_more_followed_books)
        actionMoreFollowedBooks.setOnClickListener(this)
    }

    /**
     * Mirrors initFollowedBooksCard for authors, and adds an item click that opens the author's
     * profile.
     */
    private fun initFollowedAuthorsCard() {
        followedAuthorsRecyclerView = findViewById(R.id.followed_authors_recycler_view)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        followedAuthorsRecyclerView!!.layoutManager = layoutManager

        followedAuthors = cacheManager!!.followedAuthors
        followedAuthorsText!!.text = StringUtils.formatCount(followedAuthors!!.size.toLong())
        toggleFollowedAuthorsVisibility()

        followedAuthorsAdapter = StaticListRecyclerAdapter(this, AuthorViewHolder::class.java,
            R.layout.item_author, followedAuthors)
        followedAuthorsAdapter!!.setItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val author = view.tag as Author

                val intent = Intent(this@UserProfileActivity, AuthorProfileActivity::class.java)
                // The Author is passed as a Serializable extra under "author_extra".
                intent.putExtra("author_extra", author as Serializable)

                val transitionName = getString(R.string.transition_user_picture)
                // Here the whole clicked item view is the shared element, under the user-picture
                // transition name.
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this@UserProfileActivity, view, transitionName)
                ActivityCompat.startActivity(this@UserProfileActivity, intent, options.toBundle())
            }
        })
        followedAuthorsRecyclerView!!.adapter = followedAuthorsAdapter

        val actionMoreFollowedAuthors = findViewById<View>(R.id.action_more_followed_authors)
        actionMoreFollowedAuthors.setOnClickListener(this)
    }

    private fun toggleFollowedAuthorsVisibility() {
        if (followedAuthors!!.isEmpty()) {
            findViewById<View>(R.id.followed_authors_card).visibility = View.GONE
        } else {
            findViewById<View>(R.id.followed_authors_card).visibility = View.VISIBLE
        }
    }

    private fun toggleFollowedBooksVisibility() {
        if (followedBooks!!.isEmpty()) {
            findViewById<View>(R.id.followed_books_card).visibility = View.GONE
        } else {
            findViewById<View>(R.id.followed_books_card).visibility = View.VISIBLE
        }
    }

    /**
     * The library card is live like the ads card. It reads user-library/<uid> ordered by "date",
     * but with reverseLayout off, so items appear in query order.
     */
    private fun initMyLibraryCard() {
        val libraryRef = FirebaseCommon.mDatabase
            .child("user-library")
            .child(session.uid)
            .orderByChild("date")

        val adapter = LiveListRecyclerAdapter(this, LibraryItem::class.java, LibraryItemViewHolder::class.java,
            R.layout.item_book_card, libraryRef)

        val mLibraryItemsRecyclerView = findViewById<RecyclerView>(R.id.my_library_recycler_view)
        mLibraryItemsRecyclerView.setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mLibraryItemsRecyclerView.layoutManager = mLayoutManager

        adapter.setItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val libraryItem = view.tag as LibraryItem
                // A tapped library item opens AddManuallyActivity with the item attached under its
                // LIBRARY_ITEM_EXTRA key.
                val intent = Intent(this@UserProfileActivity, AddManuallyActivity::class.java)
                intent.putExtra(AddManuallyActivity.LIBRARY_ITEM_EXTRA, libraryItem as Serializable)
                startActivity(intent)
            }
        })
        // Like the ads card, the card is hidden or shown on full data-set change notifications.
        adapter.registerAdapterDataObserver((object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (adapter.itemCount == 0) {
                    val myLibraryLayout = findViewById<View>(R.id.my_library_card)
                    myLibraryLayout.visibility = View.GONE
                } else {
                    val myLibraryLayout = findViewById<View>(R.id.my_library_card)
                    myLibraryLayout.visibility = View.VISIBLE
                }
                super.onChanged()
            }
        }))



        adapter.startListening()
        mLibraryItemsRecyclerView.adapter = adapter
        val actionMoreMyLibrary = findViewById<View>(R.id.action_more_my_library)
        actionMoreMyLibrary.setOnClickListener(this)
    }


    /**
     * The flag makes the fade run only when the collapse fraction crosses 0.5, not on every offset
     * callback. For example, fractions 0.6, 0.7 and 0.8 in a row animate once.
     */
    private fun handleToolbarTitleVisibility(percentage: Float) {
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            if (!mIsTheTitleVisible) {
                startAlphaAnimation(mTitle!!, ALPHA_ANIMATIONS_DURATION.toLong(), View.VISIBLE)
                mIsTheTitleVisible = true
            }
        } else {
            if (mIsTheTitleVisible) {
                startAlphaAnimation(mTitle!!, ALPHA_ANIMATIONS_DURATION.toLong(), View.INVISIBLE)
                mIsTheTitleVisible = false
            }
        }
    }

    /**
     * Uses the lower threshold of 0.4. So between 0.4 and 0.5 both the header titles and the
     * toolbar title are faded out, and neither is visible.
     */
    private fun handleAlphaOnTitle(percentage: Float) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if (mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer!!, ALPHA_ANIMATIONS_DURATION.toLong(), View.INVISIBLE)
                mIsTheTitleContainerVisible = false
            }

        } else {
            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer!!, ALPHA_ANIMATIONS_DURATION.toLong(), View.VISIBLE)
                mIsTheTitleContainerVisible = true
            }
        }
    }

    /**
     * Loads the picture with the default icon as a placeholder. The listener hides the upload
     * spinner on both success and failure. Returning false in each callback lets Glide go on to
     * set the drawable or its failure image as usual. DiskCacheStrategy.ALL caches the data on
     * disk, and dontTransform skips Glide's default transformations. The `!!` throws if imageView
     * is null.
     */
    internal fun loadImage(path: String, imageView: ImageView?) {
        GlideApp.with(this)
            .load(path)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    val loading = findViewById<View>(R.id.uploading_user_picture)
                    loading.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    val loading = findViewById<View>(R.id.uploading_user_picture)
                    loading.visibility = View.GONE
                    return false
                }
            })
            .placeholder(R.drawable.default_user_icon)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .dontTransform()
            .into(imageView!!)
    }

    override fun onBackPressed() {
        // The Material fab is removed from layout before super starts the exit, so it takes no
        // part in the return transition.
        fab!!.visibility = View.GONE
        super.onBackPressed()
    }

    /**
     * Ids not listed here are ignored. Both the counter layouts and their "more" actions lead to
     * the same detail methods.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fab -> openUploadAction()
            R.id.followed_authors_layout -> followedAuthorsDetail()
            R.id.followed_books_layout -> followedBooksDetail()

            R.id.action_more_favorites -> {
                val favoritesLabel = findViewById<View>(R.id.favorites_label)
                val transitionName = getString(R.string.transition_sign_in)
                // The first fully or partly visible position is passed on, so the full list can
                // open at the same item. For example, if the third card is leftmost, the value is
                // 2. If no layout manager is set, the value is 0.
                val scroll = if (favoritesRecyclerView!!.layoutManager != null) (favoritesRecyclerView!!.layoutManager as LinearLayoutManager?)!!.findFirstVisibleItemPosition() else 0
                val intent = Intent(this, FavoritesActivity::class.java)
                intent.putExtra("START_POSITION_EXTRA", scroll)
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, favoritesLabel, transitionName)
                ActivityCompat.startActivity(this, intent, options.toBundle())
            }

            R.id.action_more_followed_books -> followedBooksDetail()

            R.id.action_more_followed_authors -> followedAuthorsDetail()

            R.id.action_more_my_ads -> {
                val myAdsLabel = findViewById<View>(R.id.my_ads_label)
                val myAdsIntent = Intent(this, MyActiveAdsActivity::class.java)
                val transitionName = getString(R.string.transition_sign_in)
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, myAdsLabel, transitionName)
                ActivityCompat.startActivity(this, myAdsIntent, options.toBundle())

            }

            R.id.action_more_my_library -> {
                val myLibraryLabel = findViewById<View>(R.id.my_library_label)
                val myLibraryIntent = Intent(this, MyLibraryActivity::class.java)
                val transitionName = getString(R.string.transition_sign_in)
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, myLibraryLabel, transitionName)
                ActivityCompat.startActivity(this, myLibraryIntent, options.toBundle())
            }

            R.id.action_more_recent_searches -> {
                val recentSearchesLabel = findViewById<View>(R.id.recent_searches_label)

                // Same start-position handling as favorites, but for the recent searches list.
                val scroll = if (recentSearchesRecyclerView!!.layoutManager != null) (recentSearchesRecyclerView!!.layoutManager as LinearLayoutManager?)!!.findFirstVisibleItemPosition() else 0
                val intent = Intent(this, SavedQueriesActivity::class.java)
                intent.putExtra("START_POSITION_EXTRA", scroll)

                val transitionName = getString(R.string.transition_sign_in)
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, recentSearchesLabel, transitionName)
                ActivityCompat.startActivity(this, intent, options.toBundle())

            }
        }
    }

    /**
     * Does nothing when the followed-books adapter has no items. Otherwise it passes the adapter's
     * current list, the first visible position and a title to BookListActivity, with the section
     * label as the shared element.
     */
    fun followedBooksDetail() {
        if (followedBooksAdapter!!.itemCount > 0) {
            val followedBooksLabel = findViewById<View>(R.id.followed_books_label)
            val transitionName = getString(R.string.transition_sign_in)
            val scroll = if (followedBooksRecyclerView!!.layoutManager != null) (followedBooksRecyclerView!!.layoutManager as LinearLayoutManager?)!!.findFirstVisibleItemPosition() else 0
            val intent = Intent(this, BookListActivity::class.java)
            intent.putExtra("START_POSITION_EXTRA", scroll)
            intent.putExtra("LIST_EXTRA", followedBooksAdapter!!.currentList as Serializable)
            intent.putExtra("TITLE_EXTRA", getString(R.string.the_books_i_follow))
            val options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(this, followedBooksLabel, transitionName)
            ActivityCompat.startActivity(this, intent, options.toBundle())
        }
    }

    /**
     * The author counterpart of followedBooksDetail. It is skipped when the list is empty and
     * opens AuthorListActivity with the current list, start position and title.
     */
    fun followedAuthorsDetail() {
        if (followedAuthorsAdapter!!.itemCount > 0) {
            val followedAuthorsLabel = findViewById<View>(R.id.followed_authors_label)
            val transitionName = getString(R.string.transition_sign_in)
            val scroll =
                if (followedAuthorsRecyclerView!!.layoutManager != null) (followedAuthorsRecyclerView!!.layoutManager as LinearLayoutManager?)!!.findFirstVisibleItemPosition() else 0
            val intent = Intent(this, AuthorListActivity::class.java)
            intent.putExtra("START_POSITION_EXTRA", scroll)
            intent.putExtra("LIST_EXTRA", followedAuthorsAdapter!!.currentList as Serializable)
            intent.putExtra("TITLE_EXTRA", getString(R.string.the_authors_i_follow))
            val options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(this, followedAuthorsLabel, transitionName)
            ActivityCompat.startActivity(this, intent, options.toBundle())
        }
    }

    /**
     * Ignores notifications from any other Observable and any non-Int argument, and change codes
     * other than the three listed. runOnUiThread runs the refresh on the main thread: immediately
     * if called there, and posted otherwise.
     */
    override fun update(o: Observable, arg: Any) {
        if (o == cacheManager && arg is Int) {
            // 2: favorites, 4: followed books, 5: followed authors
            when (arg) {
                Constants.FAVORITES_ACTION -> {
                    runOnUiThread {
                        // Each branch follows the same order: refill the shared list from the
                        // manager, call setFilter on the adapter, notify it, then update the card
                        // visibility. For the followed lists, the counter label is updated too.
                        favoriteBooks!!.clear()
                        favoriteBooks!!.addAll(cacheManager!!.favoriteBooks)
                        favoritesAdapter!!.setFilter("")
                        favoritesAdapter!!.notifyDataSetChanged()
                        toggleFavoritesCardVisibility()
                    }
                }
                Constants.FOLLOWED_BOOKS_ACTION -> {
                    runOnUiThread {
                        followedBooks!!.clear()
                        followedBooks!!.addAll(cacheManager!!.followedBooks)
                        followedBooksAdapter!!.setFilter("")
                        followedBooksAdapter!!.notifyDataSetChanged()
                        toggleFollowedBooksVisibility()
                        followedBooksText!!.text = StringUtils.formatCount(followedBooks!!.size.toLong())
                    }
                }
                Constants.FOLLOWED_AUTHORS_ACTION -> {
                    runOnUiThread {
                        followedAuthors!!.clear()
                        followedAuthors!!.addAll(cacheManager!!.followedAuthors)
                        followedAuthorsAdapter!!.setFilter("")
                        followedAuthorsAdapter!!.notifyDataSetChanged()
                        toggleFollowedAuthorsVisibility()
                        followedAuthorsText!!.text = StringUtils.formatCount(followedAuthors!!.size.toLong())
                    }
                }
            }
        }
    }

    /**
     * Request code 1 is what onActivityResult checks to recognise this pick.
     */
    private fun openUploadAction() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or any other request code leaves the picture unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The current picture is replaced by the default icon and the spinner is shown.
            // loadImage hides the spinner again once a later load succeeds or fails.
            userPicture!!.setImageResource(R.drawable.default_user_icon)
            val loading = findViewById<View>(R.id.uploading_user_picture)
            loading.visibility = View.VISIBLE
            // The `!!` throws if the result carries no Intent. A null data URI skips the upload
            // but leaves the spinner visible.
            val selectedImageUri = data!!.data
            if (selectedImageUri != null) {
                // Store the picture at pictures/<uid>.jpg
                val photoRef = FirebaseCommon.storageRef.child("pictures/" + session.uid + ".jpg")
                // The selected image goes through UIUtils.scaledAndCompressed with 400 and 400.
                // The resulting byte stream is what gets uploaded.
                val bos = UIUtils.scaledAndCompressed(this, selectedImageUri, 400, 400)
                // Upload file to Firebase Storage
                val uploadTask = photoRef.putStream(ByteArrayInputStream(bos.toByteArray()))
                uploadTask.addOnProgressListener { taskSnapshot ->
                    val progress = taskSnapshot.bytesTransferred.toDouble() * 100.0 / taskSnapshot.totalByteCount.toDouble()
                    Log.d(TAG, "Upload is $progress% done")
                }.addOnPausedListener {
                    Log.d(TAG, "Upload is paused")
                }.addOnFailureListener(object : OnFailureListener {
                    // A failed upload reloads the user's current photo URL (none gives the default
                    // icon) and shows an error snackbar anchored on the title view.
                    override fun onFailure(exception: Exception) {
                        // Handle unsuccessful uploads
                        loadImage(session.currentUser!!.photoUrl ?: "", userPicture)
                        Log.e(TAG, exception.message.toString())
                        Snackbar.make(mTitle!!, R.string.error_while_uploading, Snackbar.LENGTH_LONG).show()
                    }
                }).addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
                    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                        Log.d(TAG, "onSuccess")
                        // A second request fetches the download URL from the uploaded object's
                        // reference. If any part of this chain is null, nothing further runs.
                        taskSnapshot.metadata?.reference?.downloadUrl?.addOnCompleteListener {
                            val photoUri = if (it.isSuccessful) it.result else null

                            if (photoUri != null) {

                                val scaledDownloadUrlPath = photoUri.toString()
                                // The URL is stored on the session user and then persisted through
                                // UserManager before the new image is displayed.
                                session.currentUser!!.photoUrl = scaledDownloadUrlPath
                                UserManager.updateUser(session.currentUser!!)
                                loadImage(photoUri.toString(), userPicture)

                            } else {
                                // As a failed upload: the current photo again, and the error.
                                loadImage(session.currentUser!!.photoUrl ?: "", userPicture)
                                Snackbar.make(mTitle!!, R.string.error_while_uploading, Snackbar.LENGTH_LONG).show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * After confirmation, the picture is reset to the default icon locally, and photoUrl is saved
     * as an empty string through UserManager. Choosing "no" changes nothing. Returning false
     * reports the long click as not consumed.
     */
    override fun onLongClick(v: View): Boolean {
        when (v.id) {
            R.id.user_picture -> {
                MaterialDialog(this)
                    .title(R.string.are_you_sure_remove_photo)
                    .negativeButton(R.string.no)
                    .positiveButton(R.string.yes, click = {
                        userPicture!!.setImageResource(R.drawable.default_user_icon)
                        session.currentUser!!.photoUrl = ""
                        UserManager.updateUser(session.currentUser!!)
                    })
                    .show()
            }
        }
        return false
    }

    companion object {
        private val TAG = "UserProfileActivity"
        /**
         * Fractions of the app bar's total scroll range. The toolbar title appears at half
         * collapse.
         */
        private val PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.5f
        /**
         * The header titles fade out slightly earlier, at 40% collapse.
         */
        private val PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.4f
        /**
         * Durations in milliseconds, converted to Long where they are used.
         */
        private val ALPHA_ANIMATIONS_DURATION = 200
        private val SCALE_ANIMATIONS_DURATION = 200

        /**
         * Fades in from alpha 0 when asked for VISIBLE, and fades out from 1 for any other value.
         * fillAfter holds the end alpha. The view's visibility property itself is never changed,
         * so a faded-out view keeps its layout space.
         */
        fun startAlphaAnimation(v: View, duration: Long, visibility: Int) {
            val alphaAnimation = if (visibility == View.VISIBLE)
                AlphaAnimation(0f, 1f)
            else
                AlphaAnimation(1f, 0f)

            alphaAnimation.duration = duration
            alphaAnimation.fillAfter = true
            v.startAnimation(alphaAnimation)
        }
    }

    override fun onDestroy() {
        // The observer is removed so the cache manager stops calling update() on a destroyed
        // activity.
        if (cacheManager != null) {
            cacheManager!!.deleteObserver(this)
        }
        super.onDestroy()
    }
}
