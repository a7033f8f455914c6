/*
 * Groups the app's shared helpers for turning API volumes into books, adding a book to a user's
 * library, running the post-sign-in flow, starting an author/publisher search and managing
 * notification topic subscriptions. Sign-in passes through a chain of callbacks: the user is
 * looked up by email or created, the messaging token is fetched, the user is written (after a
 * picture upload when needed), and finalStep stores the user in the Session. State is shared
 * through the Session application object, CacheManager and Firebase; the object itself holds no
 * fields.
 */
package com.drarotro.shabookam.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.drarotro.shabookam.AdvancedSearchResultActivity
import com.drarotro.shabookam.MainActivity
import com.drarotro.shabookam.R
import com.drarotro.shabookam.core.Session
import com.drarotro.shabookam.firebase.FirebaseAsync
import com.drarotro.shabookam.firebase.FirebaseCommon
import com.drarotro.shabookam.firebase.UserManager
import com.drarotro.shabookam.glide.GlideApp
import com.drarotro.shabookam.model.Author
import com.drarotro.shabookam.model.AuthorSubscription
import com.drarotro.shabookam.model.Book
import com.drarotro.shabookam.model.BookSubscription
import com.drarotro.shabookam.model.LibraryItem
import com.drarotro.shabookam.model.User
import com.drarotro.shabookam.net.AdvancedBookFinderTask
import com.drarotro.shabookam.storage.CacheManager
import com.drarotro.shabookam.storage.SharedPreferencesManager
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.api.services.books.model.Volume
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import java.io.ByteArrayInputStream
import java.util.Date

object InstabookUtility {
    /**
     * A null or empty list gives an empty result; otherwise one Book is built per volume, in the
     * same order.
     */
    fun convertToBook(volumes: List<Volume>?): ArrayList<Book> {
        val books = ArrayList<Book>()
        if (volumes != null && volumes.isNotEmpty()) {
            for (volume in volumes) {
                books.add(Book(volume))
            }
        }
        return books
    }

    /**
     * Insert book referencing in firebase's "libraries" collection, associating it with the user
     * specified by the uid parameter. Asks the user how many copies to set.
     *
     * @param context Context of parent activity
     * @param book book to add
     * @param uid user logged id
     */
    fun addBookToLibrary(context: Context, book: Book, uid: String) {
        // Prefills the dialog with 1 copy and passes no callback, so finishing the add has no
        // follow-up step.
        addBookToLibrary(context, book, uid, 1, null)
    }

    /**
     * Insert book referencing in firebase's "libraries" collection, associating it with the user
     * specified by the uid parameter. Asks the user how many copies to set.
     *
     * An optional async parameter allows for custom operation after the adding operation
     *
     * @param context Context of parent activity
     * @param book book to add
     * @param uid user logged id
     */
    @JvmOverloads
    fun addBookToLibrary(context: Context, book: Book, uid: String, oldCopies: Int, async: FirebaseAsync<Void>? = null) {
        // The dialog is only built here; nothing is written until the user confirms, and the
        // negative button closes it without writing.
        val inputDialog = MaterialDialog(context)
                .title(R.string.how_many_copies)
                .negativeButton(R.string.annulla)
        // The entered value replaces the count rather than adding to oldCopies: with oldCopies 3
        // the field shows "3", and typing 5 stores 5 copies, not 8.
        inputDialog.input(prefill = "" + oldCopies, inputType = InputType.TYPE_CLASS_NUMBER, allowEmpty = false) { _, text ->
            val copies = text.toString().toInt()
            val libraryItem = LibraryItem()
            libraryItem.book = book
            libraryItem.copies = copies
            // The item carries the current time formatted with the shared Firebase date format.
            libraryItem.date = Constants.FIREBASE_DATE_FORMATTER.format(Date())
            UserManager.addToLibrary(uid, libraryItem)
            // The callback fires as soon as addToLibrary returns, with a null result; it does not
            // wait for any completion signal from the write.
            if (async != null) {
                async.callback(null)
            }
        }
        inputDialog.show()
    }

