/*
 * Lets the user create a library book by hand, or edit an existing library item, with a cover
 * taken from a pasted URL or from an uploaded gallery image. onCreate binds the views and, when a
 * LibraryItem arrives in the intent, fills them through init; edits to title and author show or
 * hide the save button. imgUrl is the shared cover state: init, the link dialog and a finished
 * upload write it, and refreshCover and save read it. save builds a Book, copying the old one when
 * editing, and adds it to the library. After the add completes, it removes the old entry if the
 * book changed, then finishes.
 */
package com.drarotro.shabookam.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.drarotro.shabookam.InstabookActivity
import com.drarotro.shabookam.R
import com.drarotro.shabookam.firebase.FirebaseAsync
import com.drarotro.shabookam.firebase.FirebaseCommon
import com.drarotro.shabookam.firebase.UserManager
import com.drarotro.shabookam.glide.GlideApp
import com.drarotro.shabookam.model.Book
import com.drarotro.shabookam.model.LibraryItem
import com.drarotro.shabookam.utils.Constants
import com.drarotro.shabookam.utils.InstabookUtility
import com.drarotro.shabookam.utils.UIUtils
import com.google.android.material.snackbar.Snackbar

import java.io.ByteArrayInputStream
import java.util.ArrayList
import java.util.Date

class AddManuallyActivity : InstabookActivity(), View.OnClickListener, TextWatcher {

