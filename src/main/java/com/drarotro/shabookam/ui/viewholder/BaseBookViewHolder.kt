/*
 * Shows one Book in an item view and handles the actions a user can take on it. The constructor
 * looks up the cover, the title and the optional widgets. onClick handles the favourite, share and
 * overflow buttons. The overflow button opens a PopupMenu whose choices come back through
 * onMenuItemClick and lead to the library, subscription, ad, author-search and publisher-search
 * helpers. As an Observer, the holder redraws its favourite icon and can hide its vote thumbs when
 * the bound book notifies it. book, activity, session and cacheManager are never assigned here but
 * are read with !!, so they must be set before any click, menu or update path runs.
 */
package com.drarotro.shabookam.ui.viewholder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat

import com.drarotro.shabookam.AuthorProfileActivity
import com.drarotro.shabookam.BookDetailActivity
import com.drarotro.shabookam.R
import com.drarotro.shabookam.core.Session
import com.drarotro.shabookam.firebase.AuthorProfileManager
import com.drarotro.shabookam.firebase.FirebaseAsync
import com.drarotro.shabookam.firebase.TrendingBooksManager
import com.drarotro.shabookam.glide.GlideApp
import com.drarotro.shabookam.model.Author
import com.drarotro.shabookam.model.Book
import com.drarotro.shabookam.storage.CacheManager
import com.drarotro.shabookam.utils.ActionCommon
import com.drarotro.shabookam.utils.ColorCommon
import com.drarotro.shabookam.utils.Constants
import com.drarotro.shabookam.utils.InstabookUtility
import com.drarotro.shabookam.utils.StringUtils
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.text.ParseException
import java.util.Date
import java.util.Observable
import java.util.Observer

abstract class BaseBookViewHolder<M> : BaseViewHolder<M>, View.OnClickListener, Observer, PopupMenu.OnMenuItemClickListener {
    protected var mView: View
    protected var bookTitle: TextView
    /**
     * These widgets are nullable and used with ?. so a layout may leave them out, while bookTitle
     * and bookImage are declared non-null and are expected in every layout.
     */
    protected var bookAuthors: TextView? = null
    protected var bookImage: ImageView
    protected var bookFavorite: ImageView? = null
    protected var bookShare: ImageView? = null
    protected var bookPosition: TextView? = null
    protected var bookPrice: TextView? = null
    protected var thumbLayout: View? = null
    protected var thumbUp: View? = null
    protected var thumbDown: View? = null
    protected var ebookTag: View? = null
    protected var bookMore: ImageView? = null
    protected var bookEditor: TextView? = null
    protected var book: Book? = null
    protected var activity: Activity? = null
    /**
     * Assigned only when the overflow button is clicked, so onMenuItemClick relies on a menu from
     * an earlier click.
     */
    protected lateinit var iconizedMenu: PopupMenu
    protected var session: Session? = null
    protected var cacheManager: CacheManager? = null
    /**
     * Read once at construction; startDetailActivity asks StringUtils for the language again
     * instead of using this field.
     */
    protected var currentLanguage: String

    constructor(mView: View) : super(mView) {
        this.mView = mView
        bookTitle = mView.findViewById(R.id.book_title)
        bookAuthors = mView.findViewById(R.id.book_authors)
        bookImage = mView.findViewById(R.id.book_image)
        bookFavorite = mView.findViewById(R.id.book_add_to_favorites)
        bookShare = mView.findViewById(R.id.book_share)
        bookPosition = mView.findViewById(R.id.book_position)
        bookPrice = mView.findViewById(R.id.book_price)
        thumbLayout = mView.findViewById(R.id.book_thumbs_layout)
        thumbUp = mView.findViewById(R.id.book_thumb_up_button)
        thumbDown = mView.findViewById(R.id.book_thumb_down_button)
        ebookTag = mView.findViewById(R.id.book_ebook_tag)
        bookMore = mView.findViewById(R.id.book_show_more)
        bookEditor = mView.findViewById(R.id.book_editor)
        currentLanguage = StringUtils.getDefaultLanguage()
    }

