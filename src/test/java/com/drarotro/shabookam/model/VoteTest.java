/*
 * Checks the maps VoteAgg and Vote build for storage. VoteAgg keeps its added score under "score"
 * along with the book, and Vote's map holds the book.
 */
package com.drarotro.shabookam.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;
import java.util.Map;

public class VoteTest {

    @Test
    public void storedVotesHoldWhatTheTransactionsRead() {
        Book book = new Book();
        book.setTitle("Le città invisibili");
        VoteAgg voteAgg = new VoteAgg();
        voteAgg.setQuery("calvino");
        voteAgg.setBook(book);
        voteAgg.setAddScore(-1);
        Map<String, Object> agg = voteAgg.toMap();
        // The int -1 is boxed to an Integer, so the stored value must be an Integer, not a Long.
        assertEquals(-1, agg.get("score"));
        assertTrue(agg.containsKey("book"));

        Vote vote = new Vote();
        vote.setBook(book);
        vote.setQuery("calvino");
        vote.setDate(new Date());
        vote.setScore(-1);
        vote.setUid("uid-1");
        assertTrue(vote.toMap().containsKey("book"));
    }
}