    private lateinit var title: EditText
    private lateinit var author: EditText
    private lateinit var publisher: EditText
    private lateinit var isbn: EditText
    private lateinit var ebook: Switch
    private lateinit var fab: View
    private lateinit var bookCoverPreview: ImageView
    internal lateinit var bookCoverLoading: View
    /**
     * Cover address. It stays null until init, the link dialog or a finished upload sets it, and
     * save stores whatever it holds at that moment.
     */
    internal var imgUrl: String? = null
    /**
     * A non-null value means edit mode: save copies this item's book and copy count, and may
     * remove this item afterwards.
     */
    private var oldItem: LibraryItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_manually)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The cast is to a nullable type, so a missing extra gives null and the screen works as an
        // empty new-book form.
        oldItem = intent.getSerializableExtra(LIBRARY_ITEM_EXTRA) as LibraryItem?

        fab = findViewById(R.id.fab)
        fab.setOnClickListener(this)
        val uploadButton = findViewById<View>(R.id.upload_button)
        uploadButton.setOnClickListener(this)
        val linkButton = findViewById<View>(R.id.link_button)
        linkButton.setOnClickListener(this)
        title = findViewById(R.id.search_title_widget)
        author = findViewById(R.id.search_author_widget)
        publisher = findViewById(R.id.search_publisher_widget)
        isbn = findViewById(R.id.search_isbn_widget)
        bookCoverPreview = findViewById(R.id.book_cover_preview)
        bookCoverLoading = findViewById(R.id.book_cover_loading)
        ebook = findViewById(R.id.ebook_switch)

        // Only title and author are watched because they are the two fields toggleSaveButton
        // requires.
        title.addTextChangedListener(this)
        author.addTextChangedListener(this)

        // When no item is passed, init is skipped and the save button keeps its layout visibility
        // until the first text change.
        if (oldItem != null)
            init()
    }

    private fun init() {
        val book = oldItem!!.book

        title.setText(book.title)
        author.setText(book.printableAuthors)
        publisher.setText(book.publisher)
        // Only the ISBN-10 value is put in the form, and save writes the field back to isbn_10.
        isbn.setText(book.isbn_10)
        imgUrl = book.imgLink
        ebook.isChecked = book.isEbook

        refreshCover()
        toggleSaveButton()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fab -> save()
            R.id.upload_button -> openUploadAction()
            R.id.link_button -> showLinkDialog()
        }
    }

    private fun save() {
        val title = title.text.toString()
        val author = author.text.toString()
        val publisher = publisher.text.toString()
        val isbn_10 = isbn.text.toString()

        var book: Book
        var copies = 1
        if (oldItem != null) {
            book = oldItem!!.book
            // The copy constructor keeps oldItem.book unchanged, so the comparison in the save
            // callback checks the old book against the edited one.
            book = Book(book)
            // Editing keeps the old copy count; a new book starts at 1.
            copies = oldItem!!.copies
        } else
            book = Book()

        book.title = title
        book.isbn_10 = isbn_10
        val tmpAuthors = ArrayList<String>()
        // The author text becomes a single-element list, so text like "A, B" is stored as one
        // author entry.
        tmpAuthors.add(author)
        book.authors = tmpAuthors
        book.publisher = publisher
        book.imgLink = imgUrl
        book.setIsEbook(ebook.isChecked)

        val uid = session.uid
        InstabookUtility.addBookToLibrary(this, book, uid, copies, object : FirebaseAsync<Void> {
            override fun callback(o: Void?) {
                // The old entry is removed only when the edited book differs from it by equals; an
                // unchanged book leaves it in place.
                if (oldItem != null && oldItem!!.book != book)
                    UserManager.removeFromLibrary(session.uid, oldItem!!)
                finish()
            }
        })
    }

    private fun showLinkDialog() {
        val dialog = MaterialDialog(this)
                .title(R.string.paste_url)
                .negativeButton(R.string.annulla)

        // The typed text replaces imgUrl as entered, and the preview is reloaded right away.
        dialog.input(inputType = InputType.TYPE_TEXT_VARIATION_URI) { materialDialog, charSequence ->
            imgUrl = charSequence.toString()
            refreshCover()
        }
        dialog.show()
    }

    internal fun refreshCover() {
        GlideApp.with(this)
                .load(imgUrl)
                .into(bookCoverPreview)
    }

    private fun openUploadAction() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // request code 1: image picked for the cover
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches openUploadAction; a cancelled pick returns a different result
        // code and is ignored.
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            val uri = data!!.data

            // The timestamp gives each upload by the same user its own storage path, in the form
            // covers/<uid>_<timestamp>.jpg.
            val timeStamp = Constants.COMPLETE_DATE_FORMAT.format(Date())
            if (uri != null) {
                // Create a storage reference from our app
                val storage = FirebaseCommon.storageRef
                val imageRef = storage.child("covers/" + session.uid + "_" + timeStamp + ".jpg")
                // The picked image goes through UIUtils.scaledAndCompressed with 1920 and 1080 as
                // arguments, and those bytes are streamed to storage.
                val inputStream = ByteArrayInputStream(UIUtils.scaledAndCompressed(this, uri, 1920, 1080)!!.toByteArray())
                val uploadTask = imageRef.putStream(inputStream)

                // Register observers to listen for when the upload is done or if it fails
                bookCoverLoading.visibility = View.VISIBLE
                uploadTask.addOnProgressListener { taskSnapshot ->
                    val progress = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
                    Log.d(TAG, "Upload is $progress% done")
                }.addOnPausedListener {
                    Log.d(TAG, "Upload is paused")
                }.addOnFailureListener { exception ->
                    Log.e(TAG, exception.message!!)
                    // On failure, imgUrl keeps its previous value, so the earlier cover is still
                    // the one that save would store.
                    bookCoverLoading.visibility = View.GONE
                    Snackbar.make(bookCoverPreview, R.string.error_while_uploading, Snackbar.LENGTH_LONG).show()
                }.addOnSuccessListener { taskSnapshot ->
                    // taskSnapshot.getMetadata() contains file metadata such as size, content-type, and download URL.
                    Log.d(TAG, "onSuccess")
                    // The download URL is fetched in a second async step, and imgUrl is set and
                    // the loading view hidden only once that step yields a result.
                    val downloadUrlTask = taskSnapshot.metadata?.reference?.downloadUrl
                    downloadUrlTask?.addOnCompleteListener { task ->
                        if (task.result != null) {
                            imgUrl = task.result!!.toString()
                            Log.d(TAG, imgUrl!!)
                            refreshCover()
                            bookCoverLoading.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
        toggleSaveButton()
    }

    /**
     * The save button shows only when both fields are non-empty; for example, title "Dune" with an
     * empty author hides it.
     */
    private fun toggleSaveButton() {
        val title = title.text.toString()
        val author = author.text.toString()
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(author))
            fab.visibility = View.GONE
        else
            fab.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Intent extra key under which callers pass the LibraryItem to edit.
         */
        val LIBRARY_ITEM_EXTRA = "library_item_extra"
        internal val TAG = AddManuallyActivity::class.java.simpleName
    }
}
