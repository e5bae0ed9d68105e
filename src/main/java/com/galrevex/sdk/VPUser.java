/*
 * Holds a user's account fields and turns them into request parameters and validity checks.
 * getUserParams builds the parameter map. Each hasValid method checks that a set of fields is
 * non-empty: phone and password; those plus sms; phone alone; or phone, password, country, first
 * and last.
 */
package com.galrevex.sdk;

import android.text.TextUtils;

import java.util.HashMap;

public class VPUser {

    public String first;
    public String last;
    public String country;
    public String phone;
    public String password;
    public int bluetooth;
    public String sms;

    public VPUser() {
    }

    public VPUser(String _first, String _last, String _country, String _phone, String _password, int _bluetooth, String _sms) {
        this.first = _first;
        this.last = _last;
        this.country = _country;
        this.phone = _phone;
        this.password = _password;
        this.bluetooth = _bluetooth;
        this.sms = _sms;
    }

    /**
     * Copies each field by reference; String values cannot change, so later assignments on one
     * user do not affect the other.
     */
    public VPUser(VPUser _vpu) {
        this.first = _vpu.first;
        this.last = _vpu.last;
        this.country = _vpu.country;
        this.phone = _vpu.phone;
        this.password = _vpu.password;
        this.bluetooth = _vpu.bluetooth;
        this.sms = _vpu.sms;
    }

    /**
     * A text field is added only when TextUtils.isEmpty is false, so null and empty values leave
     * their key out. bluetooth is always added, boxed as an Integer, and the phone goes under the
     * key username.
     */
    public HashMap getUserParams() {
        HashMap params = new HashMap();
        if (!TextUtils.isEmpty(this.phone))
            params.put("username", this.phone);
        if (!TextUtils.isEmpty(this.password))
            params.put("password", this.password);
        if (!TextUtils.isEmpty(this.country))
            params.put("country", this.country);
        if (!TextUtils.isEmpty(this.first))
            params.put("first_name", this.first);
        if (!TextUtils.isEmpty(this.last))
            params.put("last_name", this.last);
        params.put("bluetooth", this.bluetooth);
        return params;
    }

    public boolean hasValidAuthParams() {
        return !TextUtils.isEmpty(this.phone) && !TextUtils.isEmpty(this.password);
    }

    public boolean hasValidVerifyParams() {
        return !TextUtils.isEmpty(this.phone) && !TextUtils.isEmpty(this.password) && !TextUtils.isEmpty(this.sms);
    }

    public boolean hasValidResetParams() {
        return !TextUtils.isEmpty(this.phone);
    }

    public boolean hasValidAddParams() {
        return !TextUtils.isEmpty(this.phone) &&
                !TextUtils.isEmpty(this.password) &
                        !TextUtils.isEmpty(this.country) &&
                !TextUtils.isEmpty(this.first) && !TextUtils.isEmpty(this.last);
    }

    /**
     * Accepts only 0 and 1; any other value, such as 2 or -1, returns false.
     */
    public boolean hasValidBluetooth() {
        return this.bluetooth == 1
                || this.bluetooth == 0;
    }

    @Override
    public String toString() {
        return "VPUser{" +
                "first='" + first + '\'' +
                ", last='" + last + '\'' +
                ", country='" + country + '\'' +
                ", phone='" + phone + '\'' +
                ", password='" + password + '\'' +
                ", bluetooth=" + bluetooth +
                ", sms='" + sms + '\'' +
                '}';
    }
}
