package com.lorlador.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.lorlador.android.R;

import java.util.regex.Pattern;

public class ValidationUtils {

    private ValidationUtils() { }

    /**
     * Only null or empty is rejected; a name of spaces passes.
     */
    public static boolean isValidName(String mName) {
        return !TextUtils.isEmpty(mName);
    }

    /**
     * Method for validating email address.
     */
    public static boolean isValidEmail(String email) {
        return (!TextUtils.isEmpty(email) && LorladorUtil.validEmail(email));
    }

    /**
     * Method for validating mobile number.
     * @param phoneNumber the user input phone number.
     * @return {@code true} if the phone number is valid else {@code false}.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        // matches() requires the whole input to fit Patterns.PHONE, not just part of it.
        Pattern validPhoneNumber  = Patterns.PHONE;
        return !TextUtils.isEmpty(phoneNumber) && validPhoneNumber.matcher(phoneNumber).matches();
    }

    /**
     * Returns an empty string when no message applies; otherwise returns the text to show.
     */
    public static String validatePartnerMobileNum(Context mContext, String phoneNumber) {
        String message = "";
        if ("lorlador".equals("indosat") && (!phoneNumber.startsWith("08") || phoneNumber.length() < 10)) {
            message = mContext.getString(R.string.indosat_mobile_number);
        }
        return message;
    }
}
