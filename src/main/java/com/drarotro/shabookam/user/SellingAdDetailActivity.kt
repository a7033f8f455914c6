/*
 * Shows one book-selling ad in full. The ad comes either from the SELLING_AD_EXTRA intent extra
 * or, when the activity is opened by a link to the ads path, from SellingAdManager.loadAd. Both
 * paths store it in sellingAd and then call init, which fills the views, configures the floating
 * action button and builds the photo pager. The contact actions, sharing and editing read the ad
 * stored by init, so they assume it has run. The pager position is mirrored in a "n /total"
 * indicator and restored when the photo gallery activity returns.
 */
package com.drarotro.shabookam.user

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.drarotro.shabookam.InstabookActivity
import com.drarotro.shabookam.R
import com.drarotro.shabookam.firebase.FirebaseAsync
import com.drarotro.shabookam.firebase.SellingAdManager
import com.drarotro.shabookam.model.Photo
import com.drarotro.shabookam.model.SellingAd
import com.drarotro.shabookam.net.ReportInappropriateWsTask
import com.drarotro.shabookam.services.MyFirebaseMessagingService
import com.drarotro.shabookam.storage.CacheManager
import com.drarotro.shabookam.ui.adapter.PhotoGalleryAdapter
import com.drarotro.shabookam.utils.ActionCommon
import com.drarotro.shabookam.utils.Constants
import com.drarotro.shabookam.utils.DateUtility
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import java.io.Serializable
import uk.co.markormesher.android_fab.FloatingActionButton
import uk.co.markormesher.android_fab.SpeedDialMenuAdapter
import uk.co.markormesher.android_fab.SpeedDialMenuItem

/**
 * Implements View.OnClickListener so the floating action button registered in init reports its
 * clicks to onClick.
 */
class SellingAdDetailActivity : InstabookActivity(), View.OnClickListener {

