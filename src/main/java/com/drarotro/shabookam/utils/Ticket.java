package com.drarotro.shabookam.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Tickets that tie a report to an ad without sending the seller's uid in clear.
 */
public class Ticket {

    /**
     * The SHA-256 of the seller uid and the ad date, in lowercase hex: 64 URL-safe characters,
     * always the same for the same ad.
     */
    public static String from(String sellerUid, String adDate) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((sellerUid + "|" + adDate).getBytes(StandardCharsets.UTF_8));
            StringBuilder ticket = new StringBuilder();
            for (byte b : hash) {
                ticket.append(String.format("%02x", b));
            }
            return ticket.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
