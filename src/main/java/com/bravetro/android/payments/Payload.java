/*
 * Groups account fields, a plan choice and an optional Card into one object. Its JSON keys follow
 * the field names, except billingcycle, paymentmethod and the lowercase Card keys given by
 * @SerializedName. The constructor fills every outer field but card, which stays null until
 * setCard is called. The getters and setters read or replace one field each and check nothing.
 */
package com.bravetro.android.payments;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Payload implements Serializable {

    private String username;

    private String password;

    private String plan;

    @SerializedName("billingcycle")
    private String billingCycle;

    @SerializedName("paymentmethod")
    private String paymentMethod;

    /**
     * The constructor does not set this, so it is null until setCard supplies one, and callers of
     * getCard must handle null.
     */
    private Card card;

    private String currency;

    /**
     * The lowercase parameters billingcycle and paymentmethod land in billingCycle and
     * paymentMethod. All six arguments are Strings, so a swapped pair still compiles and is stored
     * under the wrong key.
     */
    public Payload(String username, String password, String plan,
                   String billingcycle, String paymentmethod, String currency) {
        this.username = username;
        this.password = password;
        this.plan = plan;
        this.billingCycle = billingcycle;
        this.paymentMethod = paymentmethod;
        this.currency = currency;
    }

    public String getBillingCycle() {
        return billingCycle;
    }

    public Card getCard() {
        return card;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPassword() {
        return password;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPlan() {
        return plan;
    }

    public String getUsername() {
        return username;
    }

    public void setBillingCycle(String billingCycle) {
        this.billingCycle = billingCycle;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Card is a non-static inner class, so each Card keeps a reference to the Payload that built
     * it and must be created as payload.new Card(...). Java serialization of a Card therefore
     * writes that Payload too.
     */
    public class Card implements Serializable {
        @SerializedName("firstname")
        private String firstName;
        @SerializedName("lastname")
        private String lastName;
        @SerializedName("encryptedccnum")
        private String encryptedCreditCard;
        @SerializedName("encryptedcccvv")
        private String encryptedCvv;
        /**
         * The only int in Card, so it is 0 when unset and is written to JSON as a number rather
         * than a string.
         */
        @SerializedName("ccnumlen")
        private int ccNumLen;
        @SerializedName("cclast4")
        private String ccLast4;
        @SerializedName("ccfirst6")
        private String ccFirst6;
        @SerializedName("ccexpiry")
        private String ccExpiry;
        @SerializedName("cccountry")
        private String ccCountry;

        /**
         * Several parameter names differ from the fields they fill: cardNumLen fills ccNumLen,
         * last4 fills ccLast4, first6 fills ccFirst6, expiry fills ccExpiry and country fills
         * ccCountry. Eight of the nine parameters are Strings, so the compiler does not catch
         * swapped arguments.
         */
        public Card(String firstName, String lastName,
                    String encryptedCreditCard, String encryptedCvv,
                    int cardNumLen, String last4, String first6,
                    String expiry, String country) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.encryptedCreditCard = encryptedCreditCard;
            this.encryptedCvv = encryptedCvv;
            this.ccNumLen = cardNumLen;
            this.ccLast4 = last4;
            this.ccFirst6 = first6;
            this.ccExpiry = expiry;
            this.ccCountry = country;
        }

        public String getCcCountry() {
            return ccCountry;
        }

        public String getCcExpiry() {
            return ccExpiry;
        }

        public String getCcFirst6() {
            return ccFirst6;
        }

        public String getCcLast4() {
            return ccLast4;
        }

        public int getCcNumLen() {
            return ccNumLen;
        }

        public String getEncryptedCreditCard() {
            return encryptedCreditCard;
        }

        public String getEncryptedCvv() {
            return encryptedCvv;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setCcCountry(String ccCountry) {
            this.ccCountry = ccCountry;
        }

        public void setCcExpiry(String ccExpiry) {
            this.ccExpiry = ccExpiry;
        }

        public void setCcFirst6(String ccFirst6) {
            this.ccFirst6 = ccFirst6;
        }

        public void setCcLast4(String ccLast4) {
            this.ccLast4 = ccLast4;
        }

        public void setCcNumLen(int ccNumLen) {
            this.ccNumLen = ccNumLen;
        }

        public void setEncryptedCreditCard(String encryptedCreditCard) {
            this.encryptedCreditCard = encryptedCreditCard;
        }

        public void setEncryptedCvv(String encryptedCvv) {
            this.encryptedCvv = encryptedCvv;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }
    }

}
