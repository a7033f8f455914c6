/*
 * Models a book, built either from a Google Books volume or by copying another Book. It also
 * serves as an Observable that tells views about updates and votes. Identity comes from
 * primaryKey, which is derived from the printable authors and the title. setTitle and setAuthors
 * recompute that key, and equals and hashCode rebuild it when it is empty. toMap produces the
 * field map for database writes, and isCompliant lets a text filter match on title, description or
 * authors.
 */
package com.drarotro.shabookam.model;

import android.text.Html;

import com.drarotro.shabookam.utils.SerialBitmap;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

public class Book extends Observable implements Serializable, Filterable {
    /**
     * Possible values of source. The Volume constructor sets GOOGLE_SOURCE.
     */
    public static final String FIREBASE_SOURCE = "Firebase";
    public static final String GOOGLE_SOURCE = "Google";
    public static final String MONDADORI_SOURCE = "Mondadori";
    public static final String WHSMITH_SOURCE = "WhSmith";

    /**
     * Map keys used by toMap for most fields.
     */
    public static final String TITLE_NAME = "title";
    public static final String AUTHORS_NAME = "authors";
    public static final String IMGLINK_NAME = "imgLink";
    public static final String ISBN_10_NAME = "isbn_10";
    public static final String ISBN_13_NAME = "isbn_13";
    public static final String LINK_NAME = "link";
    public static final String POSITION_NAME = "position";
    public static final String PRICE_NAME = "price";
    public static final String CATEGORY_NAME = "category";
    public static final String DESCRIPTION_NAME = "description";      //Riassunto
    public static final String RATING_NAME = "rating";                //Punteggio
    public static final String SNIPPET_NAME = "snippet";                //Brevissima descrizione
    public static final String EBOOK_NAME = "ebook";

    public static final String SOURCE_NAME = "source";
    /**
     * Matched against each industry identifier type in the Volume constructor; other types are
     * ignored.
     */
    private static final String ISBN_10 = "ISBN_10";
    private static final String ISBN_13 = "ISBN_13";
    private String title = "";
    private String price = "";
    private ArrayList<String> authors = new ArrayList<>();
    /**
     * Cache for getPrintableAuthors; null means it is rebuilt on the next call.
     */
    private String printableAuthors;
    private String link = "";
    private String imgLink = "";
    private String category = "";
    private String description = "";
    private Double rating = 0D;
    private String position = "";
    private boolean favorite = false;
    private String source = "";   //Firebase, Google, Mondadori, WhSmith (per i risultati di ricerca)
    /**
     * Recomputed by setTitle, setAuthors and both data constructors. equals and hashCode compute
     * it when it is empty.
     */
    private String primaryKey = "";        //Costituito da: Autori - Titolo
    private String snippet = "";
    private boolean userHasVoted = false;
    private boolean isEbook = false;
    /**
     * These stay null unless a volume supplied the matching identifier.
     */
    private String isbn_10;
    private String isbn_13;
    private String publisher = "";  //Editore

    private SerialBitmap loadedImg;

    /**
     * All fields keep their defaults, and primaryKey stays "" until something computes it.
     */
    public Book() {

    }

    /**
     * Copies the data fields but not favorite, userHasVoted, loadedImg or printableAuthors. The
     * authors list is the same instance as in other, not a copy.
     */
    public Book(Book other) {
        this.title = other.title;
        this.price = other.price;
        this.authors = other.authors;
        this.link = other.link;
        this.imgLink = other.imgLink;
        this.category = other.category;
        this.description = other.description;
        this.rating = other.rating;
        this.position = other.position;
        this.source = other.source;
        this.snippet = other.snippet;
        this.isEbook = other.isEbook;
        this.isbn_10 = other.isbn_10;
        this.isbn_13 = other.isbn_13;
        this.publisher = other.publisher;
        // primaryKey is not copied, so it is derived again from the copied authors and title.
        calculatePrimaryKey();
    }

