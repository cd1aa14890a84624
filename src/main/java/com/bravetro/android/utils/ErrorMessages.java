/*
 * Holds hard-coded user-facing texts for numeric error codes in English and Japanese, and returns
 * the text that matches the device language. The tables are keyed first by language code and then
 * by error code. One lazily built instance is shared through getInstance. getMessage reads the
 * locale from the given context on every call, so a language change takes effect without
 * rebuilding the tables. Callers pass their own default text, which is returned whenever no table
 * entry fits.
 */
package com.bravetro.android.utils;

import android.content.Context;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

public class ErrorMessages {
    /**
     * The outer key is a language code as returned by Locale.getLanguage; each inner SparseArray
     * maps error codes to texts.
     */
    private HashMap<String, SparseArray<String>> messages;
    /**
     * Created on the first getInstance call; the tables are not changed after construction.
     */
    private static ErrorMessages instance = null;

    /**
     * Both tables hold the same set of codes. A new code must be added to each table, or users in
     * the other language get the caller's default instead.
     */
    private ErrorMessages() {
        /***English***/
        SparseArray<String> enSpArr = new SparseArray<>();
        // Codes are inserted out of numeric order; SparseArray keeps its keys sorted, so insertion
        // order has no effect. Several codes share one text, for example the three password codes.
        enSpArr.put(7001, "Sorry, something went wrong. Please contact support and refer to error code 001.");
        enSpArr.put(7013, "Sorry, an account already exists with this email address. Please use a different email address or log in using your existing Contoso account.");
        enSpArr.put(7002, "Sorry, something went wrong. Please contact support and refer to error code 002.");
        enSpArr.put(7014, "Sorry, you do not yet have a subscription to Contoso Net Guard. Please start a trial or make a purchase, then try logging in again.");
        enSpArr.put(7015, "Sorry, an account already exists with this email address. Please use a different email address or log in using your existing contoso account.");
        enSpArr.put(7003, "Sorry, something went wrong. Please contact support and refer to error code 003.");
        enSpArr.put(7004, "Sorry, something went wrong. Please contact support and refer to error code 004.");
        enSpArr.put(7005, "Sorry, something went wrong. Please contact support and refer to error code 005.");
        enSpArr.put(7006, "Sorry, something went wrong. Please contact support and refer to error code 006.");
        enSpArr.put(7007, "Sorry, something went wrong. Please contact support and refer to error code 007.");
        enSpArr.put(7016, "Invalid email address. Be sure to enter your email address in the following format: yourname@example.com");
        enSpArr.put(7008, "Sorry, something went wrong. Please contact support and refer to error code 008.");
        enSpArr.put(7009, "Sorry, something went wrong. Please contact support and refer to error code 009.");
        enSpArr.put(7606, "Sorry, something went wrong. Please contact support and refer to error code 606.");
        enSpArr.put(7010, "Sorry, something went wrong. Please contact support and refer to error code 010.");
        enSpArr.put(7011, "Sorry, something went wrong. Please contact support and refer to error code 011.");
        enSpArr.put(7017, "Sorry, an account already exists with this email address. Please use a different email address or log in using your existing Contoso account.");
        enSpArr.put(7607, "Sorry, something went wrong. Please contact support and refer to error code 606.");
        enSpArr.put(7608, "Sorry, something went wrong. Please contact support and refer to error code 606.");
        enSpArr.put(7609, "Sorry, something went wrong. Please contact support and refer to error code 606.");
        enSpArr.put(7018, "retry link then contact support if not resolved");
        enSpArr.put(7012, "Sorry, something went wrong. Please contact support and refer to error code 012.");
        // This text only describes password rules to the user; nothing in this class checks a
        // password.
        enSpArr.put(7019, "Invalid password. Passwords must contain: \n* At least 9 characters \n* At least 3 numbers\nPasswords may not contain the words Password, Contoso, or Security.");
        enSpArr.put(7020, "Invalid password. Passwords must contain: \n* At least 9 characters \n* At least 3 numbers\nPasswords may not contain the words Password, Contoso, or Security.");
        enSpArr.put(7021, "Invalid password. Passwords must contain: \n* At least 9 characters \n* At least 3 numbers\nPasswords may not contain the words Password, Contoso, or Security.");
        enSpArr.put(7022, "try login and connection again, if failed contact support");

        /***Japanese***/
        SparseArray<String> jaSpArr = new SparseArray<>();
        jaSpArr.put(7001, "何らかのエラーが発生しました。エラーコード001をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7013, "このメールアドレスで既にアカウントが存在します。他のアドレスで再登録していただくか、既存のContosoアカウントでログインしてください。");
        jaSpArr.put(7002, "何らかのエラーが発生しました。エラーコード002をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7014, "Contoso Net Guardの定期購入契約が必要です。体験版をお試しいただくか定期購入契約をご購入の際には再度ログインしてください。");
        jaSpArr.put(7015, "このメールアドレスで既にアカウントが存在します。他のアドレスで再登録していただくか、既存のContosoアカウントでログインしてください。");
        jaSpArr.put(7003, "何らかのエラーが発生しました。エラーコード003をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7004, "何らかのエラーが発生しました。エラーコード004をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7005, "何らかのエラーが発生しました。エラーコード005をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7006, "何らかのエラーが発生しました。エラーコード006をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7007, "何らかのエラーが発生しました。エラーコード007をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7016, "無効なメールアドレスです。xxxxxxx@yyyyy.comの形式で再入力してください。");
        jaSpArr.put(7008, "何らかのエラーが発生しました。エラーコード008をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7009, "何らかのエラーが発生しました。エラーコード009をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7606, "何らかのエラーが発生しました。エラーコード606をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7010, "何らかのエラーが発生しました。エラーコード010をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7011, "何らかのエラーが発生しました。エラーコード011をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7017, "このメールアドレスで既にアカウントが存在します。他のアドレスで再登録していただくか、既存のContosoアカウントでログインしてください。");
        jaSpArr.put(7607, "何らかのエラーが発生しました。エラーコード606をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7608, "何らかのエラーが発生しました。エラーコード606をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7609, "何らかのエラーが発生しました。エラーコード606をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7018, "リンクに再アクセスしても問題が解決しない場合、サポート窓口までお問い合わせください。");
        jaSpArr.put(7012, "何らかのエラーが発生しました。エラーコード012をご参照のうえ、サポート窓口までお問い合わせください。");
        jaSpArr.put(7019, "パスワードが無効です。次の条件で再設定してください。\n＊９文字以上であること\n＊３つ以上の数字を含むこと\n＊password, contoso, またはsecurityの単語を含まないこと");
        jaSpArr.put(7020, "パスワードが無効です。次の条件で再設定してください。\n＊９文字以上であること\n＊３つ以上の数字を含むこと\n＊password, contoso, またはsecurityの単語を含まないこと");
        jaSpArr.put(7021, "パスワードが無効です。次の条件で再設定してください。\n＊９文字以上であること\n＊３つ以上の数字を含むこと\n＊password, contoso, またはsecurityの単語を含まないこと");
        jaSpArr.put(7022, "再度ログインしても接続できない場合、サポート窓口までお問い合わせください、");

        messages = new HashMap<>();

        // These keys must match Locale.getLanguage output; a ja_JP locale yields "ja" and an en_US
        // locale yields "en".
        messages.put("en", enSpArr);
        messages.put("ja", jaSpArr);
    }

    public static ErrorMessages getInstance() {
        // The tables are built on first use rather than when the class loads.
        if (instance == null) {
            instance = new ErrorMessages();
        }
        return instance;
    }

    public String getMessage(int code, String defaultMessage, final Context context) {
        Locale locale = context.getResources().getConfiguration().locale;

        // Only the language part of the locale is used, so en_US and en_GB both select the English
        // table.
        SparseArray<String> languageMessages = messages.get(locale.getLanguage());
        // For a supported language, a code missing from its table goes straight to the default;
        // English is not tried.
        if(languageMessages != null) {
            // SparseArray.get returns null for an absent key, which is how a missing code is
            // detected.
            if(languageMessages.get(code) != null) {
                return languageMessages.get(code);
            }
        } else {
            if(messages.get("en").get(code) != null) {
                return messages.get("en").get(code);
            }
        }

        // Reached for codes in no table, for example 9999 on any locale.
        return defaultMessage;

    }
}