    /**
     * Entry point of the sign-in chain; passing async hands control back to the caller at the end,
     * while omitting it makes finalStep rebuild the cache and close the activity.
     */
    @JvmOverloads
    fun manageLoggedUser(activity: Activity, firebaseUser: FirebaseUser, async: FirebaseAsync<Void>? = null) {
        // Check if user is known by instabook
        UserManager.retrieveUser(firebaseUser.email, object : FirebaseAsync<User> {
            override fun callback(result: User?) {
                var instabookUser = result
                var alreadyExists = false
                val instabookApplication = activity.application as Session
                // Unknown user: a new instabook user is created, otherwise the existing one is used
                if (instabookUser == null) {
                    // The new record takes the Session's current uid and uses the account email
                    // for both the first and second email arguments; a missing photo url stays
                    // null rather than becoming the string "null".
                    instabookUser = UserManager.createNewUser(
                            instabookApplication.uid, firebaseUser.email, firebaseUser.email,
                            firebaseUser.displayName, firebaseUser.phoneNumber, if (firebaseUser.photoUrl == null) null else firebaseUser.photoUrl!!.toString())
                } else {
                    // This flag later decides whether the picture is uploaded, whether the user
                    // record is rewritten, and whether the welcome-back toast appears.
                    alreadyExists = true
                }
                refreshTokenAndLogUser(instabookUser, alreadyExists, activity, firebaseUser, async)
            }

        })
    }

    /**
     * Every outcome of the token request reaches writeUser: failure and cancellation both pass a
     * null token, so sign-in continues without one. Both listeners are tied to the activity and
     * are removed when it stops.
     */
    private fun refreshTokenAndLogUser(instabookUser: User, alreadyExists: Boolean, activity: Activity, firebaseUser: FirebaseUser, async: FirebaseAsync<Void>?) {
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(activity) { task ->
                    val token: String?
                    if (task.isSuccessful) {
                        token = task.result!!.token
                    } else {
                        token = null
                    }

                    writeUser(activity, instabookUser, firebaseUser, token, alreadyExists, async)
                }.addOnCanceledListener(activity) { writeUser(activity, instabookUser, firebaseUser, null, alreadyExists, async) }
    }

    private fun writeUser(activity: Activity, instabookUser: User, firebaseUser: FirebaseUser, fcmToken: String?, alreadyExists: Boolean, async: FirebaseAsync<Void>?) {
        val instabookApplication = activity.application as Session
        // The Firebase-uid-to-app-uid mapping is rewritten on every sign-in, whether the user is
        // new or existing.
        UserManager.writeUidMapping(firebaseUser.uid, instabookUser.uid, firebaseUser.email)
        // With a null token, the user's stored token is left as it was.
        if (fcmToken != null) {
            instabookUser.setFcmToken(fcmToken)
            UserManager.updateFcmToken(instabookUser.uid, fcmToken)
        }
        // Picture is uploaded for new users or when the stored photo url is not an http address
        if ((instabookUser.photoUrl != null && !instabookUser.photoUrl!!.startsWith("http") || !alreadyExists) && firebaseUser.photoUrl != null) {
            // The picture is read from the Firebase account's photo url, not the stored one.
            // finalStep runs only inside this callback, once the upload and the download url
            // lookup end; when either fails the result is null and the photo url is kept.
            uploadPictureToFirebase(activity, instabookApplication.uid, firebaseUser.photoUrl!!.toString(), object : FirebaseAsync<String?> {
                // The user record is written in both the success and the null case, so a failed
                // upload still saves the user without changing the stored photo url.
                override fun callback(result: String?) {
                    if (result != null) instabookUser.photoUrl = result
                    UserManager.updateUser(instabookUser)
                    finalStep(activity, instabookUser, alreadyExists, async)
                }
            })
        } else {
            // For example, an existing user whose stored url starts with "http" is not rewritten
            // here, while a new user with no account photo is still saved once.
            if (!alreadyExists) UserManager.updateUser(instabookUser)
            finalStep(activity, instabookUser, alreadyExists, async)
        }
    }

