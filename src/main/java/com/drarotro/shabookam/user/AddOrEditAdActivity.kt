/*
 * Hosts the screen for creating or editing a selling ad as a tabbed ViewPager with up to four
 * pages: library pick, general info, seller info and photos. Pages are known internally by fixed
 * fragment indices 0 to 3, and when the library page is hidden, pager position p maps to index p +
 * 1. The ad object is created or received in onCreate and handed to every page fragment through
 * its arguments. Saving runs isComplete, which fills the error and invalid field sets and picks a
 * page to jump to. If the check passes, the terms dialog may be shown once, then doSave writes the
 * ad through SellingAdManager and closes the screen.
 */
package com.drarotro.shabookam.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.drarotro.shabookam.InstabookActivity
import com.drarotro.shabookam.InternalBrowserActivity
import com.drarotro.shabookam.R
import com.drarotro.shabookam.firebase.SellingAdManager
import com.drarotro.shabookam.fragment.user.BaseAdFragment
import com.drarotro.shabookam.fragment.user.SelectLibraryItemFragment
import com.drarotro.shabookam.fragment.user.SetGeneralInfoFragment
import com.drarotro.shabookam.fragment.user.SetSellerInfoFragment
import com.drarotro.shabookam.fragment.user.UploadPhotosFragment
import com.drarotro.shabookam.model.Book
import com.drarotro.shabookam.model.Photo
import com.drarotro.shabookam.model.SellingAd
import com.drarotro.shabookam.utils.ActionCommon
import com.drarotro.shabookam.utils.Constants
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import java.util.Date
import java.util.UUID

/**
 * Activity for creating and editing a selling ad.
 */
class AddOrEditAdActivity : InstabookActivity(), View.OnClickListener {

    /**
     * Set in onCreate; later uses with !! rely on onCreate having run first.
     */
    private var mViewPager: ViewPager? = null

    /**
     * Only copied into a newly built ad; an ad received for editing keeps its own value.
     */
    private var maxCopies: Int = 0
    /**
     * Fragment index, not pager position, of the first page holding a failing field, or -1 when
     * none. isComplete sets it and saveSellingAd converts and consumes it.
     */
    private var positionToScroll: Int = 0
    /**
     * Non-null once onCreate finishes, because initSellingAd builds a new ad when no ad extra is
     * passed.
     */
    private var sellingAd: SellingAd? = null
    /**
     * Whether index 0, the library page, is shown. It is forced to false in edit mode, so editing
     * always shows three pages.
     */
    private var showLibrary: Boolean = false
    private var isEditMode: Boolean = true

    /**
     * View ids of mandatory fields left empty. It is rebuilt from scratch on every isComplete
     * call.
     */
    private val errorFields = HashSet<Int>()
    /**
     * View ids of fields that are filled but fail the email or phone pattern.
     */
    private val invalidFields = HashSet<Int>()
    /**
     * Indexed by fragment index and filled by getItem. Entries stay null for pages the adapter has
     * not built, so readers use null-checked calls.
     */
    private val fragments = arrayOfNulls<BaseAdFragment>(UPLOAD_PHOTOS_FRAGMENT + 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_ad)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The book extra only matters for a new ad; in edit mode it is ignored.
        val book = intent.getSerializableExtra(BOOK_EXTRA) as Book?
        sellingAd = intent.getSerializableExtra(SELLING_AD_EXTRA) as SellingAd?
        maxCopies = intent.getIntExtra(MAX_COPIES_EXTRA, DEFAULT_MAX_COPIES)
        showLibrary = intent.getBooleanExtra(SHOW_LIBRARY_EXTRA, true)

        if (sellingAd == null) {
            isEditMode = false
            initSellingAd(book)
        } else {
            // An existing ad already has its book, so the library page is dropped whatever the
            // extra said.
            showLibrary = false
        }

