/*
 * Records one user's vote for a book found by a search query and keeps per-book score totals.
 * writeNewVote builds a Vote and a VoteAgg from the same arguments and passes them to
 * writeNewSingleAndAggregateVote. That method checks votes/country/query/uid for an earlier vote
 * on the book, writes only a new vote, and then calls writeNewAggregateVote to add the score under
 * votes-agg/country/query. checkVotesAsync reads the user's stored votes for a query and flags the
 * matching books in the BookStore list, and loadVotesAggAsync hands the work to VoteWsTask.
 */
package com.drarotro.shabookam.firebase;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.BookStore;
import com.drarotro.shabookam.model.Book;
import com.drarotro.shabookam.model.Vote;
import com.drarotro.shabookam.model.VoteAgg;
import com.drarotro.shabookam.net.VoteWsTask;
import com.drarotro.shabookam.utils.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookVoteManager {


    /**
     * The same score is stored on the user's vote and used as the amount added to the book's
     * aggregate total.
     */
    public static void writeNewVote(Book book, String query, int score, String uid, Context context, final String currentCountry) {

        Vote vote = new Vote();
        vote.setBook(book);
        vote.setQuery(query);
        vote.setDate(new Date());
        vote.setScore(score);
        vote.setUid(uid);

        VoteAgg voteAgg = new VoteAgg();
        voteAgg.setQuery(query);
        voteAgg.setBook(book);
        voteAgg.setAddScore(score);

        writeNewSingleAndAggregateVote(vote, voteAgg, context, currentCountry);

    }

    // Add aggregate vote
    private static void writeNewAggregateVote(final VoteAgg voteAgg, final Context context, final String currentCountry) {



        // The query key and the country both come from the caller and must match the ones used for
        // the single vote, so both records land under the same query.
        final String queryPrimaryKey = StringUtils.generateFirebasePath(voteAgg.getQuery());
        // calculatePrimaryKey runs before getPrimaryKey so the book key used in the paths below is
        // set.
        voteAgg.getBook().calculatePrimaryKey();
        final String bookPrimaryKey = voteAgg.getBook().getPrimaryKey();


        //  Select book from query
        final DatabaseReference databaseReference = FirebaseCommon.mDatabase.child("votes-agg").child(currentCountry).child(queryPrimaryKey);

        ValueEventListener voteEventListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // When the book already has an aggregate entry, score and book are updated by two
                // independent transactions; otherwise the whole entry is written at once.
                if (snapshot.hasChild(bookPrimaryKey)) {

                    DatabaseReference databaseReferenceBook = databaseReference.child(bookPrimaryKey).getRef();

                    databaseReferenceBook.child("score").runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {


                            // doTransaction can run several times, starting from a cached or null
                            // value and retrying when another client changed the score, so
                            // concurrent votes are all counted. For example, a stored 7 plus an
                            // added 3 commits 10, and a null score becomes just the added score.
                            Integer currentScore = mutableData.getValue(Integer.class);

                            if (currentScore == null) {

                                mutableData.setValue(voteAgg.getAddScore());

                            } else {

                                mutableData.setValue(currentScore + voteAgg.getAddScore());

                            }

                            // Set value and report transaction success
                            return Transaction.success(mutableData);
                        }

                        // The outcome is only logged; a failed or uncommitted transaction is not
                        // reported to the caller.
                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                            // Transaction completed
                            Log.d("INFOCAT_INSTABOOK", "Vote Counter Transaction completed");
                        }
                    });


                    // The stored book is replaced by the book from this vote, so the aggregate
                    // keeps the most recently voted copy.
                    databaseReferenceBook.child("book").runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {

                            mutableData.setValue(voteAgg.getBook());
                            return Transaction.success(mutableData);

                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                            // Transaction completed
                            Log.d("INFOCAT_INSTABOOK", "Book Transaction completed");
                        }
                    });


                } else {

                    // a new query/book
                    Map<String, Object> childUpdates = new HashMap<>();
                    // For a query/book pair with no entry yet, the full VoteAgg map is written in
                    // one multi-path update at the book's aggregate path.
                    childUpdates.put("/votes-agg/" + currentCountry + "/" + queryPrimaryKey + "/" + bookPrimaryKey, voteAgg.toMap());

                    FirebaseCommon.mDatabase.updateChildren(childUpdates);

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        databaseReference.addListenerForSingleValueEvent(voteEventListener);
    }


    // Add single vote only if a new vote is given
    // based on the query and the user
    private static void writeNewSingleAndAggregateVote(final Vote vote, final VoteAgg voteAgg, final Context context, final String currentCountry) {

        final String queryPrimaryKey = StringUtils.generateFirebasePath(vote.getQuery());
        final String uid = vote.getUid();

        vote.getBook().calculatePrimaryKey();
        final String bookPrimaryKey = vote.getBook().getPrimaryKey();

        //  Select book from query
        DatabaseReference databaseReference = FirebaseCommon.mDatabase.child("votes").child(currentCountry).child(queryPrimaryKey).child(uid);

        // Read the entity value from the database
        // with single value
        ValueEventListener voteEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // An existing child for this book under the user's query node means the user
                // already voted: only a toast is shown, and neither the vote nor the aggregate
                // changes.
                if (dataSnapshot.hasChild(bookPrimaryKey)) {

                    Toast.makeText(context, R.string.you_voted_already, Toast.LENGTH_LONG).show();

                } else {

                    // a new vote

                    Map<String, Object> childUpdates = new HashMap<>();
                    // The single vote path nests the uid above the book key, which is what the
                    // hasChild check above reads.
                    childUpdates.put("/votes/" + currentCountry + "/" + queryPrimaryKey + "/" + uid + "/" + bookPrimaryKey, vote.toMap());

                    // The aggregate update starts right after this write is issued, without
                    // waiting for it to complete.
                    FirebaseCommon.mDatabase.updateChildren(childUpdates);

                    // Update collective vote
                    writeNewAggregateVote(voteAgg, context, currentCountry);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // this valued triggers the event above
        databaseReference.addListenerForSingleValueEvent(voteEventListener);

    }

    /**
     * Flags are set asynchronously on the Book objects in the BookStore list taken at call time,
     * and no callback signals completion.
     */
    public static void checkVotesAsync(String query, String uid, final String currentCountry) {

        final List<Book> books;

        books = BookStore.getInstance().getBooks();

        final String queryPrimaryKey = StringUtils.generateFirebasePath(query);

        ValueEventListener listener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // For each vote read by the database...
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                    // Read DB Vote
                    DataSnapshot bookDataSnapshot = postSnapshot.child("book");

                    // Each stored vote keeps its book under the "book" child, and matching against
                    // the result list relies on Book.equals.
                    Book book = bookDataSnapshot.getValue(Book.class);

                    if (book != null) {

                        // ... search the correspondent book in the result list...
                        for (Book resultBook : books) {

                            // ...if the book has been voted...
                            if (resultBook.equals(book)) {

                                resultBook.setUserHasVoted();
                                // Only the first equal book in the list is flagged for each stored
                                // vote.
                                break;
                            }

                        }

                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Read Votes only one time
        FirebaseCommon.mDatabase.child("votes").child(currentCountry).child(queryPrimaryKey).child(uid).addListenerForSingleValueEvent(listener);

    }

    public static void loadVotesAggAsync(String voteWsEndpoint, String query, String currentCountry, FirebaseAsync<Book> async) {

        // The aggregated votes are fetched by VoteWsTask from the given endpoint, and its results
        // reach the caller through the async callback.
        new VoteWsTask(voteWsEndpoint, query, currentCountry, async).execute();

    }



}