    private fun uploadPictureToFirebase(activity: Activity, userId: String, photoUrl: String, async: FirebaseAsync<String?>) {
        // getSize asks for the original size, onResourceReady uploads and onLoadFailed reports a
        // null url. Every other Target method is a no-op.
        GlideApp.with(activity).asBitmap().load(photoUrl).into(object : Target<Bitmap> {
            override fun getRequest(): Request? {
                return null
            }

            override fun setRequest(request: Request?) {

            }

            override fun onLoadCleared(placeholder: Drawable?) {

            }

            override fun onLoadStarted(placeholder: Drawable?) {

            }

            override fun onStart() {

            }

            override fun onStop() {

            }

            override fun onDestroy() {

            }

            // Requesting the original size stops Glide from resizing the image; scaling happens
            // only in the compression step before the upload.
            override fun getSize(cb: SizeReadyCallback) {
                cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            }

            override fun removeCallback(cb: SizeReadyCallback) {

            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // The object path depends only on userId, so later uploads for the same id go to
                // the same storage object.
                val userRef = FirebaseCommon.storageRef.child("pictures/$userId.jpg")
                // The bitmap goes through UIUtils.scaledAndCompressed with 400 by 400 and is
                // streamed from memory; no file is written.
                val inputStream = ByteArrayInputStream(UIUtils.scaledAndCompressed(resource, 400, 400).toByteArray())
                val uploadTask = userRef.putStream(inputStream)
                uploadTask
                        .addOnProgressListener { }
                        .addOnPausedListener { }
                        .addOnFailureListener { async.callback(null) }
                        .addOnSuccessListener { task ->
                            if (task.metadata != null) {
                                if (task.metadata!!.reference != null) {
                                    // The stored value is the Storage download url resolved after
                                    // the upload, not the path "pictures/<userId>.jpg". A failed
                                    // lookup gives a null url.
                                    val result = task.metadata!!.reference!!.downloadUrl
                                    result.addOnCompleteListener { urlTask ->
                                        val firebaseUrl = if (urlTask.isSuccessful) urlTask.result else null
                                        async.callback(firebaseUrl?.toString())
                                    }
                                }
                            }
                        }
            }

            // A failed image download reports null, so writeUser keeps the existing photo url and
            // the chain still continues.
            override fun onLoadFailed(errorDrawable: Drawable?) {
                async.callback(null)
            }

        })
    }

    /**
     * Runs last in the sign-in chain, after any token and picture steps have finished.
     */
    private fun finalStep(activity: Activity, currentUser: User, alreadyExists: Boolean, async: FirebaseAsync<Void>?) {
        (activity.application as Session).currentUser = currentUser
        // This is the same Session object as the line above; the app uid it holds now matches the
        // stored user.
        val session = activity.application as Session
        session.uid = currentUser.uid
        // When a callback is given, the caller takes over and the cache rebuild and activity
        // finish are skipped.
        if (async != null) {
            async.callback(null)
        } else {
            val cacheManager = CacheManager.getInstance(activity)
            // The uid and country are set before rebuild so the rebuilt cache uses the signed-in
            // user and the current country.
            cacheManager.setUid(currentUser.uid)
            cacheManager.setCountry(SharedPreferencesManager.getInstance(activity).getCurrentCountry())
            cacheManager.rebuild()
            if (alreadyExists) {
                Toast.makeText(activity, activity.getString(R.string.welcome_back_user, currentUser.email), Toast.LENGTH_LONG).show()
            }
            activity.finish()
        }
    }