    //Crea un libro dato il volume
    public Book(com.google.api.services.books.model.Volume volume) {
        // Starts from the defaults, so a null volume gives an empty book with no source and an
        // empty key.
        this();
        if (volume != null) {
            com.google.api.services.books.model.Volume.VolumeInfo volumeInfo = volume.getVolumeInfo();
            com.google.api.services.books.model.Volume.SaleInfo saleInfo = volume.getSaleInfo();
            com.google.api.services.books.model.Volume.SearchInfo searchInfo = volume.getSearchInfo();

            // Each missing volume field falls back to "" or 0 rather than null.
            if (volumeInfo != null) {
                this.title = volumeInfo.getTitle() != null ? volumeInfo.getTitle() : "";
                this.category = volumeInfo.getMainCategory() != null ? volumeInfo.getMainCategory() : "";
                this.rating = volumeInfo.getAverageRating() != null ? volumeInfo.getAverageRating() : 0;
                this.description = volumeInfo.getDescription() != null ? volumeInfo.getDescription() : "";
                this.link = volumeInfo.getCanonicalVolumeLink() != null ? volumeInfo.getCanonicalVolumeLink() : "";
                this.imgLink = volumeInfo.getImageLinks() != null && volumeInfo.getImageLinks().getThumbnail() != null ? volumeInfo.getImageLinks().getThumbnail() : "";
                this.authors = new ArrayList<>();
                if (volumeInfo.getAuthors() != null) {
                    this.authors.addAll(volumeInfo.getAuthors());
                }
                // The HTML snippet becomes plain text, and each pair of spaces becomes one: "a  b"
                // becomes "a b".
                this.snippet = (searchInfo != null && searchInfo.getTextSnippet() != null) ? Html.fromHtml(searchInfo.getTextSnippet()).toString().replaceAll(" {2}", " ") : "" ;

                List<com.google.api.services.books.model.Volume.VolumeInfo.IndustryIdentifiers> identifiers = volumeInfo.getIndustryIdentifiers();
                if (identifiers != null) {
                    for (com.google.api.services.books.model.Volume.VolumeInfo.IndustryIdentifiers id : identifiers) {
                        // If the same type appears more than once, the last identifier wins.
                        switch (id.getType()) {
                            case ISBN_10 :
                                this.isbn_10 = id.getIdentifier();
                                break;

                            case ISBN_13:
                                this.isbn_13 = id.getIdentifier();
                                break;
                        }
                    }
                }

                this.publisher = volumeInfo.getPublisher() != null ? volumeInfo.getPublisher() : "";
            }

            if (saleInfo != null) {
                // Amount and currency are joined with no separator: 9.99 and "EUR" give "9.99EUR".
                // If any part is missing the price is "".
                this.price = (saleInfo.getListPrice() != null && saleInfo.getListPrice().getAmount() != null &&
                        saleInfo.getListPrice().getCurrencyCode() != null) ?
                        saleInfo.getListPrice().getAmount().toString() + saleInfo.getListPrice().getCurrencyCode() : "";

                this.isEbook = saleInfo.getIsEbook();
            }
            // The source and key are set only when a volume was given.
            this.source = GOOGLE_SOURCE;
            calculatePrimaryKey();

        }

    }

    public String getTitle() {
        return title;
    }