    protected fun loadImage(context: Context, path: String, imageView: ImageView) {
        // The placeholder shows until the load finishes; ALL keeps both the source and the decoded
        // image on disk, and dontTransform stops Glide from scaling or cropping the image.
        GlideApp.with(context).load(path).placeholder(R.drawable.book_default_icon)
            .diskCacheStrategy(DiskCacheStrategy.ALL).dontTransform().into(imageView)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.book_add_to_favorites -> {
                // The model toggles first, so the cache and the icon below both see the new state;
                // a favourite book becomes a border icon here.
                book!!.toggleFavorite()
                cacheManager!!.toggleFavorite(book)
                if (book!!.isFavorite) {
                    bookFavorite?.setImageResource(R.drawable.ic_favorite_white_36dp)
                } else {
                    bookFavorite?.setImageResource(R.drawable.ic_favorite_border_white_36dp)
                }
                ColorCommon.changeColor(activity, bookFavorite, false)
            }
            R.id.book_share -> {
                // The calling screen's simple class name goes along as a label for the share.
                ActionCommon.shareBook(book, activity, activity!!.javaClass.simpleName)
            }
            R.id.book_show_more -> {
                // A new menu is built on each click, so visibility and titles follow the book's
                // current state.
                iconizedMenu = PopupMenu(activity, bookMore)
                iconizedMenu.setOnMenuItemClickListener(this)
                iconizedMenu.menuInflater.inflate(R.menu.book_default_popup_menu, iconizedMenu.menu)
                // Hide entries that have nothing to act on and label the subscription entry
                for (i in 0 until iconizedMenu.menu.size()) {
                    val item = iconizedMenu.menu.getItem(i)
                    if (item.itemId == R.id.menu_search_publisher) {
                        // TextUtils.isEmpty is true for both null and "", so either hides the
                        // publisher search.
                        if (TextUtils.isEmpty(book!!.publisher)) {
                            item.isVisible = false
                        }
                    }
                    if (item.itemId == R.id.menu_search_author) {
                        // searchAuthor reads authors[0], so hiding this entry on an empty list
                        // keeps that index from going out of range.
                        if (book!!.authors.isEmpty()) {
                            item.isVisible = false
                        }
                    }
                    if (item.itemId == R.id.menu_toggle_notifications) {
                        // Sets the entry's title from the subscription state that cacheManager
                        // holds for this book.
                        InstabookUtility.updateSubscribeTitle(cacheManager!!, book!!, item)
                    }
                }
                iconizedMenu.show()
            }
            else -> {
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Unknown ids return false so the framework can handle them elsewhere; the menu is
        // dismissed either way.
        var handled = true
        when (item.itemId) {
            R.id.menu_add_to_library -> addToLibrary()
            R.id.menu_toggle_notifications -> InstabookUtility.toggleSubscription(cacheManager!!, book!!, item)
            R.id.menu_post_ad -> ActionCommon.postAd(activity, book, false)
            R.id.menu_search_author -> searchAuthor()
            R.id.menu_search_publisher -> searchPublisher()
            else -> handled = false
        }
        iconizedMenu.dismiss()
        return handled
    }

    protected fun searchPublisher() {
        search(book!!.publisher)
    }

    protected fun searchAuthor() {
        // Only the first listed author is searched.
        val authorName = book!!.authors[0]
        AuthorProfileManager.loadProfile(authorName, FirebaseAsync<Author> { result ->
            var author = result
            if (author == null) {
                // Unknown author: request a profile and show a placeholder one
                AuthorProfileManager.addRequest(authorName)
                author = Author()
                author.fullName = authorName
                author.isAvailable = false
            }
            if (author.isAvailable) {
                try {
                    // Ask for a refresh once the profile has expired
                    val date = Constants.FIREBASE_DATE_FORMATTER.parse(author.expireDate)
                    // If expireDate is already in the past, a refresh is requested, but the old
                    // profile is still shown now.
                    if (date != null && date.before(Date())) {
                        AuthorProfileManager.addRequest(authorName)
                    }
                } catch (e: ParseException) {
                }
            }
            val intent = Intent(activity, AuthorProfileActivity::class.java)
            intent.putExtra(AuthorProfileActivity.AUTHOR_EXTRA, author)
            activity!!.startActivity(intent)
        })
    }

    private fun search(publisher: String) {
        // An empty string goes in the argument before the given text, and the current API key from
        // the session goes with the query.
        InstabookUtility.search(activity!!, "", publisher, mView, session!!.currentApiKey)
    }

    protected fun startDetailActivity(keepTrace: Boolean) {
        val intent = Intent(activity, BookDetailActivity::class.java)
        intent.putExtra(BookDetailActivity.BOOK_REQUESTED, book)
        intent.putExtra(BookDetailActivity.PARENT_ACTIVITY_NAME, activity!!.javaClass.simpleName)
        intent.putExtra(Constants.FROM_NEWS, false)
        val transitionName = activity!!.getString(R.string.transition_book_cover)
        // Animates bookImage into the detail screen as a shared element under the cover transition
        // name.
        val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, bookImage, transitionName)
        // The click is recorded before the screen starts, and only when keepTrace is true.
        if (keepTrace) {
            TrendingBooksManager.writeNewBookClick(book!!, activity, StringUtils.getDefaultLanguage())
        }
        ActivityCompat.startActivity(activity!!, intent, compat.toBundle())
    }

    protected fun addToLibrary() {
        InstabookUtility.addBookToLibrary(activity!!, book!!, session!!.uid)
    }

    override fun update(observable: Observable, arg: Any) {
        // Notifications from other observables are ignored.
        if (observable == book) {
            // A vote notification hides the thumbs so the same book cannot be voted on again from
            // this row.
            if (arg is String && arg == Constants.VOTE_NOTIFICATION) {
                if (thumbLayout != null) {
                    thumbLayout!!.visibility = View.GONE
                }
            }
            // Every notification from the bound book redraws the icon, whatever arg it carries.
            manageFavorite()
        }
    }

    /**
     * Uses the same mapping as the favourite click: filled icon when favourite, border icon
     * otherwise.
     */
    protected fun manageFavorite() {
        if (book!!.isFavorite) {
            bookFavorite?.setImageResource(R.drawable.ic_favorite_white_36dp)
        } else {
            bookFavorite?.setImageResource(R.drawable.ic_favorite_border_white_36dp)
        }
    }

    override fun setOnItemClickListener(onItemClickListener: View.OnClickListener) {
        // The listener goes on the whole item view; the buttons inside it are handled by onClick.
        mView.setOnClickListener(onItemClickListener)
    }

}