        // Create the adapter that will return a fragment for each section of the activity.
        val mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        mViewPager = findViewById(R.id.container)
        mViewPager!!.adapter = mSectionsPagerAdapter

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(mViewPager)
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        // The FAB stays hidden except on the photos page in create mode, where onPageSelected
        // shows it.
        fab.hide()

        // Edit mode saves, deletes or undoes through the button bar, while create mode saves only
        // through the FAB; all of these route to onClick.
        if (isEditMode) {
            var view: View = findViewById(R.id.button_bar_layout)
            view.visibility = View.VISIBLE
            view = findViewById(R.id.action_save)
            view.setOnClickListener(this)
            view = findViewById(R.id.action_delete)
            view.setOnClickListener(this)
            view = findViewById(R.id.action_undo)
            view.setOnClickListener(this)
        } else {
            fab.setOnClickListener(this)
        }

        mViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                // Converts pager position to fragment index. For example, with the library hidden,
                // position 0 becomes 1, the general info page.
                val fragmentIndex = if (showLibrary) position else position + 1
                val fragment = fragments[fragmentIndex]
                when (fragmentIndex) {
                    SELECT_LIBRARY_ITEM_FRAGMENT -> fab.hide()
                    SET_GENERAL_INFO_FRAGMENT -> {
                        // Re-runs the page's error display each time it becomes visible, so errors
                        // from the last isComplete show up after swiping.
                        fragment?.checkErrors()
                        fab.hide()
                    }
                    SET_SELLER_INFO_FRAGMENT -> {
                        fragment?.checkErrors()
                        fab.hide()
                    }
                    UPLOAD_PHOTOS_FRAGMENT -> {
                        ActionCommon.hideKeyboard(this@AddOrEditAdActivity)
                        if (!isEditMode)
                            fab.show()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        // Page 1 is general info only when the library page exists, which is the one case where
        // this call runs here; the book page stays one swipe to the left.
        if (showLibrary) {
            scrollRight()
        }
    }

    /**
     * These return the same mutable sets typed as read-only, so their contents change on the next
     * isComplete.
     */
    fun getErrorFields(): Set<Int> {
        return errorFields
    }

    fun getInvalidFields(): Set<Int> {
        return invalidFields
    }

    /**
     * Seller data, city, coordinates, default book status and date are filled only when a user is
     * signed in. The random ad id is always set.
     */
    private fun initSellingAd(book: Book?) {
        sellingAd = SellingAd()
        sellingAd!!.book = book
        sellingAd!!.maxCopies = maxCopies
        val user = session.currentUser
        if (user != null) {
            // A null display name leaves SellingAd's own default sellerName in place.
            if (user.displayName != null) {
                sellingAd!!.sellerName = user.displayName
            }
            sellingAd!!.sellerUid = user.uid
            sellingAd!!.sellerEmail = user.email
            sellingAd!!.sellerPhone = user.phoneNumber
            sellingAd!!.city = user.city
            sellingAd!!.lat = user.lat
            sellingAd!!.lng = user.lng
            sellingAd!!.bookStatus = getString(R.string.book_status_new)
            sellingAd!!.date = Constants.FIREBASE_DATE_FORMATTER.format(Date())
        }
        sellingAd!!.adUid = UUID.randomUUID().toString()
    }

    /**
     * Returns a string resource id for a failure message, or VALID (0). Format checks run only
     * after every mandatory field passes, so one call reports one kind of problem. General info
     * errors win the scroll target, because seller checks set it only while it is still -1.
     */
    private fun isComplete(sellingAd: SellingAd): Int {
        var validInput = true
        positionToScroll = -1
        errorFields.clear()
        invalidFields.clear()

        // A missing book fails the check without marking a field or a page. When it is the only
        // problem, no page change follows.
        if (sellingAd.book == null) {
            validInput = false
        }
        // the price is mandatory only when adTypeId is 0
        if (sellingAd.pricePerCopy <= 0 && sellingAd.adTypeId == 0) {
            errorFields.add(R.id.price_per_copy_field)
            positionToScroll = AddOrEditAdActivity.SET_GENERAL_INFO_FRAGMENT
            validInput = false
        }
        if (TextUtils.isEmpty(sellingAd.city)) {
            errorFields.add(R.id.city_field)
            positionToScroll = AddOrEditAdActivity.SET_GENERAL_INFO_FRAGMENT
            validInput = false
        }
        if (TextUtils.isEmpty(sellingAd.sellerEmail)) {
            errorFields.add(R.id.seller_email_field)
            if (positionToScroll == -1) {
                positionToScroll = AddOrEditAdActivity.SET_SELLER_INFO_FRAGMENT
            }
            validInput = false
        }
        if (TextUtils.isEmpty(sellingAd.sellerName)) {
            errorFields.add(R.id.seller_name_field)
            if (positionToScroll == -1) {
                positionToScroll = AddOrEditAdActivity.SET_SELLER_INFO_FRAGMENT
            }
            validInput = false
        }
        if (TextUtils.isEmpty(sellingAd.sellerPhone)) {
            errorFields.add(R.id.seller_phone_number_field)
            if (positionToScroll == -1) {
                positionToScroll = AddOrEditAdActivity.SET_SELLER_INFO_FRAGMENT
            }
            validInput = false
        }
        if (!validInput) {
            return R.string.fill_all_mandatory_fields
        }
        // Email and phone are known to be non-empty here, because phase one returned otherwise.
        if (!Patterns.EMAIL_ADDRESS.matcher(sellingAd.sellerEmail).matches()) {
            invalidFields.add(R.id.seller_email_field)
            validInput = false
            positionToScroll = AddOrEditAdActivity.SET_SELLER_INFO_FRAGMENT
        }
        if (!Patterns.PHONE.matcher(sellingAd.sellerPhone).matches()) {
            invalidFields.add(R.id.seller_phone_number_field)
            validInput = false
            positionToScroll = AddOrEditAdActivity.SET_SELLER_INFO_FRAGMENT
        }
        return if (!validInput) {
            R.string.invalid_email_or_phone
        } else AddOrEditAdActivity.VALID
    }

    fun scrollRight() {
        mViewPager!!.setCurrentItem(AddOrEditAdActivity.SET_GENERAL_INFO_FRAGMENT, true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this)
            return true
        }
        return false
    }

