/*
 * Holds three web-service endpoint addresses as plain strings with getters and setters. It is
 * Serializable so it can be passed or stored as a whole, and any endpoint that is never set stays
 * null.
 */
package com.drarotro.shabookam.model;

import java.io.Serializable;

public class Config implements Serializable {

        private String    amazonWsEndpoint;
        private String    voteWsEndpoint;



    private String reportInappropriateWsEndpoint;

        public String getVoteWsEndpoint() {
            return voteWsEndpoint;
        }

        public void setVoteWsEndpoint(String value) {
            this.voteWsEndpoint = value;
        }

    public String getAmazonWsEndpoint() {
        return amazonWsEndpoint;
    }

    public void setAmazonWsEndpoint(String amazonWsEndpoint) {
        this.amazonWsEndpoint = amazonWsEndpoint;
    }

    public String getReportInappropriateWsEndpoint() {
        return reportInappropriateWsEndpoint;
    }

    public void setReportInappropriateWsEndpoint(String value) {
        this.reportInappropriateWsEndpoint = value;
    }

    }
