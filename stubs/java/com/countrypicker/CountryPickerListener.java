/*
 * Stand-in for the country picker library's CountryPickerListener: told the chosen country's
 * display name and its ISO 3166 two-letter code.
 */
package com.countrypicker;

public interface CountryPickerListener {

    void onSelectCountry(String name, String code);
}
