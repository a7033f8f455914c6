package com.drarotro.shabookam.model;

/**
 * A request to write or refresh an author's profile, stored under authors/requests.
 */
public class AuthorProfileRequest {

    private String fullName;
    private String requestDate;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }
}