    override fun onClick(view: View) {
        when (view.id) {
            // This id sits inside the terms dialog; saveSellingAd wires it to this listener.
            R.id.terms_and_conditions -> {
                val intent = Intent(this, InternalBrowserActivity::class.java)
                intent.putExtra("book url", "http://www.bookads.example/termini-e-condizioni.html")
                startActivity(intent)
            }
            // Both buttons run the same validation and save path.
            R.id.action_save, R.id.fab -> saveSellingAd(view)
            R.id.action_delete -> deleteSellingAd()
            R.id.action_undo -> finish()
        }
    }

    /**
     * The success toast and finish follow the delete call directly, with no result checked here.
     */
    private fun deleteSellingAd() {
        SellingAdManager.deleteSellingAd(sellingAd, session.uid)
        Toast.makeText(this@AddOrEditAdActivity, R.string.ad_deleted_successfully, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun saveSellingAd(view: View) {
        val result = isComplete(sellingAd!!)
        if (result != AddOrEditAdActivity.VALID) {
            Snackbar.make(view, result, Snackbar.LENGTH_LONG).show()
            // Values above 0 skip -1 (no target) and the never-assigned index 0. For example,
            // index 2 (seller info) becomes pager position 1 when the library is hidden.
            if (positionToScroll > 0) {
                if (!showLibrary) {
                    positionToScroll--
                }
                mViewPager!!.setCurrentItem(positionToScroll, true)
            }
        } else {
            // Acceptance is stored in preferences, so the dialog appears only until the user
            // accepts once.
            val hasAcceptedTermsAndConditions = preferencesManager.getBoolean("cached_accept_terms_conditions", false)
            if (!hasAcceptedTermsAndConditions) {

                val context: Context = this
                val dialog = LayoutInflater.from(context).inflate(R.layout.dialog_terms_and_conditions, null, false)
                val termsAndConditions = dialog.findViewById<View>(R.id.terms_and_conditions)
                termsAndConditions.setOnClickListener(this)

                val materialDialog = MaterialDialog(context)
                        .positiveButton(R.string.ok) {
                            preferencesManager.setBoolean("cached_accept_terms_conditions", true)
                            doSave()
                        }
                        .negativeButton(R.string.annulla)
                        .customView(view = dialog)

                materialDialog.show()
            } else {
                doSave()
            }
        }
    }

    private fun doSave() {
        // remove the ADD_PHOTO_ITEM before writing the ad
        sellingAd!!.images.remove(Photo.ADD_PHOTO_ITEM)
        SellingAdManager.writeSellingAd(sellingAd!!, session.uid)
        Toast.makeText(this@AddOrEditAdActivity, R.string.ad_published_successfully, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter
    /**
     * Page titles and count follow showLibrary, and getItem shifts positions the same way
     * onPageSelected does.
     */
    constructor(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val mFragmentNames: ArrayList<String>

        init {
            mFragmentNames = arrayListOf(
                    getString(R.string.book),
                    getString(R.string.general_info),
                    getString(R.string.seller_info),
                    getString(R.string.photos))
            // Dropping index 0 keeps titles aligned with pager positions. getCount then reports 3
            // instead of 4.
            if (!showLibrary) {
                mFragmentNames.removeAt(0)
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentNames[position]
        }

        // Every page gets the current ad under SELLING_AD_EXTRA and is recorded in fragments, so
        // onPageSelected can reach it.
        override fun getItem(position: Int): Fragment {
            var position = position
            var fragment: BaseAdFragment = SelectLibraryItemFragment() // default when no position matches
            if (!showLibrary) {
                // Same offset as onPageSelected: position 0 becomes index 1 when the library is
                // hidden.
                position++
            }

            when (position) {
                SELECT_LIBRARY_ITEM_FRAGMENT -> fragment = SelectLibraryItemFragment()
                SET_GENERAL_INFO_FRAGMENT -> fragment = SetGeneralInfoFragment()
                SET_SELLER_INFO_FRAGMENT -> fragment = SetSellerInfoFragment()
                UPLOAD_PHOTOS_FRAGMENT -> fragment = UploadPhotosFragment()
            }
            val bundle = Bundle()
            bundle.putSerializable(SELLING_AD_EXTRA, sellingAd)
            fragment.arguments = bundle
            fragments[position] = fragment
            return fragment
        }

        override fun getCount(): Int {
            return mFragmentNames.size
        }
    }

    companion object {

        /**
         * Fragment indices used throughout the activity, independent of which pages are shown.
         */
        private val SELECT_LIBRARY_ITEM_FRAGMENT = 0
        private val SET_GENERAL_INFO_FRAGMENT = 1
        private val SET_SELLER_INFO_FRAGMENT = 2
        private val UPLOAD_PHOTOS_FRAGMENT = 3
        /**
         * Zero cannot clash with a string resource id, since Android resource ids are never 0.
         */
        private val VALID = 0

        /**
         * Public intent keys for callers launching this activity; DEFAULT_MAX_COPIES applies when
         * the max copies extra is absent.
         */
        val DEFAULT_MAX_COPIES = 10
        val BOOK_EXTRA = "book_extra"
        val MAX_COPIES_EXTRA = "max_copies_extra"
        val SELLING_AD_EXTRA = "selling_ad_extra"
        val SHOW_LIBRARY_EXTRA = "show_library_extra"
    }
}
