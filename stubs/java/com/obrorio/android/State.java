/*
 * Stand-in for the Obrorio SDK's player state (see Obrorio).
 */
package com.obrorio.android;

import java.util.HashMap;
import java.util.Map;

public class State {
    public enum Gender { UNKNOWN, MALE, FEMALE }

    public enum PayerProfile {
        NON_PAYER("non_payer"), PAYER("payer");

        private final String value;

        PayerProfile(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public Integer age;
    public Integer level;
    public Gender gender = Gender.UNKNOWN;
    public PayerProfile payerProfile = PayerProfile.NON_PAYER;
    public final Map<String, String> customParams = new HashMap<String, String>();

    public Integer getAge() {
        return age;
    }

    public Integer getLevel() {
        return level;
    }

    public Gender getGender() {
        return gender;
    }

    public PayerProfile getPayerProfile() {
        return payerProfile;
    }

    public Map<String, String> allCustomParams() {
        return customParams;
    }
}
