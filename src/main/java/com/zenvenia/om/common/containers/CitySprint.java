/*
 * Reads three integer settings from a common-code list document at construction and exposes them
 * through getters, with no way to change them afterwards. Each value comes from the
 * CodeShortDescription of the CommonCode whose CodeValue matches one of three fixed keys.
 */
package com.zenvenia.om.common.containers;

import com.zenvenia.om.common.GeneralUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;

public final class CitySprint {

    private static final String CITY_SPRINT_CARRIER_SLA = "CARRIER_SLA";
    private static final String CITY_SPRINT_CARRIER_SLA_BREACH = "CARRIER_SLA_BREACH";
    private static final String CITY_SPRINT_CARRIER_ATG_TIME_LIMIT = "ATG_TIME_LIMIT";

    private final int carrierSla;
    private final int carrierSlaBreach;
    private final int atgTimeLimit;

    public CitySprint(final Document citySprintCarrierData) {

        // Each key fills the %s placeholder, so CARRIER_SLA selects the short description of the
        // entry whose CodeValue is CARRIER_SLA.
        final String xpath = "/CommonCodeList/CommonCode[@CodeValue='%s']/@CodeShortDescription";

        // NumberUtils.toInt gives 0 for a null or non-numeric string, so a missing or malformed
        // entry becomes 0.
        carrierSla = NumberUtils.toInt(GeneralUtils.extractAttribute(citySprintCarrierData, String
                .format(xpath, CITY_SPRINT_CARRIER_SLA)));

        carrierSlaBreach = NumberUtils.toInt(GeneralUtils.extractAttribute(citySprintCarrierData, String.format(xpath,
                CITY_SPRINT_CARRIER_SLA_BREACH)));

        atgTimeLimit = NumberUtils.toInt(GeneralUtils.extractAttribute(citySprintCarrierData, String.format(xpath,
                CITY_SPRINT_CARRIER_ATG_TIME_LIMIT)));

    }

    public int getCarrierSla() {
        return carrierSla;
    }

    public int getCarrierSlaBreach() {
        return carrierSlaBreach;
    }

    public int getAtgTimeLimit() {
        return atgTimeLimit;
    }

}