    /**
     * Only author and publisher are used as search fields; the other query arguments are passed as
     * null.
     */
    fun search(activity: Activity, author: String, publisher: String, view: View, apiKey: String) {

        // The snackbar stays up indefinitely until the results callback dismisses it.
        val searchingSnackbar = Snackbar.make(view, R.string.searching, Snackbar.LENGTH_INDEFINITE)
        searchingSnackbar.show()
        AdvancedBookFinderTask(apiKey, null, author, publisher, null, null, object : FirebaseAsync<ArrayList<Book>> {
            override fun callback(results: ArrayList<Book>?) {
                if (searchingSnackbar.isShownOrQueued) {
                    searchingSnackbar.dismiss()
                }
                val resultsIntent = Intent(activity, AdvancedSearchResultActivity::class.java)
                // The result list goes into the intent as it is, including when it is null.
                resultsIntent.putExtra(AdvancedSearchResultActivity.BOOK_LIST_EXTRA, results)
                // The parent marker always names MainActivity, whichever activity started the
                // search.
                resultsIntent.putExtra("parent_activity_extra", MainActivity::class.java.simpleName)
                activity.startActivity(resultsIntent)
                // Any calling screen other than MainActivity is closed once the results screen is
                // started.
                if (activity !is MainActivity) {
                    activity.finish()
                }
            }
        }).execute()
    }

    fun toggleSubscription(cacheManager: CacheManager, book: Book, item: MenuItem?) {
        // The cached flag flips only after the topic request succeeds. The menu title is then read
        // back from the cache.
        val onCompleteListener = OnCompleteListener<Void> {
            // On failure the flag is not changed, and the title is reread from the same cached
            // state.
            if (it.isSuccessful) cacheManager.toggleBookSubscription(book)
            if (item != null) {
                updateSubscribeTitle(cacheManager, book, item)
            }
        }
        // The cached flag decides the direction. For example, if the cache says subscribed, the
        // app unsubscribes from the topic; on success the flag flips and the title changes to
        // enable_notifications.
        if (cacheManager.subscribedTo(book)) {
            FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic(book.calculateTopic())
                    .addOnCompleteListener(onCompleteListener)
        } else {
            FirebaseMessaging.getInstance()
                    .subscribeToTopic(book.calculateTopic())
                    .addOnCompleteListener(onCompleteListener)
        }
    }

    fun updateSubscribeTitle(cacheManager: CacheManager, book: Book, item: MenuItem) {
        // The title offers the opposite action: disable when subscribed, enable when not.
        item.setTitle(if (cacheManager.subscribedTo(book)) R.string.disable_notifications else R.string.enable_notifications)
    }

    /**
     * Resubscribes to each stored topic; a null collection does nothing. The results are not
     * observed and the cache is not changed.
     */
    fun restoreBookSubscriptions(bookSubscriptions: Collection<BookSubscription>?) {
        if (bookSubscriptions == null) {
            return
        }
        for (subscription in bookSubscriptions) {
            FirebaseMessaging.getInstance().subscribeToTopic(subscription.topic)
        }
    }

    /**
     * Unlike the version that takes stored subscriptions, this one computes each topic from the
     * book itself.
     */
    fun restoreSubscriptionsBook(subscriptions: Collection<Book>?) {
        if (subscriptions == null) {
            return
        }
        for (book in subscriptions) {
            FirebaseMessaging.getInstance().subscribeToTopic(book.calculateTopic())
        }
    }

    fun restoreAuthorSubscriptions(authorSubscriptions: Collection<AuthorSubscription>?) {
        if (authorSubscriptions == null) {
            return
        }
        for (subscription in authorSubscriptions) {
            FirebaseMessaging.getInstance().subscribeToTopic(subscription.topic)
        }
    }

    /**
     * Computes each topic from the Author with calculateTopic, instead of reading a stored topic
     * as restoreAuthorSubscriptions does.
     */
    fun restoreSubscriptionsAuthor(subscriptions: Collection<Author>?) {
        if (subscriptions == null) {
            return
        }
        for (author in subscriptions) {
            FirebaseMessaging.getInstance().subscribeToTopic(author.calculateTopic())
        }
    }
}