    /**
     * The title is part of the key, so the key is recomputed.
     */
    public void setTitle(String title) {
        this.title = title;
        calculatePrimaryKey();
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Authors joined by " - ", e.g. [A, B] gives "A - B". Built on the first call with a non-empty
     * list and then reused until setAuthors gives a new list.
     */
    public String getPrintableAuthors() {
        // Changing the list returned by getAuthors in place resets neither this cache nor the key;
        // use setAuthors for that.
        if (this.authors != null && !this.authors.isEmpty()) {
            if (this.printableAuthors == null) {
                StringBuilder builder = new StringBuilder();
                int c = 0;
                for (String s : this.authors) {
                    builder.append(s);
                    if (c < (this.authors.size() - 1)) {
                        builder.append(" - ");
                    }
                    c++;
                }
                this.printableAuthors = builder.toString();
            }
            return this.printableAuthors;
        }
        return "";
    }

    public ArrayList<String> getAuthors() {
        return authors;
    }

    /**
     * Clearing the cache first makes calculatePrimaryKey see the new authors.
     */
    public void setAuthors(ArrayList<String> authors) {
        this.authors = authors;
        this.printableAuthors = null;
        calculatePrimaryKey();
    }

    public String getImgLink() {
        return imgLink;
    }

    public void setImgLink(String imgLink) {
        this.imgLink = imgLink;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Favorite state is neither copied by the copy constructor nor written by toMap.
     */
    public void toggleFavorite() {
        this.favorite = !this.favorite;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * setChanged is required, because Observable.notifyObservers does nothing without it; the
     * argument 1 tells this update apart from a vote.
     */
    public void updateBook() {
        setChanged();
        notifyObservers(1);
    }

    @Override
    public boolean equals(Object o) {
        // Only primaryKey is compared, and the classes must match exactly, so two books with the
        // same authors and title are equal even if their prices differ.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Book book = (Book) o;

        //Per prima cosa ricostruiamo se necessario la primary key dei libri da verificare
        if (this.primaryKey == null || this.primaryKey.isEmpty()) {
            this.calculatePrimaryKey();
        }
        if (book.primaryKey == null || book.primaryKey.isEmpty()) {
            book.calculatePrimaryKey();
        }

        return primaryKey != null ? primaryKey.equals(book.primaryKey) : book.primaryKey == null;

    }

    @Override
    public int hashCode() {
        int result = 0;
        // Builds the key the same way equals does, so equal books hash alike. Changing the title
        // or authors changes the hash, so a book should not be modified while it sits in a
        // hash-based collection.
        if (this.primaryKey == null || this.primaryKey.isEmpty()) {
            this.calculatePrimaryKey();
        }
        if (primaryKey != null) {
            result = primaryKey.hashCode();
        }
        return result;
    }

    /**
     * Leaves out favorite, userHasVoted, loadedImg, printableAuthors and primaryKey. The authors
     * list goes into the map as the same instance.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put(TITLE_NAME, title);
        result.put(PRICE_NAME, price);
        result.put(AUTHORS_NAME, authors);
        result.put(LINK_NAME, link);
        result.put(IMGLINK_NAME, imgLink);
        result.put(CATEGORY_NAME, category);
        result.put(DESCRIPTION_NAME, description);
        result.put(RATING_NAME, rating);
        result.put(POSITION_NAME, position);

        result.put(SOURCE_NAME, source);
        result.put(SNIPPET_NAME, snippet);
        result.put(ISBN_10_NAME, isbn_10);
        result.put(ISBN_13_NAME, isbn_13);
        result.put("isEbook", isEbook);
        result.put("publisher", publisher);

        return result;
    }

    public String getPrimaryKey() {
        return this.primaryKey;
    }

    /**
     * For authors [A, B] and title "T" the input is "A - B - T". With no authors it is " - T".
     */
    public void calculatePrimaryKey() {
        //La primary key è Autori - Titolo (autori uguali con ordine diverso danno chiavi diverse)
        this.primaryKey = StringUtils.generateFirebasePath(
                this.getPrintableAuthors() +
                        " - " + this.title);
    }

    /**
     * Computes the key first only when it is null, then derives the topic from it.
     */
    public String calculateTopic() {
        if (this.primaryKey == null) {
            calculatePrimaryKey();
        }
        return StringUtils.calculateTopic(this.primaryKey);
    }

    /**
     * There is no way to reset the flag. The "vote" argument lets observers tell this change apart
     * from updateBook's 1.
     */
    public void setUserHasVoted() {
        this.userHasVoted = true;
        setChanged();
        notifyObservers("vote");
    }

    public boolean userHasVoted() {
        return this.userHasVoted;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isEbook() {
        return isEbook;
    }

    /**
     * Has the same effect as setEbook.
     */
    public void setIsEbook(boolean ebook) {
        isEbook = ebook;
    }

    public void setEbook(boolean ebook) {
        isEbook = ebook;
    }

    /**
     * Overrides the cache directly, and the next key calculation uses this text instead of the
     * authors list.
     */
    public void setPrintableAuthors(String printableAuthors) {
        this.printableAuthors = printableAuthors;
    }

    public String getIsbn_10() {
        return isbn_10;
    }

    public void setIsbn_10(String isbn_10) {
        this.isbn_10 = isbn_10;
    }

    public String getIsbn_13() {
        return isbn_13;
    }

    public void setIsbn_13(String isbn_13) {
        this.isbn_13 = isbn_13;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    @Exclude
    public SerialBitmap getLoadedImg() {
        return loadedImg;
    }

    public void setLoadedImg(SerialBitmap loadedImg) {
        this.loadedImg = loadedImg;
    }

    @Override
    public String toString() {
        return "Book{" +
                "title='" + title + '\'' +
                ", price='" + price + '\'' +
                ", authors=" + authors +
                ", printableAuthors='" + printableAuthors + '\'' +
                ", link='" + link + '\'' +
                ", imgLink='" + imgLink + '\'' +
                ", category='" + category + '\'' +
                ", description='" + description + '\'' +
                ", rating=" + rating +
                ", position='" + position + '\'' +
                ", favorite=" + favorite +
                ", source='" + source + '\'' +
                ", primaryKey='" + primaryKey + '\'' +
                ", userHasVoted=" + userHasVoted +
                ", snippet='" + snippet + '\'' +
                ", isEbook=" + isEbook +
                ", isbn_10='" + isbn_10 + '\'' +
                ", isbn_13='" + isbn_13 + '\'' +
                ", publisher='" + publisher + '\'' +
                '}';
    }

    /**
     * Only the fields are lowercased, not the filter, so callers must pass lowercase text: "Dune"
     * never matches the title "Dune", but "dune" does.
     */
    @Override
    public boolean isCompliant(String text) {
        return this.title.toLowerCase(Locale.getDefault()).contains(text) ||
                this.description.toLowerCase(Locale.getDefault()).contains(text) ||
                this.getPrintableAuthors().toLowerCase(Locale.getDefault()).contains(text);
    }
}