    /**
     * Null until the extra is read or the async load delivers an ad; if the load returns null it
     * stays null and init never runs.
     */
    private var sellingAd: SellingAd? = null
    /**
     * Read in init from IS_MY_AD_EXTRA; an intent without that extra, such as a link, yields
     * false.
     */
    private var isMyAd: Boolean = false
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var photoGalleryPager: ViewPager? = null
    private var photoNumberIndicatorView: TextView? = null
    /**
     * Page count captured in init after any placeholder photo is added, used by the page listener
     * as the indicator's total.
     */
    private var imgUrlSize: Int = 0
    private var cacheManager: CacheManager?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selling_ad_detail)

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar)
        // A transparent expanded title hides the text while the toolbar is expanded, leaving the
        // title to show when it collapses.
        collapsingToolbarLayout!!.setExpandedTitleColor(
            ContextCompat.getColor(
                this,
                android.R.color.transparent
            )
        )
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            // Cleared so the only title shown is the book title that init sets on the collapsing
            // toolbar.
            actionBar.title = ""
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        cacheManager=CacheManager.getInstance(this)
        val data: String? = intent.dataString;
        if (data != null && data.startsWith("http://www.booksale.example/ads")) {
            val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            // Opening from the link dismisses any notification posted under the messaging
            // service's default id.
            notificationManager.cancel(MyFirebaseMessagingService.NOTIFICATION_DEFAULT_ID)

            // Get the ad uid from the link
            val uid = data.substring(data.indexOf("?uid=") + 5)
            // The uid is all text after "?uid=": for a link ending in ?uid=abc123, indexOf finds
            // the '?' and adding 5 skips the five marker characters, leaving abc123.
            SellingAdManager.loadAd(uid,object : FirebaseAsync<SellingAd> {
                override fun callback(ad: SellingAd?) {
                    // A null result leaves sellingAd unset and skips init, so the screen keeps its
                    // layout defaults.
                    if(ad != null){
                        sellingAd = ad
                        init()
                    }
                }
            })
        } else {
            // Without a matching link, the caller must supply the ad in SELLING_AD_EXTRA; the
            // non-null cast fails if it is absent.
            sellingAd = intent.getSerializableExtra(
                SellingAdDetailActivity.SELLING_AD_EXTRA
            ) as SellingAd
            init()
        }
    }

    /**
     * Must run only after sellingAd is set; it also expects book, edition and notes to be
     * non-null, as the !! calls require.
     */
    fun init(){
         isMyAd = intent.getBooleanExtra(IS_MY_AD_EXTRA, false)
        collapsingToolbarLayout!!.title = sellingAd!!.book!!.title

        val adCopies = findViewById<TextView>(R.id.ad_copies)
        val bookTitle = findViewById<TextView>(R.id.book_title)
        val bookAuthors = findViewById<TextView>(R.id.book_authors)
        val adCity = findViewById<TextView>(R.id.ad_city)
        val adPricePerCopy = findViewById<TextView>(R.id.ad_price_per_copy)
        val adDate = findViewById<TextView>(R.id.ad_date)
        val adBookEdition = findViewById<TextView>(R.id.ad_book_edition)
        val adNotes = findViewById<TextView>(R.id.ad_notes)
        val adSellerName = findViewById<TextView>(R.id.ad_seller_name)
        val adBookStatus = findViewById<TextView>(R.id.ad_book_status)
        val adTypeTextView = findViewById<TextView>(R.id.ad_type)

        adCopies.text = "" + sellingAd!!.copies

        val book = sellingAd!!.book
        bookTitle.text = book!!.title
        bookAuthors.text = book.printableAuthors
        adCity.text = sellingAd!!.city
        adPricePerCopy.text = "" + Constants.STANDARD_AMOUNT_FORMAT.format(sellingAd!!.pricePerCopy) + " \u20ac"
        adDate.text = DateUtility.getPrintableDate(sellingAd!!.date)
        // An empty edition hides both value and label with INVISIBLE, which keeps their space,
        // while empty notes below use GONE and collapse.
        if (sellingAd!!.edition!!.isEmpty()) {
            adBookEdition.visibility = View.INVISIBLE
            findViewById<View>(R.id.ad_book_edition_label).visibility = View.INVISIBLE
        } else {
            adBookEdition.text = sellingAd!!.edition
        }
        if (sellingAd!!.notes!!.isEmpty()) {
            adNotes.visibility = View.GONE
        } else {
            adNotes.text = sellingAd!!.notes
        }
        adSellerName.text = sellingAd!!.sellerName
        adBookStatus.text = sellingAd!!.bookStatus
        val adTypeId = sellingAd!!.adTypeId
        adTypeTextView.text = SellingAd.obtainType(this, adTypeId)
        adTypeTextView.setBackgroundColor(SellingAd.obtainTypeColor(this, adTypeId))
        // The price row and its label are dropped for type id 2 or any price of zero or less, so
        // an ad priced 0.0 shows no price even if another type is set.
        if (adTypeId == 2 || sellingAd!!.pricePerCopy <= 0) {
            adPricePerCopy.visibility = View.GONE
            findViewById<View>(R.id.ad_price_per_copy_label).visibility = View.GONE
        }

        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener(this)
        // Own ads get an edit icon, handled in onClick. Other ads get a chat speed-dial menu when
        // the phone is shown, or else an email icon whose click sends an email.
        if (isMyAd) {
            fab.setButtonIconResource(R.drawable.baseline_edit_white_48)

        } else {
            if (sellingAd!!.isShowPhone) {
                fab.setButtonIconResource(R.drawable.baseline_chat_white_48)
                // Positions in resIds and stringIds must match the SMS, CALL and EMAIL indices;
                // adding an action means extending both arrays in the same order.
                fab.speedDialMenuAdapter = object : SpeedDialMenuAdapter() {

                    private val SMS = 0
                    private val CALL = 1
                    private val EMAIL = 2

                    private val resIds = intArrayOf(
                        R.drawable.baseline_sms_white_48,
                        R.drawable.baseline_call_white_48,
                        R.drawable.baseline_email_white_48
                    )

                    private val stringIds = intArrayOf(
                        R.string.action_send_sms,
                        R.string.action_call,
                        R.string.action_send_email
                    )

                    // The count comes from resIds, so stringIds must be at least as long or
                    // getMenuItem goes out of bounds.
                    override fun getCount(): Int {
                        return resIds.size
                    }

                    override fun getMenuItem(context: Context, index: Int): SpeedDialMenuItem {
                        val menuItem = SpeedDialMenuItem(context)
                        menuItem.setIcon(resIds[index])
                        menuItem.setLabel(stringIds[index])
                        return menuItem
                    }

                    override fun onMenuItemClick(index: Int): Boolean {
                        if (index == SMS) {
                            actionSendSms()
                        } else if (index == CALL) {
                            actionCall()
                        } else if (index == EMAIL) {
                            actionSendEmail()
                        }
                        return super.onMenuItemClick(index)
                    }
                }
            } else {
                fab.setButtonIconResource(R.drawable.baseline_email_white_48)
            }
        }
        photoGalleryPager = findViewById(R.id.photo_gallery_pager)
        val imgUrls = sellingAd!!.images
        // With no ad images, a Photo built from the book's imgLink is added, so the pager always
        // has at least one page.
        if (imgUrls.isEmpty()) {
            val photo = Photo()
            photo.remoteUri = book.imgLink
            imgUrls.add(photo)
        }
        val photoNumberIndicatorCard = findViewById<View>(R.id.photo_number_indicator_card)
        photoNumberIndicatorView = findViewById(R.id.photo_number_indicator_view)
        imgUrlSize = imgUrls.size
        // A single page hides the indicator card; otherwise it starts at the first page, e.g. 3
        // images show "1 /3".
        if (imgUrlSize == 1) {
            photoNumberIndicatorCard.visibility = View.GONE
        } else {
            photoNumberIndicatorView!!.text = "1 /" + imgUrls.size
        }
        val photoGalleryAdapter = PhotoGalleryAdapter(this, imgUrls, R.layout.item_gallery_photo)
        photoGalleryAdapter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The tapped page position is read from the clicked view's tag as an Int.
                val position = view.tag as Int
                val intent = Intent(this@SellingAdDetailActivity, PhotoGalleryActivity::class.java)
                intent.putExtra("IMG_URL_LIST_EXTRA", imgUrls as Serializable)
                intent.putExtra("START_POSITION_EXTRA", position)
                intent.putExtra("TITLE_EXTRA", book.title)
                val transitionName = getString(R.string.transition_ad_images)
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this@SellingAdDetailActivity,
                        photoGalleryPager!!, transitionName
                    )
                // Starts the gallery with request code 1 and a shared-element transition on the
                // pager; the page it exits on comes back through onActivityReenter.
                ActivityCompat.startActivityForResult(this@SellingAdDetailActivity, intent, 1, options.toBundle())
            }
        })
        photoGalleryPager!!.adapter = photoGalleryAdapter
        photoGalleryPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Positions are zero-based, so the third of four pages (position 2) shows "3 /4".
                photoNumberIndicatorView!!.text = "" + (position + 1) + " /" + imgUrlSize
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Moves the pager to the page the gallery closed on; without the extra the pager keeps its
     * current page.
     */
    override fun onActivityReenter(resultCode: Int, data: Intent) {
        if (data.hasExtra("EXIT_POSITION_EXTRA")) {
            photoGalleryPager!!.currentItem =
                data.getIntExtra("EXIT_POSITION_EXTRA", 0)
        }
        super.onActivityReenter(resultCode, data)
    }

    private fun actionSendEmail() {
        // A mailto URI with ACTION_VIEW opens a mail app addressed to the seller, with subject and
        // body taken from string resources.
        val uri = Uri.parse("mailto:" + sellingAd!!.sellerEmail)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject))
        val message =
            getString(R.string.email_content, sellingAd!!.sellerName, sellingAd!!.book!!.title)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        startActivity(intent)
    }

    private fun actionCall() {
        val uri = Uri.parse("tel:" + sellingAd!!.sellerPhone)
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = uri
        startActivity(intent)
    }

    private fun actionSendSms() {
        val uri = Uri.parse("sms:" + sellingAd!!.sellerPhone)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        // The SMS text reuses the email_content string, passed under the "sms_body" extra that
        // messaging apps read.
        val message =
            getString(R.string.email_content, sellingAd!!.sellerName, sellingAd!!.book!!.title)
        intent.putExtra("sms_body", message)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.activity_selling_ad_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                ActionCommon.shareAd(this, sellingAd!!)
                return true
            }
            R.id.action_report_inappropriate -> {
                // Picking a reason from the list sends the report straight away with that reason's
                // text; the endpoint comes from the cached web-service configuration, which must
                // be present.
                val dialog: MaterialDialog = MaterialDialog(this)
                    .title(R.string.please_state_reason_reporting)
                    .positiveButton(R.string.send)
                    .negativeButton(R.string.annulla)
                dialog.listItems(
                    R.array.report_inappropriate_reasons
                ) { _, index, text ->
                    val wsEndpoint = cacheManager!!.cachedWSConfiguration!!.reportInappropriateWsEndpoint;

                    // The task is started with an empty vararg array, so it takes all its input
                    // from the constructor.
                    ReportInappropriateWsTask(wsEndpoint,
                        session.uid,sellingAd, text.toString()).execute(*arrayOf())

                    // The thank-you snackbar appears as soon as the task starts, not when it
                    // finishes.
                    Snackbar.make(collapsingToolbarLayout!!, R.string.thanks_for_reporting, Snackbar.LENGTH_LONG)
                        .show()
                }
                dialog.show()
                return false
            }
            android.R.id.home -> {
                val upIntent = NavUtils.getParentActivityIntent(this)
                // When the parent would need a new task, for example after opening from a link, a
                // synthetic back stack is built. Otherwise the activity just closes, with its exit
                // transition on Lollipop and later.
                if (upIntent != null && NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder
                        .create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAfterTransition()
                    } else {
                        finish()
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * For the owner, the ad is handed to ActionCommon.postAd and this screen closes. For anyone
     * else, the button sends an email to the seller.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.fab) {
            if (isMyAd) {
                ActionCommon.postAd(this, sellingAd)
                finish()
            } else {
                actionSendEmail()
            }
        }
    }

    /**
     * Intent extra keys that callers use to pass the ad and to mark it as the user's own.
     */
    companion object {
        const val SELLING_AD_EXTRA = "SELLING_AD_EXTRA"
        const val IS_MY_AD_EXTRA = "IS_MY_AD_EXTRA"
    }
}
